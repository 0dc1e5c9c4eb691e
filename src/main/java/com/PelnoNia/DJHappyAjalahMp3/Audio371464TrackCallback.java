/*
 * Track callback for an Audio371464 activity: a load result goes to showTrackInfo with the
 * captured AudioItem. An error with code -3 or -1 stores the string as lastFetchedHtml, and any
 * other code is dropped.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371464TrackCallback implements ItemListener.TrackCallback {
    final Audio371464 activity;
    final AudioItem audioItem;
    
    Audio371464TrackCallback(final Audio371464 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public void onError(final String lastFetchedHtml, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastFetchedHtml = lastFetchedHtml;
        }
    }
    
    @Override
    public void onLoaded(final LoadResult loadResult) {
        this.activity.showTrackInfo(this.audioItem, loadResult);
    }
}
