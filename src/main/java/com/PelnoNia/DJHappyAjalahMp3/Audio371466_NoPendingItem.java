/*
 * Ends a track info request that yields nothing: the activity's dialog 3 is removed and an error
 * toast is shown, leaving every track field unchanged.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371466_NoPendingItem implements Runnable {
    final Audio371466 activity;

    Audio371466_NoPendingItem(Audio371466 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
