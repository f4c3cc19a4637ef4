/*
 * Carries one agreement's URL, display name and name text color value.
 */
package com.evrario.pass.ui

data class AgreementModel(
    /**
     * 协议url
     */
    val agreementUrl: String,

    /**
     * 协议名称
     */
    val agreementName: String,

    /**
     * 协议色值
     */
    val agreementNameTextColor: Int
)
