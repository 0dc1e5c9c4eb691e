package com.PelnoNia.DJHappyAjalahMp3;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or URL track.
 */
final class FileInfoLoader extends InfoLoadTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    FileInfoLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    TrackInfo load(String url)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            if (url.contains("://"))
            {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(url);
            }

            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        this.listener.onTrackInfo(info);
    }
}
