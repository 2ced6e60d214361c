/*
 * Runs an action on the main thread every 500 ms until stopped: each tick runs the action, then
 * posts itself again with that delay.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a steady pace between start and stop. */
public class BlinkController {

    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    public BlinkController(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    /** Starts ticking at once; a running controller starts over. */
    public void start() {
        // Removing the queued tick first keeps a second start from running two chains of ticks at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
