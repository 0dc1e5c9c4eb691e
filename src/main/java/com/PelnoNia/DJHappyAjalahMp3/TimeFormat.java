package com.PelnoNia.DJHappyAjalahMp3;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(long millis)
    {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;

        if(hours > 0L)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
