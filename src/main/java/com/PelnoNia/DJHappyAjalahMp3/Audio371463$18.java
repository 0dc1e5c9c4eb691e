/*
 * Fallback that shows dialog 2 with only the AudioItem's title and description. It first closes
 * dialog 3 and ends the refresh animation and loading state. It then clears artist, album, year
 * and shoutcast and refreshes the fields before setting showingTrackInfo.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371463$18 implements Runnable {
    final Audio371463 this$0;
    final AudioItem val$audioItem;
    
    Audio371463$18(final Audio371463 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.dismissLoadingState();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
