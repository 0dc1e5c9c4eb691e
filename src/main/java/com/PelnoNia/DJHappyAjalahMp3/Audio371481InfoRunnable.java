/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone. It copies title and
 * description from the item and clears artist, album, year and shoutcast. It then sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371481InfoRunnable implements Runnable {
    final Audio371481 owner;
    final AudioItem item;

    Audio371481InfoRunnable(Audio371481 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio371481.access$5300(owner);
        Audio371481.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio371481.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
