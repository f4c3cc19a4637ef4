/*
 * Keeps the app configuration in memory and mirrors it as JSON in the knight preference store.
 * updateAppConfig fetches it with GetAppConfigTask and saves it through the configModel setter.
 * The getter reloads from preferences whenever the in-memory value is null.
 */
package com.solrodor.knight.managers

import com.google.gson.Gson
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.models.AppConfigModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.task.GetAppConfigTask
import com.solrodor.util.PreferenceStore

/**
 * 用途：APP自身配置管理器
 */
object AppConfigManager {

    const val APP_SP_NAME = "knight"
    const val APP_CONFIG_SP_KEY = "app_config_sp_key"

    fun updateAppConfig(callback: ((MotherModel<AppConfigModel>?) -> Unit)? = null) {
        GetAppConfigTask.getConfig {
            // The callback runs before configModel is assigned, so reading configModel inside it
            // gives the previous value.
            callback?.invoke(it)
            configModel = it?.data
        }
    }

    @JvmName("configModelOf") fun getConfigModel() = configModel

    var configModel: AppConfigModel? = null
        get() {
            if (field == null) {
                try {
                    val strJson = PreferenceStore(SFKnightApplication.stateAccessor.application, APP_SP_NAME).getString(APP_CONFIG_SP_KEY)
                    field =  Gson().fromJson(strJson, AppConfigModel::class.java)
                    return field
                } catch (e: Exception) {
                    return null
                }
            } else {
                return field
            }
        }
        set(value) {
            field = value
            PreferenceStore(SFKnightApplication.stateAccessor.application, APP_SP_NAME).putString(APP_CONFIG_SP_KEY, Gson().toJson(value))
        }
}
