package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371464$16 implements ItemListener.TrackCallback {
    final Audio371464 this$0;
    final AudioItem val$audioItem;
    
    Audio371464$16(final Audio371464 activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public void onError(final String lastFetchedHtml, final int code) {
        // Only error codes -3 and -1 keep the fetched text in lastFetchedHtml. Any other code
        // leaves the previous value in place.
        if (code == -3 || code == -1) {
            this.this$0.lastFetchedHtml = lastFetchedHtml;
        }
    }
    
    @Override
    public void onLoaded(final LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$audioItem, loadResult);
    }
}
