/*
 * Fills Audio371473's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then refreshes the views and shows dialog 2. Dialog 3 is removed and the state
 * reset before the new values are written.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio371473 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio371473 audio371473, AudioItem item) {
        outer = audio371473;
        this.item = item;

    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio371473.resetTrackInfoState(outer);
        Audio371473.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio371473.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
