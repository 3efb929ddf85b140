/*
 * Runnable that removes dialog 3, releases the track info reader and ends the request, then fills
 * the activity's track information fields from the item alone and shows dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer159863844030367191c8Closure18 implements Runnable
{
	final Audioplayer_1598638440_30367191c8 outer;
	final AudioItem item;
	Audioplayer159863844030367191c8Closure18( final Audioplayer_1598638440_30367191c8 outer, final AudioItem item )
	{
		this.outer=outer;
		this.item =item;
	}

	@Override
	public void run()
	{
		outer.removeDialog( 3 );
		Audioplayer_1598638440_30367191c8.releaseTrackInfoReader( outer );
		Audioplayer_1598638440_30367191c8.endTrackInfoRequest( outer );
		outer.infoTitle =item.title;
		// No metadata is read here, so these are blanked so that values from an earlier item don't
		// appear.
		outer.infoArtist  =""; //$NON-NLS-1$
		outer.infoAlbum =""; //$NON-NLS-1$
		outer.infoGenre=""; //$NON-NLS-1$
		outer.infoComment=""; //$NON-NLS-1$
		outer.infoDescription=item.description;
		Audioplayer_1598638440_30367191c8.fillTrackInfoText( outer );
		outer.showingTrackInfo =true;
		outer.showDialog( 2 );
	}

}
