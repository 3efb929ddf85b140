package com.zendero.icecream;

final class Audioplayer1598638443C63bb498eaClosure16
		implements AudioItemFetcher.Callback {
	final Audioplayer_1598638443_c63bb498ea this$0;
	final AudioItem val$item;

	Audioplayer1598638443C63bb498eaClosure16(Audioplayer_1598638443_c63bb498ea this$0,
	                                         AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(AudioItemResult audioitemresult) {
		Audioplayer_1598638443_c63bb498ea.onItemFetched(this$0, val$item, audioitemresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only these error codes keep their message.
		if (i == -3 || i == -1) {
			this$0.errorMessage = s;
		}
	}
}
