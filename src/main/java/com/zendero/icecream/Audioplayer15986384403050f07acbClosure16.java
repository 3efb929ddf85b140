/*
 * Callback for one audio item fetch, bound to the activity and the item it was started for. A
 * successful result is handed, with both, to the activity's static onItemFetched. An error never
 * reaches onItemFetched and at most sets the activity's errorMessage.
 */
package com.zendero.icecream;

final class Audioplayer15986384403050f07acbClosure16 implements AudioItemFetcher.Callback
{
    final Audioplayer_1598638440_3050f07acb activity;
    final AudioItem item;

    Audioplayer15986384403050f07acbClosure16(Audioplayer_1598638440_3050f07acb activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audioplayer_1598638440_3050f07acb.onItemFetched(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only the messages of these two error codes are kept
        if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD)
            this.activity.errorMessage = message;
    }

}
