/*
 * Handles the track info read for one audio item. It removes dialog 3 and releases the owner's
 * track info reader, then copies the item's title and description and the info's artist, album and
 * genre into the owner's fields. Finally it builds the text, marks the info as showing, ends the
 * request and opens dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer15986384414f4f11f6fdClosure17 implements TrackInfoCallback {
    private final Audioplayer_1598638441_4f4f11f6fd owner;
    private final AudioItem audioItem;

    Audioplayer15986384414f4f11f6fdClosure17(final Audioplayer_1598638441_4f4f11f6fd context, final AudioItem item) {
        this.owner = context;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1598638441_4f4f11f6fd.releaseTrackInfoReader(owner);

        owner.infoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and genre left empty; the
        // comment is blank in both branches.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
            owner.infoComment = "";
            owner.infoDescription = this.audioItem.description;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoDescription = this.audioItem.description;
        }
        Audioplayer_1598638441_4f4f11f6fd.fillTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1598638441_4f4f11f6fd.endTrackInfoRequest(owner);

        owner.showDialog(2);
    }
}
