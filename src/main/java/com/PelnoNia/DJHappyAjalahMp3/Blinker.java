package com.PelnoNia.DJHappyAjalahMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens use it
 * to blink the current time while playback is paused.
 */
public class Blinker
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            Blinker.this.task.run();
            Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        this.handler.removeCallbacks(this.tick);
    }
}
