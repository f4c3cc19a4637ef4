/*
 * Wraps a non-null list of Data entries under exception_list.
 */
package com.solrodor.knight.models

data class OrderExceptionModel(val exception_list: List<Data>)
