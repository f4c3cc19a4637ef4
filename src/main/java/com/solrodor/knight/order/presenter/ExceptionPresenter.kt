/*
 * Drives exception reporting for an order. fetchExceptionConfig loads the configuration, and
 * addExceptionLog submits the chosen key with an optional time and description. Each call builds a
 * fresh task tagged with the class name, so onDestroy can cancel anything still pending. Results
 * go to the ExceptionContract: null success models are dropped, while failures reach the view
 * through onStart or onFinish.
 */
package com.solrodor.knight.order.presenter

import android.text.TextUtils
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.OrderExceptionModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.AddExceptionLogTask
import com.solrodor.knight.order.task.GetExceptionConfigTask
import com.solrodor.knight.order.view.ExceptionContract

/**
 *
 * Description: 异常上报的presenter
 */
class ExceptionPresenter(private val activity: BaseActivity<ExceptionPresenter>, val view: ExceptionContract) :
    LifecycleCallback {

    override fun onCreate() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onDestroy() {
        RequestManager.getInstance().cancel(this.javaClass.name)
    }

    /**
     * 获取异常配置
     * @param params 请求参数
     */
    fun fetchExceptionConfig(params: Map<String, String>, showLoading: Boolean) {
        val getExceptionConfigTask = GetExceptionConfigTask()
        getExceptionConfigTask.setTAG(this.javaClass.name)
        val subscriber: KnightOnSubscriberListener<OrderExceptionModel> =
            object : KnightOnSubscriberListener<OrderExceptionModel>(activity) {
                override fun onfailure(t: Throwable?) {
                    view.onStart()
                }

                override fun onsuccess(model: MotherModel<OrderExceptionModel>?) {
                    // Returning early means the view never receives a null model.
                    if (model == null) return
                    view.onExceptionResult(model)
                }
            }
        // The flag is set on this call's own subscriber before subscribing, so each caller chooses
        // the loading behaviour per request.
        subscriber.setShowLoading(showLoading)
        getExceptionConfigTask.formParams.putAll(params)
        RequestManager.getInstance().add(getExceptionConfigTask).subscribe(subscriber)
    }

    /**
     * 添加异常
     * @param orderid 异常订单id
     * @param key 提交项的key值
     * @param time 时间字段，为空串时不提交
     * @param content 内容字段,可空
     */
    fun addExceptionLog(orderid: String, key: String, time: String, content: String?) {
        val addExceptionLogTask = AddExceptionLogTask()
        addExceptionLogTask.setTAG(this.javaClass.name)
        val addSubscriber = object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                view.onFinish()
            }

            override fun onsuccess(model: MotherModel<String>?) {
                if (null != model) {
                    view.onError(model)
                }
            }
        }
        addExceptionLogTask.formParams.put("order_id", orderid)
        addExceptionLogTask.formParams.put("exception_key", key)
        // TextUtils.isEmpty is true for null as well as for an empty string, so content!! only
        // runs on a non-empty value. A null or empty description is left out of the form.
        if (!TextUtils.isEmpty(content)) {
            addExceptionLogTask.formParams.put("other_exception_desc", content!!)
        }
        // An empty time leaves new_expect_time out entirely instead of sending a blank field.
        if (time.isNotEmpty()) {
            addExceptionLogTask.formParams.put("new_expect_time", time)
        }
        RequestManager.getInstance().add(addExceptionLogTask).subscribe(addSubscriber)
    }
}
