/*
 * Fallback for a track-info lookup that produced no metadata. It closes dialog 3 and ends the
 * request, then shows dialog 2 with only the item's title and description.
 */
package com.zendero.icecream;

final class Audioplayer1598638439D799765b51Closure18 implements Runnable {
	final Audioplayer_1598638439_d799765b51 player;
	final AudioItem item;
	Audioplayer1598638439D799765b51Closure18(Audioplayer_1598638439_d799765b51 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1598638439_d799765b51.releaseTrackInfoReader(player);
		// Unlike the TrackInfoCallback path, the request is ended here before the info fields are
		// filled.
		Audioplayer_1598638439_d799765b51.endTrackInfoRequest(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1598638439_d799765b51.fillTrackInfoText(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
