/*
 * Builds "url?token=token", for example "a/b?token=x"; a null field is written as the text "null".
 */
@file:JvmName("CaptchaPicTaskModelKt")

package com.evrario.pass.core.model.response

fun CaptchaPicTaskModel.getUrlWithToken() = "$url?token=$token"
