/*
 * Keeps a process-wide registry of repeating polling tasks keyed by id and runs each one by
 * starting PollingService with the task's settings in intent extras. While the screen is on, a
 * delayed Handler message times each run; while it is off, a wake-up AlarmManager alarm does.
 * onEvent moves every task between the two when a ScreenEvent arrives through EventBus. init must
 * be given the Application before any polling starts; startListening registers for EventBus and
 * screen broadcasts once, and cancelPolling undoes that and stops the service when the last task
 * is removed. The tasks and listeners maps share the same ids, and getListener is how the service
 * finds the callback for an id.
 */
package com.solrodor.polling;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.solrodor.polling.util.PollingUtils;
import com.solrodor.polling.receiver.ScreenOffReceiver;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 轮询类
 */
public class PollingHelper {
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static PollingHelper instance;
    /**
     * Starting a task again with an existing id replaces its entry here and in listeners.
     */
    private Map<Integer, PollingTask> tasks = new HashMap<>();
    private Application application;
    private IntentFilter intentFilter;
    private ScreenOffReceiver screenOffReceiver;

    private Map<Integer, PollingListener> listeners = new HashMap<>();
    /**
     * Keeps EventBus and receiver registration to a single time until stopListening resets it.
     */
    private boolean registered = false;

    private PollingHelper() {
    }

    /**
     * Returns null for an unknown or cancelled id, which makes PollingService skip the run.
     */
    public PollingListener getListener(int pollingId) {
        if (listeners != null && listeners.containsKey(pollingId)) {
            return listeners.get(pollingId);
        } else {
            return null;
        }
    }

