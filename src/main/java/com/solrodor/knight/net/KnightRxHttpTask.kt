/*
 * Base for Retrofit-backed requests that attach a common set of device, account and location form
 * fields, keep cookies in a shared store and run an annotated service method through RxJava.
 * invokeMethod fills each service-method parameter from its first annotation: getUrlParams for
 * @QueryMap, getFormParams for @FieldMap. It then invokes the method reflectively and subscribes
 * to the returned observable on the io scheduler. Results are delivered on the Android main thread
 * to a KnightCommonSubscriber that wraps the listener. The cookie jar saves every response cookie
 * into PersistentCookieStore and reads them back by host.
 */
package com.solrodor.knight.net

import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.baidu.android.common.util.CommonParam
import com.solrodor.dns.Request2
import com.solrodor.dns.callback.ResponseListener
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.managers.PersistentCookieStore
import com.solrodor.knight.util.LocationUtils
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.util.DateUtils
import com.solrodor.util.NetworkUtils
import com.evrario.pass.ui.PassUIManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import retrofit2.http.FieldMap
import retrofit2.http.QueryMap
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class KnightRxHttpTask<S, M> : Request2<S>() {

    open fun doRequestObservable(): Observable<*>? {
        return null
    }

    /**
     * 默认接口参数列表
     */
    override fun getFormParams(): MutableMap<String, String> {
        // Starting from the parent's map means these puts add to, or replace, whatever Request2
        // already supplies.
        val map = super.getFormParams()
        map.put("stoken", PassUIManager.getToken())
        map.put("os", "android")
        map.put("osv", DeviceInfo.getOsVersion())
        map.put("version", DeviceInfo.getVersionName())
        map.put("model", Build.BRAND + "," + DeviceInfo.getModel())
        map.put("cuid", CommonParam.getCUID(SFKnightApplication.getContext()))
        // The location fields default to "0" and are overwritten below only when a cached location
        // exists.
        map.put("lat", "0")
        map.put("lng", "0")
        map.put("horaccuracy", "0")
        map.put("speed", "0")
        map.put("lt", "0")
        map.put("USS", PassUIManager.getUserId())
        map.put("STOKEN", PassUIManager.getToken())
        map.put("sound", SFKnightApplication.getSoundLevel().toString() + "")
        map.put("battery", SFKnightApplication.getBatteryLevel().toString() + "")
        map.put("signal", NetworkUtils.getNetworkType(SFKnightApplication.getContext()))
        map.put("location", if (LocationUtils.isLocationEnabled(SFKnightApplication.getContext()) && LocationUtils.hasLocationPermission(SFKnightApplication.getContext())) "1" else "0")
        val locationManager = SFLocationManager.getInstance()
        val lastCacheAMapLocation = locationManager.getCachedLocation()
        if (lastCacheAMapLocation != null) {
            val lat = lastCacheAMapLocation.latitude
            val lng = lastCacheAMapLocation.longitude
            // Double.MIN_VALUE in either coordinate counts as no fix, so lat and lng keep "0"
            // while accuracy, speed and lt are still filled.
            if (lat != Double.MIN_VALUE && lng != Double.MIN_VALUE) {
                map.put("lat", "" + lat)
                map.put("lng", "" + lng)
            }
            val radius = lastCacheAMapLocation.radius
            val speed = lastCacheAMapLocation.speed
            val timeStr = lastCacheAMapLocation.timeStr
            // Dividing by 3.6 turns km/h into m/s; for example, 18 becomes 5.0.
            val speedMps = speed / 3.6f
            Log.e("KnightRxHttpTask", "radius --> " + radius)
            Log.e("KnightRxHttpTask", "speed --> " + speedMps)
            map.put("horaccuracy", "" + radius)
            map.put("speed", "" + speedMps)
            if (!TextUtils.isEmpty(timeStr)) {
                try {
                    val time = DateUtils.parseTime(timeStr)
                    // lt is the fix time in seconds minus the server offset: a parsed time of
                    // 5,000,000 ms with an offset of 20 gives 4980.
                    map.put("lt", "" + (time / 1000 - OrderTimeHelper.getServerTimeOffset()))
                } catch (e: Exception) {
                    // If the time string cannot be parsed, the current device time is used with
                    // the same offset.
                    map.put("lt", "" + (System.currentTimeMillis() / 1000 - OrderTimeHelper.getServerTimeOffset()) + "")
                }

            } else {
                // An empty time string also falls back to the current device time.
                map.put("lt", "" + (System.currentTimeMillis() / 1000 - OrderTimeHelper.getServerTimeOffset()) + "")
            }

        }

        return map
    }

    /**
     * 持久化 Cookie Store
     */
    override fun createCookieStore(): CookieJar {
        return object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                for (cookie in cookies) {
                    PersistentCookieStore.getInstance().add(cookie)
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie>? {
                var cookies: List<Cookie>?
                val host = url.host()
                // cookies of this host, or all stored cookies that match the url when there are none
                cookies = PersistentCookieStore.getInstance().getDomainCookies(host)
                if (cookies == null || cookies.isEmpty()) {
                    cookies = PersistentCookieStore.getInstance().all?.filter { it.matches(url) }
                }
                return cookies
            }
        }
    }

    private fun getArgs(method: Method): Array<Any?> {
        val annotations = method.parameterAnnotations
        val args = arrayOfNulls<Any>(annotations.size)
        for (i in annotations.indices) {
            val params = annotations[i]
            // Only the first annotation of each parameter is read, so every parameter needs at
            // least one annotation or indexing it throws.
            val annotation = params[0]
            if (annotation is QueryMap) {
                args[i] = getUrlParams()
            } else if (annotation is FieldMap) {
                args[i] = getFormParams()
            } else {
                // A parameter with any other annotation is passed as null.
                args[i] = null
            }
        }
        return args
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun invokeMethod(method: Method, service: S, listener: ResponseListener<*>?): Subscription {
        val args = getArgs(method)
        // At runtime only the Observable type is checked; the MotherModel<M> element type is
        // assumed and is not verified here.
        val observable = method.invoke(service, *args) as Observable<MotherModel<M>>
        return observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())//callback result in main thread
                .subscribe(KnightCommonSubscriber<M>(listener))
    }
}
