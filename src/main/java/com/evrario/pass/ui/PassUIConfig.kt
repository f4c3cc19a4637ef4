/*
 * Holds the settings for the pass screens, produced by PassUIConfigBuilder.build. Button
 * backgrounds are stored as drawable resource ids. They are resolved through the application's
 * resources every time they are read, so each access calls getDrawable again. Being a data class,
 * equality compares every constructor value, including the application and the Drawable and
 * ColorStateList instances.
 */
package com.evrario.pass.ui

import android.app.Application
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes

data class PassUIConfig(
        val application: Application,
        val logo: Drawable,
        @DrawableRes private val loginButtonBackground: Int,
        val loginButtonTextColor: ColorStateList,
        @DrawableRes private val commonButtonBackground: Int,
        val commonButtonTextColor: ColorStateList,
        val registerAgreementModel: AgreementModel?,
        val loginAgreementModel: AgreementModel?,
        val registerEnable: Boolean,
        val forgetPasswordEnable: Boolean,
        val switchLoginTypeEnable:Boolean,
        val autoRegisterLogin: Boolean

) {
    /**
     * Computed on each read from the private id, which itself cannot be read from outside.
     */
    val commonButtonBackgroundDrawable: Drawable
        get() = application.resources.getDrawable(commonButtonBackground)
    val loginButtonBackgroundDrawable: Drawable
        get() = application.resources.getDrawable(loginButtonBackground)

    // Names the login screens read these settings by.
    val agreement get() = loginAgreementModel
    /**
     * These only forward. agreement exposes the login model, never registerAgreementModel, and
     * buttonBackground is the login button's, not the common one.
     */
    val buttonBackground get() = loginButtonBackgroundDrawable
    val buttonTextColor get() = loginButtonTextColor
    val isAutoRegisterEnabled get() = autoRegisterLogin
    val isForgotPwdVisible get() = forgetPasswordEnable
    val isRegisterEnabled get() = registerEnable
    val isSwitchVisible get() = switchLoginTypeEnable
}
