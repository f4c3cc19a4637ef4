/*
 * Uploads batches of location fixes. A polling task and the location SDK's upload callback both
 * call uploadPosition, which snapshots the SDK's cached fixes, encodes them as a nested array
 * string and posts them. A successful reply removes the sent fixes from the SDK cache and may
 * retune the polling interval from the server's time_interval. Location callbacks count
 * consecutive failures and set or clear the application's location-error flag.
 * registerUploadPosition starts locating and polling, and unRegisterUploadPosition stops them and
 * empties the caches.
 */
package com.solrodor.knight.managers

import android.text.TextUtils
import android.util.Log
import com.solrodor.dns.RequestManager
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.models.UploadLocationModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.UploadLocationTask
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.mapsdk.location.LocateErrorType
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.LocationUploader
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.mapsdk.location.SFLocationUploadListener
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DateUtils

class LocationUploadManager : LocationUploader(), LocationListener {

    /**
     * Read-only outside the class. It stops registerUploadPosition from registering twice and is
     * cleared by unRegisterUploadPosition.
     */
    var isRegisted: Boolean = false
        private set

    private var mUploadLocationTask: UploadLocationTask? = null
    /**
     * Starts at 60000 ms, and a successful upload may change its interval through
     * AlignPollingManager.compareTaskTime. Polling calls pass true, so they are not held back by
     * the 30-fix threshold.
     */
    private var mTask: PollingTask = PollingTask(DEFAULT_POLLING_TIME) {
        uploadPosition(true)
    }

    /**
     * 缓存location list
     */
    private var mCacheLocationList: MutableList<SFLocation> = ArrayList()
    /**
     * Set by onLocationUpload and told of each successful upload. It stays null until the SDK
     * first asks for an upload.
     */
    private var mSFLocationUploadListener: SFLocationUploadListener? = null

    private var mLastLocationTime = 0L
    /**
     * Stamped when an upload starts and again when its reply or failure arrives, so the 30 s
     * minimum gap counts from the later of the two.
     */
    private var mLastUploadTime = 0L

    /**
     * 定位连续失败超过5分钟时标记定位异常
     */
    private var locationErrorTime = 0L
    /**
     * Consecutive locate failures since the last received fix; the first failure stamps
     * locationErrorTime.
     */
    private var locationErrorTimes = 0

    private var mKnightOnSubscriberListener: KnightOnSubscriberListener<UploadLocationModel>? = null

    /**
     * Rejects null, a zero radius, or a latitude or longitude equal to 0.0 or Double.MIN_VALUE.
     * For example, a fix at (0.0, 116.4) is rejected, while (39.9, 116.4) with radius 25 passes.
     */
    private fun checkLocationAvailable(location: SFLocation?): Boolean {
        var vaild = false
        if (location != null
            && location.radius != 0f
            && location.latitude != Double.MIN_VALUE
            && location.latitude != 0.0
            && location.longitude != Double.MIN_VALUE
            && location.longitude != 0.0) {
            vaild = true
        }
        return vaild
    }

