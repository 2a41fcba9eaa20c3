package com.alibaba.csp.pts.util.concurrent.limiter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lets one caller through per interval, e.g. to log a repeated failure once a minute.
 */
public class IntervalRateLimiter {

    private final long intervalMillis;

    /**
     * Time of the last permit; the first call always gets one.
     */
    private final AtomicLong lastAcquired;

    public IntervalRateLimiter(int seconds) {
        this.intervalMillis = TimeUnit.SECONDS.toMillis(seconds);
        this.lastAcquired = new AtomicLong(System.currentTimeMillis() - intervalMillis);
    }

    /**
     * True for the first call of each interval, false for the others.
     */
    public boolean tryAcquire() {
        long now = System.currentTimeMillis();
        long last = lastAcquired.get();
        return now - last >= intervalMillis && lastAcquired.compareAndSet(last, now);
    }
}
