/*
 * Shows dialog 2 for one item with only its title and description, the same fields $17 sets for a
 * null TrackInfo, except that access$5500 is called before the fields are set rather than after.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371479$18
    implements Runnable
{

    final Audio371479 activity;
    final AudioItem item;

    Audio371479$18(Audio371479 audio371479, AudioItem audioitem)
    {
        activity = audio371479;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio371479.access$5300(activity);
        Audio371479.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio371479.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
