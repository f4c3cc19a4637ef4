/*
 * Binds LoginSmsRequestModel to a BaseResponseModel<PassAccountModel> response and adds nothing,
 * so NetTask supplies all behaviour.
 */
package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.LoginSmsRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.PassAccountModel

class LoginSmsTask : NetTask<LoginSmsRequestModel, BaseResponseModel<PassAccountModel>>()
