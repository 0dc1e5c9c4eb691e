package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Cache settings. The app offers no screen to change them: downloads are kept, and tracks left
 * queued (e.g. by a restart) are downloaded again when a screen syncs its cache states.
 */
public final class CachePrefs
{
    private CachePrefs()
    {
    }

    public static boolean isCacheEnabled()
    {
        return true;
    }

    public static boolean isAutoDownload()
    {
        return true;
    }
}
