/*
 * Passes a fetch result for one audio item, together with that item, to the player's static
 * onItemFetched; an error only stores its message on the player.
 */
package com.zendero.icecream;

final class Audioplayer1598638442251e7b40ecClosure16
    implements AudioItemFetcher.Callback
{

    final Audioplayer_1598638442_251e7b40ec activity;
    final AudioItem item;

    Audioplayer1598638442251e7b40ecClosure16(Audioplayer_1598638442_251e7b40ec player, AudioItem audioItem)
    {
        activity = player;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audioplayer_1598638442_251e7b40ec.onItemFetched(activity, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Errors with any other code are ignored and leave any earlier message in place.
        if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD)
        {
            activity.errorMessage = message;
        }
    }
}
