/*
 * Immutable share content holding a title, text, an image URL and a share URL, with to defaulting
 * to "fc".
 */
package com.solrodor.knight.models

data class ShareBean(val title: String,
                     val content: String,
                     val imgurl: String,
                     val shareurl: String,
                     val to: String = "fc")
