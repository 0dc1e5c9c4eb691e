/*
 * Removes dialog 3 from Audio371473 and shows a toast saying the track info could not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio371473 outer;

    TrackInfoFailureRunnable(Audio371473 audio371473) {
        outer = audio371473;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
