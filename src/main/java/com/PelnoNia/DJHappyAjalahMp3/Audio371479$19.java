/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371479$19
    implements Runnable
{

    final Audio371479 activity;

    Audio371479$19(Audio371479 audio371479)
    {
        activity = audio371479;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
