/*
 * Data for a right-side button. Only link has no default, so callers must always pass it.
 */
package com.solrodor.knight.models

data class RightBtnModel(val icon: String = "", val text: String = "", val link: String)
