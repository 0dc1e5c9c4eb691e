/*
 * Download callback bound to one activity and item: each track received goes with the item to the
 * activity's access$3300.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371479$16 implements com.PelnoNia.DJHappyAjalahMp3.Downloader.DownloadCallback
{

    final Audio371479 activity;
    final AudioItem item;

    Audio371479$16(Audio371479 audio371479, AudioItem audioitem)
    {
        activity = audio371479;
        item = audioitem;
    }

    @Override
    public final void onTrack(AudioTrack audiotrack)
    {
        Audio371479.access$3300(activity, item, audiotrack);
    }

    @Override
    public final void onResult(String html, int code)
    {
        switch (code)
        {
        // Only codes -3 and -1 store the html in lastHtml; every other code is ignored.
        case -3: 
        case -1: 
            activity.lastHtml = html;
            break;
        }
    }
}
