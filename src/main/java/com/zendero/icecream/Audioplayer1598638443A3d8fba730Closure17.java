package com.zendero.icecream;

final class Audioplayer1598638443A3d8fba730Closure17 implements InfoCallback {
	final Audioplayer_1598638443_a3d8fba730 outer;
	final AudioItem item;
	Audioplayer1598638443A3d8fba730Closure17(Audioplayer_1598638443_a3d8fba730 player, AudioItem itemRef) {
		outer = player;
		item = itemRef;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		// Dialog 3 shows loading, dialog 2 the track info.
		outer.removeDialog(3);
		Audioplayer_1598638443_a3d8fba730.access$5300(outer);
		outer.trackTitle = item.title;
		if(info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackGenre = "";
		outer.trackPath = item.path;
		Audioplayer_1598638443_a3d8fba730.access$5100(outer);
		outer.trackInfoReady = true;
		Audioplayer_1598638443_a3d8fba730.access$5500(outer);
		outer.showDialog(2);
	}
}
