/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, then closes dialog
 * 3 and shows dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371479$17 implements InfoCallback
{

    final Audio371479 activity;
    final AudioItem item;

    Audio371479$17(Audio371479 audio371479, AudioItem audioitem)
    {
        activity = audio371479;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio371479.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always empty on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio371479.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio371479.access$5500(activity);
        activity.showDialog(2);
    }
}
