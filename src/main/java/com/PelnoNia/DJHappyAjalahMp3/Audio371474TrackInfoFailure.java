/*
 * A Runnable that ends a failed track-info fetch on the Audio371474 screen: it drops the progress
 * dialog and shows a long toast with the unable_to_get_track_info text.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

  final class Audio371474TrackInfoFailure
    implements Runnable
  {
    final Audio371474 activity;

    Audio371474TrackInfoFailure(Audio371474 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(Audio371474.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
