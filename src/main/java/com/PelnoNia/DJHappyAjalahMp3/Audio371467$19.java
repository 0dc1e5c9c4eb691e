/*
 * Closes dialog 3 and shows a Toast with duration 1 (Toast.LENGTH_LONG) saying that the track info
 * could not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371467$19 implements Runnable
{

    Audio371467$19(Audio371467 audio471)
    {
        this$0 = audio471;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio371467 this$0;
}
