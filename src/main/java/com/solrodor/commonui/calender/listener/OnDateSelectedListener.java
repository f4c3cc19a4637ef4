package com.solrodor.commonui.calender.listener;

public interface OnDateSelectedListener {

    /**
     * month is 1..12.
     */
    void onDateSelected(int year, int month, int day);

    void onNothingSelected();
}
