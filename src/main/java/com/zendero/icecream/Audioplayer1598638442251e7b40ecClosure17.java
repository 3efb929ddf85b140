/*
 * Handles the track info read for one item: it closes dialog 3, releases the reader, fills the
 * player's info fields from the item and the reader's result, and then shows dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer1598638442251e7b40ecClosure17
    implements TrackInfoCallback
{

    final Audioplayer_1598638442_251e7b40ec activity;
    final AudioItem item;

    Audioplayer1598638442251e7b40ecClosure17(Audioplayer_1598638442_251e7b40ec player, AudioItem audioItem)
    {
        activity = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1598638442_251e7b40ec.releaseTrackInfoReader(activity);
        activity.infoTitle = item.title;
        // A null result blanks genre, artist and album so that values from an earlier track do not
        // remain.
        if (trackInfo != null)
        {
            activity.infoGenre = trackInfo.genre;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoGenre = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // The text is built only after every info field is set, and dialog 2 opens last.
        Audioplayer_1598638442_251e7b40ec.fillTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1598638442_251e7b40ec.endTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}
