/*
 * Receives track tag data for one item, copies it into the activity's info fields, builds the info
 * text, and replaces dialog 3 with dialog 2.
 */
package com.zendero.icecream;

final class Audioplayer159863844278dac95909Closure17
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1598638442_78dac95909 outer;

  Audioplayer159863844278dac95909Closure17(Audioplayer_1598638442_78dac95909 activity, AudioItem audioItem)
  {
    outer = activity;item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audioplayer_1598638442_78dac95909.releaseTrackInfoReader(outer);
    outer.infoTitle = item.title;
    // A null result still opens the dialog with blank artist, album and genre. The title and
    // description always come from the item itself, not from the tag data.
    if (trackInfo != null) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1598638442_78dac95909.fillTrackInfoText(outer);
    outer.showingTrackInfo = true;

    Audioplayer_1598638442_78dac95909.endTrackInfoRequest(outer);
    outer.showDialog(2);
  }
}
