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
        Audioplayer_1598638441_ee0dcadb1d.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        if (info == null) {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        } else {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1598638441_ee0dcadb1d.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1598638441_ee0dcadb1d.access$5500(this.activity);
        this.activity.showDialog(2);
        return;
    }
}
