/*
 * Reports whether notifications can be shown: true only when the network is available,
 * notifications are enabled, and location is both enabled and permitted.
 */
package com.solrodor.knight.util

import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import com.solrodor.util.NetworkUtils

object NotificationUtils {

    fun canShowNotification(context: Context): Boolean {
        return NetworkUtils.isNetworkAvailable(context) && NotificationManagerCompat.from(context).areNotificationsEnabled() && LocationUtils.isLocationEnabled(context) && LocationUtils.hasLocationPermission(context)
    }
}
