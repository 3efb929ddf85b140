/*
 * Forwards the outcome of fetching one audio item to the owning player. The callback holds the
 * owner and the item so that a result reaches the owner's static onItemFetched together with the
 * item it belongs to.
 */
package com.zendero.icecream;

final class Audioplayer15986384414f4f11f6fdClosure16 implements AudioItemFetcher.Callback {
    private final Audioplayer_1598638441_4f4f11f6fd owner;
    private final AudioItem audioItem;

    Audioplayer15986384414f4f11f6fdClosure16(final Audioplayer_1598638441_4f4f11f6fd context, final AudioItem item) {
        this.owner = context;
        this.audioItem = item;
    }

    @Override
    public final void onError(final String message, final int status) {
        // Only request and download errors store the message on the owner; any other status code
        // is dropped.
        if (status == AudioItemFetcher.ERROR_REQUEST || status == AudioItemFetcher.ERROR_DOWNLOAD) {
            owner.errorMessage = message;
        }
    }

    @Override
    public final void onResult(final AudioItemResult result) {
        Audioplayer_1598638441_4f4f11f6fd.onItemFetched(this.owner, this.audioItem, result);
    }
}
