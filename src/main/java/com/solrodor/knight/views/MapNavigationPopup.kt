/*
 * Shows a bottom popup listing three map apps and, when one is tapped, opens that app with a route
 * to the bean's destination. bind must run before show, because it sets the lateinit context,
 * bean, end point, popup and adapter. bind creates the popup first, then fills menuItems, then
 * builds the adapter and attaches it to the popup. Each row's click handler logs an event, builds
 * a URI for the chosen app from endPoint and the bean's address, fires an ACTION_VIEW intent and
 * then dismisses the popup.
 */
package com.solrodor.knight.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.amap.api.services.core.LatLonPoint
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.bean.MapNavigationBean
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.VersionUtils
import com.solrodor.util.DensityUtils

class MapNavigationPopup {

    private lateinit var popupWindow: BottomSelectPopup<MenuBean>

    /**
     * Rows in display order. Each entry's action string is matched in NavMenuAdapter's click
     * handler, so an action with no matching branch only dismisses the popup.
     */
    private val menuItems = mutableListOf<MenuBean>()
    private lateinit var navigationBean: MapNavigationBean
    private lateinit var adapter: BaseListAdapter<MenuBean>
    private lateinit var context: Context
    /**
     * Destination built in bind from the bean's latitude and longitude. All three URIs read their
     * coordinates from here.
     */
    private lateinit var endPoint: LatLonPoint

    private fun initAdapter() {
        // Hands menuItems to the adapter only after initMenuItems has filled it, and bind's call
        // order keeps that true.
        adapter = NavMenuAdapter(context, R.layout.item_map_select_layout).apply {
            setData(menuItems)
        }
        popupWindow.setAdapter(adapter)
    }

    private fun initMenuItems() {
        // 高德地图
        val gaodeBean = MenuBean().apply {
            action = "gaode"
            title = "用高德地图导航"
        }
        menuItems.add(gaodeBean)
        // 百度地图
        val baiduBean = MenuBean().apply {
            action = "baidu"
            title = "用百度地图导航"
        }
        menuItems.add(baiduBean)
        // 腾讯地图
        val tencentBean = MenuBean().apply {
            action = "tencent"
            title = "用腾讯地图导航"
        }
        menuItems.add(tencentBean)
    }

    private fun initPopupWindow() {
        popupWindow = BottomSelectPopup(context)
    }

    fun bind(context: Context, bean: MapNavigationBean) {
        this.context = context
        this.navigationBean = bean
        endPoint = LatLonPoint(bean.latitude, bean.longitude)

        initPopupWindow()
        initMenuItems()
        initAdapter()
    }


    fun show(parent: View, gravity: Int, x: Int, y: Int) {
        popupWindow.showAtLocation(parent, gravity, x, y)
    }


    inner class NavMenuAdapter(context: Context, resId: Int) : BaseListAdapter<MenuBean>(context, resId) {

        override fun bindItem(holder: CommonViewHolder, data: MenuBean, position: Int, viewType: Int) {
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams ?: RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            // Every row gets a fixed 60dp height, converted to pixels with the popup's context,
            // before the params are set back on the item view below.
            layoutParams.height = DensityUtils.dp2px(this@MapNavigationPopup.context, 60f)

            val title = holder.findView<TextView>(R.id.item_map_name_text)
            title.text = data.title

            holder.itemView.layoutParams = layoutParams
            holder.itemView.setOnClickListener { view ->
                when (data.action) {
                    "gaode" -> {
                        StatUtils.recordEvent(view.context, "navpg.gaode click")
                        try {
                            // The route URI is built by plain string concatenation of the end
                            // point and the bean's address into the query. The remaining
                            // parameters are fixed.
                            val uri = Uri.parse("androidamap://route/plan/?sourceApplication=com.sf.Knight&sname=我的位置&dlat=" + endPoint.latitude + "&dlon=" + endPoint.longitude + "&dname=" + navigationBean.address + "&dev=0&t=3")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            context.startActivity(intent)  //启动调用
                        } catch (e: Exception) {
                            ToastManager.getInstance().show("请下载安装高德地图！")
                        }

                    }
                    "baidu" -> {
                        StatUtils.recordEvent(view.context, "navpg.baidu click")
                        // A true result only shows a toast and sends no intent. The intent is sent
                        // when checkBaiduMapInstalled returns false, including when Baidu Map is
                        // absent, in which case the catch below shows the install prompt.
                        if (checkBaiduMapInstalled()) {
                            ToastManager.getInstance().show("请下载最新版本百度地图！")
                        } else {
                            try {
                                val uri = Uri.parse("baidumap://map/direction?destination=latlng:" + endPoint.latitude + "," + endPoint.longitude + "|name:" + navigationBean.address + "&mode=riding&sy=5&coord_type=gcj02")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                ToastManager.getInstance().show("请下载安装百度地图！")
                            }

                        }
                    }
                    "tencent" -> {
                        StatUtils.recordEvent(view.context, "navpg.tengxun click")
                        try {
                            val uri = Uri.parse("qqmap://map/routeplan?type=walk&from=&fromcoord=&to=" + navigationBean.address + "&tocoord=" + endPoint.latitude + "," + endPoint.longitude + "&policy=0&referer=appName")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            ToastManager.getInstance().show("请下载安装腾讯地图！")
                        }
                    }
                }
                // Runs after every branch, so the popup closes whether an app opened or a toast
                // was shown.
                popupWindow.dismiss()
            }
        }

    }

    /**
     * Scans every installed package for com.baidu.BaiduMap and returns true only when it is found
     * and VersionUtils.isNewerVersion(versionName, "10.3") is true. A missing package yields
     * false.
     */
    private fun checkBaiduMapInstalled(): Boolean {
        val packageManager = context.packageManager
        val installedPackages = packageManager.getInstalledPackages(0)
        for (info in installedPackages) {
            if ("com.baidu.BaiduMap" == info.packageName) {
                val versionName = info.versionName
                if (VersionUtils.isNewerVersion(versionName, "10.3")) {
                    return true
                }
            }
        }
        return false
    }
}
