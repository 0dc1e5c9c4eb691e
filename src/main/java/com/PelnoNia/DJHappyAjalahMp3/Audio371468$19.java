/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371468$19
  implements Runnable
{
  final Audio371468 audio;

  Audio371468$19(Audio371468 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
