/*
 * Callbacks for network changes: becoming available, being lost, or any other change.
 */
package com.solrodor.push.core.listener;

import android.content.Context;

public interface ConnectivityListener {

    void onNetworkAvailable(Context context);

    void onNetworkLost(Context context);

    void onNetworkChanged(Context context);

}
