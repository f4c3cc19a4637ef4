/*
 * Collects pass UI settings, starting from library defaults, and turns them into a PassUIConfig.
 * The logo and both text colors are loaded from the application's resources when the builder is
 * constructed. Button backgrounds stay as resource ids until the config reads them. Only the
 * forget-password flag has a setter here. build can be called more than once, and each call copies
 * the values current at that moment.
 */
package com.evrario.pass.ui

import android.app.Application
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes

class PassUIConfigBuilder (private val application: Application){
    /**
     * Loaded eagerly, so constructing the builder needs these library resource ids to exist in the
     * application's resources.
     */
    private var logo: Drawable = application.resources.getDrawable(ResourceIds.DrawableRes.lib_pass_logo_icon)
    @DrawableRes
    private var loginButtonBackground: Int = ResourceIds.DrawableRes.lib_pass_sel_button
    private var loginButtonTextColor: ColorStateList = application.resources.getColorStateList(ResourceIds.ColorRes.lib_pass_sel_button_text_color)
    @DrawableRes
    private var commonButtonBackground: Int = ResourceIds.DrawableRes.lib_pass_blue_button_bg
    private var commonButtonTextColor: ColorStateList = application.resources.getColorStateList(ResourceIds.ColorRes.lib_pass_sel_button_text_color)
    private var registerAgreementModel: AgreementModel? = null
    private var loginAgreementModel: AgreementModel? = null
    /**
     * Defaults: registration and auto register login are off, while switching login type and
     * forgot password are on.
     */
    private var registerEnable: Boolean = false
    private var switchLoginTypeEnable:Boolean = true
    private var forgetPasswordEnable: Boolean = true
    private var autoRegisterLogin: Boolean = false
    fun build(): PassUIConfig {
        // Application and logo go positionally, matching the constructor's first two parameters;
        // the rest are named because their order here differs from the constructor's.
        return PassUIConfig(application, logo, loginButtonBackground = loginButtonBackground,
                loginButtonTextColor = loginButtonTextColor, commonButtonTextColor = commonButtonTextColor,
                commonButtonBackground = commonButtonBackground,
                registerAgreementModel = registerAgreementModel,
                loginAgreementModel = loginAgreementModel, registerEnable = registerEnable,
                forgetPasswordEnable = forgetPasswordEnable , autoRegisterLogin = autoRegisterLogin,
                switchLoginTypeEnable = switchLoginTypeEnable )
    }

    /**
     * Returns this same builder so the call can be chained before build.
     */
    fun setForgetPasswordEnable(enable:Boolean):PassUIConfigBuilder{
        this.forgetPasswordEnable = enable
        return this
    }
}
