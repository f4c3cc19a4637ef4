/*
 * Holds the two base hosts and the relative rider endpoint paths, and builds the map of shared
 * fields sent with requests. getCommonParams first fills the login token, OS, app version, device
 * model, sound, battery, network type and a location flag, with zero defaults for every position
 * field. It then overlays values from SFLocationManager's last fix when one exists. Times are
 * shifted by OrderTimeHelper's server offset before sending. Nothing is cached, so each call takes
 * a fresh snapshot of device and location state.
 */
package com.solrodor.knight.net

import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.baidu.android.common.util.CommonParam
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.util.LocationUtils
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.util.DateUtils
import com.solrodor.util.NetworkUtils
import com.evrario.pass.ui.PassUIManager

object NetworkAPIs {

    /**
     * Read tasks create their service on this host, and write tasks use the commit host below.
     */
    const val BASE_HTTP_URL = "https://api.example"
    const val BASE_HTTP_COMMIT_URL = "https://submit-api.example"

    /**
     * Paths carry no host and no leading slash.
     */
    const val UNFINISH_LIST = "rider/unfinishlist"
    const val ORDER_HISTORY = "rider/finishlist"
    const val HAS_NEW_MSG = "rider/hasnewmsg"
    const val CONFIRM_NEW_MSG = "rider/msgread"
    const val ANNOUNCE_LIST = "rider/announcelist"
    const val PAY_CONST_LIST = "rider/payconstlist"
    const val CREDITLIST = "rider/creditlist"
    const val CREDITHOME = "rider/credithome"
    const val GET_DELIVERY_PRICE = "rider/getdeliveryprice"
    const val CHANGE_WORK_STATUS = "rider/changeworkstatus"
    const val GET_RIDER_INFO = "rider/getriderinfo"
    const val UPLOADNETINFO = "rider/uploadnetinfo"
    const val UPLOAD_PIC = "rider/uploadpic"
    const val ADD_EXCEPTION_LOG = "rider/addexceptionlognew"
    const val ELEMETAILER = "rider/elemetailer"
    const val UPLOAT_POSITION = "rider/uploadposition"
    const val CHECK_UPGRADE = "rider/getupdate"
    const val CHECK_CODE = "rider/checkcode"
    const val RESEND_CODE = "rider/resendcode"
    const val GET_UNPAIDMONEY = "rider/getunpaidmoney"
    const val GET_TRANSFER_NUMBER_REASON = "rider/gettransfernumber"
    const val SEARCH_TRANSFER_RIDER = "rider/searchtransferrider"
    const val GET_TRANSFER_RIDER = "rider/gettransferrider"
    const val START_TRANSFER_ORDER = "rider/starttransferorder"
    const val ACCEPT_TRANSFER_ORDER = "rider/accepttransferorder"
    const val REJECT_TRANSFER_ORDER = "rider/rejecttransferorder"
    const val CANCEL_TRANSFER_ORDER = "rider/canceltransferorder"
    const val PAY_ORDER_GOODS = "rider/payordergoods"
    const val GET_ONE_PAY_URL = "rider/getonepaycodeurl"
    const val BIND_SUPPLIER = "rider/bindsettlementsupplier"
    const val SIGN_NET_AGREEMENT = "rider/signnetagreement"
    const val ELEMECONTACTFAILED = "rider/elemecontactfailed"
    const val ELEMECONTACTFAILEDCHECK = "rider/elemecontactfailedcheck"
    const val ELEMELOCATIONCHANGECHECK = "rider/elemelocationchangecheck"
    const val VIRTUAL_PHONE_FAILED = "rider/virtualphonefailed"
    const val GET_EXCEPTION_CONFIG = "rider/getexceptionconfignew"
    const val GET_MONTH_CARD_INFO = "rider/sfmonthlycardinfo"
    const val PAY_DEPOSIT = "rider/paydeposit"
    const val WITHDRAW_DEPOSIT = "rider/withdrawdeposit"
    const val GET_DEPOSIT = "rider/deposithome"
    const val AWARD_INCOME_LIST = "rider/getrewardincomelist"
    const val INCOME_HOME = "rider/incomehome"
    const val CHANGE_ORDER_ADDRESS = "rider/changeorderaddress"
    const val BEGIN_ACCEPT_ORDER = "rider/beginacceptorder"
    const val END_ACCEPT_ORDER = "rider/endacceptorder"
    const val ELE_EXCEPTION_CONFIG = "rider/getelemeexceptionconfig"
    const val ELEMECHECK = "rider/elemecheck"
    const val ELEMELOCATIONADJUST = "rider/elemelocationadjust"
    const val ELEMELOCATIONADJUSTCHECK = "rider/elemelocationadjustcheck"
    const val GRAB_LIST = "rider/grablist"
    const val GRAB_ORDER = "rider/graborder"
    const val INCOME_BY_MONTH = "rider/getincomebymonth"
    const val INCOME_HOME_DETAIL = "rider/getincomedetail"
    const val GET_SSF_BIND_URL = "rider/getssfbindurl"
    const val GET_DEPOSIT_DETAIL_LIST = "rider/getdepositdetaillist"
    const val PAY_DELIVERY_COST = "rider/paydeliverycost"
    const val PAY_DELIVERY_COST_RESULT = "rider/paydeliverycostresult"
    const val CANCEL_ORDER = "rider/cancelorder"
    const val VALID_DATE_BILL_ID = "rider/validatesfbillid"
    const val BIND_SF_BILL_ID = "rider/bindsfbillid"
    const val ORDER_ELE_SEARCH_POI = "rider/elemepoibyword"
    const val ORDER_ELE_FIX_ADDRESS_POI = "rider/elemelocationchange"
    const val GET_VIRTUAL_PHONE = "rider/getvirtualphone"
    const val PREDICT_EMPTY_RUN_GUIDE = "rider/predictemptyrunguide"
    const val REAMTIME_EMPTY_RUN_GUIDE = "rider/realtimeemptyrunguide"
    const val SUBMIT_DELIVERED_PIC = "rider/commitdeliveredpic"
    const val UPLOAD_DELIVERED_PIC = "rider/uploaddeliveredpic"
    const val ARRIVE_SHOP_CONFIRM = "rider/arriveshoporder"
    const val MONITORAPPS = "rider/monitorapps"
    const val GET_INSURED_CONST = "rider/getinsuredconst"
    const val GET_INSURED_H5_URL = "rider/getinsuredh5url"
    const val PAY_INSURANCE = "rider/afterpayinsurance"
    const val INSURANCE_HOME = "rider/insurancehome"
    const val INSURANCE_LIST = "rider/gethistoryinsurancelist"

