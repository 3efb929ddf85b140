/*
 * Shows the track-info dialog for one item with only its title and description filled in, leaving
 * artist, album, genre and comment blank. It first closes the dialog with id 3 and releases the
 * reader.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C8c13cd4fbClosure18 implements Runnable {

    final Audioplayer_1598638443_c8c13cd4fb player;

    final AudioItem item;

    Audioplayer1598638443C8c13cd4fbClosure18(Audioplayer_1598638443_c8c13cd4fb player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1598638443_c8c13cd4fb.releaseTrackInfoReader(this.player);
        // Here the request is ended before the fields are written, whereas the track-info callback
        // ends it only after setting showingTrackInfo.
        Audioplayer_1598638443_c8c13cd4fb.endTrackInfoRequest(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1598638443_c8c13cd4fb.fillTrackInfoText(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }

}
