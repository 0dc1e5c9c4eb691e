package com.PelnoNia.DJHappyAjalahMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the status of a live stream from the SHOUTcast status page (/7.html) of the stream's
 * host. On failure the callback gets the stream's URL with code -1 (page not fetched) or -3 (not
 * a status page), and then the empty result.
 */
final class ItemListener extends InfoLoadTask<String, LoadResult>
{
    interface TrackCallback
    {
        void onLoaded(LoadResult loadResult);

        void onError(String message, int code);
    }

    private final TrackCallback callback;
    private String url;
    private int errorCode;

    ItemListener(TrackCallback callback)
    {
        this.callback = callback;
    }

    @Override
    LoadResult load(String url)
    {
        this.url = url;

        try
        {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();

            try
            {
                // SHOUTcast servers answer /7.html with the page only to browser user agents.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    this.errorCode = -1;
                    return null;
                }

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    page.write(buffer, 0, count);
                }

                in.close();

                LoadResult result = LoadResult.parse(page.toString("UTF-8"));

                if (result == null)
                {
                    this.errorCode = -3;
                }

                return result;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            this.errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if (result == null)
        {
            this.callback.onError(this.url, this.errorCode);
            result = LoadResult.emptyMetadata();
        }

        this.callback.onLoaded(result);
    }
}