    /**
     * PendingIntent matching compares component, action and request code but ignores extras, so
     * rebuilding the intent with the same id and action is enough to find the scheduled alarm.
     */
    private void cancelAlarm(Context context, int pollingId, String action) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PollingService.class);
        intent.setAction(action);
        intent.putExtra("pollingID", pollingId);
        PendingIntent pendingIntent = PendingIntent.getService(context, pollingId, intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    private void scheduleTask(Context context, PollingTask task) {
        scheduleAlarm(context, task, task.getIntervalMillis());
    }

    /**
     * The alarm fires extraDelay plus the task's own delay after now on the elapsed-realtime
     * clock. For example, scheduleTask with interval 60000 and delay 5000 fires after 65000 ms.
     * From M and KitKat on the alarm is one-shot, so the next run depends on PollingService
     * calling startPolling again.
     */
    private void scheduleAlarm(Context context, PollingTask task, long extraDelay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, PollingService.class);
        intent.setAction(task.getAction());
        intent.putExtra("pollingID", task.getId());
        intent.putExtra("delayMillis", task.getDelayMillis());
        intent.putExtra("intervalMillis", task.getIntervalMillis());
        intent.putExtra("lastExecuteMillis", task.getLastExecuteMillis());
        intent.putExtra("from","AlarmManager");

        // Using the task id as the request code gives each task its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, task.getId(), intent, 0);

        long firstTime;
        firstTime = extraDelay + task.getDelayMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle still fires while the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + firstTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + firstTime, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + firstTime, task.getIntervalMillis(), pendingIntent);
        }
    }

    private void postTask(PollingTask task) {
        postTaskDelayed(task, task.getIntervalMillis());
    }

    /**
     * Clearing earlier messages first keeps at most one pending run per id; storing the id in what
     * is what allows removeMessages to target it.
     */
    private void postTaskDelayed(PollingTask task, long intervalMillis) {
        removeMessages(task.getId());
        Message message = new Message();
        message.obj = task;
        message.what = task.getId();
        handler.sendMessageDelayed(message, intervalMillis);
    }

    public static PollingHelper getInstance() {
        if (instance == null) {
            instance = new PollingHelper();
        }
        return instance;
    }

    /**
     * Throws if init has not been called yet.
     */
    private void startListening() {

        if (application == null) {
            throw new NullPointerException("轮询模块尚未初始化，请在application里面调用PollingHelper的init方法");
        }

        if (registered) {
            return;
        }
        registered = true;

        // Lets onEvent receive ScreenEvent posts.
        EventBus.getDefault().register(this);

        //注册屏幕亮灭广播
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOffReceiver = new ScreenOffReceiver();
        PollingUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                application.registerReceiver(screenOffReceiver, intentFilter);
            }
        });
    }

    private void stopListening() {
        EventBus.getDefault().unregister(this);

        registered = false;
        PollingUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                try {
                    application.unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Created with no explicit Looper, so it runs on the looper of the thread that creates the
     * singleton. Each message starts PollingService with the task's settings and marks the source
     * as "handler".
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                PollingTask task = (PollingTask) msg.obj;
                Intent intent = new Intent(application, PollingService.class);
                intent.setAction(task.getAction());
                intent.putExtra("pollingID", task.getId());
                intent.putExtra("delayMillis", task.getDelayMillis());
                intent.putExtra("intervalMillis", task.getIntervalMillis());
                intent.putExtra("lastExecuteMillis", task.getLastExecuteMillis());
                intent.putExtra("from","handler");
                application.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    });

    private void removeMessages(int pollingId) {
        handler.removeMessages(pollingId);
    }

    /**
     * Used by PollingService after each run, with lastExecuteMillis set to that run's time.
     * Because the delay is 0, the next run comes one full interval later.
     */
    protected void startPolling(int pollingId, String action, PollingListener listener,
                                long intervalMillis, long lastExecuteMillis) {
        startListening();

        if (application == null) {
            throw new NullPointerException("轮询模块尚未初始化，请在application里面调用PollingHelper的init方法");
        }
        PollingTask task = new PollingTask(pollingId, listener, action, 0, intervalMillis,
                lastExecuteMillis);
        tasks.put(pollingId, task);
        listeners.put(pollingId, listener);

        // Screen on uses the Handler and screen off uses an alarm; both wait one interval.
        if (PollingUtils.isScreenOn(application)) {
            postTask(task);
        } else {
            scheduleTask(application, task);
        }
    }

    public void init(Application application) {
        this.application = application;
        startListening();
    }

    public void cancelPolling(int pollingId) {
        removeMessages(pollingId);

        if (tasks != null) {
            PollingTask toBeRemoved = null;
            // Entries are only marked here and removed after the loop, because removing from a
            // HashMap while iterating its keySet throws ConcurrentModificationException.
            for (Integer key : tasks.keySet()) {
                PollingTask task = tasks.get(key);
                if (task.getId() == pollingId) {
                    cancelAlarm(application, task.getId(), task.getAction());
                    toBeRemoved = task;
                }
            }
            if (toBeRemoved != null) {
                tasks.remove(toBeRemoved.getId());
            }
        }

        if (listeners != null && listeners.containsKey(pollingId)) {
            listeners.remove(pollingId);
        }

        // When the last task is gone, the screen and EventBus listeners are dropped and the
        // service is stopped.
        if (tasks.isEmpty() && application != null) {
            stopListening();
            application.stopService(new Intent(application, PollingService.class));
        }
    }

    /**
     * lastExecuteMillis is 0, so the service's elapsed-time check passes on the first run.
     */
    public void startPollingWithDelay(int pollingId, String action, PollingListener listener, long delay, long intervalMillis) {
        startListening();

        if (application == null) {
            throw new NullPointerException("轮询模块尚未初始化，请在application里面调用PollingHelper的init方法");
        }
        PollingTask task = new PollingTask(pollingId, listener, action, delay, intervalMillis, 0);
        tasks.put(pollingId, task);
        listeners.put(pollingId, listener);

        if (PollingUtils.isScreenOn(application)) {
            // Both branches wait interval plus delay. For example, with interval 30000 and delay
            // 2000, the first run comes after 32000 ms, because scheduleAlarm adds the task's
            // delay on top.
            postTaskDelayed(task, task.getIntervalMillis() + delay);
        } else {
            scheduleAlarm(application, task, task.getIntervalMillis());
        }
    }

    @Subscribe
    public void onEvent(ScreenEvent event) {
        if (event == null) {
            return;
        }

        switch (event.getState()) {
            case SCREEN_ON:
                 Log.d("MyPollingService","SCREEN_ON - > "+tasks.size());
                for (Integer key : tasks.keySet()) {
                    PollingTask task = tasks.get(key);
                    if (task != null) {
                        cancelAlarm(application, task.getId(), task.getAction());
                        // The remaining wait is the interval minus the wall-clock time since the
                        // last run, floored at zero. For example, with interval 60000 and the last
                        // run 45000 ms ago, the wait is 15000 ms; a task that has never run has a
                        // last time of 0, which gives a negative wait, so it fires at once.
                        long delay = task.getIntervalMillis() - (System.currentTimeMillis() - task.getLastExecuteMillis());
                        if (delay < 0) {
                            delay = 0;
                        }
                        postTaskDelayed(task, delay);
                    }
                }
                break;
            case SCREEN_OFF:
                Log.d("MyPollingService","SCREEN_OFF -> "+tasks.size());
                if (tasks == null) {
                    return;
                }

                // Handler messages are removed before alarms are set, so a task is not run by both
                // mechanisms while the screen is off.
                for (Integer key : tasks.keySet()) {
                    removeMessages(key);
                }

                for (Integer key : tasks.keySet()) {
                    PollingTask task = tasks.get(key);
                    if (task != null) {
                        long delay = task.getIntervalMillis() - (System.currentTimeMillis() - task.getLastExecuteMillis());
                        if (delay < 0) {
                            delay = 0;
                        }
                        // scheduleAlarm also adds the task's delayMillis to this remaining wait.
                        scheduleAlarm(application, task, delay);
                    }
                }

                break;
        }
    }

}
