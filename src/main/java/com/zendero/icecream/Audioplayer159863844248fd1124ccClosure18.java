/*
 * Runnable that shows the track info dialog for a captured AudioItem with no tag data. It removes
 * dialog 3, releases the reader and ends the request first, then fills only title and description
 * from the item and blanks the rest.
 */
package com.zendero.icecream;

final class Audioplayer159863844248fd1124ccClosure18 implements Runnable {
  Audioplayer159863844248fd1124ccClosure18(
          Audioplayer_1598638442_48fd1124cc audioplayer,
          AudioItem audioItem) {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1598638442_48fd1124cc.releaseTrackInfoReader(outer);
    Audioplayer_1598638442_48fd1124cc.endTrackInfoRequest(outer);
    outer.infoTitle = this.item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = this.item.description;
    // Runs after all six info fields are set, as in the TrackInfo callback.
    Audioplayer_1598638442_48fd1124cc.fillTrackInfoText(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audioplayer_1598638442_48fd1124cc outer;
  final AudioItem item;
}
