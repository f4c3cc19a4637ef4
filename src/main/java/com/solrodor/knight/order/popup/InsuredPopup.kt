/*
 * Shows a full-screen popup where the user picks an insured goods category, enters a declared
 * value in yuan, sees a live delivery price quote and then submits it, with the resulting PayModel
 * handed to the caller. Each showAtLocation clears the input and calls loadConfig, which fetches
 * the categories, picks a default or the one saved on order.insured_info, fills the adapter and
 * calls updateContent. Text edits and category picks call fetchDeliveryPrice only to refresh the
 * price label, while the submit layout's retry click (refreshPrice) and the right text (zero
 * value) end in the callback and dismiss. The state field tracks which of two panes is showing and
 * drives the back button, the title and the right text. Values typed by the user are yuan and are
 * multiplied by 100 before being sent or compared with a category's declared_value_uplimit.
 */
package com.solrodor.knight.order.popup

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.LoadingProgressView
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.base.BasePopupWindow
import com.solrodor.knight.base.PopupLayoutHelper
import com.solrodor.knight.ext.addAfterTextChangedListener
import com.solrodor.knight.ext.slideInLeftOutRight
import com.solrodor.knight.ext.slideOutLeftInRight
import com.solrodor.knight.global.WebActivity
import com.solrodor.knight.models.InsuredGoodsCategory
import com.solrodor.knight.models.InsuredInfo
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.order.task.GetDeliveryPriceTask
import com.solrodor.knight.order.task.GetInsuredConstParam
import com.solrodor.knight.order.task.GetInsuredH5UrlParam
import com.solrodor.knight.order.task.GetInsuredH5UrlTask
import com.solrodor.knight.order.task.GetgInsuredConstTask
import com.solrodor.knight.order.task.PriceInsuredParam
import com.solrodor.knight.util.NumberFormatter
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.math.BigInteger

/**
 * The callback receives the PayModel from a successful submit quote, just before the popup
 * dismisses itself.
 */
