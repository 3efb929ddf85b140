/*
 * Receives track info for the captured item, closes the loading dialog and releases the reader. It
 * then fills the player's info fields and opens the track info dialog.
 */
package com.zendero.icecream;

final class Audioplayer1598638443A3d8fba730Closure17 implements TrackInfoCallback {
	final Audioplayer_1598638443_a3d8fba730 outer;
	final AudioItem item;
	Audioplayer1598638443A3d8fba730Closure17(Audioplayer_1598638443_a3d8fba730 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows loading, dialog 2 the track info.
		outer.removeDialog(3);
		Audioplayer_1598638443_a3d8fba730.releaseTrackInfoReader(outer);
		outer.infoTitle = item.title;
		// A null info still opens the dialog, with artist, album and genre left blank; title and
		// description always come from the item.
		if(info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1598638443_a3d8fba730.fillTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1598638443_a3d8fba730.endTrackInfoRequest(outer);
		outer.showDialog(2);
	}
}
