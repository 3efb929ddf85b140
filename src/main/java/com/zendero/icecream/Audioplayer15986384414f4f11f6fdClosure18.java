/*
 * Fallback that shows track info without any read metadata. It removes dialog 3, releases the
 * reader and ends the request, then fills only the item's title and description before opening
 * dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer15986384414f4f11f6fdClosure18 implements Runnable {
    private final Audioplayer_1598638441_4f4f11f6fd owner;
    private final AudioItem audioItem;

    Audioplayer15986384414f4f11f6fdClosure18(final Audioplayer_1598638441_4f4f11f6fd context, final AudioItem item) {
        this.owner = context;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1598638441_4f4f11f6fd.releaseTrackInfoReader(owner);
        Audioplayer_1598638441_4f4f11f6fd.endTrackInfoRequest(owner);

        // The fields get the same values as a null result in the track info callback, so artist,
        // album, genre and comment show empty.
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1598638441_4f4f11f6fd.fillTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
