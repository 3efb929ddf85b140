/*
 * Handles a track-info reply for one captured item. It dismisses dialog 3 and releases the reader,
 * then fills the activity's info fields from the item and the reply, ends the request and shows
 * dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure17
		implements TrackInfoCallback {
	final Audioplayer_1598638443_c63bb498ea outer;
	final AudioItem item;

	Audioplayer1598638443C63bb498eaClosure17(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1598638443_c63bb498ea.releaseTrackInfoReader(outer);
		outer.infoDescription = item.description;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoTitle = item.title;
		Audioplayer_1598638443_c63bb498ea.fillTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1598638443_c63bb498ea.endTrackInfoRequest(outer);
		outer.showDialog(2);
	}
}
