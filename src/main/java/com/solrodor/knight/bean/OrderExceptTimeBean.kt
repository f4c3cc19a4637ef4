/*
 * A candidate time value with a selection flag, unselected by default.
 */
package com.solrodor.knight.bean

data class OrderExceptTimeBean(val time :Long, var isSelected :Boolean = false)
