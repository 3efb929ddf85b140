/*
 * Receives the outcome of fetching one audio item for the player. A result is passed, together
 * with the player and the item, to the player's static onItemFetched, while an error only records
 * its message.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C8c13cd4fbClosure16 implements AudioItemFetcher.Callback {

    final Audioplayer_1598638443_c8c13cd4fb player;

    final AudioItem item;

    Audioplayer1598638443C8c13cd4fbClosure16(Audioplayer_1598638443_c8c13cd4fb player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only request and download errors set errorMessage. Any other error code is dropped and
        // has no effect.
        if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
            this.player.errorMessage = message;
        }
    }

    @Override
    public final void onResult(AudioItemResult result) {
        Audioplayer_1598638443_c8c13cd4fb.onItemFetched(this.player, this.item, result);
    }

}
