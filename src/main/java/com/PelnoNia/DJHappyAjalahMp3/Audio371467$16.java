/*
 * Receives a Downloader result for one AudioItem on behalf of an Audio371467 instance. A success
 * is passed, together with the item, to Audio371467.access$3300. Failure codes -3 and -1 keep the
 * returned HTML in lastBadHtml.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371467$16 implements Downloader.DownloadCallback
{

    Audio371467$16(Audio371467 audio371467, AudioItem audioitem)
    {
        this$0 = audio371467;
        item = audioitem;
    }

    @Override // Downloader.DownloadCallback
    public final void onSuccess(AudioTrack track)
    {
        Audio371467.access$3300(this$0, item, track);
    }

    @Override // Downloader.DownloadCallback
    public final void onFailure(String htmlData, int responseCode)
    {
        switch (responseCode)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = htmlData;
            return;
        // Code -2 and any other code are ignored and leave lastBadHtml unchanged.
        case -2:
        default:
            return;
        }
    }

    final Audio371467 this$0;
    final AudioItem item;
}
