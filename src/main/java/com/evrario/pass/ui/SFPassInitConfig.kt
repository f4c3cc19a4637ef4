/*
 * Input for PassUIManager.init: session parameters plus the builder for the UI config.
 */
package com.evrario.pass.ui

data class SFPassInitConfig(
        val passUrl:String,
        val platform:String,
        val cuid:String,
        val passUIConfigBuilder: PassUIConfigBuilder,
        val appId:String = "",
        val channel:String = "android"
)
