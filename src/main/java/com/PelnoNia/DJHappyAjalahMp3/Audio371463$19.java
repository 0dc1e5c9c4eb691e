/*
 * Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying the track info could
 * not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371463$19 implements Runnable {
    final Audio371463 this$0;
    
    Audio371463$19(final Audio371463 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
