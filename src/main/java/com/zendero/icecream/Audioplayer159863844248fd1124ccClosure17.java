/*
 * Receives track info for a captured AudioItem, fills the outer player's info fields and shows
 * dialog 2. Title and description always come from the item, while artist, album and genre come
 * from the TrackInfo or become empty strings.
 */
package com.zendero.icecream;

final class Audioplayer159863844248fd1124ccClosure17 implements TrackInfoCallback {
  Audioplayer159863844248fd1124ccClosure17(
          Audioplayer_1598638442_48fd1124cc audioplayer,
          AudioItem audioItem) {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1598638442_48fd1124cc.releaseTrackInfoReader(outer);
    outer.infoTitle = this.item.title;
    // A null TrackInfo still leads to the dialog, just with blank tag fields.
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    // Called only after every info field is assigned, and before showingTrackInfo and the dialog.
    Audioplayer_1598638442_48fd1124cc.fillTrackInfoText(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1598638442_48fd1124cc.endTrackInfoRequest(outer);
    outer.showDialog(2);
  }

  final Audioplayer_1598638442_48fd1124cc outer;
  final AudioItem item;
}
