/*
 * Inserts a space before each new group of characters, so "abcdefgh" with spacing 4 becomes "abcd
 * efgh"; a spacing of zero or less falls back to 4.
 */
package com.solrodor.knight.ext

import android.widget.TextView

/**
 * 为TextView 中的文字添加间距
 *
 * @param text 文本
 * @param spacing 间距
 */
fun TextView.setSpacedText(text: CharSequence, spacing:Int = 4 ) {
    val length = text.length
    val builder = StringBuilder()

    for (i in 0..(length - 1)) {
        val posInGroup = i % (if (spacing<=0) 4 else spacing)
        if (posInGroup == 0 && i != 0) {
            builder.append(" ")
        }
        builder.append(text[i])
    }
    this.text = builder
}
