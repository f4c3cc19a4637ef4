/*
 * Receives the WeChat SDK's callbacks and closes itself so the user lands back on the previous
 * screen. onCreate creates the API, registers the app id and passes in the launching intent, and
 * onNewIntent does the same for later intents. Any response ends in finish(), and requests are
 * ignored.
 */
package com.solrodor.knight.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.base.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Description:只用于返回参数回调接收，不做处理
 */
class WXEntryActivity : BaseActivity<LifecycleCallback>(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI
    private var viewCache: HashMap<Int, View>? = null

    fun findViewCached(id: Int): View? {
        // The cache map is created on the first lookup.
        viewCache = viewCache ?: HashMap()

        var view = viewCache!![id]
        if (view == null) {
            // An id with no view finds nothing in the cache, so each later lookup of it searches
            // again.
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true)
        api.registerApp(Constants.WX_APP_ID)
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the SDK cannot handle the intent, the activity closes without any callback.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later getIntent() calls return the newest intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        //当前不接收微信传递的信息
    }

    override fun onResp(rep: BaseResp?) {
        //返回后直接finish回到原有页面
        finish()
    }

}
