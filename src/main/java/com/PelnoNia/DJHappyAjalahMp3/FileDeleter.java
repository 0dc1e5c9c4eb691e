package com.PelnoNia.DJHappyAjalahMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for(String path : paths)
        {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(this.callback != null)
        {
            this.callback.onResult(success);
        }
    }
}
