/*
 * Runnable that, for its Audio371481 owner, removes dialog 3 and then shows a long toast saying
 * track info could not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371481ErrorRunnable implements Runnable {
    final Audio371481 owner;

    Audio371481ErrorRunnable(Audio371481 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
