package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure16
		implements AudioItemFetcher.Callback {
	final Audioplayer_1598638443_c63bb498ea this$0;
	final AudioItem val$item;

	Audioplayer1598638443C63bb498eaClosure16(Audioplayer_1598638443_c63bb498ea activity,
	                                         AudioItem audioItem) {
		this.this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult result) {
		Audioplayer_1598638443_c63bb498ea.onItemFetched(this$0, val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message.
		if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
			this$0.errorMessage = message;
		}
	}
}
