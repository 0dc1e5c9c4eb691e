/*
 * Passes Downloader track events to Audio371473: a ready track goes to showTrackInfo together with
 * its AudioItem, and an error may store the failing URL in lastBad7Html.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class TrackLoadCallback implements Downloader.TrackCallback {
    final Audio371473 outer;
    final AudioItem item;

    TrackLoadCallback(Audio371473 audio371473, AudioItem item) {
        outer = audio371473;
        this.item = item;
    }

    @Override
    public final void onTrackReady(AudioTrack track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onTrackError(String url, int value) {
        // Only error codes -3 and -1 record the failing URL.
        if (value == -3 || value == -1) {
            outer.lastBad7Html = url;
        }
    }
}
