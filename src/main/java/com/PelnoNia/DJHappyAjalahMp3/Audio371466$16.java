package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Forwards a loaded track to the outer class for the item captured at construction.
 */
final class Audio371466$16 implements ItemListener.TrackCallback {
    final Audio371466 this$0;
    final AudioItem val$item;

    Audio371466$16(Audio371466 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult track) {
        this.this$0.showTrackInfoAndStart(this.val$item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 keep the message in lastBad7Html. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = message;
                return;
            default:
                return;
        }
    }
}
