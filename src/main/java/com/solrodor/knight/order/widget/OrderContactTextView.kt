/*
 * Renders one side of an order's contact line, either the pickup shop or the recipient, into a
 * reused SpannableStringBuilder and decides from the order's status how much of it to show. bind()
 * resets the view and then chooses one of three forms: full text, masked short text with a
 * tappable "联系" badge, or masked short text alone. buildContactText and buildShortContact produce
 * the text, and appendContact adds the badge. Orders whose status matches no branch stay hidden
 * with empty text.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.isPendingOrWaiting
import com.solrodor.knight.ext.viewToBitmap
import com.solrodor.knight.models.BusinessType
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.BitmapSpan
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.RTMovementMethod
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.widget.LinkSpan
import com.solrodor.util.DensityUtils

class OrderContactTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {



    /**
     * Created once and reused across bind() calls; bind() clears both its text and its spans
     * before rebuilding.
     */
    private val builder by lazy { SpannableStringBuilder() }

    /**
     * With showLink set, covers a "联系" placeholder with two spans on the same range: a BitmapSpan
     * that draws the inflated badge layout at 36x20 dp and a LinkSpan with a transparent colour
     * that handles taps. A space is always appended, so texts from the builders, which already end
     * in a space, end in two.
     */
    private fun appendContact(builder: SpannableStringBuilder, orderId: String, text: String, phone: String, showLink: Boolean, inAppCall: Boolean = false): SpannableStringBuilder {
        builder.append(text)
        // Taken after the text is appended, so the spans cover only the placeholder word.
        val start = builder.length
        if (showLink) {
            builder.append("联系")
            val end = builder.length
            val view = View.inflate(context, R.layout.item_order_contact_view, null)
            val bitmap = view.viewToBitmap()
            builder.setSpan(BitmapSpan(context, bitmap, DensityUtils.dpToPx(context, 36f), DensityUtils.dpToPx(context, 20f)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            val span = LinkSpan("联系", "#00000000")
            span.setCallback {
                if (inAppCall) {
                    // This path casts context to BaseActivity, so the view must sit inside such an
                    // activity.
                    CallHelper.call(context as BaseActivity<*>, orderId, phone, "")
                } else {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    val phoneIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                    context.startActivity(phoneIntent)
                }
            }
            builder.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        builder.append(" ")
        return builder
    }

    /**
     * The recipient side and the JiSong pickup side keep the first character of the name, then
     * "**" and the formatted phone, so a name "Abc" gives "A** <phone> ". Other pickup orders fall
     * back to the masked shop address.
     */
    private fun buildShortContact(order: Order, type: ContactSide): String {
        return if (type == ContactSide.Fetch) {
            if (order.order_style != null && order.order_style == BusinessType.JiSong.value) {
                "${if (order.shop_name.isNotEmpty()) order.shop_name.substring(0, 1) else order.shop_name}** ${OrderDisplayHelper.formatPhone(order.shop_phone)} "
            } else {
                order.shop_address.maskPhone()
            }
        } else {
            "${if (order.user_name.isNotEmpty()) order.user_name.substring(0, 1) else order.user_name}** ${OrderDisplayHelper.formatPhone(order.user_phone)} "
        }
    }

    private fun buildContactText(order: Order, type: ContactSide, shortForm: Boolean = false): String {
        if (shortForm) {
            return buildShortContact(order, type)
        }
        return if (type == ContactSide.Fetch) {
            if (order.order_style != null && order.order_style == BusinessType.JiSong.value) {
                "${order.shop_name} ${OrderDisplayHelper.formatPhone(order.shop_phone)} "
            } else {
                "${order.shop_address} "
            }
        } else {
            "${order.user_name} ${OrderDisplayHelper.formatPhone(order.user_phone)} "
        }
    }

    /**
     * Keeps everything except the last four characters and adds "**** ", so "Room 1203" (9
     * characters) becomes "Room **** ". A string of four or fewer characters keeps only its first
     * character, and an empty string stays empty.
     */
    private fun String.maskPhone(): String {
        return if (isEmpty()) {
            ""
        } else {
            "${substring(0, if (length > 4) length - 4 else 1)}**** "
        }
    }

    fun bind(order: Order, type: ContactSide, marketType: String) {
        // Starts hidden so that a recycled view shows nothing from its previous order unless one
        // of the branches below fills it.
        visibility = View.GONE
        builder.clear()
        builder.clearSpans()
        movementMethod = RTMovementMethod.instance
        // Consumes long clicks so they have no effect on this text.
        setOnLongClickListener {
            true
        }
        if (order.isPendingOrWaiting()) {
            val text = buildContactText(order, type)
            // In the Grab market, only the pickup side of JikeSong orders is shown before
            // acceptance, and every other case stays hidden.
            if (MarketType.Grab.value.toString() == marketType) {
                if (order.order_style != null && order.order_style == BusinessType.JikeSong.value && type == ContactSide.Fetch) {
                    visibility = View.VISIBLE
                    builder.append(text)
                } else {
                    visibility = View.GONE
                }
            } else {
                visibility = View.VISIBLE
                builder.append(text)
            }
        } else if (order.isAcceptedOrArrived() || order.isFetchedOrArrivedUser()) {
            visibility = View.VISIBLE
            val text = buildContactText(order, type)
            if (type == ContactSide.Fetch) {
                appendContact(builder, order.order_id, text, order.shop_phone, false)
            } else {
                appendContact(builder, order.order_id, text, order.user_phone, false)
            }
        } else if (order.getOrderStatus() == OrderStatus.COMPLETE) {
            visibility = View.VISIBLE
            // A missing or non-positive finish_time counts as recent. Otherwise the difference
            // from server time must be at most 4 * 3600 = 14400; a difference of 10800 passes, so
            // the badge is shown.
            if (order.finish_time == null || order.finish_time <= 0L || (OrderTimeHelper.getCurrentServerTime() - order.finish_time) <= 4 * 3600) {
                val text = buildContactText(order, type, true)
                if (type == ContactSide.Fetch) {
                    appendContact(builder, order.order_id, text, order.shop_phone, true)
                } else {
                    // Only the recipient side calls through CallHelper inside the app; the pickup
                    // side opens the system dialer.
                    appendContact(builder, order.order_id, text, order.user_phone, true, true)
                }
            } else {
                // Once the window has passed, only the masked text remains and no badge is added.
                val text = buildShortContact(order, type)
                builder.append(text)
            }
        } else if (order.getOrderStatus() == OrderStatus.CANCEL || order.getOrderStatus() == OrderStatus.REASSIGN) {
            visibility = View.VISIBLE
            // Cancelled and reassigned orders always show the masked short form without a badge.
            builder.append(buildShortContact(order, type))
        }
        // Runs even when no branch matched, which leaves a hidden view with empty text.
        text = builder
    }



    /**
     * Selects which party buildContactText and buildShortContact describe: Fetch uses the shop
     * fields, Send uses the user fields.
     */
    enum class ContactSide {
        Fetch, Send
    }
}
