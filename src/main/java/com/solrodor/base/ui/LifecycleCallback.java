package com.solrodor.base.ui;

public interface LifecycleCallback {

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    // Called from BaseActivity.onStop; most presenters have nothing to do there.
    default void onStop() {
    }

}
