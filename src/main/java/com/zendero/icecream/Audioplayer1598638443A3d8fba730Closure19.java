/*
 * Closes the loading dialog and shows a long toast saying track info could not be obtained.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638443A3d8fba730Closure19 implements Runnable {
	final Audioplayer_1598638443_a3d8fba730 outer;
	Audioplayer1598638443A3d8fba730Closure19(Audioplayer_1598638443_a3d8fba730 player) {
		outer = player;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
