/*
 * Runnable that shows the track info dialog for one item without fetched metadata. Title and
 * description come from the item, and the genre, artist, album and comment fields are blanked.
 */
package com.zendero.icecream;

final class Audioplayer15986384403050f07acbClosure18 implements Runnable
{
    final Audioplayer_1598638440_3050f07acb activity;
    final AudioItem item;

    Audioplayer15986384403050f07acbClosure18(Audioplayer_1598638440_3050f07acb activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1598638440_3050f07acb.releaseTrackInfoReader(this.activity);
        // Unlike the track info callback, the request is ended before the info fields are filled
        // and fillTrackInfoText runs.
        Audioplayer_1598638440_3050f07acb.endTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoGenre = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1598638440_3050f07acb.fillTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
