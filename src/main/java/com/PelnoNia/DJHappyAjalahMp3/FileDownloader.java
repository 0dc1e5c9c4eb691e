/*
 * Downloads run one at a time on the IntentService worker thread, in the order their intents
 * arrive, while onStartCommand runs on the main thread as each intent is delivered. The two sides
 * share the cancelled set, which is why it is a concurrent set: onStartCommand marks or clears a
 * URI at once, and onHandleIntent checks it before connecting and after every read. Every outcome
 * leaves through send, so each broadcast carries the request's extras.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService
{
    /**
     * URIs whose download is to stop. A CANCEL is noted as it arrives, so it reaches the download
     * that is running or waiting; a new request for the URI clears the note.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * IntentService needs a public no-argument constructor to be started by intent.
     */
    public FileDownloader()
    {
        // The name is given to the worker thread that handles the queued intents.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, so a CANCEL is seen even while an earlier request for
        // the same URI is still copying on the worker thread.
        String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");

        if("com.example.musicapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled.add(fromUri);
        }
        else
        {
            // Any other action clears the mark, so asking for a URI again after cancelling it
            // downloads normally.
            this.cancelled.remove(fromUri);
        }

        // CANCEL intents are queued too; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL already did its work in onStartCommand.
        if("com.example.musicapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
        File file = new File(toPath);

        // The request was cancelled while it waited in the queue, so no connection is opened.
        if(this.cancelled.contains(fromUri))
        {
            this.send("com.example.musicapp.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        // Without OVERWRITE, an existing file counts as downloaded and the network is not touched.
        if(!intent.getBooleanExtra("com.example.musicapp.extra.OVERWRITE", false) && file.exists())
        {
            this.send("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        this.send("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING", intent);

        try
        {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.musicapp.extra.ACCEPT_HEADER"));

            // Only HTTP and HTTPS connections have a status code; other schemes go straight to
            // reading.
            if(connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection)connection;

                // Anything but 200 is an error, with the status as reason, e.g. "404 Not Found".
                if(http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    this.sendError(intent, http.getResponseCode() + " " + http.getResponseMessage());
                    http.disconnect();
                    return;
                }
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES");

            if(contentType != null)
            {
                for(String type : unacceptable)
                {
                    // The type is matched by prefix, ignoring case under Locale.US: "Text/HTML;
                    // charset=utf-8" matches an unacceptable "text/html".
                    if(contentType.toLowerCase(Locale.US).startsWith(type.toLowerCase(Locale.US)))
                    {
                        this.sendError(intent, contentType);
                        connection.getInputStream().close();
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long progress = 0;
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);

            try
            {
                byte[] buffer = new byte[16384];
                int count;

                while((count = in.read(buffer)) != -1)
                {
                    // Checked after each read, so a cancel takes effect within one buffer, and the
                    // bytes just read are not written.
                    if(this.cancelled.contains(fromUri))
                    {
                        wasCancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    // PROGRESS_BYTES is cumulative: after reads of 16384, 16384 and 4000 bytes it
                    // is 36768.
                    Intent progressIntent = new Intent("com.example.musicapp.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.example.musicapp.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.musicapp.extra.TOTAL_BYTES", total);
                    this.send(progressIntent, intent);
                }
            }
            finally
            {
                // Both streams are closed even when a write throws; the IOException then reaches
                // the catch below.
                out.close();
                in.close();
            }

            if(wasCancelled)
            {
                // The partial file is removed so that a later request without OVERWRITE does not
                // take it as downloaded.
                file.delete();
                this.send("com.example.musicapp.FileDownloader.broadcast.CANCELLED", intent);
            }
            else
            {
                this.send("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        }
        catch(IOException e)
        {
            // Also removes a partly written file, for the same reason as a cancel.
            file.delete();
            this.sendError(intent, e.toString());
        }
    }

    /**
     * The message is built from the unable_to_download string with the source URI and the reason.
     */
    private void sendError(Intent request, String reason)
    {
        Intent error = new Intent("com.example.musicapp.FileDownloader.broadcast.ERROR");
        error.putExtra("com.example.musicapp.extra.ERROR_MESSAGE",
                       this.getString(R.string.unable_to_download, request.getStringExtra("com.example.musicapp.extra.FROM_URI"), reason));
        this.send(error, request);
    }

    private void send(String action, Intent request)
    {
        this.send(new Intent(action), request);
    }

    /**
     * The request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...) travel back with
     * every broadcast.
     */
    private void send(Intent broadcast, Intent request)
    {
        // Once an intent has a category, an IntentFilter matches it only if the filter lists that
        // category, so receivers must include the default one.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
