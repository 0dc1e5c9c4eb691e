package com.PelnoNia.DJHappyAjalahMp3;

/**
 * One entry of an AudioCacheMap, kept under the track's URI: where its download lives, whether it
 * is downloaded, and the state shown for it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Name of the downloaded file inside the cache directory (AudioCacheMap.getPath gives the full
     * path); "" until a download is queued.
     */
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
