/*
 * Routes an item fetch back to the player activity: a result goes, with the item captured at
 * construction, to the activity's static onItemFetched. An error is stored in the activity's
 * errorMessage only for the request and download error codes.
 */
package com.zendero.icecream;

final class Audioplayer1598638441Ee0dcadb1dClosure16 implements AudioItemFetcher.Callback {
    final AudioItem item;
    final Audioplayer_1598638441_ee0dcadb1d activity;

    Audioplayer1598638441Ee0dcadb1dClosure16(Audioplayer_1598638441_ee0dcadb1d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audioplayer_1598638441_ee0dcadb1d.onItemFetched(this.activity, this.item, result);
        return;
    }

    @Override
    public final void onError(String message, int code)
    {
        if ((code != AudioItemFetcher.ERROR_REQUEST) && (code != AudioItemFetcher.ERROR_DOWNLOAD)) {
            return;
        } else {
            this.activity.errorMessage = message;
            return;
        }
    }
}
