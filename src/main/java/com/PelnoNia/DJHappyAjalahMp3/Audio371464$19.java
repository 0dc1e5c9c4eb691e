package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371464$19 implements Runnable {
    final Audio371464 this$0;
    
    Audio371464$19(final Audio371464 activity) {
        this.this$0 = activity;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
