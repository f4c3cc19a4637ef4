/*
 * Runs a batch of voice prompts one after another. Each EngineCore is spoken by SfTTS, then SfASR
 * listens for up to 10000 ms, and a recognized answer makes OrderOperator perform an order action
 * whose outcome is spoken back. Every path ends by calling pickNextAndStart: normal completion,
 * speech or recognition errors, timeouts and exceptions. The queue therefore advances one item per
 * cycle until it is empty, and then idle becomes true again. Feedback messages are spoken through
 * throwaway EngineCore objects with an empty type, which never enter the queue.
 */
package com.solrodor.knight.managers

import android.util.Log
import com.baidu.tts.client.SpeechError
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.global.OrderOperator
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.MotherModel
import java.util.concurrent.ConcurrentLinkedQueue

class RingEngine private constructor() {
    /**
     * addContents fills this queue and pickNextAndStart polls one item per cycle.
     */
    private val queue = ConcurrentLinkedQueue<EngineCore>()
    /**
     * Stays false from engineStart until pickNextAndStart finds the queue empty.
     */
    private var idle = true

    object Inner {
        /**
         * Created the first time Inner is accessed.
         */
        val instance: RingEngine = RingEngine()
    }

    fun isIdle(): Boolean {
        return idle
    }

    @Synchronized
    fun addContents(coreList: ArrayList<EngineCore>) {
        Log.e("queue", "addCOntent:" + queue.size)
        if (isIdle()) {
            // Clears any leftover items so only the new batch is played.
            queue.clear()
            Log.e("queue", "after clear:" + queue.size)
            for (engineCore in coreList) {
                queue.offer(engineCore)
                Log.e("queue", "add engineCore:$engineCore")
            }
            engineStart()
        }
    }

    private fun engineStart() {
        // idle is cleared before the first pick. With an empty batch, pickNextAndStart sets it
        // back to true at once.
        idle = false
        pickNextAndStart()
    }

    fun pickNextAndStart() {
        if (queue.isEmpty()) {
            idle = true
            return
        }
        try {
            Log.e("queue", "" + queue.size)
            // poll() removes the head item. The speech callback hands that item back as core.
            SfTTS(SFKnightApplication.getContext(), queue.poll(), object : SfTTS.OnSpeechFinishListener {
                override fun onFinish(core: EngineCore) {
                    // Listening starts only after the prompt finishes speaking, so the engine does
                    // not capture its own voice.
                    SfASR.ASRBuilder
                        .engineCore(core)
                        .waitTimeLimit(10000)
                        .resultListener(object : ResultListener {
                            override fun onResultCorrect(core: EngineCore?, analizedWord: String) {
                                Log.e("sfasr", "onResultCorrect")
                                // From here on, dealTheOrder must eventually call
                                // pickNextAndStart, directly or through speakOperationResult, or
                                // the queue stalls.
                                dealTheOrder(core, analizedWord)
                            }

                            override fun onResultError(core: EngineCore?) {
                                Log.e("sfasr", "onResultError")
                                //播报“操作失败”
                                //切换下一个语音播报
                                SfTTS(SFKnightApplication.getContext(), EngineCore("", null, "操作失败。", null), object : SfTTS.OnSpeechFinishListener {

                                    override fun onFinish(core: EngineCore) {
                                        pickNextAndStart()
                                    }

                                    override fun onError(p0: SpeechError?) {
                                        pickNextAndStart()
                                    }
                                }).startSpeak()
                            }

                            override fun onTimeOver(core: EngineCore?) {
                                Log.e("sfasr", "onTimeOver")
                                //播报“操作失败”
                                SfTTS(SFKnightApplication.getContext(), EngineCore("", null, "操作失败。", null), object : SfTTS.OnSpeechFinishListener {

                                    override fun onFinish(core: EngineCore) {
                                        pickNextAndStart()
                                    }

                                    override fun onError(p0: SpeechError?) {
                                        pickNextAndStart()
                                    }
                                }).startSpeak()
                            }
                        }).build(SFKnightApplication.getContext())
                        .startListen()
                }

                override fun onError(p0: SpeechError?) {
                    // When the prompt itself cannot be spoken, a synthesis-failure message is
                    // tried and the queue advances either way.
                    SfTTS(SFKnightApplication.getContext(), EngineCore("", null, "语音合成失败。", null), object : SfTTS.OnSpeechFinishListener {

                        override fun onFinish(core: EngineCore) {
                            pickNextAndStart()
                        }

                        override fun onError(p0: SpeechError?) {
                            pickNextAndStart()
                        }
                    }).startSpeak()
                }
            }).startSpeak()
        } catch (e: Exception) {
            // If setting up speech throws, the polled item is skipped and the next one starts.
            pickNextAndStart()
        }
    }

