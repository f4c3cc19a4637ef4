package com.solrodor.dns;

import com.solrodor.dns.callback.ResponseListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Subscription;

/**
 * Runs tasks and keeps their subscriptions, so that all requests of one tag can be cancelled,
 * e.g. when the screen that started them is destroyed. execute(task) gives a Call; the task is
 * sent when the Call gets its listener.
 */
public class RequestManager {

    private static final RequestManager instance = new RequestManager();

    private final Map<Request2<?>, Subscription> running = new LinkedHashMap<>();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public Call execute(Request2<?> task) {
        return new Call(task);
    }

    public Call submit(Request2<?> task) {
        return execute(task);
    }

    public Call request(Request2<?> task) {
        return execute(task);
    }

    public Call send(Request2<?> task) {
        return execute(task);
    }

    public Call sendRequest(Request2<?> task) {
        return execute(task);
    }

    public Call add(Request2<?> task) {
        return execute(task);
    }

    @SuppressWarnings("unchecked")
    private synchronized void start(Request2<?> task, ResponseListener<?> listener) {
        // Finished requests are dropped here, so the map only holds running ones.
        Iterator<Subscription> it = running.values().iterator();
        while (it.hasNext()) {
            if (it.next().isUnsubscribed()) {
                it.remove();
            }
        }
        Subscription previous = running.get(task);
        Subscription next = task.doRequestData(listener);
        running.put(task, previous == null ? next : both(previous, next));
    }

    private static Subscription both(final Subscription first, final Subscription second) {
        return new Subscription() {
            @Override
            public void unsubscribe() {
                first.unsubscribe();
                second.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return first.isUnsubscribed() && second.isUnsubscribed();
            }
        };
    }

    /**
     * Stops every running request whose task has this TAG; their listeners get no more calls.
     */
    public synchronized void cancel(String tag) {
        Iterator<Map.Entry<Request2<?>, Subscription>> it = running.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Request2<?>, Subscription> entry = it.next();
            String taskTag = entry.getKey().TAG;
            if (taskTag == null ? tag == null : taskTag.equals(tag)) {
                entry.getValue().unsubscribe();
                it.remove();
            }
        }
    }

    public void cancelRequests(String tag) {
        cancel(tag);
    }

    public void cancelByTag(String tag) {
        cancel(tag);
    }

    /**
     * Forgets the task without stopping it, so a later cancel of its tag leaves it alone.
     */
    public synchronized void remove(Request2<?> task) {
        running.remove(task);
    }

    public void removeTask(Request2<?> task) {
        remove(task);
    }

    /**
     * A task waiting for its listener; each of the listener methods sends it once more.
     */
    public class Call implements ResultCallback {

        private final Request2<?> task;

        Call(Request2<?> task) {
            this.task = task;
        }

        @Override
        public void onResult(ResponseListener listener) {
            start(task, listener);
        }

        public void subscribe(ResponseListener<?> listener) {
            onResult(listener);
        }

        public void setListener(ResponseListener<?> listener) {
            onResult(listener);
        }

        public void execute(ResponseListener<?> listener) {
            onResult(listener);
        }

        public void enqueue(ResponseListener<?> listener) {
            onResult(listener);
        }
    }
}
