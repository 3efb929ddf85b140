/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer15986384404443965889Closure19
     implements Runnable
{
     final Audioplayer_1598638440_4443965889 outer;

     Audioplayer15986384404443965889Closure19(Audioplayer_1598638440_4443965889 activity)
     {
          this.outer = activity;
     }

     @Override
     public final void run()
     {
          this.outer.removeDialog(3);
          Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
