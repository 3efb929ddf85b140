/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * genre and comment, after removing dialog 3 and releasing the reader.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C02f8aaf30Closure18 implements Runnable {

            Audioplayer1598638443C02f8aaf30Closure18(Audioplayer_1598638443_c02f8aaf30 player, AudioItem item) { this.player = player;
                this.item = item;
            }

            final Audioplayer_1598638443_c02f8aaf30 player;

            final AudioItem item;

            @Override
            public final void run() {
                player.removeDialog(3);
                Audioplayer_1598638443_c02f8aaf30.releaseTrackInfoReader(player);
                // Here the request is ended before the fields are filled, unlike the result
                // callback, which ends it just before showing dialog 2.
                Audioplayer_1598638443_c02f8aaf30.endTrackInfoRequest(player);
                player.infoTitle = item.title;
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
                player.infoComment = "";
                player.infoDescription = item.description;
                Audioplayer_1598638443_c02f8aaf30.fillTrackInfoText(player);
                player.showingTrackInfo = true;
                player.showDialog(2);
            }
        }
