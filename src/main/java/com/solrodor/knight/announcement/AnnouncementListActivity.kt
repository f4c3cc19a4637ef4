/*
 * Lists announcements in a pull-to-refresh list. Every onResume resets the list's view state and
 * fetches the list again. A pull to refresh and the retry click fetch it through initLayout as
 * well. A successful fetch caches the announcements in AnnouncementManager and either fills the
 * adapter or switches to the empty state. A failure switches to the error state. Tapping a row
 * marks it read and opens its detail page.
 */
package com.solrodor.knight.announcement

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.managers.AnnouncementManager
import com.solrodor.knight.models.AnnouncementModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.AnnouncementTask
import com.solrodor.knight.util.StatUtils

class AnnouncementListActivity : BaseTitleActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener {

    /**
     * Both fields are assigned in initData. initLayout and onResume use them, so initData must
     * have run before either of those.
     */
    private lateinit var recyclerView: PullToRefreshRecyclerView
    private lateinit var adapter: BaseListAdapter<AnnouncementModel.Announce>

    companion object Starter {
        fun start(context: Context) {
            val intent = Intent(context, AnnouncementListActivity::class.java)
            context.startActivity(intent)
        }
    }


    /**
     * A pull records a stat event and then reloads the whole list.
     */
    override fun onRefresh(pullToRefreshLayout: PullToRefreshListener) {
        StatUtils.recordEvent(this, "notifiypg.refresh click")
        initLayout()
    }

    /**
     * This is left empty because initData turns loading off with setAllowLoad(false).
     */
    override fun onLoadMore(pullToRefreshLayout: PullToRefreshListener) {

    }

    /**
     * Fetches the full announcement list. Each success with items replaces the adapter's data as a
     * whole rather than appending to it.
     */
    private fun initLayout() {
        RequestManager.getInstance().submit(AnnouncementTask()).subscribe(object : KnightOnSubscriberListener<AnnouncementModel>() {
            override fun onsuccess(model: MotherModel<AnnouncementModel>) {
                val announcces = model.data.ann_list
                val instance = AnnouncementManager.getInstance()
                // The cache is updated only when the list is non-null.
                announcces?.let { instance.updateCache(it) }
                // refreshFinish is called on both the success and failure paths, so the
                // pull-refresh state always ends.
                recyclerView.refreshFinish(5)
                // This is true only for a non-null, non-empty list. A null or empty list sets
                // state 0 and leaves the adapter's previous data as it was.
                if (model.data.ann_list?.isEmpty() == false) {
                    recyclerView.pullableRecyclerView.setViewState(1)
                    adapter.setData(model.data.ann_list)
                } else {
                    recyclerView.pullableRecyclerView.setViewState(0)
                }
            }

            override fun onfailure(t: Throwable) {
                recyclerView.refreshFinish(5)
                // From this state the default retry listener set in initData calls initLayout
                // again.
                recyclerView.pullableRecyclerView.setViewState(2)
            }
        })
    }

    override fun getLayoutId(): Int
        = R.layout.activity_announcementlist

    override fun initData() {
        titleView.setTitle("消息通知")
        titleView.setLeftTextBg(R.drawable.icon_back)
        recyclerView = findViewById<PullToRefreshRecyclerView>(R.id.recyclerview)
        recyclerView.pullableRecyclerView.setAllowRefresh(true)
        recyclerView.pullableRecyclerView.setAllowLoad(false)
        recyclerView.setOnRefreshListener(this)
        recyclerView.pullableRecyclerView.setDefaultRetryClickListener(View.OnClickListener { initLayout() })
        recyclerView.pullableRecyclerView.setEmptyView(View.inflate(this@AnnouncementListActivity, R.layout.view_empty_announcelist, null))

        // Binds one announcement into each row of item_announcement.
        adapter = object : BaseListAdapter<AnnouncementModel.Announce>(this@AnnouncementListActivity, R.layout.item_announcement) {

            override fun bindItem(viewHolder: CommonViewHolder, data: AnnouncementModel.Announce, position: Int, viewType: Int) {
                val iv = viewHolder.findView(R.id.iv_icon) as ImageView
                val tvTitle = viewHolder.findView(R.id.tv_title) as TextView
                val tvDate = viewHolder.findView(R.id.tv_date) as TextView
                val tvContent = viewHolder.findView(R.id.tv_content) as TextView
                val card = viewHolder.getView(R.id.card)
                // The listener is attached again on every bind, so it always captures the data for
                // the row now shown.
                card.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The item is marked read even when its url is null, in which case the
                        // detail page is not opened.
                        AnnouncementManager.getInstance().readNews(data)
                        AnnouncementDetailActivity.Starter.start(this@AnnouncementListActivity,data.url)
                    }
                })

                tvTitle.setText(data.title)
                tvDate.setText(data.create_time)
                tvContent.setText(data.content)
                // Only the string "1" counts as read. Any other value, including null, shows the
                // icon and the darker title colour.
                if ("1" == data.is_read) {
                    iv.setVisibility(View.GONE)
                    tvTitle.setTextColor(resources.getColor(R.color.color_999999))
                } else {
                    iv.setVisibility(View.VISIBLE)
                    tvTitle.setTextColor(resources.getColor(R.color.color_333333))
                }
            }

        }
        recyclerView.setAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()
        // The view state is reset to -1 before every fetch on resume.
        recyclerView.pullableRecyclerView.setViewState(-1)
        initLayout()
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }
}
