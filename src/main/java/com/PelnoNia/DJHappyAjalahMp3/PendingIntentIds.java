package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Request codes for PendingIntents, one counter for all screens so that no two collide.
 */
public final class PendingIntentIds
{
    private static int nextId = 1;

    private PendingIntentIds()
    {
    }

    public static synchronized int next()
    {
        return nextId++;
    }
}
