package com.zendero.icecream;

final class Audioplayer15986384404443965889Closure17
     implements TrackInfoCallback
{
     final Audioplayer_1598638440_4443965889 outer;
     final AudioItem item;

     Audioplayer15986384404443965889Closure17(Audioplayer_1598638440_4443965889 paramPlayer, AudioItem paramAudioItem)
     {
          this.outer = paramPlayer;
          this.item = paramAudioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo paramTrackInfo)
     {
          this.outer.removeDialog(3);
          Audioplayer_1598638440_4443965889.releaseTrackInfoReader(this.outer);
          this.outer.infoTitle = this.item.title;
          if (paramTrackInfo != null)
          {
               this.outer.infoArtist = paramTrackInfo.artist;
               this.outer.infoAlbum = paramTrackInfo.album;
               this.outer.infoGenre = paramTrackInfo.genre;
          }
          else
          {
               this.outer.infoArtist = "";
               this.outer.infoAlbum = "";
               this.outer.infoGenre = "";
          }
          this.outer.infoComment = "";
          this.outer.infoDescription = this.item.description;
          Audioplayer_1598638440_4443965889.fillTrackInfoText(this.outer);
          this.outer.showingTrackInfo = true;
          Audioplayer_1598638440_4443965889.endTrackInfoRequest(this.outer);
          this.outer.showDialog(2);
     }
}
