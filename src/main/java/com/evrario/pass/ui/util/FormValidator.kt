package com.evrario.pass.ui.util

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.ResourceIds

/**
 *<pre>
 * Form validator
 *</pre>
 *
 */
class FormValidator : Any() {

    companion object {

        /**
         * Check if phone number entry is valid or not
         *
         * @param editText        EditText
         * @param bIsToastEnabled Toast switch or not
         * @return boolean
         */
        fun isPhoneValid(editText: EditText, bIsToastEnabled: Boolean): Boolean {
            val sPhone = getTrimmedText(editText)
            // Only the trimmed length is checked, not the characters. For example, "  12345678901
            // " trims to 11 characters and passes, and "123 4567 8901" has 13 and fails.
            if (TextUtils.isEmpty(sPhone) || sPhone.length != 11) {
                if (bIsToastEnabled) showToastResource(ResourceIds.StringRes.please_input_phone)
                return false
            }
            return true
        }

        /**
         * Check if password in entered edit are same or not
         *
         * @param newEditText     password
         * @param confirmEditText password Reenterd
         * @param bIsToastEnabled Toast Switch
         * @return boolean
         */
        fun checkPasswordsMatch(newEditText: EditText, confirmEditText: EditText, bIsToastEnabled: Boolean): Boolean {
            // Whitespace-only input counts as blank. The blank checks run first, so each empty
            // field gets its own message before the two are compared.
            if (isBlank(newEditText)) {
                if (bIsToastEnabled) showToastResource(ResourceIds.StringRes.please_input_new_pwd)
                return false
            }
            if (isBlank(confirmEditText)) {
                if (bIsToastEnabled) showToastResource(ResourceIds.StringRes.please_confirm_new_pwd)
                return false
            }
            val newPwd = getTrimmedText(newEditText)
            val newPwdAgain = getTrimmedText(confirmEditText)
            // Both values are trimmed, so "abc " and "abc" are treated as matching.
            return if (newPwdAgain != newPwd) {
                if (bIsToastEnabled) showToastResource(ResourceIds.StringRes.two_pwd_differ_tips)
                false
            } else true
        }

        /**
         * Show Toast
         *
         * @param nResId ResId
         */
        fun showToastResource(nResId: Int) {
            // This uses the application context, so no activity is needed.
            // PassUIManager.application must already be set.
            Toast.makeText(PassUIManager.application, PassUIManager.application.getString(nResId), Toast.LENGTH_SHORT).show()
        }

        /**
         * Checks whether account EditText is empty or not
         *
         * @param editText        account
         * @param bIsToastEnabled show Toast or not
         * @return boolean
         */
        fun isAccountEmpty(editText: EditText, bIsToastEnabled: Boolean): Boolean {
            // This returns true when the field is empty, the opposite sense of isPhoneValid.
            return if (isBlank(editText)) {
                if (bIsToastEnabled) {
                    showToastResource(ResourceIds.StringRes.account_null_tips)
                }
                true
            } else {
                false
            }
        }

        /**
         * Returns whether editText is empty or not
         *
         * @param editText        verification code editext
         * @param bIsToastEnabled show Toast or not
         * @return boolean
         */
        fun isVcodeEmpty(editText: EditText, bIsToastEnabled: Boolean): Boolean {
            if (isBlank(editText)) {
                if (bIsToastEnabled) showToastResource(ResourceIds.StringRes.vcode_null_tips)
                return true
            }
            return false
        }

        /**
         * Returns trimmed text
         *
         * @param editText EditText
         * @return string
         */
        fun getTrimmedText(editText: EditText): String {
            // A blank or null field returns "" without scanning.
            if (isBlank(editText)) {
                return ""
            }
            val edit = editText.text.toString()
            var start = 0
            var end = edit.length - 1
            var startedCheck = false
            // Two phases: first start moves past leading whitespace until a visible character is
            // found, then end moves back past trailing whitespace. Example: "  ab " gives start=2
            // and end=3, so the result is "ab".
            while (start <= end) {
                val value: Char
                value = if (!startedCheck) {
                    edit[start]
                } else {
                    edit[end]
                }
                // Any character with a code at or below ' ' counts as whitespace, including
                // control characters. This is the same rule as String.trim.
                val isWhiteSpace = value <= ' '
                if (isWhiteSpace && !startedCheck) {
                    start++
                } else if (!isWhiteSpace && !startedCheck) {
                    startedCheck = true
                } else if (isWhiteSpace && startedCheck) {
                    end--
                } else {
                    break
                }
            }
            return edit.subSequence(start, end + 1).toString()
        }

        /**
         * Returns whether EdtiText is empty or not
         *
         * @param editText EditText
         * @return boolean
         */
        fun isBlank(editText: EditText?): Boolean {
            // A null EditText or null text counts as blank.
            return editText == null || editText.text == null || editText.text.isEmpty() || TextUtils
                .isEmpty(editText.text.toString().trim { it <= ' ' })
        }


        /**
         * 隐藏软键盘
         */
        fun hideKeyboard(act: Activity?) {
            if (act == null) {
                return
            }
            // With no focused view, or no window token, there is no window to hide the keyboard
            // from.
            if (act.currentFocus == null
                || act.currentFocus!!.windowToken == null
            ) {
                return
            }
            val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (inputMethodManager.isActive) {
                inputMethodManager.hideSoftInputFromWindow(
                    act.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }


        fun showToast(msg: String) {
            Toast.makeText(PassUIManager.application, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
