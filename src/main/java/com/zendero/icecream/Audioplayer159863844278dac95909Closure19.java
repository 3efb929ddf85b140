/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer159863844278dac95909Closure19
  implements Runnable
{
  final Audioplayer_1598638442_78dac95909 outer;

  Audioplayer159863844278dac95909Closure19(Audioplayer_1598638442_78dac95909 activity) { outer = activity; }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
