package com.zendero.icecream;

final class Audioplayer1598638442251e7b40ecClosure17
    implements TrackInfoCallback
{

    final Audioplayer_1598638442_251e7b40ec activity;
    final AudioItem item;

    Audioplayer1598638442251e7b40ecClosure17(Audioplayer_1598638442_251e7b40ec audioplayer_1598638442_251e7b40ec, AudioItem audioitem)
    {
        activity = audioplayer_1598638442_251e7b40ec;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1598638442_251e7b40ec.releaseTrackInfoReader(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoGenre = trackinfo.genre;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else
        {
            activity.infoGenre = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1598638442_251e7b40ec.fillTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1598638442_251e7b40ec.endTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}
