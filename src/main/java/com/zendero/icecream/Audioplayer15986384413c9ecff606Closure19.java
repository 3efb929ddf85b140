/*
 * Removes dialog 3 from the player and shows a long toast saying that track info could not be
 * fetched.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer15986384413c9ecff606Closure19 implements Runnable {
    final Audioplayer_1598638441_3c9ecff606 player;

    Audioplayer15986384413c9ecff606Closure19(Audioplayer_1598638441_3c9ecff606 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
