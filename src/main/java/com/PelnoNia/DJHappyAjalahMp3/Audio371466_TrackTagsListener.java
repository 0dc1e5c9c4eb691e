/*
 * Fills the Audio371466 track info fields for one AudioItem when its tags arrive, then removes
 * dialog 3 and shows dialog 2. The title and description come from the item, artist, album and
 * year from the tags, and the shoutcast field is cleared.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371466_TrackTagsListener implements TrackInfoListener {
    final Audio371466 activity;
    final AudioItem item;

    Audio371466_TrackTagsListener(Audio371466 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshMenu();
        this.activity.trackInfoTitle = this.item.title;
        // With a null TrackInfo the tag fields become empty strings, the same values
        // Audio371466_AssetOpenFailed sets.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.dismissLoadingState();
        this.activity.showDialog(2);
    }
}
