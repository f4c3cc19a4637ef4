/*
 * Request parameter object holding one post_back string, built on RequestParamBase.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.RequestParamBase

data class RequestNewMsgParam(val post_back: String) : RequestParamBase()
