/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * player as the Context; unlike the other track-info runnables, it sets no info fields and opens
 * no dialog.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer1598638443C02f8aaf30Closure19 implements Runnable {

                    Audioplayer1598638443C02f8aaf30Closure19(Audioplayer_1598638443_c02f8aaf30 player) { this.player = player; }

                    final Audioplayer_1598638443_c02f8aaf30 player;

                    @Override
                    public final void run() {
                        player.removeDialog(3);
                        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                                .show();
                    }
                }
