package com.PelnoNia.DJHappyAjalahMp3;

  final class Audio371474$16
    implements ItemListener.TrackCallback
  {
    final Audio371474 activity;
    final AudioItem item;

    Audio371474$16(Audio371474 paramAudio371474, AudioItem paramAudioItem)
    {
      this.activity = paramAudio371474;
      this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramAudioTrack)
    {
      this.activity.showTrackInfo(this.item, paramAudioTrack);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only codes -3 and -1 keep the failure text; all other codes are ignored.
      if (paramInt != -3 && paramInt != -1)
      {
        return;
      }
      this.activity.lastHtml = paramString;
    }
  }
