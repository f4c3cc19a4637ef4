/*
 * Carries a screen on or off state to EventBus subscribers such as PollingHelper.onEvent.
 */
package com.solrodor.polling;

/**
 * 手机屏幕亮灭事件
 */
public class ScreenEvent {
    private final ScreenState state;

    public ScreenEvent(ScreenState state) {
        this.state = state;
    }

    public ScreenState getState() {
        return state;
    }

    public enum ScreenState {
        SCREEN_ON, SCREEN_OFF
    }
}
