/*
 * Lets the user search for a replacement point for an order's address and returns the chosen point
 * to the caller. start() launches the screen for a result with the order id and status as extras,
 * and onCreate turns these into fixed form parameters, builds the adapter and wires up the search
 * box. Each IME search action sends an ElemePoiByWordTask with those parameters plus the keyword.
 * The response becomes a list whose item classes pick the row layout: MenuBean for the empty
 * placeholder, String for the error row with retry, and OrderPoi for a result. Tapping a result
 * sets RESULT_OK with the point and the old point id and name, then finishes.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderPoi
import com.solrodor.knight.models.OrderPoiModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.ElemePoiByWordTask
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.activity_orderele_address_change_search.*
import java.io.Serializable

class OrderEleAddressChangeSearchActivity : BaseActivity<LifecycleCallback>() {

    /**
     * Built in initAdapter, which onCreate runs before initViews hands it to mPullToRefreshLayout,
     * so that call order matters.
     */
    private var adapter: MultiTypeAdapter<Any>? = null

    /**
     * Taken from a response that has results and sent back with the chosen point; both stay null
     * until such a response arrives.
     */
    private var oldPoiId: String? = null
    private var oldPoiName: String? = null

    /**
     * Base parameters shared by every search: initParams fills order_id, order_status, category
     * and limit once, and searchPoi overwrites keyword on each call.
     */
    private val formParams: MutableMap<String, String> = HashMap()

    /**
     * Last submitted search text; the retry button sends it again and bindItem highlights it in
     * result rows.
     */
    private var keyword :String = ""

    /**
     * One placeholder row reused whenever a search returns nothing; initParams sets its title and
     * image.
     */
    private val emptyState: MenuBean = MenuBean()
    /**
     * Backing list for the empty and error rows only; successful results reach the adapter as a
     * fresh list.
     */
    private val results = arrayListOf<Any>()

    /**
     * Each call replaces the whole list rather than appending to it, since loading more is
     * switched off in initViews.
     */
    private fun searchPoi(keyword: String) {
        val task = ElemePoiByWordTask()
        // The keyword goes into the shared map first so that putAll copies it together with the
        // order fields.
        formParams["keyword"] = keyword
        task.formParams.putAll(formParams)
        task.setTAG(javaClass.name)

        val onSubscriberListener = object : KnightOnSubscriberListener<OrderPoiModel>(this@OrderEleAddressChangeSearchActivity) {
            override fun onfailure(t: Throwable?) {
                // A String item is shown as the error view with a retry button
                results.clear()
                // The string's content does not matter: typeOf maps any String item to view type
                // 1, the error row.
                results.add("")
                adapter?.setData(results)
            }

            override fun onsuccess(result: MotherModel<OrderPoiModel>?) {
                // The list changes only on errno 0; any other response leaves the rows already
                // shown.
                if (result != null && result.errno == 0) {
                    val r = result.data?.results
                    if (r == null || r.isEmpty()) {
                        results.clear()
                        results.add(emptyState)
                        adapter?.setData(results)
                    } else {
                        // The old point id and name are kept only from a response that also
                        // carried results.
                        oldPoiId = result.data.old_poi_id
                        oldPoiName = result.data.old_poi_name
                        val list = ArrayList<Any>()
                        list.addAll(r)
                        adapter?.setData(list)
                    }
                }
            }
        }
        RequestManager.getInstance().execute(task).subscribe(onSubscriberListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orderele_address_change_search)
        initParams()
        initAdapter()
        initViews()
    }

    private fun initParams() {
        // Missing extras become empty strings, so the map holds only non-null values.
        formParams["order_id"] = intent.getStringExtra("order_id") ?: ""
        formParams["order_status"] = intent.getStringExtra("order_status") ?: ""
        formParams["category"] = ""
        // Caps each search at 20 rows, because loading more pages is disabled.
        formParams["limit"] = "20";

        emptyState.title = "暂无搜索结果"
        emptyState.resImgId = R.drawable.icon_empty_search_location
    }

    private fun initViews() {
        // From API 19 on, the box sits below the status bar plus 5dp; at density 3 with a 72px bar
        // that is 72 + 15 = 87px. Older versions get only the 5dp.
        val lp = (mInputEdit.layoutParams as RelativeLayout.LayoutParams)
        if (Build.VERSION.SDK_INT >= 19) {
            lp.topMargin = StatusBarUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this,5f)
        } else {
            lp.topMargin = DensityUtils.dp2px(this,5f)
        }

        mInputEdit.layoutParams = lp

        mInputEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The delete icon shows only while the box holds text.
                mDelImg.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Only the search action with non-empty text sends a request; returning false leaves the
        // action unconsumed.
        mInputEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (mInputEdit.text.isNotEmpty()) {
                    keyword = mInputEdit.text.toString()
                    searchPoi(keyword)
                }
            }
            return@setOnEditorActionListener false
        }

        mInputEdit.requestFocus()
        // Clearing the text also reopens the keyboard so the user can type again at once.
        mDelImg.setOnClickListener {
            mInputEdit.text.clear()
            showKeyboard(mInputEdit)
        }

        mCancelText.setOnClickListener {
            finish()
        }

        // Refresh and load-more are off, so the list changes only through searchPoi.
        mPullToRefreshLayout.setAllowRefresh(false)
        mPullToRefreshLayout.setAllowLoad(false)
        mPullToRefreshLayout.setAdapter(adapter)
    }

    private fun initAdapter() {
        adapter = object : MultiTypeAdapter<Any>(this, ViewTypeProvider()) {
            // The viewType values come from ViewTypeProvider.typeOf.
            override fun bindItem(viewholder: CommonViewHolder, data: Any, viewType: Int, position: Int) {
                when (viewType) {
                    0 -> {
                        if (data is MenuBean) {
                            val img = viewholder.findView<ImageView>(R.id.img_empty)
                            val tv_name = viewholder.findView<TextView>(R.id.tv_empty)
                            img.setImageResource(data.resImgId)
                            tv_name.setText(data.title)
                        }
                    }
                    1 -> {
                        val retry = viewholder.findView<TextView>(R.id.base_error_btn_text)
                        retry?.setOnClickListener {
                            searchPoi(keyword)
                        }
                    }
                    2 -> {
                        if (data is OrderPoi) {
                            viewholder.itemView.setOnClickListener {
                                val intent = Intent()
                                // The cast to Serializable throws unless OrderPoi implements it.
                                intent.putExtra("extra",data as Serializable)
                                intent.putExtra("old_poi_id",oldPoiId)
                                intent.putExtra("old_poi_name",oldPoiName)
                                setResult(Activity.RESULT_OK,intent)
                                finish()
                            }

                            val nameTxt = viewholder.findView<TextView>(R.id.mNameText)
                            val addressTxt = viewholder.findView<TextView>(R.id.mAddressText)

                            // Highlight the searched keyword
                            data.address?.let {
                                if (keyword.isNotEmpty()) {
                                    // Both the address and the keyword are HTML-escaped before the
                                    // replace, so markup characters in the text stay literal.
                                    // Every escaped occurrence of the keyword is wrapped in a font
                                    // tag, and the match is case-sensitive. For example, "Park" in
                                    // "Park Rd & Park Ln" colours both words, and the ampersand
                                    // shows as "&".
                                    addressTxt.text = Html.fromHtml(TextUtils.htmlEncode(it).replace(TextUtils.htmlEncode(keyword), "<font color='#E7091D'>${TextUtils.htmlEncode(keyword)}</font>"))
                                }
                            }

                            data.short_address?.let {
                                if (keyword.isNotEmpty()) {
                                    // The short address goes into the name view, highlighted the
                                    // same way.
                                    nameTxt.text = Html.fromHtml(TextUtils.htmlEncode(it).replace(TextUtils.htmlEncode(keyword), "<font color='#E7091D'>${TextUtils.htmlEncode(keyword)}</font>"))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // View types: 0 empty placeholder, 1 error with retry, 2 POI item
    class ViewTypeProvider : ViewTypeResolver<Any> {
        /**
         * Maps view-type numbers to layouts; any unknown number falls back to the error layout.
         */
        override fun typeAt(viewType: Int): Int {
            when (viewType) {
                0 -> return R.layout.base_empty_layout
                1 -> return R.layout.base_error_view_layout
                2 -> return R.layout.item_order_ele_search_poi_layout
                else -> return R.layout.base_error_view_layout
            }
        }

        /**
         * Picks the type from the item's class; anything other than MenuBean, String or OrderPoi
         * is treated as an error row.
         */
        override fun typeOf(position: Int, data: Any): Int {
            if (data is MenuBean) {
                return 0
            } else if(data is String) {
                return 1
            } else if(data is OrderPoi) {
                return 2
            }

            return 1
        }
    }

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    /**
     * Focus is requested first so that showSoftInput targets this view.
     */
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }

    companion object {
        /**
         * Static and lateinit, set by start(); initParams reads the order fields from the intent
         * extras so that a recreated activity still has them.
         */
        lateinit var detail: Order
        /**
         * Stores the order in the static field before launching. The chosen point comes back to
         * the caller's onActivityResult under request code 2002, with order_status sent as a
         * string.
         */
        fun start(activity: Activity, data: Order) {
            detail = data
            val intent = Intent(activity, OrderEleAddressChangeSearchActivity::class.java)
            intent.putExtra("order_id", data.order_id ?: "")
            intent.putExtra("order_status", data.order_status.toString())
            activity.startActivityForResult(intent, 2002)
        }
    }
}
