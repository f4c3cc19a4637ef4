/*
 * Turns order data and the current location into display text: distances are scaled to metres or
 * kilometres, phone numbers are partly masked, and the pickup index, name and payment labels are
 * chosen from order fields. Two-line distance text is built in one shared SpannableStringBuilder.
 * Every call clears that builder and refills it with the same size and colour spans, so the value
 * handed to a TextView is overwritten by the next call. The location-based methods read
 * SFLocationManager's current location. With no location, showDistance leaves the view unchanged
 * and showDistanceFromLocation shows a placeholder.
 */
package com.solrodor.knight.order.display

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayMethodEnum
import com.solrodor.mapsdk.location.DistanceUtil
import com.solrodor.mapsdk.location.SFLocationManager
import java.text.DecimalFormat

object OrderDisplayHelper {
  /**
   * Keeps at most one decimal digit and drops a trailing zero: 1234 m scaled to 1.234 prints as
   * "1.2", and 2000 m prints as "2".
   */
  private val kmFormat = DecimalFormat("#######.#")
  /**
   * Prints whole numbers only, so 850.6 prints as "851".
   */
  private val meterFormat = DecimalFormat("########")
  /**
   * Reused by formatDistanceSpan and also cleared by showDistanceFromLocation, so it only ever
   * holds the most recent distance text.
   */
  private val builder by lazy { SpannableStringBuilder() }
  private val colorSpan by lazy { ForegroundColorSpan(Color.parseColor("#666666")) }
  private val sizeSpan by lazy { AbsoluteSizeSpan(12, true) }

  fun showTotalDistance(order: Order, textView: TextView) {
    textView.text = formatDistanceSpan(order.total_distance.toDouble())
  }

  enum class UnitLanguage {
    Cn,
    En
  }

  /**
   * Uses km at 1000 or more and m below that, with Chinese unit words for Cn. For example, 2500
   * gives "2.5km", which then fills the order_total_distance string resource.
   */
  fun showTotalDistanceWithUnit(order: Order, textView: TextView, type: UnitLanguage = UnitLanguage.En) {
    val unit: String
    val value: String
    if (order.total_distance >= 1000) {
      unit = if (type == UnitLanguage.En) "km" else "公里"
      value = kmFormat.format(order.total_distance.toFloat() / 1000) + unit
    } else {
      unit = if (type == UnitLanguage.En) "m" else "米"
      value = meterFormat.format(order.total_distance) + unit
    }
    textView.text = textView.context.resources.getString(R.string.order_total_distance, value)
  }

  fun formatPhone(phone: String): String = maskPhone(phone)

  /**
   * For 11 or more characters, keeps the first three and last four digits and puts exactly four
   * stars between them, however many digits are hidden: "12345678901" becomes "123****8901".
   * Strings shorter than five, or any the digit-only pattern cannot match in full, come back
   * unchanged.
   */
  fun maskPhone(phone: String): String {
    if (phone.length >= 11) {
      val regex = Regex("(\\d{3})\\d{${phone.length - 7}}(\\d{4})")
      return phone.replace(regex, "$1****$2")
    } else if (phone.length >= 5) {
      var star = 4
      val maskLength = phone.length - 4
      if (maskLength < 4) {
        star = maskLength
      }
      val otherLength = maskLength - star

      var preStr = "$1"
      val regexStr = "(\\d{$otherLength})\\d{${maskLength - otherLength}}(\\d{4})"
      for (i in 0 until star) {
        preStr += "*"
      }
      val regex = Regex(regexStr)
      return phone.replace(regex, "${preStr}$2")
    }
    return phone
  }

  /**
   * Writes the number, a newline, then the unit. start is the length after the newline, so both
   * spans cover only the unit: 850 gives "850\nm" with the spans over "m". Clearing text and spans
   * first is needed because the builder and span objects are shared across calls.
   */
  private fun formatDistanceSpan(distance: Double): SpannableStringBuilder {
    builder.clear()
    builder.clearSpans()
    val suffix: String
    val start: Int
    if (distance >= 1000) {
      start = builder.append(kmFormat.format(distance.toFloat() / 1000)).append("\n").length
      suffix = "km"
    } else {
      start = builder.append(meterFormat.format(distance)).append("\n").length
      suffix = "m"
    }
    builder.append(suffix)
    builder.setSpan(sizeSpan, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.setSpan(colorSpan, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return builder
  }

  /**
   * Produces plain one-line text, unlike showDistanceFromLocation. With no known location the view
   * keeps its previous text.
   */
  fun showDistance(textView: TextView, toLat: Double, toLng: Double) {
    val location = SFLocationManager.getInstance().location
    if (null != location) {
      val distance = DistanceUtil.calculateDistance(location.latitude,
          location.longitude,
          toLat,
          toLng)
      textView.text = if (distance >= 1000) {
        kmFormat.format(distance.toFloat() / 1000) + "km"
      } else {
        meterFormat.format(distance) + "m"
      }
    }
  }

  /**
   * Joins source name and order index with a space when both exist. With only a source name it
   * shows that alone, with only an order index it shows that alone, and with neither it shows a
   * fixed placeholder.
   */
  fun showOrderIndex(textView: TextView, order: Order) {
    textView.text = order.order_index
    val userIndex = order.source_name
    val orderIndex = order.order_index
    var indexStr: CharSequence? = userIndex
    if (!TextUtils.isEmpty(userIndex) && !TextUtils.isEmpty(orderIndex)) {
      indexStr = "$userIndex $orderIndex"
    } else if (TextUtils.isEmpty(userIndex)) {
      indexStr = if (!TextUtils.isEmpty(orderIndex)) orderIndex else "暂无取货号"
    }
    textView.text = indexStr
  }

  /**
   * A name over five characters keeps its first four plus an ellipsis, so a six-character name
   * yields seven characters; five or fewer pass through.
   */
  fun shortenName(name: String): String {
    return if (name.length > 5) {
      name.substring(0, 4) + "..."
    } else name
  }

  /**
   * Without a location the view shows "--" plus a newline, keeping the same two-line shape as the
   * span text.
   */
  fun showDistanceFromLocation(textView: TextView, toLat: Double, toLng: Double) {
    val location = SFLocationManager.getInstance().location
    builder.clearSpans()
    builder.clear()
    textView.text = if (location != null) {
      val distance = DistanceUtil.calculateDistance(location.latitude, location.longitude, toLat, toLng)
      formatDistanceSpan(distance)
    } else {
      "--\n"
    }
  }

  /**
   * SendPay shows one label unselected and CollectPay the other selected. A null or any other
   * method hides the view and leaves its text as it was.
   */
  fun showPaymentMethod(textView: TextView, order: Order) {
    val show: Int
    val method = order.payment_method
    if (method != null && method == PayMethodEnum.SendPay.value) {
      show = View.VISIBLE
      textView.isSelected = false
      textView.text = "寄付"
    } else if (method != null && method == PayMethodEnum.CollectPay.value) {
      show = View.VISIBLE
      textView.isSelected = true
      textView.text = "到付"
    } else {
      show = View.GONE
    }
    textView.visibility = show
  }
}