    fun dealTheOrder(core: EngineCore?, analizedWord: String) {
        // A missing core skips straight to the next item.
        if (core == null) {
            pickNextAndStart()
            return
        }
        // One listener is created per action. Each callback speaks the result and then unregisters
        // itself, so the listener answers only this action.
        var listener = object : OrderOperator.OrderActionListener {
            override fun onConfirmOrderSuccess(data: MotherModel<String>) {
                // Success requires data.data to be exactly the string "true".
                var txt = if ("true" == data.data) {
                    "操作成功。"
                } else {
                    "操作失败。"
                }
                speakOperationResult(txt)
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onConfirmOrderFail(t: Throwable?) {
                speakOperationResult("操作失败。")
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onKnowOrderSuccess(data: MotherModel<String>) {
                var txt = if ("true" == data.data) {
                    "操作成功。"
                } else {
                    "操作失败。"
                }
                speakOperationResult(txt)
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onKnowOrderFail(t: Throwable?) {

                speakOperationResult("操作失败。")
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onAcceptTransferSuccess(order: Order, data: MotherModel<String>?) {
                var txt: String
                // Transfer results also require non-null data and errno 0.
                txt = if (data == null || data.errno != 0 || "true" != data.data) {
                    "操作失败。"
                } else {
                    "操作成功。"
                }
                speakOperationResult(txt)
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onAcceptTransferFail(e: Throwable?) {
                speakOperationResult("操作失败。")
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onRefuseTransferSuccess(order: Order, data: MotherModel<String>?) {
                var txt: String
                txt = if (data == null || data.errno != 0 || "true" != data.data) {
                    "操作失败。"
                } else {
                    "操作成功。"
                }
                speakOperationResult(txt)
                OrderOperator.getInstance().removeListener(this)
            }

            override fun onRefuseTransferFail(e: Throwable?) {
                speakOperationResult("操作失败。")
                OrderOperator.getInstance().removeListener(this)
            }

        }
        OrderOperator.getInstance().addListener(listener)
        // "new" confirms new orders. "new_transfer" accepts the transfer only when the recognized
        // word equals the literal compared here, and any other word refuses it. Every other type
        // confirms known orders.
        when (core.type) {
            "new" -> {
                OrderOperator.getInstance().confirmNewOrders(null)
            }
            "new_transfer" -> {
                var order = core.order
                if (order != null) {
                    if (analizedWord == "同意") {
                        OrderOperator.getInstance().acceptTransfer(order, null)
                    } else {
                        OrderOperator.getInstance().refuseTransfer(order, null)
                    }
                } else {
                    // With no order, no callback will ever arrive, so the listener is removed here
                    // and the queue moves on directly.
                    OrderOperator.getInstance().removeListener(listener)
                    pickNextAndStart()
                }
            }
            else -> {
                OrderOperator.getInstance().confirmKnownOrders(null)
            }
        }
    }

    fun speakOperationResult(txt: String) {
        Log.e("sfasr", "speakOperationResult:" + txt)
        // Both outcomes of speaking the result continue with the next queued item.
        SfTTS(SFKnightApplication.getContext(), EngineCore("", null, txt, null), object : SfTTS.OnSpeechFinishListener {

            override fun onFinish(core: EngineCore) {
                pickNextAndStart()
            }

            override fun onError(p0: SpeechError?) {
                pickNextAndStart()
            }
        }).startSpeak()
    }

    companion object {
        @JvmName("getInstanceKt") fun getInstance() = instance
        /**
         * The getter returns the instance held by Inner. getInstanceKt exists to avoid a JVM name
         * clash with this getter.
         */
        val instance: RingEngine get() = Inner.instance
    }
}
