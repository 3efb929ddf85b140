/*
 * Runnable that removes dialog 3 and uses the owner as the Context for a long toast saying the
 * track info could not be obtained.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer15986384414f4f11f6fdClosure19 implements Runnable {
    private final Audioplayer_1598638441_4f4f11f6fd owner;

    Audioplayer15986384414f4f11f6fdClosure19(final Audioplayer_1598638441_4f4f11f6fd context) {
        this.owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
