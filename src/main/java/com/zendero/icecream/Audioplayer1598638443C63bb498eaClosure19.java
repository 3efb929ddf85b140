/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be got, leaving the
 * activity's info fields untouched.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638443C63bb498eaClosure19
		implements Runnable {
	final Audioplayer_1598638443_c63bb498ea outer;

	Audioplayer1598638443C63bb498eaClosure19(Audioplayer_1598638443_c63bb498ea activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
