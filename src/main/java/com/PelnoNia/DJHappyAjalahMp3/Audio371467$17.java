/*
 * Handles track info for one AudioItem: it closes dialog 3, fills the Audio371467 track fields
 * from the item and from info, sets showingTrackInfo and opens dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371467$17 implements InfoCallback
{

    Audio371467$17(Audio371467 audio471, AudioItem audioitem)
    {
        this$0 = audio471;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio371467.access$5300(this$0);
        this$0.trackTitle = item.title;
        // When info is null, artist, album and year become empty strings, so no values from an
        // earlier track remain.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio371467.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio371467.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio371467 this$0;
    final AudioItem item;
}
