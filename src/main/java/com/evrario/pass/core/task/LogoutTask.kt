/*
 * Binds LogoutRequestModel to an untyped BaseResponseModel<Any> response, with all behaviour from
 * NetTask.
 */
package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.LogoutRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel

class LogoutTask : NetTask<LogoutRequestModel, BaseResponseModel<Any>>()
