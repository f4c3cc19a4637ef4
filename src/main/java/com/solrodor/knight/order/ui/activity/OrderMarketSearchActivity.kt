/*
 * Searches grab-market orders by a four-character key and shows them as overlapping cards. Typing
 * only updates searchKey. The Enter key checks the key and calls requestGrabList, whose callback
 * either refills the orders list through showOrders or, when the server reports a market type
 * different from the one stored, shows a dialog that adopts the new type and searches again.
 * OrderGrab events delivered to the @Subscribe method remove matching orders and set isRefresh,
 * which finish turns into an OK result for the launching activity.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.GrabListModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.GrabListTask
import com.solrodor.knight.order.widget.OrderGrabCardView
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.util.DensityUtils

import org.greenrobot.eventbus.Subscribe

class OrderMarketSearchActivity : BaseActivity<LifecycleCallback>() {
    private lateinit var recyclerView: PullToRefreshRecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var deleteIcon: ImageView
    private lateinit var cancelView: TextView
    private lateinit var adapter: BaseListAdapter<Order>
    private lateinit var emptyView: View
    /**
     * Set by every removeOrdersById call and read only in finish.
     */
    private var isRefresh: Boolean = false;
    /**
     * Taken from the last successful response and passed to each card bound after it.
     */
    private var canEnterDetail: Boolean = false;
    private var defaultHint: String = "搜索手机号后四位"
    /**
     * The list handed to the adapter through setData; showOrders refills this same list and then
     * notifies the adapter.
     */
    private val orders = ArrayList<Order>()
    /**
     * Mirrors the search field's text and is "" when the field is empty; the cards receive it at
     * bind time.
     */
    var searchKey: String = ""
    /**
     * Empty until a successful response supplies a market type; later responses are compared
     * against it to detect a change.
     */
    private var marketType: String = ""

    companion object Launcher {
        /**
         * Started for a result with request code 2001 so the caller can read the isRefresh extra
         * set in finish; a null or empty hint keeps the default hint.
         */
        fun launch(activity: Activity, hint: String?) {
            val intent = Intent(activity, OrderMarketSearchActivity::class.java)
            intent.putExtra("hint", hint)
            activity.startActivityForResult(intent, 2001)
        }
    }

    override fun shouldShowLoading(): Boolean {
        return true
    }

    override fun createPresenterProxy(): LifecycleCallback? {
        return null;
    }

    override fun finish() {
        if (isRefresh) {
            // A result is only set once an order was removed here, so the caller can tell whether
            // to reload its own list.
            setResult(Activity.RESULT_OK, Intent().putExtra("isRefresh", isRefresh))
        }
        super.finish();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordermarket_search)
        searchEditText = findViewById(R.id.et_search) as EditText
        val params: RelativeLayout.LayoutParams = searchEditText.layoutParams as RelativeLayout.LayoutParams
        // On KitKat and later the field is pushed below the status bar, e.g. a 24 px status bar
        // gives a 34 px top margin; older versions get 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.topMargin = StatusBarUtils.getStatusBarHeight(this) + 10
        } else {
            params.topMargin = 10
        }
        searchEditText.layoutParams = params;
        cancelView = findViewById(R.id.tv_cancel) as TextView
        emptyView = layoutInflater.inflate(R.layout.market_empty, null)
        recyclerView = findViewById(R.id.recyclerview) as PullToRefreshRecyclerView
        // Retrying from the list's default error view repeats the search with the current
        // searchKey.
        recyclerView.pullableRecyclerView.setDefaultRetryClickListener { requestGrabList() }
        adapter = object : BaseListAdapter<Order>(this, R.layout.item_order_grab_view) {
            override fun bindItem(viewHolder: CommonViewHolder, data: Order, size: Int, position: Int) {
                val params = viewHolder.itemView.layoutParams
                // The margin is set on every bind because view holders are recycled, so a view
                // reused for the first row does not keep the negative margin.
                if (params is RecyclerView.LayoutParams) {
                    // Cards after the first overlap the previous one slightly
                    if (position > 0)
                        params.topMargin = -DensityUtils.dip2px(this@OrderMarketSearchActivity, 6f)
                    else
                        params.topMargin = DensityUtils.dip2px(this@OrderMarketSearchActivity, 2f)

                    viewHolder.itemView.layoutParams = params
                }
                if (viewHolder.itemView is OrderGrabCardView) {
                    val cardView: OrderGrabCardView = viewHolder.itemView as OrderGrabCardView
                    // The values are read when the card is bound, so a change to marketType or
                    // canEnterDetail reaches only cards bound after the next notify.
                    cardView.bindOrder(data, marketType, searchKey, canEnterDetail)
                }
            }
        }
        deleteIcon = findViewById(R.id.iv_delete) as ImageView
        recyclerView.setEmptyView(emptyView)
        // Pull-to-refresh and load-more are both off; the list changes only through a search or a
        // removal.
        recyclerView.setAllowRefresh(false)
        recyclerView.setAllowLoad(false)
        recyclerView.setAdapter(adapter)
        adapter.setData(orders)
        deleteIcon.setOnClickListener(View.OnClickListener { searchEditText.setText("") })
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field hides the delete icon and resets searchKey, so Enter then
                // shows the empty-input toast.
                if (s == null || s.isEmpty()) {
                    deleteIcon.visibility = View.GONE
                    searchKey = ""
                    return
                }
                deleteIcon.visibility = View.VISIBLE
                searchKey = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The length filter caps input at four characters and Enter rejects anything shorter, so
        // only exactly four characters start a search; "123" only shows a toast.
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        searchEditText.filters = filters
        searchEditText.setOnKeyListener { view, keyCode, event ->
            if (keyCode === KeyEvent.KEYCODE_ENTER) {
                // Acting only on ACTION_DOWN keeps one Enter press from sending two requests;
                // every branch returns false, so the key event is never consumed.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                    manager.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    if (searchKey.isEmpty()) {
                        ToastManager.getInstance().show("请输入有效文本")
                        return@setOnKeyListener false
                    } else if (searchKey.length != 4) {
                        ToastManager.getInstance().show("请输入手机号后四位")
                        return@setOnKeyListener false
                    }
                    requestGrabList()
                    return@setOnKeyListener false
                }
            }
            return@setOnKeyListener false
        }

        cancelView.setOnClickListener(View.OnClickListener { finish() })
        val hint = intent.extras.getString("hint");
        if (hint != null && !hint.isEmpty())
            defaultHint = hint
        searchEditText.hint = defaultHint
    }

    @Subscribe
    fun onSubscribeEvent(appEvent: AppEvent?) {
        // The event message is taken as an order id; other event types and null messages are
        // ignored.
        if (appEvent != null && appEvent.type == AppEvent.EventType.OrderGrab) {
            val orderId = appEvent.message
            if (orderId != null) {
                removeOrdersById(orderId);
            }
        }
    }

    private fun showOrders(orders: List<Order>?) {
        // Clearing first means a null or empty result leaves the list empty instead of showing the
        // previous search.
        this.orders.clear()
        if (orders == null || orders.isEmpty()) {
            recyclerView.pullableRecyclerView.setLoadState(0)
        } else {
            this.orders.addAll(orders)
            recyclerView.pullableRecyclerView.setLoadState(1)
        }
        adapter.notifyDataSetChanged()
    }

    private fun removeOrdersById(orderId: String) {
        // Set even when no order matches, so finish still reports a result.
        isRefresh = true;
        // Indices are collected before any removal, so the list is not changed while it is being
        // filtered.
        val matched = orders.indices.filter { orders[it].order_id == orderId }
        for (index in matched) {
            adapter.removeAt(index);
        }
        OrderListManager.getInstance().updateOrderList();
    }

    private fun showChangeDialog(marketTypeName: String) {
        // Confirming stores the new type before searching again, so if the repeated response
        // carries the same type, e.g. stored "A" and response "B", the second search sees "B"
        // equal to "B" and shows the orders.
        DialogHelper.showSingleButtonDialog(this, "您的排班发生变更，请在【我的排班】中查看", getString(R.string.i_know), R.color.color_E7091D, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss();
            marketType = marketTypeName
            requestGrabList()
        }).show();
    }

    private fun requestGrabList() {
        showProgressDialog();
        // Null response: error load state. Errno 0 with data: the model is applied. Any other
        // errno: error state and a toast of errmsg. The progress dialog is hidden before any of
        // these.
        GrabListTask.request("1", searchKey) { it: MotherModel<GrabListModel>? ->
            recyclerView.setState(5)
            hideProgressDialog();
            if (it == null) {
                recyclerView.pullableRecyclerView.setLoadState(2)
                recyclerView.setState(5)
                return@request
            }
            if (it.errno == 0) {
                val model = it.data;
                if (model != null) {
                    // True only when can_enter_detail is exactly "1".
                    canEnterDetail = (model.can_enter_detail == "1");
                    var marketTypeName = marketType;
                    if (model.market_type != null) {
                        marketTypeName = model.market_type!!;
                    }
                    // The courier's shift changed since the last search
                    if (!TextUtils.isEmpty(marketType) && marketType != marketTypeName) {
                        showChangeDialog(marketTypeName);
                        return@request
                    }
                    marketType = model.market_type ?: "";
                    showOrders(model.grab_list);
                }
            } else {
                recyclerView.pullableRecyclerView.setLoadState(2)
                ToastManager.getInstance().show(it.errmsg)
            }
        }
    }
}
