package com.PelnoNia.DJHappyAjalahMp3;

/**
 * The cache side that AudioCacheService presents to the screens.
 */
public interface AudioCacheManager
{
    /**
     * Told about every change of an entry's CacheState.
     */
    interface StatusListener
    {
        void setStatus(String fileName, CacheItem.CacheState state);
    }
}
