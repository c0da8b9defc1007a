/*
 * Repeats a callback on the main thread: task runs the given runnable and then posts itself again,
 * so the loop goes on until running is cleared or task is removed from handler.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis while running is set; the audio screen uses it to blink
 * the paused time. The screen posts task to start it and removes it to stop it.
 */
public class BlinkController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable task;

    public BlinkController(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // intervalMillis is read at each repost, so a change takes effect from the
                    // next blink.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
