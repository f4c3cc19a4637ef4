/*
 * Throttles PollingListener callbacks so polling() runs at most once per interval. Each call gets
 * the milliseconds since the previous forwarded call, or since construction.
 */
package com.solrodor.knight.util;

import com.solrodor.polling.PollingListener;

public abstract class ThrottledPolling implements PollingListener {
    long mIntervalMillis;
    boolean isDelay;

    long mLastTime;

    public ThrottledPolling(long intervalMillis){
        this(intervalMillis, false);
    }

    public ThrottledPolling(long intervalMillis, boolean nowFirst){
        mIntervalMillis = intervalMillis;
        isDelay = nowFirst;
        mLastTime = System.currentTimeMillis();
    }

    public abstract void polling(int id, String tag, long delta);

    @Override
    public final void onPolling(int i, String tag) {
        long now = System.currentTimeMillis();
        // With nowFirst false, the first call passes at once. With true, it waits out the interval
        // from construction: at 1000 ms, a call at 300 ms is dropped and one at 1200 ms is
        // forwarded with delta 1200.
        if((now - mLastTime < mIntervalMillis) && isDelay){
            return;
        }else{
            isDelay = true;
        }
        polling(i, tag, now - mLastTime);
        mLastTime = now;
    }
}
