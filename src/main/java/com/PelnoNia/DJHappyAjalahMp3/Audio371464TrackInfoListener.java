/*
 * Fills the activity's track info fields for one AudioItem once its tags arrive, then swaps the
 * getting-info dialog for the track info dialog. The title and description always come from the
 * item itself. Artist, album and year come from the tags, and the shoutcast field is always
 * cleared.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371464TrackInfoListener implements TrackInfoListener {
    final Audio371464 activity;
    final AudioItem audioItem;
    
    Audio371464TrackInfoListener(final Audio371464 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audio371464.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshAnimation();
        this.activity.trackTitle = this.audioItem.title;
        // A null TrackInfo blanks the three tag fields, so no values from an earlier track remain.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        // Fields are refreshed and the flag is set before the track info dialog is shown.
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        // Loading is dismissed only after the fields are filled, unlike
        // Audio371464ShowEmptyTrackInfo.
        this.activity.dismissLoadingState();
        this.activity.showDialog(Audio371464.DIALOG_TRACK_INFO);
    }
}
