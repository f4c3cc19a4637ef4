/*
 * Binds ValidateVCodeRequestModel to a BaseResponseModel<ValidateVcodeTaskModel> response with no
 * overrides, so all behaviour comes from NetTask.
 */
package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.ValidateVCodeRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.ValidateVcodeTaskModel

class ValidateVCodeTask : NetTask<ValidateVCodeRequestModel, BaseResponseModel<ValidateVcodeTaskModel>>()
