/*
 * Passes a fetch result for the captured item back to the player activity through its static
 * onItemFetched handler, while an error only records its message on the activity.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure16
		implements AudioItemFetcher.Callback {
	final Audioplayer_1598638443_c63bb498ea outer;
	final AudioItem item;

	Audioplayer1598638443C63bb498eaClosure16(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult result) {
		Audioplayer_1598638443_c63bb498ea.onItemFetched(outer, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message.
		if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
			// Any other error code leaves the earlier message in place.
			outer.errorMessage = message;
		}
	}
}
