/*
 * Carries one activity and one audio item into an item-fetch callback. A result goes to the
 * activity's static onItemFetched along with both, and an error only sets the activity's
 * errorMessage.
 */
package com.zendero.icecream;

final class Audioplayer15986384404443965889Closure16
     implements AudioItemFetcher.Callback
{
     final Audioplayer_1598638440_4443965889 outer;
     final AudioItem item;

     Audioplayer15986384404443965889Closure16(Audioplayer_1598638440_4443965889 activity, AudioItem audioItem)
     {
          this.outer = activity;
          this.item = audioItem;
     }

     @Override
     public final void onResult(AudioItemResult result)
     {
          Audioplayer_1598638440_4443965889.onItemFetched(this.outer, this.item, result);
     }

     @Override
     public final void onError(String message, int code)
     {
          // Any other error code is ignored, and errorMessage keeps its old value.
          if ((code == AudioItemFetcher.ERROR_REQUEST) || (code == AudioItemFetcher.ERROR_DOWNLOAD))
               this.outer.errorMessage = message;
     }
}
