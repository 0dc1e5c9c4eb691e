package com.PelnoNia.DJHappyAjalahMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoLoader extends TagLoader<AssetFileDescriptor>
{
    AssetInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    // The retriever needs the descriptor only while setDataSource runs.
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException
    {
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally
        {
            descriptor.close();
        }
    }
}
