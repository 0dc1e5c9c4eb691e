package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371466$18 implements Runnable {
    final Audio371466 this$0;
    final AudioItem val$item;

    Audio371466$18(Audio371466 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * Fallback when no track info is available: only the title and description are filled in.
     * Unlike the TrackInfoListener path, dismissLoadingState runs before the fields are assigned.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshMenu();
        this.this$0.dismissLoadingState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
