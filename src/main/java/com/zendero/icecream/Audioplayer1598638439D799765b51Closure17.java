/*
 * Handles a track-info lookup result. It closes dialog 3, releases the reader and copies the
 * metadata into the player's info fields, using blanks when the lookup returned nothing. It then
 * builds the info text, ends the request and opens dialog 2.
 */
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
		Audioplayer_1598638439_d799765b51.releaseTrackInfoReader(player);
		player.infoTitle = item.title;

		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}

		// Comment is always cleared, because TrackInfo supplies only artist, album and genre here.
		player.infoComment = "";
		player.infoDescription = item.description;
		
		Audioplayer_1598638439_d799765b51.fillTrackInfoText(player);
		player.showingTrackInfo = true;
		Audioplayer_1598638439_d799765b51.endTrackInfoRequest(player);
		player.showDialog(2);
	}
}
