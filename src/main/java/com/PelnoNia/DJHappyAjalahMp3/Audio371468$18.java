/*
 * Shows track info from the item alone: it blanks artist, album, year and shoutcast, refreshes the
 * views, and replaces dialog 3 with dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371468$18
  implements Runnable
{
  final Audio371468 audio;
  final AudioItem item;

  Audio371468$18(Audio371468 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.startBlinking();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
