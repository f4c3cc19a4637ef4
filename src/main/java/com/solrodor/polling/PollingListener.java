package com.solrodor.polling;

/**
 * Called by PollingService on every tick of the polling registered under pollingId.
 */
public interface PollingListener {

    void onPolling(int pollingId, String action);
}
