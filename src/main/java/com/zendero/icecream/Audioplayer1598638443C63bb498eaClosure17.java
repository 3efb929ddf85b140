package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure17
		implements TrackInfoCallback {
	final Audioplayer_1598638443_c63bb498ea this$0;
	final AudioItem val$item;

	Audioplayer1598638443C63bb498eaClosure17(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1598638443_c63bb498ea.releaseTrackInfoReader(this$0);
		this$0.infoDescription = val$item.description;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoTitle = val$item.title;
		Audioplayer_1598638443_c63bb498ea.fillTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1598638443_c63bb498ea.endTrackInfoRequest(this$0);
		this$0.showDialog(2);
	}
}
