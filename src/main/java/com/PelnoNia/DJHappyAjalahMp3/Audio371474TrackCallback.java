/*
 * Relays the result of a track load for one AudioItem back to the Audio371474 screen. A loaded
 * result goes to showTrackInfo together with the item this callback was built for, and some error
 * messages are stored in lastHtml.
 */
package com.PelnoNia.DJHappyAjalahMp3;

  final class Audio371474TrackCallback
    implements ItemListener.TrackCallback
  {
    final Audio371474 activity;
    final AudioItem item;

    Audio371474TrackCallback(Audio371474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
      this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Only codes -3 and -1 keep the failure text; all other codes are ignored.
      if (code != -3 && code != -1)
      {
        return;
      }
      // This overwrites any earlier lastHtml; nothing is shown from here.
      this.activity.lastHtml = message;
    }
  }
