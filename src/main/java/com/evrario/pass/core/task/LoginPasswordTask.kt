/*
 * Binds LoginPasswordRequestModel to a BaseResponseModel<PassAccountModel> response with no
 * overrides, so all behaviour comes from NetTask.
 */
package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.LoginPasswordRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.PassAccountModel

class LoginPasswordTask : NetTask<LoginPasswordRequestModel, BaseResponseModel<PassAccountModel>>()
