/*
 * Holds the single url of a web page to open in a new page.
 */
package com.solrodor.knight.models

data class WebNewPageModel(
    val url: String = ""
)
