package com.PelnoNia.DJHappyAjalahMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor.
 */
final class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    TrackInfo load(AssetFileDescriptor descriptor)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
