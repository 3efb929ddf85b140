/*
 * Handles the answer to a track info request for one item. It removes dialog 3 and releases the
 * reader, then fills the activity's info fields from the item and the reported metadata. It has
 * fillTrackInfoText build the text, ends the request and shows dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer15986384403050f07acbClosure17 implements TrackInfoCallback
{
    final Audioplayer_1598638440_3050f07acb activity;
    final AudioItem item;

    Audioplayer15986384403050f07acbClosure17(Audioplayer_1598638440_3050f07acb activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Audioplayer_1598638440_3050f07acb.releaseTrackInfoReader(this.activity);
        this.activity.infoTitle = this.item.title;

        // A null trackInfo still leads to dialog 2, with empty genre, artist and album in place of
        // metadata.
        if (trackInfo != null)
        {
            this.activity.infoGenre = trackInfo.genre;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else
        {
            this.activity.infoGenre = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }

        // The comment field is cleared on both paths, so text from an earlier item never carries
        // over.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1598638440_3050f07acb.fillTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1598638440_3050f07acb.endTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }

}
