/*
 * Takes a TrackInfo lookup result and shows it in Audio371473's track-info dialog, with title and
 * description from the AudioItem and artist, album and year from the result. Unlike
 * ShowTrackInfoRunnable, it prepares the dialog only after the views are updated.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio371473 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio371473 audio371473, AudioItem item) {
        outer = audio371473;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);

        Audio371473.resetTrackInfoState(outer);
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio371473.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio371473.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
