package com.solrodor.knight.managers

import com.solrodor.knight.models.Order

/**
 * One utterance of RingEngine: its kind ("new", "new_transfer", "others", or "" for a spoken
 * result), the order it is about, the text SfTTS speaks and the answers SfASR accepts (null:
 * no answer is awaited).
 */
class EngineCore(val type: String,
                 val order: Order?,
                 val contentToSpeak: String,
                 val candidateList: List<String>?) {

    override fun toString() = "EngineCore(type=$type, content=$contentToSpeak)"
}
