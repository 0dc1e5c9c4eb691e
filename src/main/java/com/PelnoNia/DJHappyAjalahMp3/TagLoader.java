package com.PelnoNia.DJHappyAjalahMp3;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Base of the tag loaders: reads the tags of one source with MediaMetadataRetriever and hands them
 * to the listener, or null when they cannot be read.
 */
abstract class TagLoader<Params> extends InfoLoadTask<Params, TrackInfo>
{
    private final TrackInfoListener listener;

    TagLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    TrackInfo load(Params source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            this.setDataSource(retriever, source);
            return new TrackInfo(retriever);
        }
        catch (IOException | RuntimeException e)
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
