/*
 * Fallback that shows the track info dialog without tag data. It closes dialog 3, releases the
 * reader and ends the request before filling the fields. Only the item's title and description are
 * used, and the other fields are blanked.
 */
package com.zendero.icecream;

final class Audioplayer159863844278dac95909Closure18
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1598638442_78dac95909 outer;

  Audioplayer159863844278dac95909Closure18(Audioplayer_1598638442_78dac95909 activity, AudioItem audioItem)
  {
    outer = activity;item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1598638442_78dac95909.releaseTrackInfoReader(outer);
    Audioplayer_1598638442_78dac95909.endTrackInfoRequest(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1598638442_78dac95909.fillTrackInfoText(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
