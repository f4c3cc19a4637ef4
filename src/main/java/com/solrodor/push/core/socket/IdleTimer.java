/*
 * Checks liveness every 60 seconds and calls onTimeout if touch has not been called for over 120
 * seconds, otherwise onPing. One static scheduler thread serves all instances, so a slow callback
 * delays the others.
 */
package com.solrodor.push.core.socket;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class IdleTimer {

    private static final ScheduledThreadPoolExecutor scheduler =
            new ScheduledThreadPoolExecutor(1);

    private final long period = 60000;

    private final long timeout = 120000;

    private long lastActive;

    private Future task;

    public IdleTimer() {
    }

    public abstract void onTimeout();

    public abstract void onPing();

    // times out when nothing was received for too long, pings otherwise
    private Runnable checker = new Runnable() {
        @Override
        public void run() {
            long idle = System.currentTimeMillis() - lastActive;
            // The test is strictly greater: with no touches after start, the checks at 60 s and
            // 120 s ping and the one at 180 s times out, and the task keeps running until stop.
            if (idle > timeout) onTimeout();
            else onPing();
        }
    };

    public final synchronized void touch() {
        lastActive = System.currentTimeMillis();
    }

    public final synchronized void start() {
        // Cancelling first keeps at most one scheduled task per instance.
        stop();
        lastActive = System.currentTimeMillis();
        task = scheduler.scheduleAtFixedRate(checker, period, period, TimeUnit.MILLISECONDS);
    }

    public final synchronized void stop() {
        if (task != null) task.cancel(true);
    }
}
