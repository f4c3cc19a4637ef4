/*
 * Binds GetSmsRequestModel to a BaseResponseModel<GetSmsTaskModel> response and adds nothing, so
 * all behaviour comes from NetTask.
 */
package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.GetSmsRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.GetSmsTaskModel

class GetSmsTask : NetTask<GetSmsRequestModel, BaseResponseModel<GetSmsTaskModel>>()
