/*
 * Fills the activity's track-info fields once tag data arrives, then replaces dialog 3 with dialog
 * 2. Title and description always come from the captured item. Artist, album and genre come from
 * the TrackInfo, and the comment is always cleared.
 */
package com.zendero.icecream;

final class Audioplayer1598638441Ee0dcadb1dClosure17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1598638441_ee0dcadb1d activity;

    Audioplayer1598638441Ee0dcadb1dClosure17(Audioplayer_1598638441_ee0dcadb1d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        Audioplayer_1598638441_ee0dcadb1d.releaseTrackInfoReader(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null info still opens the dialog, with blank artist, album and genre, instead of
        // failing.
        if (info == null) {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        } else {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1598638441_ee0dcadb1d.fillTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1598638441_ee0dcadb1d.endTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
        return;
    }
}
