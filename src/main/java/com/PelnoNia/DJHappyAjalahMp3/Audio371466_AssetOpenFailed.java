package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371466_AssetOpenFailed implements Runnable {
    final Audio371466 activity;
    final AudioItem item;

    Audio371466_AssetOpenFailed(Audio371466 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fallback when no track info is available: only the title and description are filled in.
     * Unlike the TrackInfoListener path, dismissLoadingState runs before the fields are assigned.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshMenu();
        this.activity.dismissLoadingState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
