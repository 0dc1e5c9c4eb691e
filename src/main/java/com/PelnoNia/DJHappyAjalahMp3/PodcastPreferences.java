package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;

/**
 * The user's playback preferences. The app has no setting for the player type, so it is always
 * streaming.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
