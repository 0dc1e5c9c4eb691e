package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371464$17 implements TrackInfoListener {
    final Audio371464 this$0;
    final AudioItem val$audioItem;
    
    Audio371464$17(final Audio371464 activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        // The title and description always come from the item. A null lookup result blanks artist,
        // album and year, so values left from an earlier item are not shown.
        this.this$0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Shoutcast is cleared on both paths.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        // Fields are refreshed and the flag is set before dialog 2 is shown.
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissLoadingState();
        this.this$0.showDialog(2);
    }
}
