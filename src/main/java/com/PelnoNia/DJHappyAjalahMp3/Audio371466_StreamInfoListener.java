/*
 * Hands a loaded track to the activity to show its info and start playback; an error's message is
 * stored in the activity's lastBad7Html only for codes -1 and -3, and other codes are ignored.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371466_StreamInfoListener implements ItemListener.TrackCallback {
    final Audio371466 activity;
    final AudioItem item;

    Audio371466_StreamInfoListener(Audio371466 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult track) {
        this.activity.showTrackInfoAndStart(this.item, track);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBad7Html = message;
                return;
            default:
                return;
        }
    }
}
