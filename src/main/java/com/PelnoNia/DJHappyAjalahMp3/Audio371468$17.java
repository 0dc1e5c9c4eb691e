/*
 * Fills the Audio371468 track fields when track info arrives, then refreshes the views and shows
 * dialog 2 after removing dialog 3 and stopping the spinner.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371468$17
  implements InfoCallback
{
  final Audio371468 audio;
  final AudioItem item;

  Audio371468$17(Audio371468 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.trackTitle = this.item.title;
    // Title and description always come from the item; artist, album and year come from the info,
    // or are blanked when it is null.
    if (paramTrackInfo != null)
    {
      this.audio.trackArtist = paramTrackInfo.artist;
      this.audio.trackAlbum = paramTrackInfo.album;
      this.audio.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.startBlinking();
    this.audio.showDialog(2);
  }
}
