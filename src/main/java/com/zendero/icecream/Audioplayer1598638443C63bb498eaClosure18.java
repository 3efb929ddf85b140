/*
 * Shows the info dialog for the captured item without any track data. It dismisses dialog 3,
 * releases the reader and ends the request. It then blanks artist, album, genre and comment and
 * takes the title and description from the item.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure18
		implements Runnable {
	final Audioplayer_1598638443_c63bb498ea outer;
	final AudioItem item;

	Audioplayer1598638443C63bb498eaClosure18(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1598638443_c63bb498ea.releaseTrackInfoReader(outer);
		// Here the request ends before the fields are filled, whereas the reply callback ends it
		// afterwards.
		Audioplayer_1598638443_c63bb498ea.endTrackInfoRequest(outer);
		outer.infoDescription = item.description;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoTitle = item.title;
		Audioplayer_1598638443_c63bb498ea.fillTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