    /**
     * isNeedUpload: 轮询时为true；为false时缓存不足30条不上传
     */
    @Synchronized
    private fun uploadPosition(isNeedUpload: Boolean) {
        val locationManager = SFLocationManager.getInstance()
        var currentLocation = locationManager.lastLocation
        if (currentLocation != null) {
            // The time string is read before an unusable fix is dropped, so even a rejected fix
            // can trigger the staleness check below.
            val timeStr = currentLocation.timeStr
            if (!checkLocationAvailable(currentLocation)) {
                currentLocation = null
            }
            if (!TextUtils.isEmpty(timeStr)) {
                val threeMinutesBefore: Long = 1000 * 60 * 3
                val timeInterval = DateUtils.parseTime(timeStr)
                // Requests a fresh fix only when the last fix is over 180000 ms old and no request
                // was made in the last 180000 ms. A fix from 4 minutes ago, with the last request
                // 5 minutes ago, triggers one; mLastLocationTime then blocks another for 3
                // minutes.
                if ((System.currentTimeMillis() - timeInterval)
                    > threeMinutesBefore
                    && (System.currentTimeMillis() - mLastLocationTime)
                    > threeMinutesBefore
                ) {

                    mLastLocationTime = System.currentTimeMillis()
                    SFLocationManager.getInstance().requestLocation(this)
                }
            }
        }

        val locationList = SFLocationManager.getInstance().locationCache
        PushLogger.debug("list size --> " + locationList.size + "  isNeedUpload --> "
                + isNeedUpload)
        val cacheSize = locationList.size
        // SDK-triggered calls (isNeedUpload false) wait until 30 fixes are cached, while polling
        // calls go on with any count.
        if (!isNeedUpload && cacheSize < 30) {
            return
        }

        // Keeps at least 30000 ms between uploads: a call 20 s after the last start or reply
        // returns without sending.
        if (System.currentTimeMillis() - mLastUploadTime < DEFAULT_MIN_UPLOADING_TIME) {
            return
        }
        mLastUploadTime = System.currentTimeMillis()
        // Snapshots the SDK cache so the success handler can remove exactly the sent fixes,
        // leaving fixes that arrive during the request for the next upload. With an empty cache
        // only the current usable fix is sent, and with no usable fix nothing is sent.
        mCacheLocationList.clear()
        if (cacheSize > 0) {
            mCacheLocationList.addAll(locationList)
        } else {
            if (currentLocation != null) {
                mCacheLocationList.add(currentLocation)
            }else{
                return
            }
        }


        if (mUploadLocationTask == null) {
            mUploadLocationTask = UploadLocationTask()
        }
        if (mKnightOnSubscriberListener == null) {
            // Built once and reused for every request. It reads mSFLocationUploadListener and
            // mCacheLocationList when the reply arrives, not when the request was made.
            mKnightOnSubscriberListener = object : KnightOnSubscriberListener<UploadLocationModel>() {
                override fun onsuccess(model: MotherModel<UploadLocationModel>?) {
                    mLastUploadTime = System.currentTimeMillis()
                    if (model == null) return
                    // Only errno 0 counts as success; other replies and a null model only update
                    // the upload time.
                    if (model.errno == 0) {
                        if (mSFLocationUploadListener != null) {
                            mSFLocationUploadListener!!.onUploadResult(true)
                        }

                        val locationList = SFLocationManager.getInstance().locationCache
                        locationList.removeAll(mCacheLocationList)

                        val uploadLocationModel = model.data
                        if (uploadLocationModel != null) {
                            // A positive time_interval is in seconds, so 45 becomes 45000 ms; zero
                            // or negative falls back to 60000 ms.
                            val interval = if (uploadLocationModel.time_interval > 0) //TODO 1000修改成静态常量
                                uploadLocationModel.time_interval * 1000L
                            else
                                DEFAULT_POLLING_TIME
                            AlignPollingManager.instance.compareTaskTime(mTask, interval)
                        }
                    }
                }

                override fun onfailure(t: Throwable) {
                    mLastUploadTime = System.currentTimeMillis()
                }
            }
        }

        // Builds point_data as [[lat,lng,speed,radius,time],...], with one inner array per usable
        // fix; unusable fixes are skipped.
        val stringBuilder = StringBuilder()
        stringBuilder.append("[")
        val listSize = mCacheLocationList.size
        for (i in 0..listSize - 1) {
            val location = mCacheLocationList.get(i)
            if (location == null) {
                if (i < listSize - 1) {
                    stringBuilder.append(",")
                }
                continue
            } else if (!checkLocationAvailable(location)) continue

            stringBuilder.append("[")
            stringBuilder.append(location.getLatitude())// 纬度
            stringBuilder.append(",")
            stringBuilder.append(location.getLongitude())// 经度
            stringBuilder.append(",")
            // Converts km/h to m/s: 36 km/h is sent as 10.0.
            stringBuilder.append(location.getSpeed() / 3.6f)// 速度,原先值为km/h
            stringBuilder.append(",")
            stringBuilder.append(location.getRadius()) // 精度
            stringBuilder.append(",")
            if (!TextUtils.isEmpty(location.getTimeStr())) {
                PushLogger.debug("bd time --> " + location.getTimeStr())
                try {
                    // Sends the fix time in seconds shifted by the server offset. A parsed 5000500
                    // ms with offset 2 gives 5000 - 2 = 4998. If parsing throws, the current
                    // device time is used instead.
                    stringBuilder.append(DateUtils.parseTime(location.getTimeStr()) / 1000 - OrderTimeHelper.getServerTimeOffset())// 时间
                } catch (e: java.lang.Exception) {

                    stringBuilder.append(System.currentTimeMillis() / 1000 - OrderTimeHelper.getServerTimeOffset())
                }
            } else {
                PushLogger.debug("system time --> " + DateUtils.formatTime(System.currentTimeMillis()))
                stringBuilder.append(System.currentTimeMillis() / 1000 - OrderTimeHelper.getServerTimeOffset())
            }

            stringBuilder.append("]")
            if (i < listSize - 1) {
                stringBuilder.append(",")
            }
        }
        // Skipped fixes can leave a trailing comma after the last kept fix, which is trimmed
        // before the array is closed.
        if (stringBuilder.endsWith(",")) {
            stringBuilder.setLength(stringBuilder.length - 1)
        }
        stringBuilder.append("]")
        Log.e("uploadPosition", stringBuilder.toString())
        mUploadLocationTask!!.getFormParams().put("point_data", stringBuilder.toString())
        // Sends the reused task object; the outcome goes to the shared
        // mKnightOnSubscriberListener.
        RequestManager.getInstance().request(mUploadLocationTask!!).subscribe(mKnightOnSubscriberListener)
    }

