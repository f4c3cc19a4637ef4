package com.solrodor.commonui.calender;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.solrodor.commonui.calender.listener.OnDateSelectedListener;

/**
 * A full-window popup with an SFCalendarView just below the anchor (the title bar) over a dimmed background;
 * a tap on the dimmed part dismisses it.
 */
public class CalendarPopupWindow {

    private final PopupWindow popWindow;
    private final SFCalendarView calendarView;
    private final View anchor;
    private final FrameLayout.LayoutParams calendarParams;

    public CalendarPopupWindow(Context context, View anchor) {
        this.anchor = anchor;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        calendarView = new SFCalendarView(context);
        // The calendar takes its own taps, so they do not reach the dismissing background.
        calendarView.setClickable(true);
        calendarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(calendarView, calendarParams);
        popWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popWindow.setBackgroundDrawable(new ColorDrawable(0));
        popWindow.setOutsideTouchable(true);
    }

    public PopupWindow getPopWindow() {
        return popWindow;
    }

    public void show(View parent) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        calendarParams.topMargin = location[1] + anchor.getHeight();
        calendarView.setLayoutParams(calendarParams);
        popWindow.showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
    }

    public boolean isShowing() {
        return popWindow.isShowing();
    }

    public void dismiss() {
        popWindow.dismiss();
    }

    public void setDateRange(long start, long end) {
        calendarView.setDateRange(start, end);
    }

    public void setSelectedDate(int year, int month, int day) {
        calendarView.setSelectedDate(year, month, day);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        calendarView.setOnDateSelectedListener(listener);
    }

    public void setOnCalendarClickListener(SFCalendarView.OnCalendarClickListener listener) {
        calendarView.setOnCalendarClickListener(listener);
    }
}
