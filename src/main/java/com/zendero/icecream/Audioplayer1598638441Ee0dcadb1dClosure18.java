/*
 * Opens the track-info dialog without tag data. It closes dialog 3, releases the reader, ends the
 * request, and then fills title and description from the captured item. Artist, album, genre and
 * comment are left blank. Unlike the TrackInfo callback, it ends the request before filling the
 * fields.
 */
package com.zendero.icecream;

final class Audioplayer1598638441Ee0dcadb1dClosure18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1598638441_ee0dcadb1d activity;

    Audioplayer1598638441Ee0dcadb1dClosure18(Audioplayer_1598638441_ee0dcadb1d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1598638441_ee0dcadb1d.releaseTrackInfoReader(this.activity);
        Audioplayer_1598638441_ee0dcadb1d.endTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1598638441_ee0dcadb1d.fillTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        return;
    }
}
