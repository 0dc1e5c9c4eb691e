/*
 * Handles a failed track info lookup on the activity by taking down the getting-track-info
 * progress dialog and reporting the failure in a long toast.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371464TrackInfoFailure implements Runnable {
    final Audio371464 activity;
    
    Audio371464TrackInfoFailure(final Audio371464 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(Audio371464.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
