package com.zendero.icecream;

final class Audioplayer1598638439D799765b51Closure17 implements TrackInfoCallback {
	final Audioplayer_1598638439_d799765b51 player;
	final AudioItem item;
	Audioplayer1598638439D799765b51Closure17(Audioplayer_1598638439_d799765b51 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1598638439_d799765b51.access$5300(player);
		player.trackInfoTitle = item.title;

		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoDescription = trackInfo.description;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoDescription = "";
		}

		player.trackInfoComment = "";
		player.trackInfoWebsite = item.website;
		
		Audioplayer_1598638439_d799765b51.access$5100(player);
		player.trackInfoReady = true;
		Audioplayer_1598638439_d799765b51.access$5500(player);
		player.showDialog(2);
	}
}
