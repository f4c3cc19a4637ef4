// Stand-in for the Baidu speech recognition SDK (not served by any registry). No microphone and no
// cloud: a run hands the words the rider "says" with hear(); "asr.start" reports, on the main
// thread, asr.ready and asr.begin and, for a word handed (before or during listening), asr.partial
// with a final_result payload, asr.end and asr.finish. "asr.cancel" ends listening silently.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

public class EventManagerFactory {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final LinkedList<String> HEARD = new LinkedList<>();
    private static Recognizer listening;

    public static EventManager create(Context context, String name) {
        return new Recognizer();
    }

    /** The next words recognised, by the session listening now or by the next one. */
    public static synchronized void hear(String words) {
        HEARD.add(words);
        if (listening != null) {
            listening.deliver();
        }
    }

    private static class Recognizer implements EventManager {

        private EventListener listener;

        @Override public void registerListener(EventListener listener) {
            this.listener = listener;
        }

        @Override public void send(String name, String params, byte[] data, int offset, int length) {
            synchronized (EventManagerFactory.class) {
                if ("asr.start".equals(name)) {
                    listening = this;
                    post("asr.ready", "{}");
                    post("asr.begin", "{}");
                    deliver();
                } else if ("asr.cancel".equals(name) && listening == this) {
                    listening = null;
                }
            }
        }

        private void deliver() {
            String words = HEARD.poll();
            if (words == null) {
                return;
            }
            listening = null;
            try {
                JSONArray list = new JSONArray().put(words);
                JSONObject result = new JSONObject()
                        .put("results_recognition", list)
                        .put("best_result", words)
                        .put("result_type", "final_result")
                        .put("origin_result", new JSONObject().put("result", new JSONObject().put("word", list)))
                        .put("error", 0);
                post("asr.partial", result.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            post("asr.end", "{}");
            post("asr.finish", "{\"error\":0}");
        }

        private void post(final String event, final String params) {
            final EventListener target = listener;
            if (target == null) {
                return;
            }
            HANDLER.post(new Runnable() {
                @Override public void run() {
                    target.onEvent(event, params, null, 0, 0);
                }
            });
        }
    }
}
