/*
 * Passes the outcome of an AudioItemFetcher request for one AudioItem back to the player: a result
 * goes to the player's static onItemFetched, and a request or download error stores its message in
 * the player's errorMessage field.
 */
package com.zendero.icecream;

final class Audioplayer15986384413c9ecff606Closure16 implements AudioItemFetcher.Callback {
    final Audioplayer_1598638441_3c9ecff606 player;
    final AudioItem item;

    Audioplayer15986384413c9ecff606Closure16(Audioplayer_1598638441_3c9ecff606 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        Audioplayer_1598638441_3c9ecff606.onItemFetched(this.player, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is dropped, so errorMessage keeps whatever value it had before.
        if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
            this.player.errorMessage = message;
        }
    }
}
