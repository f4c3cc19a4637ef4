package com.evrario.pass.ui

/**
 * Symbolic aliases of the pass UI's R values, used by name only.
 */
object ResourceIds {

    object ColorRes {
        const val lib_pass_sel_button_text_color = R.color.lib_pass_sel_button_text_color
    }

    object DimenRes {
        const val lib_pass_25dp = R.dimen.lib_pass_25dp
        const val lib_pass_30dp = R.dimen.lib_pass_30dp
    }

    object DrawableRes {
        const val lib_pass_blue_button_bg = R.drawable.lib_pass_blue_button_bg
        const val lib_pass_dialog_bottom_btn = R.drawable.lib_pass_dialog_bottom_btn
        const val lib_pass_icon_input_invisible = R.drawable.lib_pass_icon_input_invisible
        const val lib_pass_icon_input_visible = R.drawable.lib_pass_icon_input_visible
        const val lib_pass_logo_icon = R.drawable.lib_pass_logo_icon
        const val lib_pass_sel_button = R.drawable.lib_pass_sel_button
    }

    object IdRes {
        const val btn_cancel = R.id.btn_cancel
        const val btn_confirm = R.id.btn_confirm
        const val btn_ok = R.id.btn_ok
        const val btnSwitchVisible = R.id.btnSwitchVisible
        const val editPasswordEt = R.id.editPasswordEt
        const val et_confirm_new_pwd = R.id.et_confirm_new_pwd
        const val et_new_pwd = R.id.et_new_pwd
        const val lib_pass_btn_left = R.id.lib_pass_btn_left
        const val ll_content = R.id.ll_content
        const val ll_loading = R.id.ll_loading
        const val ll_main = R.id.ll_main
        const val mIvCaptcha = R.id.mIvCaptcha
        const val mTvCaptcha = R.id.mTvCaptcha
        const val pass_btn_right = R.id.pass_btn_right
        const val passTitleTv = R.id.passTitleTv
        const val scrollView = R.id.scrollView
        const val tv_content = R.id.tv_content
        const val tv_error = R.id.tv_error
        const val tv_loading = R.id.tv_loading
        const val tv_title = R.id.tv_title
        const val webview = R.id.webview
    }

    object LayoutRes {
        const val lib_pass_custom_password_editor = R.layout.lib_pass_custom_password_editor
        const val lib_pass_dialog_alert = R.layout.lib_pass_dialog_alert
        const val lib_pass_fragment_forget_reset = R.layout.lib_pass_fragment_forget_reset
        const val lib_pass_fragment_webview = R.layout.lib_pass_fragment_webview
        const val lib_pass_layout_captcha_image_view = R.layout.lib_pass_layout_captcha_image_view
        const val lib_pass_layout_loading_dialog = R.layout.lib_pass_layout_loading_dialog
        const val lib_pass_widget_title_bar = R.layout.lib_pass_widget_title_bar
    }

    object StringRes {
        const val account_null_tips = R.string.account_null_tips
        const val confirm_ok = R.string.confirm_ok
        const val have_no_url = R.string.have_no_url
        const val load_failed = R.string.load_failed
        const val loading = R.string.loading
        const val modify_origin_password = R.string.modify_origin_password
        const val modify_password_second_step = R.string.modify_password_second_step
        const val please_confirm_new_pwd = R.string.please_confirm_new_pwd
        const val please_input_complete_info = R.string.please_input_complete_info
        const val please_input_new_pwd = R.string.please_input_new_pwd
        const val please_input_phone = R.string.please_input_phone
        const val request_vcode_again = R.string.request_vcode_again
        const val two_pwd_differ_tips = R.string.two_pwd_differ_tips
        const val vcode = R.string.vcode
        const val vcode_null_tips = R.string.vcode_null_tips
    }

    object StyleResources {
        const val Dialog = R.style.Dialog
        const val LoadingDailog = R.style.LoadingDailog
    }
}
