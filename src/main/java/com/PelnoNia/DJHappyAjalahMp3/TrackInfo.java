package com.PelnoNia.DJHappyAjalahMp3;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset, file or URL track. A tag the source lacks is null.
 */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the source the retriever was pointed at.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
