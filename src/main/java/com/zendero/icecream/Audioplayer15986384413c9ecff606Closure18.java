/*
 * Shows track info for one AudioItem without any reader reply: it removes dialog 3, releases the
 * reader and ends the request, then shows dialog 2 with only the item's title and description and
 * every other field empty.
 */
package com.zendero.icecream;

final class Audioplayer15986384413c9ecff606Closure18 implements Runnable {
    final Audioplayer_1598638441_3c9ecff606 player;
    final AudioItem item;

    Audioplayer15986384413c9ecff606Closure18(Audioplayer_1598638441_3c9ecff606 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1598638441_3c9ecff606.releaseTrackInfoReader(this.player);
        // Unlike the reply callback, this path ends the request before it sets the info fields.
        Audioplayer_1598638441_3c9ecff606.endTrackInfoRequest(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1598638441_3c9ecff606.fillTrackInfoText(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
