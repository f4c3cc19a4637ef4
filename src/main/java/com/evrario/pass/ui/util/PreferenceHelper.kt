package com.evrario.pass.ui.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.evrario.pass.ui.PassUIManager

/**
 * <pre>
 * SharedPreferenceHelper
 * **/
class PreferenceHelper : Any() {

    companion object {

        /**
         * Retruns sharedpredefrnces with name
         *
         * @param sPrefName name
         * @return SharedPreferences
         */
        private fun getPreferences(sPrefName: String): SharedPreferences? {
            // An empty name, or a PassUIManager not yet initialized, gives null instead of a
            // preferences object.
            if (sPrefName.isEmpty()) return null
            return if (PassUIManager.isInitialized()) {
                PassUIManager.application.getSharedPreferences(sPrefName, Context.MODE_PRIVATE)
            } else null
        }


        const val SHAREDPREF_SETTING = "SHAREDPREF_SETTING"
        val settingPreferences: SharedPreferences?
            get() = getPreferences(SHAREDPREF_SETTING)

        /**
         * Save String in the setting preferences
         *
         * @param key   key
         * @param value value
         */
        fun saveString(key: String, value: String) {
            // The initialization guard makes sure settingPreferences is non-null before the !!
            // below.
            if (key.isEmpty() || !PassUIManager.isInitialized()) return
            val editor = settingPreferences!!.edit()
            editor.putString(key, value)
            // apply() returns before the value is written to disk. A read right after it still
            // sees the new value.
            editor.apply()
        }

        /**
         * Retruns string value for key
         *
         * @param key key
         * @param def default value
         * @return string
         */
        fun getString(key: String, def: String): String {
            // An empty key returns the default without opening preferences.
            if (TextUtils.isEmpty(key)) return def
            val preferences = settingPreferences
            return preferences?.getString(key, def) ?: def
        }
    }

}
