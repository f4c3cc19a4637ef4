/*
 * Keeps up to 50 announcements in memory and stores them as JSON in SharedPreferences, telling
 * listeners which is the newest unread one. requestAnnouncement fetches from the server and merges
 * the result through updateCache. loadAnnouncement restores the stored list, and readNews marks an
 * entry read. Each change is saved with persistentAnnouncement and then reported with
 * updateAndPerisitentData. Listeners are called synchronously, in the order they were added.
 */
package com.solrodor.knight.managers

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.solrodor.dns.RequestManager
import com.solrodor.dns.util.JsonHelper
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.models.AnnouncementModel
import com.solrodor.knight.models.NewMsgModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.AnnouncementTask
import com.solrodor.push.core.util.PushLogger

/**
 * 公告Manager
 */
class AnnouncementManager private constructor(){
    /**
     * Ordered oldest first: new entries are appended, and the entry at index 0 is dropped once
     * MAX_SIZE is reached.
     */
    private var mCache = ArrayList<AnnouncementModel.Announce>(MAX_SIZE)

    private val mListeners = ArrayList<AnnouncementUpdateListener>()

    private object Holder {
        val INSTANCE = AnnouncementManager()
    }

    companion object {
        private const val MAX_SIZE = 50
        private const val KEY_ANNOUNCE = "key_announce"

        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: AnnouncementManager by lazy { Holder.INSTANCE }
    }

    private fun persistentAnnouncement() {
        // The whole cache is stored as one JSON string under key_announcements. apply() writes it
        // to disk asynchronously.
        SFKnightApplication.stateAccessor.appContext.getSharedPreferences(KEY_ANNOUNCE, Context.MODE_PRIVATE).let {
            val json = JsonHelper.getInstance().toJson(mCache)
            it.edit().apply {
                putString("key_announcements", json)
            }.apply()
        }
    }

    /**
     * This only notifies listeners with the newest unread announcement. Storage is written by
     * persistentAnnouncement.
     */
    private fun updateAndPerisitentData() {
        val newAnnounce = getUnreadAnnounce()
        mListeners.forEach {
            it.onAnnouncementUpdated(newAnnounce)
        }
    }

    fun addListener(listener: AnnouncementUpdateListener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun getUnreadAnnounce():AnnouncementModel.Announce? {
        if (mCache.isEmpty()) {
            return null
        }

        // Scans from the end so that the most recently added unread entry wins. With [A read, B
        // unread, C read] it returns B. A null is_read counts as unread.
        for (i in (0 until mCache.size).reversed()) {
            val item = mCache[i]
            if ("1" != item.is_read) {
                return item
            }
        }
        return null
    }

    fun loadAnnouncement() {
        SFKnightApplication.stateAccessor.appContext.getSharedPreferences(KEY_ANNOUNCE, Context.MODE_PRIVATE).let {
            val cacheJson = it.getString("key_announcements", "")
            mCache.clear()
            // With nothing stored, the cache stays empty and listeners are not notified. Because
            // let is inline, this return leaves loadAnnouncement.
            if (cacheJson.isEmpty()) {
                return
            }
            val type = object : TypeToken<ArrayList<AnnouncementModel.Announce>>() {
            }.type
            val cacheEntries = JsonHelper.getInstance().fromJson<ArrayList<AnnouncementModel.Announce>>(cacheJson, type)
            cacheEntries?.let {
                mCache.addAll(it)
            }
            updateAndPerisitentData()
        }
    }

    /**
     * Marks data read and copies the flag to the first cached entry with the same msgid. Saving
     * and notifying still run when data is null or matches no entry.
     */
    fun readNews(data: AnnouncementModel.Announce?): AnnouncementModel.Announce? {
        data?.let { announce ->
            announce.is_read = "1"
            for (item in mCache) {
                if (item.msgid == announce.msgid) {
                    PushLogger.error("forEach -> $item")
                    item.is_read = announce.is_read
                    break
                }
            }
        }
        persistentAnnouncement()
        updateAndPerisitentData()
        val unreadAnnounce = getUnreadAnnounce()
        PushLogger.error("forData -> $unreadAnnounce")
        return unreadAnnounce
    }

    fun removeListener(listener: AnnouncementUpdateListener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener)
        }
    }

    fun requestAnnouncement() {
        RequestManager.getInstance().send(AnnouncementTask()).subscribe(object : KnightOnSubscriberListener<AnnouncementModel>() {
            override fun onsuccess(model: MotherModel<AnnouncementModel>) {
                model.data.ann_list?.let {
                    this@AnnouncementManager.updateCache(it)
                }
            }

            // On failure the cache is left as it is. A local message with ext type 1000 is passed
            // to NewMsgManager.
            override fun onfailure(t: Throwable) {
                val messageWrapper = NewMsgModel.MessageWrapper.Message()
                val ext = NewMsgModel.MessageWrapper.Message.Ext()
                ext.mid = "localMid"
                ext.type = 1000
                messageWrapper.ext = ext
                messageWrapper.isDeprecated = false
                NewMsgManager.instance.feedLocalTypedMessage(messageWrapper)
            }

        })
    }

    /**
     * For a known msgid, the incoming object takes the cached read flag and the cached entry
     * stays. A new msgid is appended, and when 50 are already held the one at index 0 is removed
     * first.
     */
    fun updateCache(announceLst: List<AnnouncementModel.Announce>) {
        announceLst.forEach {
            var isContain = false
            for (i in 0 until mCache.size) {
                if (mCache[i].msgid == it.msgid) {
                    it.is_read = mCache[i].is_read
                    isContain = true
                    // Acts as continue, moving on to the next incoming announcement.
                    return@forEach
                }
            }
            if (!isContain) {
                if (mCache.size >= MAX_SIZE) {
                    mCache.removeAt(0)
                }
                mCache.add(it)
            }
        }
        persistentAnnouncement()
        updateAndPerisitentData()
    }

    interface AnnouncementUpdateListener {
        fun onAnnouncementUpdated(newAnnounce: AnnouncementModel.Announce?)
    }

}
