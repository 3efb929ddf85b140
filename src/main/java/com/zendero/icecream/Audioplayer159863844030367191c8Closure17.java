package com.zendero.icecream;

/**
 * Receives track information for an audio item and shows it in the track information dialog.
 */
final class Audioplayer159863844030367191c8Closure17 implements TrackInfoListener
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
	public void onTrackInfo( final TrackInfoResult result )
	{
		outer.removeDialog( 3 );
		Audioplayer_1598638440_30367191c8.access$5300( outer );
		outer.trackTitle =item.title;
		if ( null != result )
		{
			outer.trackArtist  =result.artist;
			outer.trackAlbum =result.album;
			outer.trackGenre=result .genre;
		}
		else
		{
			outer.trackArtist  =""; //$NON-NLS-1$
			outer.trackAlbum =""; //$NON-NLS-1$
			outer.trackGenre=""; //$NON-NLS-1$
		}
		outer.trackComment=""; //$NON-NLS-1$
		outer.trackDescription=item.description;
		Audioplayer_1598638440_30367191c8.access$5100( outer );
		outer.trackInfoAvailable =true;
		Audioplayer_1598638440_30367191c8.access$5500( outer );
		outer.showDialog( 2 );
	}
}
