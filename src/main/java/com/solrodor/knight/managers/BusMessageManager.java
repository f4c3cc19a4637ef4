/*
 * Wraps the default EventBus in one singleton, so callers post AppEvent instances by type, message
 * and data without building them, and register or unregister subscribers. A per-type cache holds
 * the latest data sent through notifyUnreadWhat or unreadMsg until readMsg or clearUnreadMsg
 * removes it. rePushCacheMsg posts every cached entry again.
 */
package com.solrodor.knight.managers;

import com.solrodor.knight.global.AppEvent;
import com.solrodor.knight.global.AppEvent.EventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 事务消息通知管理器：目前使用EventBus 为框架。
 * */
public class BusMessageManager {

    /**
     * Keyed by event type, so a second unread post of the same type replaces the earlier data.
     * ConcurrentHashMap rejects null values, so data passed to unreadMsg or notifyUnreadWhat must
     * be non-null.
     */
    private ConcurrentHashMap<EventType, Object> mUnreadedDialogMsg = new ConcurrentHashMap<>();

    public static BusMessageManager getInstance() {
        return BusMessageManager.SingletonHolder.INSTANCE;
    }

    private BusMessageManager() {

    }

    public void unreadMsg(EventType type, Object data) {
        mUnreadedDialogMsg.put(type, data);
    }


    public void notifyUnreadWhat(EventType type, Object data) {
        unreadMsg(type, data);
        EventBus.getDefault().post(new AppEvent(type, "",data));
    }

    public void notifyWhat(EventType type, Object data) {
        EventBus.getDefault().post(new AppEvent(type, "",data));
    }

    public void notifyWhatMsg(EventType type, String msg, Object data) {
        EventBus.getDefault().post(new AppEvent(type, msg,data));
    }

    public void notifyMsg(EventType type, String msg) {
        EventBus.getDefault().post(new AppEvent(type, msg));
    }


    public void notify(EventType type) {
        EventBus.getDefault().post(new AppEvent(type, ""));
    }

    public void readMsg(EventType type) {
        mUnreadedDialogMsg.remove(type);
    }

    public void clearUnreadMsg() {
        mUnreadedDialogMsg.clear();
    }


    /**
     * Goes through notifyUnreadWhat, so each entry is put again under its own key while the map is
     * being iterated. The entries stay cached until readMsg or clearUnreadMsg removes them.
     */
    public void rePushCacheMsg() {
        if (mUnreadedDialogMsg.size() > 0) {
            for (Map.Entry<EventType, Object> entry : mUnreadedDialogMsg.entrySet()) {
                if (entry != null)
                    notifyUnreadWhat(entry.getKey(), entry.getValue());
            }
        }
    }

    public void registerObserver(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unRegisterObserver(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    // 使用时加载
    private static class SingletonHolder {
        private static final BusMessageManager INSTANCE = new BusMessageManager();
    }
}
