/*
 * A member-less marker annotation, retained in source and dropped on compile.
 */
package com.solrodor.commonui.widget.recyclerview.adapter

@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
annotation class ViewType
