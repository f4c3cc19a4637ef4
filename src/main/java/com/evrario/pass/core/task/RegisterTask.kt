package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.RegisterRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.RegisterTaskModel

//注册
class RegisterTask: NetTask<RegisterRequestModel, BaseResponseModel<RegisterTaskModel>>()
