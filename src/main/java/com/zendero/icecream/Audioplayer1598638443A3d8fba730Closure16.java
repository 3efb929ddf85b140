/*
 * Receives the outcome of fetching one audio item for the player. A result goes to the player's
 * static fetch handler, together with the item captured at construction.
 */
package com.zendero.icecream;

final class Audioplayer1598638443A3d8fba730Closure16 implements AudioItemFetcher.Callback {
	final Audioplayer_1598638443_a3d8fba730 outer;
	final AudioItem item;
	Audioplayer1598638443A3d8fba730Closure16(Audioplayer_1598638443_a3d8fba730 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}
	
	@Override
	public final void onResult(AudioItemResult result) {
		Audioplayer_1598638443_a3d8fba730.onItemFetched(outer, item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Any other error code leaves errorMessage unchanged.
		if(code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
			outer.errorMessage = message;
		}
	}
}
