package com.PelnoNia.DJHappyAjalahMp3;

  final class Audio371474ShowEmptyTrackInfo
    implements Runnable
  {
    final Audio371474 activity;
    final AudioItem item;

    Audio371474ShowEmptyTrackInfo(Audio371474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // This shows the track info dialog with only the item's title and description; every other
      // track field is blanked.
      this.activity.removeDialog(Audio371474.DIALOG_GETTING_TRACK_INFO);
      this.activity.clearInfoLoadTask();
      this.activity.clearTrackInfoItem();
      // Unlike the listener path, clearTrackInfoItem runs here before the fields are filled.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetInfoScroll();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio371474.DIALOG_TRACK_INFO);
    }
  }
