/*
 * Shows a pull-to-refresh list of shifts grouped under today, tomorrow and the day after, with a
 * QR scan button in the title bar for adding shifts. GetWorkListPresenter loads the list and
 * reports back through showWorkList or showAddWorkError. Both rebuild mList, give it to the
 * adapter and to ArrangeDataCache, and finish the refresh. mList is the one backing list that the
 * adapter, the group header provider and the first-load auto scroll all read by position, so it
 * must be rebuilt before they use it. Each row is styled by current server time as ended, upcoming
 * or in progress.
 */
package com.solrodor.knight.arrange.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.knight.R
import com.solrodor.knight.arrange.cache.ArrangeDataCache as ArrangeDataManager
import com.solrodor.knight.arrange.decoration.GroupHeaderDecoration
import com.solrodor.knight.arrange.presenter.GetWorkListPresenter
import com.solrodor.knight.arrange.scan.openFromScan
import com.solrodor.knight.arrange.view.WorkListView
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.code.DialogInfo
import com.solrodor.knight.code.QrScanResultHandler
import com.solrodor.knight.code.ScanOptions
import com.solrodor.knight.code.ui.ScanCodeActivity
import com.solrodor.knight.models.ArrangeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DateUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import java.text.SimpleDateFormat

/**
 * Acts as both the refresh listener and the WorkListView that the presenter reports to; initLayout
 * passes this activity for both presenter arguments.
 */
class MyArrangeActivity : BaseTitleActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener,WorkListView {

    private var mPullToRefreshRecyclerView: PullToRefreshRecyclerView? = null
    private var adapter: BaseListAdapter<ArrangeModel.Data>? = null
    private var scanOptions: ScanOptions.Builder? = null
    /**
     * Rows in display order, each tagged with its day label; cleared and refilled on every load
     * result.
     */
    private val mList:ArrayList<ArrangeModel.Data> = ArrayList()

    /**
     * Formats row start and end times after they are scaled from seconds to milliseconds.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")
    /**
     * Parses each work list entry's date, expected as eight digits of year, month and day with no
     * separators.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")

    companion object {
        fun start(context: Context) {
            val intent: Intent = Intent(context, MyArrangeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_arrange_layout
    }

    /**
     * The presenter comes from initLayout, so the later casts to GetWorkListPresenter hold for
     * this activity.
     */
    override fun createPresenter(): LifecycleCallback? = initLayout()

