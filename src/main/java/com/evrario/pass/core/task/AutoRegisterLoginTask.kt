package com.evrario.pass.core.task

import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.AutoRegisterLoginRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.PassAccountModel

//自动注册登录
class AutoRegisterLoginTask: NetTask<AutoRegisterLoginRequestModel, BaseResponseModel<PassAccountModel>>()
