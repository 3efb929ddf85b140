package com.zendero.icecream;

final class Audioplayer15986384403050f07acbClosure16 implements AudioItemFetcher.Callback
{
    final Audioplayer_1598638440_3050f07acb activity;
    final AudioItem item;

    Audioplayer15986384403050f07acbClosure16(Audioplayer_1598638440_3050f07acb pActivity, AudioItem pItem)
    {
        this.activity = pActivity;
        this.item = pItem;
    }

    @Override
    public final void onResult(AudioItemResult pResult)
    {
        Audioplayer_1598638440_3050f07acb.onItemFetched(this.activity, this.item, pResult);
    }

    @Override
    public final void onError(String pError, int pErrorCode)
    {
        // only the messages of these two error codes are kept
        if (pErrorCode == -3 || pErrorCode == -1)
            this.activity.errorMessage = pError;
    }

}
