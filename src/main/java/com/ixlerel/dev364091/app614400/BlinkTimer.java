package com.ixlerel.dev364091.app614400;

import android.os.Handler;

/**
 * Runs a tick at a fixed interval while running, e.g. to blink the time of a paused track. The
 * owner starts it by posting the task on the handler and setting running; the task posts itself
 * again after each tick until stop is called.
 */
public class BlinkTimer {

    public boolean running;
    /**
     * Bound to the looper of the thread that creates the timer, and ticks run on that thread.
     */
    public final Handler handler = new Handler();
    public final long intervalMs = 500;
    public final Runnable task;

    public BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on each run, so clearing running also ends the chain: a run that finds
                // it false neither ticks nor posts again.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
