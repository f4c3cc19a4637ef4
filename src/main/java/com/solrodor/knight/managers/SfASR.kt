/*
 * Wraps the speech recognizer event manager so that it listens for one spoken answer and checks it
 * against the candidate list of an EngineCore. The companion builder keeps settings, and build
 * copies them into a new instance and registers the event listener. startListen arms a timeout
 * timer and then sends asr.start. The final result goes through dealWith, which reports a matching
 * candidate or an error to the ResultListener. Either asr.finish or the timer ends the session
 * through stopListen.
 */
package com.solrodor.knight.managers

import android.content.Context
import android.util.Log
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

//语音识别接口
class SfASR private constructor() {

    private var asr: EventManager? = null

    private var resultListener: ResultListener? = null

    private var engineCore: EngineCore? = null

    /**
     * build always overwrites this with the builder's value, whose default is 0.
     */
    private var waitTimeLimit: Long= 30000

    /**
     * Called only from the asr.partial handler with final-result JSON; each call ends in exactly
     * one callback, onResultCorrect with the first match or onResultError.
     */
    internal fun dealWith(jsonParam: String) {
        try {
            val asrObj = Gson().fromJson(jsonParam,AsrObj::class.java)
            // best_result wins when the candidate list contains it; otherwise the alternative
            // words are scanned in order.
            if (asrObj.best_result != null && engineCore?.candidateList != null && engineCore!!.candidateList!!.contains(asrObj.best_result)) {
                resultListener?.onResultCorrect(engineCore, asrObj.best_result)
            } else {
                var isContains = false
                // Example: candidates [yes, no], best_result "yes." not in the list, words
                // ["yes.", "yes"]; the scan skips "yes." and reports "yes".
                val words = asrObj.origin_result?.result?.word
                if (words != null) {
                    for (item in words) {
                        if (engineCore?.candidateList != null && engineCore!!.candidateList!!.contains(item)) {
                            resultListener?.onResultCorrect(engineCore, item)
                            isContains = true
                            break
                        }
                    }
                }
                // Also reached when words or the candidate list is null, so a missing list ends in
                // onResultError.
                if (!isContains) {
                    resultListener?.onResultError(engineCore)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON is reported as a recognition error instead of escaping into the event
            // callback.
            resultListener?.onResultError(engineCore)
        }
    }

    private data class Result (val word: ArrayList<String>?)

    private data class OriginResult (val result: Result?)

    /**
     * Gson target for the result JSON; field names match the JSON keys, and absent keys become
     * null.
     */
    private data class AsrObj(val results_recognition: ArrayList<String>?,
                      val origin_result: OriginResult?,
                      val error: String?,
                      val best_result: String?,
                      val result_type:String?)

    /**
     * Timeout timer of the current session; each startListen call replaces it.
     */
    private var disposable: Disposable? = null


    /**
     * 发送开始事件开始录音
     */
    private fun start() {
        val params = LinkedHashMap<String, Any>()
        params["accept-audio-volume"] = false
        params["vad.endpoint-timeout"] = 0//长语音
        params["prop"] = 10054//中文 带标点符号
        params["pid"] = 15361//中文 带标点符号

        val json = JSONObject(params).toString()
        asr?.send("asr.start", json, null, 0, 0)

    }

    private fun stop() {
        asr?.send("asr.cancel", null, null, 0, 0)
    }

    /**
     * The timer is assigned before start() so that an early asr.finish can already reach it
     * through stopListen. After the wait time limit (10 seconds when none is set) it reports
     * onTimeOver and then stops.
     */
    fun startListen() {
        Log.e("sfasr", "startListening")
        try {
            // 超时后回调并停止识别
            disposable = Observable.timer(if (waitTimeLimit > 0) waitTimeLimit else 10000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    // observeOn puts this on the main thread, so onTimeOver is delivered there.
                    override fun accept(t: Long) {
                        resultListener?.onTimeOver(engineCore)
                        stopListen()
                    }
                })
            start()
        } catch (e: Exception) {

        }
    }

    /**
     * Reached from the timer, from asr.finish and from callers; disposing the timer here means a
     * session ended by asr.finish reports no onTimeOver.
     */
    fun stopListen() {
        stop()
        disposable?.dispose()
    }

    /**
     * Settings live in the companion itself, so a value set once stays in effect for every later
     * build until it is replaced.
     */
    companion object ASRBuilder {

        private var engineCore: EngineCore? = null

        private var resultListener: ResultListener? = null

        private var waitTimeLimit: Long = 0

        fun engineCore(r:EngineCore) = apply {
            engineCore = r
        }

        fun waitTimeLimit(timeLimit:Long) = apply {
            waitTimeLimit = timeLimit
        }

        fun resultListener(rListener: ResultListener?) = apply {
            resultListener = rListener
        }

        /**
         * The new instance gets copies of the current settings, so later builder calls do not
         * change it.
         */
        fun build(context: Context): SfASR {
            val sfASR = SfASR()
            sfASR.engineCore = engineCore
            sfASR.waitTimeLimit = waitTimeLimit
            sfASR.resultListener = resultListener
            sfASR.asr = EventManagerFactory.create(context, "asr")

            sfASR.asr?.registerListener(object : EventListener {
                override
                fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int) {

                    Log.e("callback_event",name)
                    when (name) {
                        "asr.ready"// 引擎准备就绪，可以开始说话
                        -> {
                            Log.e("SFASR","引擎准备就绪，可以开始说话")
                        }
                        "asr.begin"// 检测到说话开始
                        -> {
                            Log.e("SFASR","检测到说话开始")
                        }
                        "asr.end"// 检测到说话结束
                        -> {
                            Log.e("SFASR","检测到说话结束")
                        }
                        "asr.partial"// 识别结果
                        -> {
                            Log.e("SFASR","识别结果")
                            // Intermediate hypotheses are ignored; only params carrying
                            // final_result are matched.
                            if(params!=null && params.contains("final_result")){
                                sfASR.dealWith(params)
                            }
                        }
                        "asr.finish"// 识别结束（可能含有错误信息）
                        -> {
                            Log.e("SFASR","识别结束（可能含有错误信息）")
                            sfASR.stopListen()
                        }
                        else -> {
                        }
                    }
                }
            })
            return sfASR
        }
    }

}
