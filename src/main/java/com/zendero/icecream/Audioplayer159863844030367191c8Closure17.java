package com.zendero.icecream;

/**
 * Receives track information for an audio item and shows it in the track information dialog.
 */
final class Audioplayer159863844030367191c8Closure17 implements TrackInfoCallback
{
	final Audioplayer_1598638440_30367191c8 outer;
	final AudioItem item;
	Audioplayer159863844030367191c8Closure17( final Audioplayer_1598638440_30367191c8 outer, final AudioItem item )
	{
		this.outer=outer;
		this.item =item;
	}

	/**
	 * Show the received track information. A <code>null</code> result is shown as empty information.
	 */
	@Override
	public void onTrackInfo( final TrackInfo result )
	{
		// The progress dialog is removed and the reader released first. The info dialog then opens
		// only after fillTrackInfoText has built its text from the fields set below.
		outer.removeDialog( 3 );
		Audioplayer_1598638440_30367191c8.releaseTrackInfoReader( outer );
		outer.infoTitle =item.title;
		if ( null != result )
		{
			outer.infoArtist  =result.artist;
			outer.infoAlbum =result.album;
			outer.infoGenre=result .genre;
		}
		else
		{
			outer.infoArtist  =""; //$NON-NLS-1$
			outer.infoAlbum =""; //$NON-NLS-1$
			outer.infoGenre=""; //$NON-NLS-1$
		}
		// No comment is taken from the result, so this field is always blank.
		outer.infoComment=""; //$NON-NLS-1$
		outer.infoDescription=item.description;
		Audioplayer_1598638440_30367191c8.fillTrackInfoText( outer );
		outer.showingTrackInfo =true;
		Audioplayer_1598638440_30367191c8.endTrackInfoRequest( outer );
		outer.showDialog( 2 );
	}
}
