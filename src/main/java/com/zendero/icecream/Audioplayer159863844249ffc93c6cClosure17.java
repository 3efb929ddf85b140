/*
 * Handles a track-info lookup for one item. It removes dialog 3 and releases the reader, then
 * fills the activity's info fields from the item's title and description and the lookup's artist,
 * album and genre. It then builds the info text, marks the info as showing, ends the request and
 * shows dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer159863844249ffc93c6cClosure17 implements TrackInfoCallback {
  final Audioplayer_1598638442_49ffc93c6c activity;
  final AudioItem item;

  Audioplayer159863844249ffc93c6cClosure17(Audioplayer_1598638442_49ffc93c6c activity, final AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Audioplayer_1598638442_49ffc93c6c.releaseTrackInfoReader(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null lookup result leaves artist, album and genre as empty strings rather than null.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1598638442_49ffc93c6c.fillTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    Audioplayer_1598638442_49ffc93c6c.endTrackInfoRequest(this.activity);
    this.activity.showDialog(2);
  }
}
