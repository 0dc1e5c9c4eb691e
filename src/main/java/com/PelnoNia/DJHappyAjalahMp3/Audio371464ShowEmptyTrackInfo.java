package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 * Every looked-up field is cleared.
 */
final class Audio371464ShowEmptyTrackInfo implements Runnable {
    final Audio371464 activity;
    final AudioItem audioItem;
    
    Audio371464ShowEmptyTrackInfo(final Audio371464 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public void run() {
        // The progress dialog is removed and loading is dismissed before the fields are filled.
        this.activity.removeDialog(Audio371464.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshAnimation();
        this.activity.dismissLoadingState();
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio371464.DIALOG_TRACK_INFO);
    }
}
