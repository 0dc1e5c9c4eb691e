package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371466$17 implements TrackInfoListener {
    final Audio371466 this$0;
    final AudioItem val$item;

    Audio371466$17(Audio371466 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
     * blank, and the shoutcast field is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshMenu();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Runs after every trackInfo field is assigned, and before showingTrackInfo is set and
        // dialog 2 is shown.
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissLoadingState();
        this.this$0.showDialog(2);
    }
}
