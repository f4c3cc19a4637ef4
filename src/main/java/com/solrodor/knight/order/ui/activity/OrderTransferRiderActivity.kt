/*
 * Shows the riders an order can be handed to and sends the chosen transfer through
 * TransferOrderPresenter. launch passes reason, status and order id as extras, onBeforeCreate
 * copies them into params, and initData wires the search box, the list and the first rider load.
 * The presenter answers through callbacks that replace the adapter's data with rider rows, a
 * single empty row or a single "error" string; ViewTypeProvider turns each kind into a row layout.
 * searchState decides whether retries and pull-to-refresh reload the full list (1) or repeat the
 * keyword search (2).
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.OrderTransferRiderModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.presenter.TransferOrderPresenter
import com.solrodor.knight.order.view.TransferContract
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils
import kotlinx.android.synthetic.main.activity_order_transfer_rider_layout.*

class OrderTransferRiderActivity : BaseTitleActivity<TransferOrderPresenter>(), PullToRefreshListener.OnRefreshListener, TransferContract {

    // Filled from the launch extras in onBeforeCreate, with a missing extra becoming an empty
    // string.
    lateinit var mReason: String
    lateinit var mStatus: String
    lateinit var mOrderId: String
    lateinit var mAdapter: MultiTypeAdapter<Any>
    // Created in onBeforeCreate and reused for every confirmation; the dialog adds or removes the
    // rider fields on this same map before each startTransfer call.
    lateinit var params: MutableMap<String, String>
    // Last result given to onTransferResult; cancelling a search replays it. It stays null until
    // the first such result arrives.
    var model: MotherModel<OrderTransferRiderModel>? = null
        private set
    // One shared empty-state row: onTransferError changes its title and image in place, and
    // emptyList holds this same instance, so those changes show when emptyList is set.
    private val emptyBean = MenuBean()
    private val emptyList: ArrayList<Any> = arrayListOf(emptyBean)
    // 搜索状态 1（正常） 2（搜索中）
    var searchState = 1
    // Last submitted search term (always 4 characters when set by the search action); clearing the
    // text, the delete icon and cancel reset it, and the retry paths skip searching while it is
    // empty.
    var keyword = ""

    // bindItem branches on the type from ViewTypeProvider: 1 is a rider row, 2 an empty-state row,
    // 3 the error row with a retry button.
    private fun initAdapter() {
        mAdapter = object : MultiTypeAdapter<Any>(this, ViewTypeProvider()) {
            override fun bindItem(viewHolder: CommonViewHolder, data: Any, viewType: Int, position: Int) {
                if (viewType == 1) {
                    // Layout params are only set when the item view has none, giving rider rows a
                    // fixed height of 68dp.
                    if (null == viewHolder.itemView.layoutParams) {
                        viewHolder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                , DensityUtils.dp2px(this@OrderTransferRiderActivity, 68f))
                    }
                    val riderNameTV = viewHolder.findView<TextView>(R.id.item_order_transfer_rider_name_text)
                    val riderPhoneTV = viewHolder.findView<TextView>(R.id.item_order_transfer_rider_phone_text)
                    val callLayout = viewHolder.findView<LinearLayout>(R.id.item_order_transfer_call_layout)
                    val transferLayout = viewHolder.findView<LinearLayout>(R.id.item_order_transfer_layout)
                    val workTypeView = viewHolder.findView<View>(R.id.item_order_transfer_work_type_view)
                    if (data is OrderTransferRiderModel.Data) {
                        riderNameTV.text = data.riderName
                        riderPhoneTV.text = maskPhone(data.riderPhone)
                        // Reset to visible on every bind because a recycled holder may come from a
                        // row whose transfer button was hidden.
                        transferLayout.visibility = View.VISIBLE
                        // Only "1" and "3" leave the transfer button visible; "2" and any other
                        // value hide it, so those riders cannot be picked from this row.
                        when (data.workStatus) {
                            "2" -> {
                                workTypeView.setBackgroundResource(R.drawable.shape_knight_state_ligang_dian)
                                transferLayout.visibility = View.GONE
                            }
                            "1" -> workTypeView.setBackgroundResource(R.drawable.shape_knight_state_zaigang_dian)
                            "3" -> workTypeView.setBackgroundResource(R.drawable.shape_knight_state_xiaoxiu_dian)
                            else -> {
                                workTypeView.setBackgroundResource(R.drawable.shape_knight_state_ligang_dian)
                                transferLayout.visibility = View.GONE
                            }
                        }
                        // Listeners are set again on each bind so they capture this row's data
                        // rather than an earlier one.
                        callLayout.setOnClickListener {
                            // Dialing uses the raw phone number; only the displayed text is
                            // masked.
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${data.riderPhone}"))
                            startActivity(intent)
                        }

                        transferLayout.setOnClickListener {
                            // The message uses <br> for its line break and the masked phone; only
                            // the confirm button changes params and calls the presenter.
                            DialogHelper.showDualButtonDialog(
                                    this@OrderTransferRiderActivity,
                                    "确认转给 ${data.riderName} ${maskPhone(data.riderPhone)}<br>如对方不接受仍需自行配送",
                                    "确认转单",
                                    0,
                                    resources.getString(R.string.cancel),
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        checkNotNull(presenter)
                                        checkNotNull(params)
                                        // params already holds reason, status and order id; the
                                        // rider fields are written when non-empty and removed otherwise.
                                        if (!TextUtils.isEmpty(data.riderId)) params["to_rider_id"] = data.riderId else params.remove("to_rider_id")
                                        if (!TextUtils.isEmpty(data.riderName)) params["to_rider_name"] = data.riderName else params.remove("to_rider_name")
                                        if (!TextUtils.isEmpty(data.riderPhone)) params["to_rider_phone"] = data.riderPhone else params.remove("to_rider_phone")
                                        // Since params is shared across confirmations, removing
                                        // empty fields keeps an earlier rider's id, name or phone
                                        // from being sent with this transfer.
                                        presenter?.startTransfer(params)
                                        dialog.dismiss()
                                    },
                                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
                        }
                    }
                } else if (viewType == 2) {
                    if (data is MenuBean) {
                        val imgEmpty = viewHolder.findView<ImageView>(R.id.img_empty)
                        val tvEmpty = viewHolder.findView<TextView>(R.id.tv_empty)
                        imgEmpty.setImageResource(data.resImgId)
                        tvEmpty.text = data.title
                    }
                } else if (viewType == 3) {
                    // The retry button reloads the full list in state 1; in state 2 it repeats the
                    // search, and does nothing if keyword is empty.
                    if (data is String) {
                        val errorBtnText = viewHolder.findView<TextView>(R.id.base_error_btn_text)
                        errorBtnText.setOnClickListener {
                            when (searchState) {
                                1 -> presenter?.getTransferRider(isRetry = true)
                                else -> if (!TextUtils.isEmpty(keyword))
                                    presenter?.searchTransferRider(keyword, isRetry = true)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun createPresenter(): TransferOrderPresenter {
        return TransferOrderPresenter(this, this)
    }

    // Sets load status 5 as the other callbacks here do, then replaces the list with one "error"
    // string, which ViewTypeProvider maps to the error layout.
    override fun onLoadError() {
        mRecyclerView?.setLoadStatus(5)
        val errorList = arrayListOf<Any>().apply { add("error") }
        mAdapter.setData(errorList)
    }

    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        super.onBeforeCreate(savedInstanceState)
        // A null extra becomes an empty string, so params never holds null values; launch allows a
        // null status.
        mReason = intent.getStringExtra("reason") ?: ""
        mStatus = intent.getStringExtra("status") ?: ""
        mOrderId = intent.getStringExtra("orderid") ?: ""
        params = HashMap()
        params["reason"] = mReason
        params["order_status"] = mStatus
        params["order_id"] = mOrderId
    }

    override fun onRefresh(listener: PullToRefreshListener?) {
        // Pull-to-refresh only reloads in normal mode; entering search mode also turns refresh
        // off.
        if (searchState != 1) return
        presenter?.getTransferRider(isRetry = false)
    }

    override fun onTransferResult(model: MotherModel<OrderTransferRiderModel>) {
        // Cached before the empty check, so an empty result is replayed as empty when search is
        // cancelled.
        this.model = model
        mRecyclerView?.setLoadStatus(5)
        val data = model.data?.list
        // An empty or missing list clears whatever the adapter already shows.
        if (null == data || data.isEmpty()) {
            mAdapter.setData(ArrayList())
            return
        }
        // The riders are copied into a list of Any because the adapter is typed on Any.
        val mutableList = mutableListOf<Any>().apply { addAll(data) }
        mAdapter.setData(mutableList)
    }

    override fun onLoadMore(listener: PullToRefreshListener?) {
    }

    // Behaves the same as onLoadError: one error row replaces the list.
    override fun onFinish() {
        mRecyclerView?.setLoadStatus(5)
        val errorList = arrayListOf<Any>().apply { add("error") }
        mAdapter.setData(errorList)
    }

    override fun onTransferError(model: MotherModel<OrderTransferRiderModel>) {
        mRecyclerView?.setLoadStatus(5)
        // Clears any error state and closes the keyboard before showing the outcome.
        hideError()
        KeyboardUtils.hideKeyboard(mSearchInputEdit)
        // If the model carries riders, they are shown as rows and the method returns early.
        model.data?.list?.takeIf { it.isNotEmpty() }?.let {
            mAdapter.setData(mutableListOf<Any>().apply {
                addAll(it)
            })
            return
        }
        // Otherwise the shared empty row gets the "no matching rider" title and search image.
        emptyBean.title = "没有找到对应的骑士"
        emptyBean.resImgId = R.drawable.icon_empty_search_people
        mAdapter.setData(emptyList)
    }

    override fun onCancel() {
    }

    override fun onCancelResult(model: MotherModel<String>) {
        // 120020 shows the message and closes with RESULT_OK and code 120020; 120021 shows the
        // message and reloads the current list or search so another rider can be picked; 0 shows
        // "transfer sent" and closes with code 0; any other code only shows the message.
        when (model.errno) {
            120020 -> {
                ToastManager.getInstance().showToast(model.errmsg, Gravity.CENTER)
                setResult(Activity.RESULT_OK, Intent().apply { putExtra("code", 120020) })
                finish()
            }
            120021 -> {
                ToastManager.getInstance().showToast(model.errmsg, Gravity.CENTER)
                when (searchState) {
                    1 -> presenter?.getTransferRider(isRetry = true)
                    else -> if (!TextUtils.isEmpty(keyword))
                        presenter?.searchTransferRider(keyword, isRetry = true)
                }
            }
            0 -> {
                ToastManager.getInstance().showIconToast(R.drawable.icon_toast_success, "转单已发送")
                setResult(Activity.RESULT_OK, Intent().apply { putExtra("code", 0) })
                finish()
            }
            else -> ToastManager.getInstance().showToast(model.errmsg, Gravity.CENTER)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_transfer_rider_layout
    }

    override fun createPresenterProxy(): TransferOrderPresenter {
        // Delegates to createPresenter, so each call builds a new presenter.
        return createPresenter()
    }

    override fun initData() {
        titleView.setTitle("选择骑士")
        titleView.setRightTextBg(R.drawable.icon_navbar_explain_black)
        titleView.setRightClickListener {
            OrderTransferRuleActivity.start(this)
        }
        mSearchInputEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Searches only on the keyboard's search action and only with exactly 4
                // characters: "1234" searches, while "123" shows the hint toast and keeps focus.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mSearchInputEdit.text.length != 4) {
                        ToastManager.getInstance().showToast("请输入手机号后四位搜索骑士", Gravity.CENTER)
                        mSearchInputEdit.requestFocus()
                    } else {
                        keyword = mSearchInputEdit.text.toString()
                        presenter?.searchTransferRider(keyword = keyword, isRetry = true)
                    }
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false
            }
        })
        mSearchInputEdit.setOnClickListener {
            // The first tap switches to search mode: refresh is turned off, cancel is shown and
            // the list is cleared so search results don't mix with the full list.
            if (searchState == 1) {
                mRecyclerView?.setAllowRefresh(false)
                searchCancelText.visibility = View.VISIBLE
                searchState = 2
                mAdapter.setData(ArrayList())
            }
        }
        mSearchInputEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Emptying the text hides the delete icon and also clears keyword, so retries no
                // longer repeat the old search.
                searchDelImg.visibility = if (editable!!.isNotEmpty())
                    View.VISIBLE
                else {
                    keyword = ""
                    View.GONE
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Leaves search mode and redraws the last full-list result. If that result had no riders,
        // onTransferResult clears the list.
        searchCancelText.setOnClickListener {
            searchState = 1
            mRecyclerView?.setAllowRefresh(true)
            searchCancelText.visibility = View.GONE
            mSearchInputEdit.text.clear()
            keyword = ""
            model?.let { onTransferResult(it) }
        }
        // Clears the text and keyword but stays in search mode, unlike cancel.
        searchDelImg.setOnClickListener {
            mSearchInputEdit.text.clear()
            keyword = ""
        }
        // The adapter must exist before the first load, because every presenter callback calls
        // mAdapter.setData on this lateinit field.
        initAdapter()
        mRecyclerView.setAdapter(mAdapter)
        mRecyclerView.setOnRefreshListener(this)
        mRecyclerView.setAllowLoad(false)
        mRecyclerView.setAllowRefresh(true)
        checkNotNull(presenter)
        // The first load also passes isRetry = true, as retry paths do.
        presenter?.getTransferRider(isRetry = true)

        // The keyboard opens at once and stays visible unless isZhudianRider is true, in which
        // case it starts hidden.
        if (!RiderManager.getInstance().isZhudianRider()) {
            KeyboardUtils.showKeyboard(mSearchInputEdit)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard while the screen is not in front.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    // Focus is requested first, since the input method shows the keyboard only for the focused
    // view.
    fun showKeyboard(view: View) {
        view.requestFocus()
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(view, 0)
    }

    // Null or empty gives "", and fewer than 5 characters are returned unchanged. Replacing
    // happens only when the text is all digits. "12345678901" becomes "123****8901"; any length of
    // 11 or more keeps 3 leading and 4 trailing digits with exactly four stars. For 5–10 digits
    // the last 4 are kept and up to 4 before them become stars: "123456789" gives "1****6789" and
    // "123456" gives "**3456".
    private fun maskPhone(phone: String?): String {
        if (!TextUtils.isEmpty(phone)) {
            val len = phone!!.length
            if (len >= 11) {
                // 保留前三位和后四位，中间固定显示四个星号
                val pattern = "(\\d{3})\\d{${len - 7}}(\\d{4})"
                return phone.replace(Regex(pattern), "$1****$2")
            }
            if (len >= 5) {
                val rightLen = 4 // 右边展示的字符长度
                val hideLen = len - rightLen
                val showLen = if (hideLen < 4) hideLen else 4 // 中间被星号掩盖的字符长度
                val leftLen = hideLen - showLen // 左边展示的字符长度( * 左边的长度 )
                val pattern = "(\\d{$leftLen})\\d{${hideLen - leftLen}}(\\d{$rightLen})"
                var resultStr = "$1"
                (0 until showLen).forEach {
                    resultStr += "*"
                }
                resultStr += "$2"
                return phone.replace(Regex(pattern), resultStr)
            }
            return phone
        }
        return ""
    }

    companion object {
        /**
         * Started for result with request code 1003; onCancelResult returns RESULT_OK with a
         * "code" extra of 0 or 120020.
         */
        fun launch(activity: Activity, reason: String, status: String?, orderId: String) {
            Intent(activity, OrderTransferRiderActivity::class.java).apply {
                putExtra("reason", reason)
                putExtra("status", status)
                putExtra("orderid", orderId)
                activity.startActivityForResult(this, 1003)
            }
        }
    }
}
