/*
 * Runnable that replaces dialog 3 with dialog 2. The dialog shows only the item's own title and
 * description, with artist, album, genre and comment cleared.
 */
package com.zendero.icecream;

final class Audioplayer15986384404443965889Closure18
     implements Runnable
{
     final Audioplayer_1598638440_4443965889 outer;
     final AudioItem item;

     Audioplayer15986384404443965889Closure18(Audioplayer_1598638440_4443965889 activity, AudioItem audioItem)
     {
          this.outer = activity;
          this.item = audioItem;
     }

     @Override
     public final void run()
     {
          this.outer.removeDialog(3);
          Audioplayer_1598638440_4443965889.releaseTrackInfoReader(this.outer);
          // Unlike the TrackInfo callback, this ends the request before the info fields are
          // filled, not after.
          Audioplayer_1598638440_4443965889.endTrackInfoRequest(this.outer);
          this.outer.infoTitle = this.item.title;
          this.outer.infoArtist = "";
          this.outer.infoAlbum = "";
          this.outer.infoGenre = "";
          this.outer.infoComment = "";
          this.outer.infoDescription = this.item.description;
          Audioplayer_1598638440_4443965889.fillTrackInfoText(this.outer);
          this.outer.showingTrackInfo = true;
          this.outer.showDialog(2);
     }
}
