/*
 * Closes the dialog with id 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the toast's context.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638443C8c13cd4fbClosure19 implements Runnable {

    final Audioplayer_1598638443_c8c13cd4fb player;

    Audioplayer1598638443C8c13cd4fbClosure19(Audioplayer_1598638443_c8c13cd4fb player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
