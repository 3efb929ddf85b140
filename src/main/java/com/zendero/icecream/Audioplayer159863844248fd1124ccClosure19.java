/*
 * Runnable that removes dialog 3 on the outer player and shows a long toast saying track info
 * could not be obtained.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer159863844248fd1124ccClosure19 implements Runnable {
  Audioplayer159863844248fd1124ccClosure19(Audioplayer_1598638442_48fd1124cc audioplayer) {
    this.outer = audioplayer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audioplayer_1598638442_48fd1124cc outer;
}
