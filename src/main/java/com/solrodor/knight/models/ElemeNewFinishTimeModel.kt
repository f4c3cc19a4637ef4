/*
 * Wraps a single Long expect_finish_time value as its only property.
 */
package com.solrodor.knight.models

data class ElemeNewFinishTimeModel(val expect_finish_time: Long)
