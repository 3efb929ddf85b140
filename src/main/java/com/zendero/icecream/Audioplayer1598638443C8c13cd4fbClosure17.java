/*
 * Completes a track-info request for one item once the reader reports back. It closes the dialog
 * with id 3, releases the reader, fills the player's info fields and text, ends the request and
 * then shows the dialog with id 2.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C8c13cd4fbClosure17 implements TrackInfoCallback {

    final Audioplayer_1598638443_c8c13cd4fb player;

    final AudioItem item;

    Audioplayer1598638443C8c13cd4fbClosure17(Audioplayer_1598638443_c8c13cd4fb player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1598638443_c8c13cd4fb.releaseTrackInfoReader(this.player);
        this.player.infoTitle = this.item.title;
        // A null info still leads to the dialog, with artist, album and genre left blank. The
        // title and description always come from the item, and the comment is always cleared.
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        // fillTrackInfoText runs only after every info field has been written, so it reads this
        // item's values.
        Audioplayer_1598638443_c8c13cd4fb.fillTrackInfoText(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1598638443_c8c13cd4fb.endTrackInfoRequest(this.player);
        this.player.showDialog(2);
    }

}
