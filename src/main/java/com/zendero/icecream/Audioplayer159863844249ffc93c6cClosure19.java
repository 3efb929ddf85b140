/*
 * Removes dialog 3 on the activity and shows a long toast with the unable-to-get-track-info string
 * resource.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer159863844249ffc93c6cClosure19 implements Runnable {
  final Audioplayer_1598638442_49ffc93c6c activity;

  Audioplayer159863844249ffc93c6cClosure19(Audioplayer_1598638442_49ffc93c6c activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
