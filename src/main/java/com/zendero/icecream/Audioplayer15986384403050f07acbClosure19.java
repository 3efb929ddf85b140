/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; it neither releases the reader nor ends the request.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer15986384403050f07acbClosure19 implements Runnable
{
    final Audioplayer_1598638440_3050f07acb activity;

    Audioplayer15986384403050f07acbClosure19(Audioplayer_1598638440_3050f07acb activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
