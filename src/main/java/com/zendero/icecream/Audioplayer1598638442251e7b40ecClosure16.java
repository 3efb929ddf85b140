package com.zendero.icecream;

final class Audioplayer1598638442251e7b40ecClosure16
    implements AudioItemFetcher.Callback
{

    final Audioplayer_1598638442_251e7b40ec activity;
    final AudioItem item;

    Audioplayer1598638442251e7b40ecClosure16(Audioplayer_1598638442_251e7b40ec audioplayer_1598638442_251e7b40ec, AudioItem audioitem)
    {
        activity = audioplayer_1598638442_251e7b40ec;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioItemResult loadresult)
    {
        Audioplayer_1598638442_251e7b40ec.onItemFetched(activity, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            activity.errorMessage = s;
        }
    }
}
