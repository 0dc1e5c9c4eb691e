/*
 * Shows dialog 2 for an AudioItem that has no track info: it closes dialog 3, fills only the title
 * and description, and blanks artist, album, year and shoutcast.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371467$18 implements Runnable
{

    Audio371467$18(Audio371467 audio471, AudioItem audioitem)
    {
        this$0 = audio471;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio371467.access$5300(this$0);
        Audio371467.access$5500(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio371467.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio371467 this$0;
    final AudioItem item;
}
