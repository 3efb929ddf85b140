/*
 * Closes dialog 3 and shows a long toast telling the user that track info could not be obtained.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638442251e7b40ecClosure19
    implements Runnable
{

    final Audioplayer_1598638442_251e7b40ec activity;

    Audioplayer1598638442251e7b40ecClosure19(Audioplayer_1598638442_251e7b40ec player)
    {
        activity = player;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
