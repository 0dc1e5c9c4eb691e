package com.PelnoNia.DJHappyAjalahMp3;

/**
 * Status of a live stream, as its SHOUTcast status page (/7.html) reports it.
 */
final class LoadResult
{
    private static final LoadResult EMPTY_METADATA = new LoadResult();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one shared result that stands for "no stream status"; screens compare it by reference.
     */
    static LoadResult emptyMetadata()
    {
        return EMPTY_METADATA;
    }

    /**
     * Parses the body of a status page: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (the title may itself hold commas).
     * Returns null when the text is not a status page.
     */
    static LoadResult parse(String page)
    {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (values.length < 6)
        {
            return null;
        }

        LoadResult result = new LoadResult();

        try
        {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.online = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        if (values.length > 6)
        {
            result.songTitle = values[6].trim();
        }

        return result;
    }

    String getSongTitle()
    {
        return this.songTitle;
    }
}
