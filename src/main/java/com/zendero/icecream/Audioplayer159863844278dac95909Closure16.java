/*
 * Relays the outcome of fetching one audio item back to the activity. A result is handed, with the
 * item this callback was built for, to the activity's static onItemFetched.
 */
package com.zendero.icecream;

final class Audioplayer159863844278dac95909Closure16
  implements AudioItemFetcher.Callback
{
  final AudioItem item;
  final Audioplayer_1598638442_78dac95909 outer;

  Audioplayer159863844278dac95909Closure16(Audioplayer_1598638442_78dac95909 activity, AudioItem audioItem)
  {
    outer = activity;item = audioItem;
  }

  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep their message
    if ((code == AudioItemFetcher.ERROR_REQUEST) || (code == AudioItemFetcher.ERROR_DOWNLOAD)) {
      // Any other error code is dropped, leaving the activity's earlier errorMessage as it was.
      outer.errorMessage = message;
    }
  }

  @Override
  public final void onResult(AudioItemResult result) { Audioplayer_1598638442_78dac95909.onItemFetched(outer, item, result); }
}
