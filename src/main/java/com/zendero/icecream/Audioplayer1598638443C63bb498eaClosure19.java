package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638443C63bb498eaClosure19
		implements Runnable {
	final Audioplayer_1598638443_c63bb498ea this$0;

	Audioplayer1598638443C63bb498eaClosure19(Audioplayer_1598638443_c63bb498ea activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
