/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638439D799765b51Closure19 implements Runnable {
	final Audioplayer_1598638439_d799765b51 player;
	Audioplayer1598638439D799765b51Closure19(Audioplayer_1598638439_d799765b51 player) {
		this.player = player;
	}
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