class InsuredPopup(val activity: Activity,
                   val order: Order,
                   val callback: (payModel: PayModel) -> Unit)
    : BasePopupWindow(activity) {

    private lateinit var parentView: View
    private lateinit var bottomView: View
    private lateinit var scrollView: View
    private lateinit var closeImg: ImageView
    private lateinit var titleText: TextView
    private lateinit var rightText: TextView
    private lateinit var insuredLayout: LinearLayout
    private lateinit var categoryText: TextView
    private lateinit var inputEdit: EditText
    private lateinit var insuredPriceText: TextView
    private lateinit var insuredTipImg: ImageView
    private lateinit var insuredTipText: TextView
    private lateinit var submitLayout: LoadingStateLayout
    private lateinit var categoryLayout: RelativeLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLoadingView: LoadingProgressView
    private lateinit var mAdapter: BaseListAdapter<InsuredGoodsCategory>

    /**
     * Which pane is visible: the insurance form or the category list that slides over it.
     */
    enum class ViewState {
        InsuredView,
        CategoryView
    }

    private var state: ViewState = ViewState.InsuredView

    /**
     * Null until loadConfig picks a category, and while it is null the price preview, the tip page
     * and refreshPrice all do nothing.
     */
    private var selectedCategory: InsuredGoodsCategory? = null

    init {
        initViews()
        configureWindow()
    }

    private fun setTitle(text: String) {
        titleText.text = text
    }

    /**
     * With no callback this is a preview that only updates the price label. With a callback it
     * shows the loading view in place of the right text, and on success passes the PayModel on and
     * dismisses.
     */
    private fun fetchDeliveryPrice(declaredValue: String, goodsType: String, callback: ((payModel: PayModel) -> Unit)? = null) {
        val param = PriceInsuredParam(order.order_id,
            order.weight.toString(),
            declaredValue,
            goodsType,
            order.user_address,
            order.user_lng.toString(),
            order.user_lat.toString())

        if (callback != null) {
            mLoadingView.visibility = View.VISIBLE
            rightText.visibility = View.GONE
            mLoadingView.setShow(true)
        }
        GetDeliveryPriceTask.execute(param) { resp, task ->
            if (callback != null) {
                mLoadingView.setShow(false)
                mLoadingView.visibility = View.GONE
                // The right text is restored only on the form pane, because the category pane
                // keeps it hidden.
                if (state == ViewState.InsuredView) {
                    rightText.visibility = View.VISIBLE
                }
            }
            if (resp?.errno == 0) {
                // A success response with no data ends here without touching the UI.
                val payModel = resp.data ?: return@execute
                callback?.let {
                    it(payModel)
                    dismiss()
                }

                // Only show the price if the response still matches the current input and category
                selectedCategory?.let {
                    // Guards against late responses: if the user typed 5 and then 50, the reply
                    // for declared_value "500" arrives when the input gives 5000, the strings
                    // differ, and the label is left alone.
                    val newDeclaredValue = (inputEdit.text.toString().toIntOrNull() ?: 0) * 100
                    if (task.formParams["declared_value"] == newDeclaredValue.toString()
                        && task.formParams["goods_type"] == it.goods_type) {
                        insuredPriceText.text = "${NumberFormatter.formatCents(payModel.insured_price ?: 0)}元"
                        // The selected look marks a real, non-zero insured price, and a null or
                        // zero price shows 0 without it.
                        insuredPriceText.isSelected = payModel.insured_price != null && payModel.insured_price != 0
                    }
                }
            }
        }
    }

    private fun initViews() {
        parentView = View.inflate(activity, R.layout.popup_order_insured_layout, null)
        bottomView = parentView.findViewById(R.id.popup_bottom_layout)
        scrollView = parentView.findViewById(R.id.scrollView)
        closeImg = parentView.findViewById(R.id.popup_close_img)
        titleText = parentView.findViewById(R.id.popup_title_text)
        rightText = parentView.findViewById(R.id.popup_right_text)
        // Submits the order with no insurance value: the saved declared value is set to 0 and the
        // price is requested with "0", or an empty goods type if nothing is selected.
        rightText.setOnClickListener {
            order.insured_info.declared_value = 0
            val goodsType = selectedCategory?.goods_type ?: ""
            fetchDeliveryPrice("0", goodsType, callback)
        }
        mLoadingView = parentView.findViewById(R.id.mLoadingView)
        // Close acts as back, so on the category pane it returns to the form instead of closing.
        closeImg.setOnClickListener { handleBack() }

        initInsuredViews()
        initCategoryLayout()
        initRecyclerView()

        setContentView(parentView)
    }

    private fun initInsuredViews() {
        insuredLayout = parentView.findViewById(R.id.insuredLayout)
        categoryText = parentView.findViewById(R.id.categoryText)
        inputEdit = parentView.findViewById(R.id.inputEdit)
        // Every edit resets the label to the placeholder, clamps the value to the category limit,
        // then asks for a fresh preview.
        inputEdit.addAfterTextChangedListener {
            it?.let { editable ->
                submitLayout.setEnabled(editable.isNotEmpty() && selectedCategory != null)
                insuredPriceText.text = "- -元"
                insuredPriceText.isSelected = true

                // Text that is not a number, or too large for an Int, counts as 0.
                val declaredValue = editable.toString().toIntOrNull() ?: 0

                // This can call setText with the clamped value, which runs this listener again
                // with text that is within the limit.
                checkDeclaredValueLimit()

                selectedCategory?.let { goods ->
                    if (declaredValue in 1..goods.declared_value_uplimit / 100) {
                        val newDeclaredValue = declaredValue * 100
                        fetchDeliveryPrice(newDeclaredValue.toString(), goods.goods_type)
                    }
                }

            }
        }
        insuredPriceText = parentView.findViewById(R.id.insuredPriceText)
        insuredTipImg = parentView.findViewById(R.id.insuredTipImg)
        insuredTipImg.setOnClickListener {
            selectedCategory?.let { goods ->
                KeyboardUtils.hideKeyboard(inputEdit)
                // The popup has to be shown from a BaseActivity, or this cast throws.
                val baseActivity = activity as BaseActivity<*>
                baseActivity.showLoading()
                GetInsuredH5UrlTask.execute(GetInsuredH5UrlParam(goods.goods_type)) {
                    baseActivity.hideLoading()
                    if (it?.errno == 0) {
                        val resp = it.data ?: return@execute
                        // An empty URL opens nothing, and the loading indicator is still hidden
                        // first.
                        if (resp.insured_h5_url.isNotEmpty()) {
                            WebActivity.start(activity, resp.insured_h5_url)
                        }
                    }
                }
            }
        }
        insuredTipText = parentView.findViewById(R.id.insuredTipText)
        submitLayout = parentView.findViewById(R.id.submitLayout)
        // Stays disabled until a category is selected and a value is entered.
        submitLayout.setEnabled(false)
        submitLayout.setMOnStateClickListener(object : LoadingStateLayout.OnStateClickListener {
            // The state layout's retry click is the submit path: refreshPrice sends the quote and
            // on success closes the popup.
            override fun onRetry(view: View) {
                refreshPrice()
            }
        })
    }

    private fun initCategoryLayout() {
        categoryLayout = parentView.findViewById(R.id.categoryLayout)
        // Tapping the category row opens the list pane.
        categoryLayout.setOnClickListener { showCategoryView() }
    }

    private fun initRecyclerView() {
        mRecyclerView = parentView.findViewById(R.id.mRecyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        initAdapter()
        mRecyclerView.adapter = mAdapter
    }

    private fun initAdapter() {
        mAdapter = CategoryAdapter(activity, R.layout.item_order_detail_selector_layout)
    }

    /**
     * Full-screen and focusable so the EditText can take input. Touches outside do not close it,
     * and clipping is off so it can extend past the usual window bounds.
     */
    private fun configureWindow() {
        isOutsideTouchable = false
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isClippingEnabled = false
    }

    /**
     * Runs after loadConfig and, with a delay, after a category is picked. It refreshes the label,
     * tip and input for the selected category.
     */
    private fun updateContent() {
        // Replaces the "retry" listener loadConfig sets on failure with opening the category list.
        categoryText.setOnClickListener { categoryLayout.performClick() }
        submitLayout.setEnabled(false)

        selectedCategory?.let { category ->
            checkDeclaredValueLimit()
            categoryText.text = category.name
            insuredTipText.text = activity.getString(R.string.order_insured_tip, category.name, (category.declared_value_uplimit / 100).toString())
            val insuredInfo = order.insured_info
            submitLayout.setEnabled(true)
            val declaredValue = (inputEdit.text.toString().toIntOrNull() ?: 0) * 100
            // With an uplimit of 200000 cents: input 3000 gives 300000, so it is reset to "2000"
            // and the text listener fetches the preview. Input 50 gives 5000 and fetches directly.
            // Empty input with a saved 10000 cents is filled with "100".
            when {
                declaredValue >= category.declared_value_uplimit -> inputEdit.setText((category.declared_value_uplimit / 100).toString())
                declaredValue > 0 -> {
                    insuredPriceText.text = "- -元"
                    insuredPriceText.isSelected = true

                    fetchDeliveryPrice(declaredValue.toString(), category.goods_type)
                }
                insuredInfo.declared_value > 0 -> {
                    inputEdit.setText((insuredInfo.declared_value / 100).toString())
                }
            }
            // Keeps the cursor at the end after any setText above.
            inputEdit.setSelection(inputEdit.text.length)
        }
    }

    /**
     * Uses BigInteger so a digit string too long for an Int is still compared correctly and
     * clamped. toIntOrNull elsewhere would turn it into 0 and let it pass unchecked.
     */
    private fun checkDeclaredValueLimit() {
        selectedCategory?.let {
            val declaredValue = (inputEdit.text.toString().toBigIntegerOrNull() ?: BigInteger.ZERO) * BigInteger.valueOf(100)

            if (declaredValue > it.declared_value_uplimit.toBigInteger()) {
                inputEdit.setText((it.declared_value_uplimit / 100).toString())
                inputEdit.setSelection(inputEdit.text.length)
                ToastManager.getInstance().show("${it.name}声明价值最高${it.declared_value_uplimit / 100}元", Gravity.CENTER)
            }
        }
    }

    /**
     * An inner class, so that a click can set selectedCategory and switch panes on the popup.
     */
    private inner class CategoryAdapter(context: Context, layoutId: Int) : BaseListAdapter<InsuredGoodsCategory>(context, layoutId) {
        override fun bindItem(holder: CommonViewHolder, item: InsuredGoodsCategory, selectPosition: Int, position: Int) {
            holder.itemView.setOnClickListener {
                // Leaves exactly the clicked item flagged, comparing items by equality.
                data.forEach {
                    it.isSelected = it == item
                    if (it == item) {
                        selectedCategory = it
                    }
                }
                notifyDataSetChanged()
                showInsuredView()
                // updateContent runs 300 ms later, after showInsuredView has started sliding the
                // form back in.
                holder.itemView.postDelayed({ updateContent() }, 300)
            }
            val nameText = holder.getView(R.id.itemNameText) as TextView
            val checkImg = holder.getView(R.id.itemCheckImg) as ImageView
            checkImg.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            holder.itemView.isSelected = item.isSelected
            nameText.text = item.name
        }
    }

    /**
     * Back on the category list returns to the form, and back on the form closes the popup.
     */
    private fun handleBack() {
        when (state) {
            ViewState.InsuredView -> {
                dismissContent()
            }
            ViewState.CategoryView -> {
                showInsuredView()
            }
        }
    }

    /**
     * The state changes at once, but the slide and title change wait 200 ms while the keyboard is
     * hidden.
     */
    private fun showCategoryView() {
        state = ViewState.CategoryView

        KeyboardUtils.hideKeyboard(inputEdit)

        mRecyclerView.postDelayed(Runnable {
            setTitle("货品种类")
            slideOutLeftInRight(scrollView, mRecyclerView)
            closeImg.setImageResource(R.drawable.icon_back)
            rightText.visibility = View.GONE
        }, 200)

    }

    /**
     * The title, icon, keyboard and right text follow 300 ms after the slide starts.
     */
    private fun showInsuredView() {
        state = ViewState.InsuredView
        slideInLeftOutRight(scrollView, mRecyclerView)
        insuredLayout.postDelayed(Runnable {
            setTitle("保价信息")
            closeImg.setImageResource(R.drawable.dialog_icon_close)
            KeyboardUtils.showKeyboard(inputEdit)
            rightText.visibility = View.VISIBLE
        }, 300)
    }

    /**
     * dismiss is routed here, so every close, whether from the close button or after a submit,
     * plays the same fade and slide exit.
     */
    private fun dismissContent() {
        KeyboardUtils.hideKeyboard(inputEdit)
        fadeOutAndDismiss(parentView)
        slideOut(bottomView)
    }

    /**
     * Requests the price again from the current input and category. On success it writes the goods
     * type, name and value in cents into order.insured_info, creating it if absent, then calls the
     * callback and closes.
     */
    private fun refreshPrice() {
        selectedCategory?.let { category ->
            val goodsType = category.goods_type
            val goodsTypeName = category.name
            val declaredValue = inputEdit.text.toString().toIntOrNull() ?: 0

            val param = PriceInsuredParam(order.order_id,
                order.weight.toString(),
                (declaredValue * 100).toString(),
                goodsType,
                order.user_address,
                order.user_lng.toString(),
                order.user_lat.toString())

            GetDeliveryPriceTask.execute(param) { resp, _ ->
                submitLayout.hideLoading()
                if (resp?.errno == 0) {
                    val payModel = resp.data ?: return@execute
                    if (order.insured_info == null) {
                        order.insured_info = InsuredInfo(declaredValue * 100, goodsTypeName, goodsType)
                    }
                    val insuredInfo = order.insured_info
                    insuredInfo.goods_type = goodsType
                    insuredInfo.declared_value = declaredValue * 100
                    insuredInfo.goods_type_name = goodsTypeName
                    callback(payModel)
                    dismiss()
                }
            }
        }
    }

    /**
     * Clears the previous selection first, so nothing runs against a stale category while the
     * request is in flight.
     */
    private fun loadConfig() {
        selectedCategory = null
        GetgInsuredConstTask.execute(GetInsuredConstParam(order.order_id)) {
            if (it?.errno == 0) {
                // INVISIBLE rather than GONE keeps the tip image's space in the layout.
                insuredTipImg.visibility = if (it.data.show_insured_h5_url == 1) View.VISIBLE else View.INVISIBLE
                if (it.data.goods_list.isNotEmpty()) {
                    // The first category is the default when the order has no saved goods type.
                    val defaultItem = it.data.goods_list[0]
                    defaultItem.isSelected = true
                    selectedCategory = defaultItem
                }
                // Restore the category already saved on the order, if any
                val selectedList = it.data.goods_list.filter { item ->
                    val goodsType = order.insured_info?.goods_type
                    val isSelected: Boolean
                    if (goodsType != null && goodsType.isNotEmpty()) {
                        isSelected = goodsType == item.goods_type
                        item.isSelected = isSelected
                        if (isSelected) {
                            selectedCategory = item
                        }
                    } else {
                        isSelected = false
                    }
                    isSelected
                }
                if (selectedList.isEmpty()) {
                    selectedCategory?.isSelected = true
                }
                mAdapter.setData(it.data.goods_list)
                updateContent()
            } else {
                // On failure the category row becomes a retry link that calls loadConfig again.
                // updateContent later puts the normal listener back.
                categoryText.text = "点击重试"
                categoryText.setOnClickListener {
                    loadConfig()
                }
            }
        }
    }

    override fun dismiss() {
        dismissContent()
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()
        // The bottom sheet is laid out with a fixed height of 335 dp.
        val height = DensityUtils.dpToPx(activity, 335f)
        PopupLayoutHelper.layout(this,
            bottomView,
            height,
            false,
            scrollView)
    }

    /**
     * Every show resets the popup: the form pane, an empty input and a fresh category load, with
     * the enter animations played on the root and bottom views.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(parentView)
        slideIn(bottomView)
        // If it was closed on the category pane, showInsuredView slides back and shows the
        // keyboard itself. Otherwise the keyboard opens after 150 ms.
        if (state == ViewState.CategoryView) {
            showInsuredView()
        } else {
            inputEdit.postDelayed(Runnable {
                KeyboardUtils.showKeyboard(inputEdit)
            }, 150)
        }
        // Clearing the input fires the text listener, but an empty value is 0, so no price request
        // is sent.
        inputEdit.text.clear()
        loadConfig()
    }
}
