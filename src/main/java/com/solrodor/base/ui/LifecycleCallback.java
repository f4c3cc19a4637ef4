package com.solrodor.base.ui;

public interface LifecycleCallback {

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

}
