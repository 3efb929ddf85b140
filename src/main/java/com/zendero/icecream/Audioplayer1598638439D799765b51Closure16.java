/*
 * Forwards a fetched item result to the player's static handler, and records only request and
 * download error messages on the player.
 */
package com.zendero.icecream;

final class Audioplayer1598638439D799765b51Closure16 implements AudioItemFetcher.Callback {
	final Audioplayer_1598638439_d799765b51 player;
	final AudioItem item;
	Audioplayer1598638439D799765b51Closure16(Audioplayer_1598638439_d799765b51 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioItemResult audioItemResult) {
		Audioplayer_1598638439_d799765b51.onItemFetched(player, item, audioItemResult);
	}
	@Override
	public final void onError( String message, final int code) {
		// Other error codes are ignored, so the player's errorMessage keeps whatever value it had
		// before.
		if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
			player.errorMessage = message;
		}
	}
}
