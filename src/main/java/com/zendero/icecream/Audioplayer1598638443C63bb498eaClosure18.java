package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure18
		implements Runnable {
	final Audioplayer_1598638443_c63bb498ea this$0;
	final AudioItem val$item;

	Audioplayer1598638443C63bb498eaClosure18(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1598638443_c63bb498ea.releaseTrackInfoReader(this$0);
		Audioplayer_1598638443_c63bb498ea.endTrackInfoRequest(this$0);
		this$0.infoDescription = val$item.description;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoTitle = val$item.title;
		Audioplayer_1598638443_c63bb498ea.fillTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
