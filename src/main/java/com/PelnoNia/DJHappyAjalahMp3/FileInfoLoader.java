/*
 * Tells the retriever how to open a track for TagLoader: text holding "://" is opened as a URL
 * with an empty header map, anything else as a local path.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a file or URL track.
 */
final class FileInfoLoader extends TagLoader<String>
{
    FileInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        if (url.contains("://"))
        {
            retriever.setDataSource(url, new HashMap<String, String>());
        }
        else
        {
            retriever.setDataSource(url);
        }
    }
}
