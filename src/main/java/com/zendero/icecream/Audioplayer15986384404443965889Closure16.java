package com.zendero.icecream;

final class Audioplayer15986384404443965889Closure16
     implements AudioItemFetcher.Callback
{
     final Audioplayer_1598638440_4443965889 outer;
     final AudioItem item;

     Audioplayer15986384404443965889Closure16(Audioplayer_1598638440_4443965889 paramPlayer, AudioItem paramAudioItem)
     {
          this.outer = paramPlayer;
          this.item = paramAudioItem;
     }

     @Override
     public final void onResult(AudioItemResult paramLoadResult)
     {
          Audioplayer_1598638440_4443965889.onItemFetched(this.outer, this.item, paramLoadResult);
     }

     @Override
     public final void onError(String paramString, int paramInt)
     {
          if ((paramInt == -3) || (paramInt == -1))
               this.outer.errorMessage = paramString;
     }
}
