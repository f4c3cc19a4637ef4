/*
 * Keeps three session tokens (uss, ptoken and stoken) in memory and in the private "pass_cache"
 * SharedPreferences, and holds the app identity and context passed to init. Each token has a key
 * name and a value. Setters write both the memory field and the preference synchronously. Getters
 * return the memory field but read the stored preference when that field is empty, so tokens
 * survive a process restart. getTokenMap collects the complete pairs, and clear empties the
 * values. init must run before any other call, because sharedPrefs and the other lateinit fields
 * are unset until then.
 */
package com.evrario.pass.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.support.annotation.StringRes
import com.evrario.pass.core.net.NetConfig
import java.util.HashMap

object PassSessionStore {
    private val SHARE_PREFERENCE_USS_KEY = "SHARE_PREFERENCE_USS_KEY"
    private val SHARE_PREFERENCE_PTOKEN_KEY = "SHARE_PREFERENCE_PTOKEN_KEY"
    private val SHARE_PREFERENCE_STOKEN_KEY = "SHARE_PREFERENCE_STOKEN_KEY"
    private val SHARE_PREFERENCE_USS_VALUE = "SHARE_PREFERENCE_USS_VALUE"
    private val SHARE_PREFERENCE_PTOKEN_VALUE = "SHARE_PREFERENCE_PTOKEN_VALUE"
    private val SHARE_PREFERENCE_STOKEN_VALUE = "SHARE_PREFERENCE_STOKEN_VALUE"
    
    /**
     * An empty field means the value has not been set in this process yet, so the getter reads the
     * preference instead.
     */
    private var ussKey: String = ""
    private var ptokenKey: String = ""
    private var stokenKey: String = ""
    private var ussValue: String = ""
    private var ptokenValue: String = ""
    private var stokenValue: String = ""

    private lateinit var platform: String
    private lateinit var cuid: String
    private lateinit var appId: String
    private lateinit var channel: String

    // Stores the value, or removes the key when the value is null
    private fun saveString(key: String, value: String?) {
        (value?.let { sharedPrefs.edit().putString(key, it) }
                ?: sharedPrefs.edit().remove(key)).commit()
    }

    private lateinit var application: Application
    private lateinit var sharedPrefs: SharedPreferences

    /**
     * Also sets NetConfig.baseUrl to passUrl, so network setup depends on this call running first.
     */
    fun init(application: Application, passUrl: String, platform: String, cuid: String, appId: String, channel: String) {
        sharedPrefs = application.getSharedPreferences("pass_cache", Context.MODE_PRIVATE)
        this.application = application
        NetConfig.baseUrl = passUrl
        this.platform = platform
        this.cuid = cuid
        this.appId = appId
        this.channel = channel
    }

    fun getUssKey(): String {
        // A stored empty string also takes this branch, so each call reads the preferences again
        // until a non-empty value is set.
        return if (ussKey.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_USS_KEY, "")
        else ussKey
    }

    fun setUssKey(value: String) {
        // also assigns the memory field before the write, so the getter returns the new value even
        // if commit fails.
        saveString(SHARE_PREFERENCE_USS_KEY, value.also { ussKey = it })
    }

    fun getPtokenKey(): String {
        return if (ptokenKey.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_PTOKEN_KEY, "")
        else ptokenKey
    }

    fun setPtokenKey(value: String) {
        saveString(SHARE_PREFERENCE_PTOKEN_KEY, value.also { ptokenKey = it })
    }

    fun getStokenKey(): String {
        return if (stokenKey.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_STOKEN_KEY, "")
        else stokenKey
    }

    fun setStokenKey(value: String) {
        saveString(SHARE_PREFERENCE_STOKEN_KEY, value.also { stokenKey = it })
    }

    fun getUssValue(): String {
        return if (ussValue.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_USS_VALUE, "")
        else ussValue
    }

    fun setUssValue(value: String) {
        saveString(SHARE_PREFERENCE_USS_VALUE, value.also { ussValue = it })
    }

    fun getPtokenValue(): String {
        return if (ptokenValue.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_PTOKEN_VALUE, "")
        else ptokenValue
    }


    fun setPtokenValue(value: String) {
        saveString(SHARE_PREFERENCE_PTOKEN_VALUE, value.also { ptokenValue = it })
    }

    fun getStokenValue(): String {
        return if (stokenValue.isEmpty())
            sharedPrefs.getString(SHARE_PREFERENCE_STOKEN_VALUE, "")
        else stokenValue
    }

    fun setStokenValue(value: String) {
        saveString(SHARE_PREFERENCE_STOKEN_VALUE, value.also { stokenValue = it })
    }

    /**
     * Adds a pair only when both its key name and its value are non-empty. For example, uss key
     * "a" with value "1" and an empty ptoken value gives {a=1}. If two key names are equal, the
     * later pair wins, with stoken overriding ptoken and ptoken overriding uss.
     */
    fun getTokenMap(): Map<String, String> {
        return HashMap<String, String>().let {
            if (getUssValue().isNotEmpty() && getUssKey().isNotEmpty()) {
                it[getUssKey()] = getUssValue()
            }
            if (getPtokenValue().isNotEmpty() && getPtokenKey().isNotEmpty()) {
                it[getPtokenKey()] = getPtokenValue()
            }
            if (getStokenValue().isNotEmpty() && getStokenKey().isNotEmpty()) {
                it[getStokenKey()] = getStokenValue()
            }
            it
        }
    }

    /**
     * Throws UninitializedPropertyAccessException if init has not run.
     */
    fun getPlatform(): String = platform

    fun getCuid(): String = cuid

    fun getAppId(): String = appId

    fun getChannel(): String = channel

    fun getString(@StringRes resId: Int): String = application.getString(resId)

    /**
     * Returns the language code of the locale in the application's current configuration.
     */
    fun getLanguage(): String = application.resources.configuration.locale.language

    /**
     * Writes empty strings instead of removing the entries and leaves the key names unchanged, so
     * getTokenMap returns an empty map afterwards.
     */
    fun clear() {
        setUssValue("")
        setPtokenValue("")
        setStokenValue("")
    }
}
