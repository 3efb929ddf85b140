package com.zendero.icecream;

final class Audioplayer1598638443C02f8aaf30Closure16 implements AudioItemFetcher.Callback {

            Audioplayer1598638443C02f8aaf30Closure16(Audioplayer_1598638443_c02f8aaf30 player, AudioItem item) { this.player = player;
                this.item = item;
            }

            final Audioplayer_1598638443_c02f8aaf30 player;

            final AudioItem item;

            @Override
            public final void onResult(AudioItemResult loadResult) {
                Audioplayer_1598638443_c02f8aaf30.onItemFetched(player, item, loadResult);
            }

            @Override
            public final void onError(String s, int i) {
                if (i == -3 || i == -1) {
                    player.errorMessage = s;
                }
            }
        }