    override fun initData() {

        titleView?.let {
            it.setTitle("我的排班")
            it.setLeftTextBg(R.drawable.icon_back)
            it.setRightTextBg(R.drawable.icon_navbar_scan)
            it.setRightClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    StatUtils.recordEvent(v!!.context,"paiban.saomabtn click")
                    // The builder is created on the first tap only, and later taps reuse the same
                    // options.
                    if(scanOptions==null){
                        scanOptions = ScanOptions.Builder()

                        // The scan frame is square at 490/750 of the screen width; on a 1080 px
                        // wide screen both sides are round(1080 / 750 * 490) = 706.
                        var width = Math.round(DisplayUtils.getScreenWidth(this@MyArrangeActivity) * 1.0f / 750 * 490)
                        var height = Math.round(DisplayUtils.getScreenWidth(this@MyArrangeActivity) * 1.0f / 750 * 490)

                        var rect_top = 105
                        // On API 19 and above, the status bar height, passed through dpToPx, is
                        // added to the 105 base offset for the frame top.
                        if (Build.VERSION.SDK_INT >= 19) {
                            rect_top+=DensityUtils.dpToPx(this@MyArrangeActivity,StatusBarUtils.getStatusBarHeight(this@MyArrangeActivity))
                        }
                        scanOptions?.setBeepResId(R.raw.beep)?.setTitle("扫码排班")?.
                            setTipText("扫描二维码，新增排班记录")?.
                            setTipTextSize(14)?.
                            setTipMarginTop(25)?.
                            setShowFlashLight(false)?.
                            setTipTextColor(resources.getColor(R.color.color_BBBBBB))?.
                            setShowAlbum(false)?.
                            setFullScreenScan(false)?.
                            setFrameTop(rect_top)?.
                            setFrameSize(width, height)?.
                            setBeepResId(0)?.
                            setCornerWidth(2)?.
                            setScanLine(ScanOptions.LineType.RES_LINE, R.drawable.icon_plan_scan_line)?.
                            setScanLineAnimate(true)?.
                            setResultHandler(QrScanResultHandler({rawResult,context,callback ->
                                var info :DialogInfo?=DialogInfo()
                                if(rawResult!=null&&rawResult.text!=null){
                                    if(rawResult.text.startsWith("sfickn://")){
                                        info = null
                                    }else {
                                        info?.message = "二维码不正确"
                                        info?.success = false
                                    }
                                }else {
                                    info?.message = "未发现二维码"
                                    info?.success = false
                                }
                               callback.onResult(info)
                            }))?.
                            setCornerColor(resources.getColor(R.color.color_E7091D))
                    }
                    // Starts the scanner on every tap with the shared options.
                    ScanCodeActivity.start(this@MyArrangeActivity, scanOptions)
                }
            })
        }

        mPullToRefreshRecyclerView = findViewById<PullToRefreshRecyclerView>(R.id.my_arrange_pull_to_refresh_view)
        mPullToRefreshRecyclerView!!.let {
            it.setOnRefreshListener(this)
            // Only pull-down refresh is allowed, which is why onLoadMore has nothing to do.
            it.setAllowLoad(false)
            it.setAllowRefresh(true)
            it.pullableRecyclerView.setEmptyView(View.inflate(this,R.layout.my_arrange_empty,null))

            // initAdapter must run before setAdapter, because adapter is null until it does.
            initAdapter()
            it.setAdapter(adapter)

            it.pullableRecyclerView.recyclerView.addItemDecoration((GroupHeaderDecoration(this,object : GroupHeaderDecoration.GroupDataProvider{
                // Positions outside 0..size-1 return an empty name, so no index error reaches
                // mList; with 3 rows, positions -1 and 3 both give "".
                override fun getGroupName(position: Int): String {
                    val maxPos: Int = mList.size - 1
                    if(position < 0 || maxPos < position){
                        return ""
                    }
                    return mList[position].tag
                }

                override fun isGroupActive(position: Int): Boolean {
                    val maxPos: Int = mList.size - 1
                    if(position < 0 || maxPos < position){
                        return false
                    }
                    // Only the today group is active; tomorrow and day-after headers, and
                    // out-of-range positions, return false.
                    return "今天"==mList[position].tag
                }

            })))

        }

        (presenter as GetWorkListPresenter?)?.loadWorkList(true)

    }

    /**
     * Binds each row from mList, choosing between a placeholder layout and a normal row, then sets
     * enabled and selected state by comparing server time with the shift window.
     */
    private fun initAdapter() {

        adapter = object : BaseListAdapter<ArrangeModel.Data>(this,R.layout.item_my_arrange_layout){
            override fun bindItem(viewHolder: CommonViewHolder, data: ArrangeModel.Data, groupPosition: Int, childPosition: Int) {
                val itemMyArrangeTimeLayout: LinearLayout = viewHolder.findView(R.id.item_my_arrange_time_layout) as LinearLayout
                val itemMyArrangeStartTimeText: TextView = viewHolder.findView(R.id.item_my_arrange_start_time_text) as TextView
                val itemMyArrangeEndTimeText: TextView = viewHolder.findView(R.id.item_my_arrange_end_time_text) as TextView
                val itemMyArrangeShopInfoLayout: LinearLayout = viewHolder.findView(R.id.item_my_arrange_shop_info_layout) as LinearLayout
                val itemMyArrangeShopNameText: TextView = viewHolder.findView(R.id.item_my_arrange_shop_name_text) as TextView
                val itemMyArrangeNoText: TextView = viewHolder.findView(R.id.item_my_arrange_no_text) as TextView

                val shopIcon: ImageView = viewHolder.findView(R.id.item_my_arrange_shop_icon_img) as ImageView

                // Placeholder rows from addArrangeItems hide the shop and time layouts and show
                // only the no-schedule text.
                if("暂无排班"==data.shop_name){
                    itemMyArrangeShopInfoLayout.visibility = View.GONE
                    itemMyArrangeTimeLayout.visibility = View.GONE

                    itemMyArrangeNoText.visibility = View.VISIBLE
                }else {
                    itemMyArrangeShopInfoLayout.visibility = View.VISIBLE
                    itemMyArrangeTimeLayout.visibility = View.VISIBLE
                    itemMyArrangeNoText.visibility = View.GONE

                }

                // Name and times are still bound for placeholder rows, even though their layouts
                // are hidden.
                itemMyArrangeShopNameText.text = data.shop_name
                // begin_time and end_time are treated as seconds here and in the comparisons
                // below, so they are multiplied by 1000 before formatting.
                itemMyArrangeStartTimeText.text = DateUtils.formatTime((data.begin_time*1000).toLong(),timeFormat)
                itemMyArrangeEndTimeText.text = DateUtils.formatTime((data.end_time*1000).toLong(),timeFormat)

                val curServerTime: Long = OrderTimeHelper.getCurrentServerTime()

               // Views are recycled, so enabled states are reset first; otherwise a row reused
               // from an ended shift would stay disabled.
               itemMyArrangeStartTimeText.isEnabled = true
                itemMyArrangeEndTimeText.isEnabled = true
                itemMyArrangeShopNameText.isEnabled = true
                shopIcon.isEnabled = true

                // Ended shift: with end_time 1000 and server time 1001, the row and its children
                // are disabled and unselected.
                if(curServerTime>data.end_time){
                    PushLogger.error("itemview ---> enabled false")
                    viewHolder.itemView.isEnabled = false
                    viewHolder.itemView.isSelected = false

                    itemMyArrangeStartTimeText.isEnabled = false
                    itemMyArrangeEndTimeText.isEnabled = false
                    itemMyArrangeShopNameText.isEnabled = false
                    shopIcon.isEnabled = false
                    return
                }

                // Upcoming shift: the row is enabled but not selected, and the child views keep
                // the enabled state set above.
                if(curServerTime<data.begin_time){
                    viewHolder.itemView.isEnabled = true
                    viewHolder.itemView.isSelected = false
                    return
                }
                // In progress: begin_time <= now <= end_time, for example begin 100, end 200 and
                // now 150, so the row is enabled and selected.
                viewHolder.itemView.isEnabled = true
                viewHolder.itemView.isSelected = true
            }

        }
    }

    protected fun initLayout(): GetWorkListPresenter = GetWorkListPresenter(this, this)

    /**
     * Pull-to-refresh passes false, while startup, the error retry and request code 189 pass true.
     */
    override fun onRefresh(pullToRefreshLayout: PullToRefreshListener) {
        (presenter as GetWorkListPresenter?)?.loadWorkList(false)
    }

    override fun onLoadMore(pullToRefreshLayout: PullToRefreshListener) {
    }

    /**
     * On a load error, the empty list goes to both cache and adapter so no stale rows remain, and
     * the refresh indicator is finished.
     */
    override fun showAddWorkError() {
       mList.clear()
       ArrangeDataManager.getInstance().setData(mList)
       adapter?.setData(mList)
       mPullToRefreshRecyclerView?.refreshFinish(5)
       // The retry button reloads with true, the same as the first load.
       showError(R.drawable.icon_empty_failed, "", View.OnClickListener { (presenter as GetWorkListPresenter?)?.loadWorkList(true) })
    }

    /**
     * Makes the auto scroll in showWorkList run only after the first successful non-empty load;
     * later refreshes keep the user's scroll position.
     */
    private var firstLoad:Boolean = true

    /**
     * Appends one day's shifts under the given tag. A null or empty list adds one placeholder row,
     * so the day still gets a header.
     */
    private fun addArrangeItems(tag:String? ,item: ArrangeModel.Item){

        if(item.list!=null && item.list.size>0){
            for (itemInner:ArrangeModel.Data in item.list){
                itemInner.tag = tag
            }
            mList.addAll(item.list)
        }else {
            val dataBack = ArrangeModel.Data()
            dataBack.tag = tag
            dataBack.shop_name = "暂无排班"
            mList.add(dataBack)
        }
    }

    override fun showWorkList(model: MotherModel<ArrangeModel>?) {
        hideError()
        mPullToRefreshRecyclerView?.refreshFinish(5)

        //填充数据
        mList.clear()
        // The list is emptied before parsing, so a null model, a nonzero errno or null data leaves
        // an empty screen rather than old rows.
        ArrangeDataManager.getInstance().setData(mList)
        adapter?.setData(mList)

        model?.let {
            if(it.errno==0 && it.data!=null){

               var workList:List<ArrangeModel.Item>? = it.data.work_list
                if(workList!=null && workList.size!=0){

                    mPullToRefreshRecyclerView!!.pullableRecyclerView.setLoadMoreState(1)

                    for(i in 0 until workList.size){

                        val item: ArrangeModel.Item = workList.get(i)

                        // Server time is multiplied by 1000 to match the parsed date value, while
                        // bindItem compares it directly with the row's seconds.
                        val arrangeTimeDate = DateUtils.parseTime(item.date, dateFormat)
                        val curDateTime:Long = OrderTimeHelper.getCurrentServerTime() * 1000
                        val intervalDay:Long = curDateTime - arrangeTimeDate
                        // Any date at or before now, including earlier days, is labelled today.
                        if(intervalDay>=0){
                            addArrangeItems("今天",item)
                            continue
                        }
                        // For tomorrow's date at 10:00 today, the interval is -14 h, which gives 0
                        // whole days and the tomorrow label; the day after gives -38 h, which is 1
                        // day.
                        val inter:Long = Math.abs(intervalDay /  1000 / 60/ 60 / 24)
                        if(inter==0L){
                            addArrangeItems("明天",item)
                            continue
                        }
                        // Entries two or more whole days ahead match no branch and are left out of
                        // mList.
                        if(inter==1L){
                            addArrangeItems("后天",item)
                            continue
                        }
                    }
                    // The filled list is pushed again after the loop, replacing the empty one set
                    // above.
                    ArrangeDataManager.getInstance().setData(mList)
                    adapter?.setData(mList)

                    if(firstLoad){
                        firstLoad= false
                        //列表自动定位
                        mPullToRefreshRecyclerView?.postDelayed({
                            // Finds the first row that is in progress or not yet started; rows
                            // that have ended are skipped.
                            val pageInfo: Int = mList!!.size
                            val curTimeNow: Long = OrderTimeHelper.getCurrentServerTime()
                            for(i in 0 until pageInfo) { //与当前时间比较
                                val innerItem: ArrangeModel.Data = mList[i]
                                if (curTimeNow >=innerItem.begin_time && curTimeNow <=innerItem.end_time){
                                    // Scrolls two rows past the match: with 10 rows, a match at 3
                                    // scrolls to 5, and a match at 9 scrolls to 10, the list size.
                                    mPullToRefreshRecyclerView?.pullableRecyclerView!!.scrollToPosition(if (pageInfo - i >= 2) i + 2 else pageInfo)
                                    return@postDelayed
                                }
                                if (curTimeNow <innerItem.begin_time){
                                    mPullToRefreshRecyclerView?.pullableRecyclerView!!.scrollToPosition(if (pageInfo - i >= 2) i + 2 else  pageInfo)
                                    return@postDelayed
                                }
                            }
                        },50)
                    }

                }else {
                    // An empty or missing work list sets load-more state 0 instead of 1, and mList
                    // stays empty.
                    mPullToRefreshRecyclerView?.pullableRecyclerView!!.setLoadMoreState(0)
                }
            }
       }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 188 with a non-null result is handed to openFromScan.
        if(requestCode== 188){
            data?.let {
                openFromScan(this,it)
            }
        }

        // Request code 189 reloads the list only when result data is present.
        if(requestCode == 189){
            data?.let {
                (presenter as GetWorkListPresenter?)?.loadWorkList(true)
            }
        }
    }

}
