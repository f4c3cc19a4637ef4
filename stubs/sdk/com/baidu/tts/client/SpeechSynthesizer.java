// Stand-in for the Baidu TTS SDK (not served by any registry). No engine and no cloud: speak()
// records the text in SPOKEN (readable by a run) and then reports, on the main thread, the
// callbacks of a finished utterance in the engine's order (synthesize start/data/finish, speech
// start/progress/finish), so callers waiting for onSpeechFinish move on.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeechSynthesizer {

    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE = "HIGH_SPEED_SYNTHESIZE";

    /** Every text passed to speak(), oldest first. */
    public static final List<String> SPOKEN = new CopyOnWriteArrayList<>();

    private static SpeechSynthesizer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;
    private int utterances;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        return 0;
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    public int speak(String text) {
        SPOKEN.add(text);
        final SpeechSynthesizerListener target = listener;
        final String id = String.valueOf(utterances++);
        if (target != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    target.onSynthesizeStart(id);
                    target.onSynthesizeDataArrived(id, new byte[0], 100);
                    target.onSynthesizeFinish(id);
                    target.onSpeechStart(id);
                    target.onSpeechProgressChanged(id, text == null ? 0 : text.length());
                    target.onSpeechFinish(id);
                }
            });
        }
        return 0;
    }

    public int stop() {
        return 0;
    }

    public void release() {
        listener = null;
    }
}