    /**
     * Returns a new HashMap on every call. All location keys are always present, even when no fix
     * exists, because they are seeded with "0" before the last fix is checked.
     */
    fun getCommonParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["stoken"] = PassUIManager.getToken()
        params["os"] = "android"
        params["osv"] = DeviceInfo.getSysVersion()
        params["version"] = DeviceInfo.getAppVersionName()
        params["model"] = "${Build.BRAND},${DeviceInfo.getModel()}"
        params["cuid"] = CommonParam.getCUID(SFKnightApplication.sContext)
        // These zero defaults stay in place when lastLocation is null.
        params["lat"] = 0.toString()
        params["lng"] = 0.toString()

        params["horaccuracy"] = 0.toString()
        params["speed"] = 0.toString()
        params["lt"] = 0.toString()

        params["sound"] = SFKnightApplication.isSoundEnabled.toString()
        //电池电量值
        params["battery"] = SFKnightApplication.batteryLevel.toString()
        //手机网络信号
        val signal = NetworkUtils.getNetworkType(SFKnightApplication.sContext)
        params["signal"] = signal
        //手机是否有开定位
        var location = "0"
        if (LocationUtils.isLocationEnabled(SFKnightApplication.sContext)) {
            if (LocationUtils.hasLocationPermission(SFKnightApplication.sContext)) {
                location = "1"
            }
        }
        params["location"] = location

        val locationManager = SFLocationManager.getInstance()
        val lastLocation = locationManager.lastLocation

        // With no last fix, lat, lng, horaccuracy, speed and lt all keep their "0" defaults.
        if (lastLocation != null) {
            val lat = lastLocation.getLatitude()
            val lng = lastLocation.getLongitude()
            // Coordinates are written only when both differ from Double.MIN_VALUE. Otherwise both
            // stay "0", while accuracy, speed and time are still filled from the same fix.
            if (lat != java.lang.Double.MIN_VALUE && lng != java.lang.Double.MIN_VALUE) {
                params["lat"] = lat.toString()
                params["lng"] = lng.toString()
            }
            //获取定位精度
            val radius = lastLocation.getRadius()
            //获取定位速度
            val speed = lastLocation.getSpeed() / 3.6f
            Log.e("KnightRxHttpTask", "radius --> " + radius)
            Log.e("KnightRxHttpTask", "speed --> " + speed)
            params["horaccuracy"] = radius.toString()
            params["speed"] = speed.toString()

            // lt is taken from the fix's time string when it is non-empty and parses, and from the
            // device clock otherwise.
            val time = lastLocation.timeStr
            val timeStr = time
            if (!TextUtils.isEmpty(timeStr)) {
                // On success, lt is the parsed value divided by 1000 minus the server offset. For
                // example, 2,000,000 with offset 5 gives 1995. The method then returns at once, so
                // the device-clock fallback below is skipped. A parse exception is swallowed and
                // falls through to the fallback.
                try {
                    val valueOf = (DateUtils.parseTime(timeStr) / 1000
                            - OrderTimeHelper.getServerTimeOffset()).toString()
                    params["lt"] = valueOf
                    return params
                } catch (e: Exception) {
                }

            }
            // This is reached when the time string is empty or failed to parse. lt becomes device
            // time in whole seconds minus the same offset, so 1,000,500 ms with offset 5 gives
            // 995.
            params["lt"] = (System.currentTimeMillis() / 1000L - OrderTimeHelper.getServerTimeOffset()).toString() + ""
        }
        return params
    }

}
