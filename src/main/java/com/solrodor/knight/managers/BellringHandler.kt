package com.solrodor.knight.managers

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.solrodor.knight.models.Ring
import com.solrodor.knight.models.RingComparator
import java.util.PriorityQueue

/**
 * The ring queue of NewBellringService. Message 100 plays the ring of lowest priority value; when
 * it ends, the next one follows, until the queue is empty.
 */
class BellringHandler(private val context: Context) : Handler(Looper.getMainLooper()) {

    private val queue = PriorityQueue<Ring>(11, RingComparator())
    private var playing = false

    /**
     * True while a ring plays or waits, so a new batch joins the running chain.
     */
    fun hasData() = playing || queue.isNotEmpty()

    fun addRing(rings: List<Ring>) {
        queue.addAll(rings)
    }

    override fun handleMessage(msg: Message) {
        if (msg.what != 100) return
        val ring = queue.poll()
        playing = ring != null
        if (ring == null) return
        val player = MediaPlayer.create(context, ring.ringId)
        if (player == null) {
            sendEmptyMessage(100)
            return
        }
        player.setOnCompletionListener {
            it.release()
            sendEmptyMessage(100)
        }
        player.setOnErrorListener { mp, _, _ ->
            mp.release()
            sendEmptyMessage(100)
            true
        }
        player.start()
    }
}
