/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved, leaving every
 * track-info field unchanged.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638441Ee0dcadb1dClosure19 implements Runnable {
    final Audioplayer_1598638441_ee0dcadb1d activity;

    Audioplayer1598638441Ee0dcadb1dClosure19(Audioplayer_1598638441_ee0dcadb1d activity) {
        this.activity = activity;
        return;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
