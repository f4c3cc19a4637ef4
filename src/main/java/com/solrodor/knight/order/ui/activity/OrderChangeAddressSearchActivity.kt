/*
 * Search screen where the user types a place name and picks one of the map SDK's input tips as a
 * new address for an order. Each text change sends an asynchronous tip query scoped by the current
 * city. onGetInputtips filters the reply into the shared results list, which the multi-type
 * adapter shows as POI rows or as a single empty-state item. Tapping a row returns the chosen Tip
 * to the caller as an activity result and closes the screen. Callers open it through start, which
 * stores the order and flag in the companion before launching.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.models.Order
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils

class OrderChangeAddressSearchActivity : BaseActivity<LifecycleCallback>(), Inputtips.InputtipsListener {
    /**
     * Backing list for the adapter. It holds either Tip items or the single emptyState marker, and
     * is cleared and refilled in place on each change.
     */
    private val results = ArrayList<Any>()
    
    private lateinit var mAdapter: MultiTypeAdapter<Any>
    
    private lateinit var inputQuery: InputtipsQuery
    
    private lateinit var inputTips: Inputtips
    
    /**
     * City used to scope tip queries. It stays empty when no last location or no city is known.
     */
    private var city: String = ""
    /**
     * Trimmed text of the latest query. When it is empty there is no active search: onGetInputtips
     * drops replies and rows skip highlighting.
     */
    private var searchKeyword = ""
    
    /**
     * Placeholder item shown when a search yields no usable tips. ItemLayoutProvider maps any
     * MenuBean to the empty layout.
     */
    private val emptyState = MenuBean()

    companion object {
        private var changeAllowed:Boolean = false
        // Set only by start. Reading it before start has run throws, because it is lateinit and
        // lives in the companion for the whole process.
        lateinit var order: Order
        // Stores both arguments in the companion instead of in intent extras. It then launches
        // with request code 2002, so the caller receives the chosen tip in onActivityResult.
        fun start(activity: Activity, data: Order,
                  changeAllowed: Boolean) {
            this.changeAllowed = changeAllowed
            this.order = data
            val intent = Intent(activity, OrderChangeAddressSearchActivity::class.java)
            activity.startActivityForResult(intent, 2002)
        }
    }
    
    /**
     * 获取用户当前所在城市
     */
    private fun loadCity() {
        // lastLocation may be null, and then city keeps its empty default.
        SFLocationManager.getInstance().lastLocation?.apply {
            this@OrderChangeAddressSearchActivity.city = this@apply.city ?: ""
        }
    }
    
    private fun initEmptyState() {
        emptyState.title = "暂无搜索结果"
        emptyState.resImgId = R.drawable.icon_empty_search_location
    }
    
    private fun initListeners() {
        val mInputEdit: EditText = findViewById(ViewIds.mInputEdit)
        val layoutParams = mInputEdit.layoutParams as RelativeLayout.LayoutParams
        // On KitKat and later the input field is pushed below the status bar: the top margin is
        // the status bar height plus 5dp. Older versions use 5dp alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(this) + DensityUtils.dip2px(this, 5f)
        } else {
            layoutParams.topMargin = DensityUtils.dip2px(this, 5f)
        }
        mInputEdit.layoutParams = layoutParams
        mInputEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The clear button is visible only while the field has text.
                findViewById<ImageView>(ViewIds.mDelImg).visibility =
                    if (editable.isNullOrEmpty()) View.GONE else
                        View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text made only of whitespace counts as empty, so the list is cleared at once and
                // no query is sent.
                if (TextUtils.isEmpty(s?.trim())) {
                    searchKeyword = ""
                    results.clear()
                    mAdapter.setItems(results)
                    mAdapter.notifyDataSetChanged()
                } else {
                    searchKeyword = s.toString().trim()
                    // Each change builds a fresh query with the current city and fires a new async
                    // request. The result comes back in onGetInputtips.
                    inputQuery = InputtipsQuery(searchKeyword, city)
                    inputTips.query = inputQuery
                    inputTips.requestInputtipsAsyn()
                }
            }
        })
        
        mInputEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Pressing the keyboard's search key repeats the query for the current text.
                // Returning false lets the default editor action handling go on. Text of only
                // spaces gives an empty keyword, so onGetInputtips ignores its reply.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mInputEdit.run {
                        if (text.isNotEmpty()) {
                            searchKeyword = text.toString().trim()
                            inputQuery = InputtipsQuery(searchKeyword, city)
                            inputTips.query = inputQuery
                            inputTips.requestInputtipsAsyn()
                        }
                    }
                }
                return false
            }
        })
        
        mInputEdit.requestFocus()
        
        findViewById<ImageView>(ViewIds.mDelImg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EditText>(ViewIds.mInputEdit).run {
                    // Clearing the text triggers onTextChanged, which empties the list, and the
                    // keyboard is reopened for a new entry.
                    text.clear()
                    KeyboardUtils.showKeyboard(this)
                }
            }
        })
        
        findViewById<TextView>(ViewIds.mCancelText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        
        // Pull-to-refresh and load-more are both turned off, so the list changes only through the
        // search callbacks. mAdapter must already exist here, which onCreate ensures by calling
        // initAdapter first.
        findViewById<PullToRefreshRecyclerView>(ViewIds.mPullToRefreshLayout).run {
            setAllowRefresh(false)
            setAllowLoad(false)
            setAdapter(mAdapter)
        }
    }

    /**
     * Sent back with the chosen tip under old_poi_id and old_poi_name.
     */
    private var oldPoiId: String? = null
    private var oldPoiName: String? = null
    
    private fun initAdapter() {
        mAdapter = object : MultiTypeAdapter<Any>(this, ItemLayoutProvider()) {
            override fun bindItem(viewholder: CommonViewHolder, data: Any, type: Int, position: Int) {
                when (type) {
                    // Error rows get a listener that does nothing, so taps on the retry text have
                    // no effect.
                    ItemLayoutProvider.TYPE_ERROR -> (viewholder.getView(R.id.base_error_btn_text) as TextView?)
                        ?.let {
                            it.setOnClickListener(NoOpClickListener)
                        }
                    ItemLayoutProvider.TYPE_EMPTY -> {
                        if (data is MenuBean) {
                            (viewholder.getView(R.id.img_empty) as ImageView).setImageResource(data.resImgId)
                            (viewholder.getView(R.id.tv_empty) as TextView).text = data.title
                        }
                    }
                    ItemLayoutProvider.TYPE_POI -> {
                        if (data is Tip) {
                            // Selecting a row returns the Tip, passed as Parcelable under extra,
                            // with RESULT_OK. It then hides the keyboard and closes the screen.
                            viewholder.itemView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val intent = Intent()
                                    intent.putExtra("extra", data as Parcelable)
                                    intent.putExtra("old_poi_id", oldPoiId)
                                    intent.putExtra("old_poi_name", oldPoiName)
                                    setResult(Activity.RESULT_OK, intent)
                                    // 关闭软键盘
                                    KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.mInputEdit))
                                    finish()
                                }

                            })

                            val mNameText = viewholder.getView(R.id.mNameText) as TextView
                            val mAddressText = viewholder.getView(R.id.mAddressText) as TextView
                            // The text and the keyword are HTML-escaped before the escaped keyword
                            // is wrapped in a font tag, so markup in the data is not rendered. For
                            // example, name Central Park with keyword Park becomes Central
                            // followed by Park inside a font tag, showing Park in color. Each
                            // field is set only when it is non-null and a keyword exists.
                            if (data.address != null && !searchKeyword.isEmpty()) {
                                // 对搜索关键字标记为红色
                                mAddressText.text =
                                    Html.fromHtml(TextUtils.htmlEncode(data.address).replace(TextUtils.htmlEncode(searchKeyword),
                                        "<font color='#E7091D'>${TextUtils.htmlEncode(searchKeyword)}</font>"))
                            }
                            if (data.name != null && !searchKeyword.isEmpty()) {
                                // 对搜索关键字标记为红色
                                mNameText.text = Html.fromHtml(TextUtils.htmlEncode(data.name).replace(TextUtils.htmlEncode(searchKeyword),
                                    "<font color='#E7091D'>${TextUtils.htmlEncode(searchKeyword)}</font>"))
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 初始化搜索提示SDK内容
     */
    private fun initInputTips() {
        // The first query has an empty keyword. cityLimit is set only on this instance, and later
        // searches replace it with new queries.
        inputQuery = InputtipsQuery("", city)
        inputQuery.cityLimit = true
        inputTips = Inputtips(this, inputQuery)
        inputTips.query = inputQuery
        // Replies from every request arrive in onGetInputtips on this activity.
        inputTips.setInputtipsListener(this)
    }
    
    override fun finish() {
        // Hides the keyboard on every exit, including the cancel button.
        super.finish()
        // 关闭软键盘
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.mInputEdit))
    }

    // ---------------------------------------------------------
    //                           生命周期
    // ---------------------------------------------------------

    override fun createPresenterProxy(): LifecycleCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_change_address_search)
        // Order matters: the adapter must exist before initListeners attaches it, and the city
        // must be loaded before initInputTips builds the first query.
        initAdapter()
        loadCity()
        initInputTips()
        initEmptyState()
        initListeners()
    }

    // ---------------------------------------------------------
    //                          runtime
    // ---------------------------------------------------------
    override fun onGetInputtips(list: List<Tip>?, code: Int) {
        // A reply that arrives after the field was cleared is dropped, so stale tips cannot refill
        // the emptied list.
        if (searchKeyword.isEmpty()) return
        // Tips without a name or an address are discarded. A null list is handled like an empty
        // one.
        val newResults = list?.filter {
            TextUtils.isEmpty(it.name).not()
                    && TextUtils.isEmpty(it.address).not()
        }
        results.clear()
        // When nothing is left, the list shows only emptyState, which renders as the empty layout.
        if (newResults.isNullOrEmpty()) {
            results.add(emptyState)
        } else {
            results.addAll(newResults)
        }
        // The same list instance is passed again after it has been refilled.
        mAdapter.setItems(results)
    }
}
