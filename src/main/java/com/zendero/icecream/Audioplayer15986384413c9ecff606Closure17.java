/*
 * Handles the track info reply for one AudioItem. It removes dialog 3 and releases the player's
 * reader, then fills the player's info fields from the item and the reply, builds the info text,
 * ends the request and shows dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer15986384413c9ecff606Closure17 implements TrackInfoCallback {
    final Audioplayer_1598638441_3c9ecff606 player;
    final AudioItem item;

    Audioplayer15986384413c9ecff606Closure17(Audioplayer_1598638441_3c9ecff606 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1598638441_3c9ecff606.releaseTrackInfoReader(this.player);
        this.player.infoTitle = this.item.title;
        // A null reply still leads to the dialog, but with artist, album and genre set to empty
        // strings so that nothing from an earlier track is left in them.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        // Called only after every info field has been assigned.
        Audioplayer_1598638441_3c9ecff606.fillTrackInfoText(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1598638441_3c9ecff606.endTrackInfoRequest(this.player);
        this.player.showDialog(2);
    }
}
