/*
 * Passes the outcome of an audio item fetch back to the player activity: a result goes to the
 * activity's static onItemFetched together with the captured item, while an error only stores its
 * message on the activity.
 */
package com.zendero.icecream;

final class Audioplayer159863844249ffc93c6cClosure16 implements AudioItemFetcher.Callback {
  final Audioplayer_1598638442_49ffc93c6c activity;
  final AudioItem item;

  Audioplayer159863844249ffc93c6cClosure16(Audioplayer_1598638442_49ffc93c6c activity, final AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public void onResult(AudioItemResult result) {
    Audioplayer_1598638442_49ffc93c6c.onItemFetched(this.activity, this.item, result);
  }

  @Override
  public void onError(String message, int errorCode) {
    // Only these two codes keep the message.
    if (errorCode == AudioItemFetcher.ERROR_REQUEST || errorCode == AudioItemFetcher.ERROR_DOWNLOAD) {
      this.activity.errorMessage = message;
    }
  }
}
