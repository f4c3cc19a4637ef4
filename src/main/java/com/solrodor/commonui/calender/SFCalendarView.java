package com.solrodor.commonui.calender;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.commonui.calender.listener.OnDateSelectedListener;

import java.util.Calendar;

/**
 * A month calendar limited to a date range, with Cancel and Confirm below it. Picking a day reports it to the
 * OnDateSelectedListener (month 1..12); the buttons go to the OnCalendarClickListener.
 */
public class SFCalendarView extends LinearLayout {

    public interface OnCalendarClickListener {
        void onCancel(View view);

        void onConfirm(View view);
    }

    private final CalendarView calendarView;
    private OnDateSelectedListener onDateSelectedListener;
    private OnCalendarClickListener onCalendarClickListener;

    public SFCalendarView(Context context) {
        this(context, null);
    }

    public SFCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        calendarView = new CalendarView(context);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                if (onDateSelectedListener != null) {
                    onDateSelectedListener.onDateSelected(year, month + 1, dayOfMonth);
                }
            }
        });
        addView(calendarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        int height = (int) (45 * context.getResources().getDisplayMetrics().density);
        TextView cancel = createButton(context, "取消", 0xFF999999);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCalendarClickListener != null) {
                    onCalendarClickListener.onCancel(v);
                }
            }
        });
        TextView confirm = createButton(context, "确定", 0xFF333333);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCalendarClickListener != null) {
                    onCalendarClickListener.onConfirm(v);
                }
            }
        });
        buttons.addView(cancel, new LayoutParams(0, height, 1f));
        buttons.addView(confirm, new LayoutParams(0, height, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * Days outside start..end (epoch millis) cannot be picked.
     */
    public void setDateRange(long start, long end) {
        calendarView.setMinDate(start);
        calendarView.setMaxDate(end);
    }

    /**
     * month is 1..12.
     */
    public void setSelectedDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        calendarView.setDate(calendar.getTimeInMillis());
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        this.onCalendarClickListener = listener;
    }
}
