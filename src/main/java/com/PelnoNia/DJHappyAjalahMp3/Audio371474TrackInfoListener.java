/*
 * Receives track info fetched for one item and fills the activity's track info fields from it,
 * using the item's own title and description. Blank artist, album and year are used when no info
 * came back. The progress dialog is then replaced by the track info dialog.
 */
package com.PelnoNia.DJHappyAjalahMp3;

  final class Audio371474TrackInfoListener
    implements TrackInfoListener
  {
    final Audio371474 activity;
    final AudioItem item;

    Audio371474TrackInfoListener(Audio371474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // The progress dialog is removed before the track info dialog is shown.
      this.activity.removeDialog(Audio371474.DIALOG_GETTING_TRACK_INFO);
      this.activity.clearInfoLoadTask();
      this.activity.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
      }
      else
      {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetInfoScroll();
      // The flag is set before the track info dialog is shown.
      this.activity.showingTrackInfo = true;
      // The pending item is cleared only after its title and description have been copied.
      this.activity.clearTrackInfoItem();
      this.activity.showDialog(Audio371474.DIALOG_TRACK_INFO);
    }
  }
