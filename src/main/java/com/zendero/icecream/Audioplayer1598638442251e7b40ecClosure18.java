/*
 * Fallback for a track info request: it closes dialog 3, releases the reader and ends the request,
 * then shows dialog 2 with only the item's title and description and every other info field blank.
 */
package com.zendero.icecream;

final class Audioplayer1598638442251e7b40ecClosure18
    implements Runnable
{

    final Audioplayer_1598638442_251e7b40ec activity;
    final AudioItem item;

    Audioplayer1598638442251e7b40ecClosure18(Audioplayer_1598638442_251e7b40ec player, AudioItem audioItem)
    {
        activity = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1598638442_251e7b40ec.releaseTrackInfoReader(activity);
        Audioplayer_1598638442_251e7b40ec.endTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        activity.infoGenre = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // All fields must be set before the text is built from them.
        Audioplayer_1598638442_251e7b40ec.fillTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
