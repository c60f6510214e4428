/*
 * Repeats an action on the main thread every half second until it is told to stop.
 */
package com.mivorio.dev385961.app374169;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set; the owner posts task to
 * start it and removes it to stop.
 */
final class DelayedHider {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;

    DelayedHider(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Clearing running stops the loop at the next tick even though the task is still
                // posted. Set running to true before posting task, or the first run does nothing
                // and the loop never starts.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
