/*
 * Relays the result of an audio item fetch back to the player, passing along the player and item
 * captured when this callback was built.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C02f8aaf30Closure16 implements AudioItemFetcher.Callback {

            Audioplayer1598638443C02f8aaf30Closure16(Audioplayer_1598638443_c02f8aaf30 player, AudioItem item) { this.player = player;
                this.item = item;
            }

            final Audioplayer_1598638443_c02f8aaf30 player;

            final AudioItem item;

            @Override
            public final void onResult(AudioItemResult result) {
                Audioplayer_1598638443_c02f8aaf30.onItemFetched(player, item, result);
            }

            @Override
            public final void onError(String message, int code) {
                // Only request and download failures store their message on the player; any other
                // error code is ignored and leaves errorMessage unchanged.
                if (code == AudioItemFetcher.ERROR_REQUEST || code == AudioItemFetcher.ERROR_DOWNLOAD) {
                    player.errorMessage = message;
                }
            }
        }
