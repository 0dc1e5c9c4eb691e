/*
 * Listener that fills the owner's track-info fields when track info arrives. It takes title and
 * description from the item and artist, album and year from the TrackInfo, clears shoutcast, and
 * shows dialog 2 after removing dialog 3.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371481TrackInfoListener implements TrackInfoListener {
    final Audio371481 owner;
    final AudioItem item;

    Audio371481TrackInfoListener(Audio371481 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo inInfo) {
        owner.removeDialog(3);
        Audio371481.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (inInfo != null) {
            owner.trackInfoArtist = inInfo.artist;
            owner.trackInfoAlbum = inInfo.album;
            owner.trackInfoYear = inInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio371481.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio371481.access$5500(owner);
        owner.showDialog(2);
    }
}
