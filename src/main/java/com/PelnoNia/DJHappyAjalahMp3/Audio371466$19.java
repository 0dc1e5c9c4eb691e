package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371466$19 implements Runnable {
    final Audio371466 this$0;

    Audio371466$19(Audio371466 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
