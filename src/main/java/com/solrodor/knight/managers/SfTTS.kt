/*
 * Speaks the text of one EngineCore with the online speech synthesizer and tells a listener when
 * playback ends or fails. The init block sets up the synthesizer, its callbacks and the
 * credentials read from app metadata. startSpeak then speaks engineCore.contentToSpeak. On finish
 * or error the callback stops and releases the synthesizer and clears the field, so each instance
 * serves one utterance.
 */
package com.solrodor.knight.managers

import android.content.Context
import android.util.Log
import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.solrodor.push.core.util.MetaDataReader

//语音播放接口
class SfTTS constructor(val context: Context,private val engineCore: EngineCore,private val onSpeechFinishListener: OnSpeechFinishListener) {

    /**
     * Non-null from init until the first finish or error callback; startSpeak relies on it being
     * set.
     */
    private var speechSynthesizer: SpeechSynthesizer? = null


    /**
     * onFinish hands back the EngineCore given to the constructor; onError passes the engine's
     * error, which may be null.
     */
    interface OnSpeechFinishListener {

        fun onFinish(engineCore: EngineCore)

        fun onError(speechError: SpeechError?)

    }

    init {

        speechSynthesizer = SpeechSynthesizer.getInstance()
        speechSynthesizer!!.setContext(context)
        speechSynthesizer!!.setSpeechSynthesizerListener(object : SpeechSynthesizerListener {
            override fun onError(utteranceId: String?, speechError: SpeechError?) {
                Log.e("speech", "onError:" + utteranceId)
                // Stopping, releasing and clearing come before the listener is notified, so the
                // listener runs with this synthesizer already released.
                speechSynthesizer!!.stop()
                speechSynthesizer!!.release()
                speechSynthesizer = null
                onSpeechFinishListener.onError(speechError)
            }

            override fun onSpeechFinish(utteranceId: String?) {
                Log.e("speech", "onSpeechFinish:" + utteranceId)
                speechSynthesizer!!.stop()
                speechSynthesizer!!.release()
                speechSynthesizer = null
                onSpeechFinishListener.onFinish(engineCore)
            }

            // The remaining callbacks only log.
            override fun onSpeechProgressChanged(utteranceId: String?, progress: Int) {
                Log.e("speech", "onSpeechProgressChanged:" + utteranceId)
            }

            override fun onSpeechStart(utteranceId: String?) {
                Log.e("speech", "onSpeechStart:" + utteranceId)
            }

            override fun onSynthesizeDataArrived(utteranceId: String?, bytes: ByteArray?, progress: Int) {
                Log.e("speech", "onSynthesizeDataArrived:" + utteranceId)
            }

            override fun onSynthesizeFinish(utteranceId: String?) {
                Log.e("speech", "onSynthesizeFinish:" + utteranceId)
            }

            override fun onSynthesizeStart(utteranceId: String?) {
                Log.e("speech", "onSynthesizeStart:" + utteranceId)
            }
        })
        //设置appId,appKey.secretKey
        speechSynthesizer!!.setAppId("" + MetaDataReader.readInt(context,"TTS_APPID"))
        // The app id is read as an integer and turned into a string; the key and secret are read
        // as strings from the same metadata.
        speechSynthesizer!!.setApiKey(MetaDataReader.readString(context,"TTS_APPKEY"), MetaDataReader.readString(context,"TTS_APPSECRETKEY"))
        //设置合成模式
        speechSynthesizer!!.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE)
        //初始化tts引擎
        speechSynthesizer!!.initTts(TtsMode.ONLINE)
    }


    fun startSpeak(){
        //合成并播放  -- 在线合成
        speechSynthesizer!!.speak(engineCore.contentToSpeak)
    }
}