    /**
     * Always reports to the location SDK that uploading is wanted.
     */
    override fun needUpload(): Boolean {
        return true
    }

    override fun onLocateError(type: LocateErrorType, msg: String) {
        // A missing permission raises the error flag at once. Other errors raise it only once more
        // than 300 units of server time have passed since the first failure in the run.
        if (type === LocateErrorType.LOCATE_NO_PERMISSION) {
            SFKnightApplication.setLocationError(true)
        }
        // Resets to 10 instead of overflowing, so the count never returns to 1 and never restamps
        // the start of the failure run.
        if (locationErrorTimes >= java.lang.Integer.MAX_VALUE - 1) {
            locationErrorTimes = 10
        }
        locationErrorTimes++

        if (locationErrorTimes == 1) {
            locationErrorTime = OrderTimeHelper.getCurrentServerTime()
        }
        if (OrderTimeHelper.getCurrentServerTime() - locationErrorTime > 60 * 5) {
            SFKnightApplication.setLocationError(true)
        }
    }

    /**
     * The passed list is ignored. uploadPosition reads the SDK cache itself and sends only when 30
     * or more fixes are waiting.
     */
    override fun onLocationUpload(mLocationModelCache: List<SFLocation>, successListener: SFLocationUploadListener) {
        mSFLocationUploadListener = successListener
        uploadPosition(false)
    }

    override fun onReceivedLocation(location: SFLocation) {
        // Any received fix ends the failure run and clears the location-error flag.
        locationErrorTimes = 0
        locationErrorTime = OrderTimeHelper.getCurrentServerTime()
        SFKnightApplication.setLocationError(false)
    }

    /**
     * Does nothing when already registered. It sets mLastLocationTime to now, so the staleness
     * check cannot request a fix within the first 3 minutes. It then hands mTask to
     * AlignPollingManager for periodic uploads.
     */
    fun registerUploadPosition() {
        if (isRegisted) {
            return
        }
        isRegisted = true
        SFLocationManager.setInterval(300)
        SFLocationManager.getInstance().startLocation()
        SFLocationManager.getInstance().setLocationUploader(this as LocationUploader)
        SFLocationManager.getInstance().addLocationListener(this as LocationListener)
        mLastLocationTime = System.currentTimeMillis()

        AlignPollingManager.instance.addTask(mTask)
    }

    /**
     * Runs even when not registered. It stops locating and uploading, drops the cached fixes and
     * the snapshot, clears the error flag and removes the polling task.
     */
    fun unRegisterUploadPosition() {
        isRegisted = false
        SFLocationManager.getInstance().stopLocation()
        SFLocationManager.getInstance().stopUpload()
        val locationList = SFLocationManager.getInstance().locationCache
        locationList?.clear()
        SFLocationManager.getInstance().removeLocationListener(this as LocationListener)
        SFKnightApplication.setLocationError(false)
        mCacheLocationList.clear()

        AlignPollingManager.instance.removeTask(mTask)
    }

    companion object {

        private const val DEFAULT_MIN_UPLOADING_TIME = 1000L * 30
        private const val DEFAULT_POLLING_TIME = 1000L * 60

        /**
         * Created on first access of instance and reused afterwards. getInstance gives Java
         * callers the same object under the name getInstanceKt.
         */
        private var mInstance: LocationUploadManager? = null
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: LocationUploadManager
            get() {
                if (mInstance == null) {
                    mInstance = LocationUploadManager()
                }
                return mInstance!!
            }
    }
}
