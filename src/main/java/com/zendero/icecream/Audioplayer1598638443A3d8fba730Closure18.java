/*
 * Opens the track info dialog for the captured item without reading any tags. It closes the
 * loading dialog, releases the reader, ends the request and fills in only the title and
 * description.
 */
package com.zendero.icecream;

final class Audioplayer1598638443A3d8fba730Closure18 implements Runnable {
	final Audioplayer_1598638443_a3d8fba730 outer;
	final AudioItem item;
	Audioplayer1598638443A3d8fba730Closure18(Audioplayer_1598638443_a3d8fba730 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows loading, dialog 2 the track info.
		outer.removeDialog(3);
		Audioplayer_1598638443_a3d8fba730.releaseTrackInfoReader(outer);
		Audioplayer_1598638443_a3d8fba730.endTrackInfoRequest(outer);
		outer.infoTitle = item.title;
		// These fields are blanked so no earlier track's tags remain in them.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1598638443_a3d8fba730.fillTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
