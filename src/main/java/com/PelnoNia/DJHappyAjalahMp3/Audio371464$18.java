package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Fallback that shows dialog 2 with only the item's own title and description. Every looked-up
 * field is cleared.
 */
final class Audio371464$18 implements Runnable {
    final Audio371464 this$0;
    final AudioItem val$audioItem;
    
    Audio371464$18(final Audio371464 activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public void run() {
        // Dialog 3 is removed and loading is dismissed before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.dismissLoadingState();
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
