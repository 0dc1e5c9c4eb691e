/*
 * Closes dialog 3, stops the refresh animation, fills the activity's track-info fields from the
 * captured AudioItem and the received TrackInfo, and then shows dialog 2. A null TrackInfo blanks
 * the artist, album and year. The shoutcast field is always cleared. refreshTrackInfoFields runs
 * only after every field is set, so the view picks up the new values before showingTrackInfo is
 * set and the dialog opens.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371463$17 implements TrackInfoListener {
    final Audio371463 this$0;
    final AudioItem val$audioItem;
    
    Audio371463$17(final Audio371463 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissLoadingState();
        this.this$0.showDialog(2);
    }
}
