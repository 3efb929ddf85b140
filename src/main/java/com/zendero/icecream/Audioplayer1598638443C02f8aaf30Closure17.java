/*
 * Fills the player's track-info fields from a track info result and then shows dialog 2. Dialog 3
 * is removed and the reader is released first. Every info field must be set before
 * fillTrackInfoText runs, because it builds the text from them. The request is ended just before
 * the dialog is shown.
 */
package com.zendero.icecream;

final class Audioplayer1598638443C02f8aaf30Closure17 implements TrackInfoCallback {

                Audioplayer1598638443C02f8aaf30Closure17(Audioplayer_1598638443_c02f8aaf30 player, AudioItem item) { this.player = player;
                    this.item = item;
                }

                final Audioplayer_1598638443_c02f8aaf30 player;

                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                    player.removeDialog(3);
                    Audioplayer_1598638443_c02f8aaf30.releaseTrackInfoReader(player);
                    player.infoTitle = item.title;
                    // A null result still shows the dialog, with the item's title and description
                    // and blank artist, album and genre.
                    if (trackInfo != null) {
                        player.infoArtist = trackInfo.artist;
                        player.infoAlbum = trackInfo.album;
                        player.infoGenre = trackInfo.genre;
                    } else {
                        player.infoArtist = "";
                        player.infoAlbum = "";
                        player.infoGenre = "";
                    }
                    player.infoComment = "";
                    player.infoDescription = item.description;
                    Audioplayer_1598638443_c02f8aaf30.fillTrackInfoText(player);
                    player.showingTrackInfo = true;
                    Audioplayer_1598638443_c02f8aaf30.endTrackInfoRequest(player);
                    player.showDialog(2);
                }
            }
