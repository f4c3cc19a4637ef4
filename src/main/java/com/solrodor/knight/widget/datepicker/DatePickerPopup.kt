package com.solrodor.knight.widget.datepicker

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import java.util.Calendar

/**
 * A bottom popup with a title, Cancel / Confirm and a date picker limited to min..max; Confirm reports the
 * picked date (month 1..12) and closes the popup.
 */
class DatePickerPopup(
    activity: Activity,
    title: String,
    year: String,
    month: String,
    day: String,
    min: DateItem,
    max: DateItem,
    private val onDatePicked: (year: Int, month: Int, day: Int) -> Unit
) : PopupWindow(activity) {

    /**
     * month is 1..12.
     */
    data class DateItem(val year: Int, val month: Int, val day: Int) {
        fun toMillis(): Long = Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day)
        }.timeInMillis
    }

    init {
        val density = activity.resources.displayMetrics.density
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)

        val bar = LinearLayout(activity)
        bar.orientation = LinearLayout.HORIZONTAL
        val barHeight = (45 * density).toInt()
        val cancel = createText(activity, "取消", Color.parseColor("#999999"))
        val titleView = createText(activity, title, Color.parseColor("#333333"))
        val confirm = createText(activity, "确定", Color.parseColor("#F94C09"))
        bar.addView(cancel, LinearLayout.LayoutParams(barHeight * 2, barHeight))
        bar.addView(titleView, LinearLayout.LayoutParams(0, barHeight, 1f))
        bar.addView(confirm, LinearLayout.LayoutParams(barHeight * 2, barHeight))
        root.addView(bar)

        val picker = DatePicker(activity)
        picker.minDate = min.toMillis()
        picker.maxDate = max.toMillis()
        picker.updateDate(year.toInt(), month.toInt() - 1, day.toInt())
        root.addView(picker, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        cancel.setOnClickListener { dismiss() }
        confirm.setOnClickListener {
            onDatePicked(picker.year, picker.month + 1, picker.dayOfMonth)
            dismiss()
        }

        contentView = root
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun createText(activity: Activity, text: String, color: Int): TextView {
        val view = TextView(activity)
        view.text = text
        view.setTextColor(color)
        view.textSize = 16f
        view.gravity = Gravity.CENTER
        return view
    }
}
