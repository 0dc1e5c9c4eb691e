/*
 * Download callback bound to one Audio371468 and one AudioItem: a loaded track is shown as that
 * item's info, and only errors of type -3 or -1 record their message in lastBadHtml.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371468$16
  implements Downloader.DownloadCallback
{
  final Audio371468 audio;
  final AudioItem item;

  Audio371468$16(Audio371468 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(AudioTrack paramAudioTrack)
  {
    this.audio.showTrackInfo(this.item, paramAudioTrack);
  }
  
  @Override
  public final void onError(String exceptionMessage, int errorType)
  {
    if (errorType != -3 && errorType != -1)
      return;
      
    this.audio.lastBadHtml = exceptionMessage;
  }
}
