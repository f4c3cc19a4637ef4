/*
 * Runtime-visible field annotation that tags a request field with an EnumParamType.
 */
package com.evrario.pass.core.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PassParam(val paramType:EnumParamType)
