/*
 * Callback for one AudioItemFetcher request tied to a single AudioItem: a result goes to the outer
 * player's static onItemFetched with the captured item, and only request or download errors store
 * their message on the player.
 */
package com.zendero.icecream;

final class Audioplayer159863844248fd1124ccClosure16 implements AudioItemFetcher.Callback {
  Audioplayer159863844248fd1124ccClosure16(
          Audioplayer_1598638442_48fd1124cc audioplayer,
          AudioItem audioItem) {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result) {
    Audioplayer_1598638442_48fd1124cc.onItemFetched(this.outer, this.item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Other error codes are dropped, leaving errorMessage as it was.
    if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
      this.outer.errorMessage = message;
    }
  }

  final Audioplayer_1598638442_48fd1124cc outer;
  final AudioItem item;
}
