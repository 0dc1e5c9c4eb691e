package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371466$19 implements Runnable {
    final Audio371466 this$0;

    Audio371466$19(Audio371466 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast. The value 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
