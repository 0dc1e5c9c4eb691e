package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Receives the tags read by AssetInfoLoader or FileInfoLoader; info is null when they could not
 * be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
