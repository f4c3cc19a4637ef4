/*
 * Holds one polling task's id, listener, action and timing; the fields are fixed at construction
 * and copied by PollingHelper into intent extras.
 */
package com.solrodor.polling;

/**
 * 轮询事件
 */

public class PollingTask {
    private int id;
    private PollingListener listener;
    private String action;

    /**
     * Extra wait added before the first run, on top of the interval.
     */
    private long delayMillis;
    private long intervalMillis;
    /**
     * Wall-clock ms of the previous run; 0 means it has never run.
     */
    private long lastExecuteMillis;

    public PollingTask(int id, PollingListener listener,
                       String action, long delayMillis, long intervalMillis, long lastExecuteMillis) {
        this.id = id;
        this.listener = listener;
        this.action = action;
        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis;
        this.lastExecuteMillis = lastExecuteMillis;
    }

    public int getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getLastExecuteMillis() {
        return lastExecuteMillis;
    }
}
