package com.PelnoNia.DJHappyAjalahMp3;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. Each loader reads one source in the background and answers its
 * listener on the main thread; a task cancelled with cancel(true) answers nothing.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources)
    {
        return this.load(sources[0]);
    }

    abstract Result load(Params source);
}
