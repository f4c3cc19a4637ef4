/*
 * Runs the rider's home screen: a pull-to-refresh list of unfinished orders, a tip banner, a
 * floating counter for orders awaiting confirmation, and a side drawer with the rider's profile,
 * work status and a grid of menu entries. onCreate sets preferences and layout, binds views and
 * wires the list and drawer. It then calls loadRiderData, which registers this activity with the
 * order, rider and announcement managers and the bus, and asks them for data; their callbacks
 * redraw the matching parts of the screen. unfinishOrderNum and confirmOrderNum, written by those
 * callbacks, decide the background colour, the order button stage and whether location upload
 * stays registered. The "ssf" and "bindurl" extras, read by handleIntent on create and on new
 * intents, lead to the agreement screen or to the presenter's bind request, whose outcomes return
 * through onShunShouBindResult and onActivityResult.
 */
package com.solrodor.knight

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import com.solrodor.image.ImageLoaderProvider
import com.solrodor.image.ImageOptions
import com.solrodor.knight.announcement.AnnouncementDetailActivity
import com.solrodor.knight.announcement.AnnouncementListActivity
import com.solrodor.knight.arrange.scan.openFromScan
import com.solrodor.knight.arrange.ui.MyArrangeActivity
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.EndBean
import com.solrodor.knight.bean.ErrorBean
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.code.ScanOptions
import com.solrodor.knight.code.ui.ScanCodeActivity
import com.solrodor.knight.collectpayment.CollectPaymentActivity
import com.solrodor.knight.deposit.ui.DepositActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.global.GlobalOrderActivity
import com.solrodor.knight.global.UpgradeActivity
import com.solrodor.knight.global.WebActivity
import com.solrodor.knight.home.MenuAdapter
import com.solrodor.knight.home.MenuItem
import com.solrodor.knight.income.ui.IncomeActivity
import com.solrodor.knight.insurance.ui.InsuranceActivity
import com.solrodor.knight.managers.AnnouncementManager
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.managers.LocationUploadManager
import com.solrodor.knight.managers.LoginManager
import com.solrodor.knight.managers.NewMsgManager
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.managers.UpgradeManager
import com.solrodor.knight.models.AnnouncementModel
import com.solrodor.knight.models.HomeTip
import com.solrodor.knight.models.HomeTipLevel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderTaskCardModel
import com.solrodor.knight.models.OrderlistModel
import com.solrodor.knight.models.RiderInfoModel
import com.solrodor.knight.models.ShunShouFunModel
import com.solrodor.knight.my.ui.RiderInfoActivity
import com.solrodor.knight.navigation.HeatMapActivity
import com.solrodor.knight.navigation.MapModeActivity
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.detail.OrderOperateHelper
import com.solrodor.knight.order.display.OvertimeNotifier
import com.solrodor.knight.order.popup.StatusChangePopup
import com.solrodor.knight.order.ui.activity.OrderHistoryActivity
import com.solrodor.knight.order.ui.activity.OrderMarketActivity
import com.solrodor.knight.order.widget.OrderStatusBtnView
import com.solrodor.knight.order.widget.OrderTaskCardView
import com.solrodor.knight.services.ForegroundWakeFullService
import com.solrodor.knight.setting.SettingActivity
import com.solrodor.knight.ext.ApproveStatus
import com.solrodor.knight.ext.RiderStatusMapper
import com.solrodor.knight.ext.WorkStatus
import com.solrodor.knight.supplier.ui.SupplierAgreementActivity
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.widget.SFDragLayout
import com.solrodor.knight.widget.TipView
import com.solrodor.mixpush.core.MixPushManager
import com.solrodor.dns.RequestManager
import com.solrodor.push.core.util.PushLogger
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves as the presenter's callback and as listener for four manager interfaces plus the bus.
 * Registration happens only in registerListeners, which runs only after rider info is found, and
 * onDestroy removes each registration.
 */
class HomeActivity : BaseActivity<ShunShouFunPresenter>(), ShunShouFuContract.Callback, AnnouncementManager.AnnouncementUpdateListener, OrderListManager.OrderListConfirmListener, OrderListManager.OrderListUnfinishListener, RiderManager.RiderInfoChangeListener {
  /**
   * Count from the latest onUnfinishOrderLoad, 0 until then. It drives updateBackground,
   * updateOrderButton and the location-upload checks, and it is passed on to OrderMarketActivity.
   */
  private var unfinishOrderNum: Int = 0
  /**
   * Count from the latest onConfirmOrderLoad. Location upload is dropped only when this and
   * unfinishOrderNum are both zero, together with a rider-state check.
   */
  private var confirmOrderNum: Int = 0
  /**
   * A single builder reused for every view-type-5 bind. It is created on first use and emptied of
   * text and spans before each rebuild.
   */
  private var shopOrderText: SpannableStringBuilder? = null
  /**
   * Set over the leading phrase only, from 0 to that phrase's length. The count appended right
   * after it stays outside, because an exclusive-exclusive span does not grow when text is
   * appended at its end.
   */
  private var numberSpan: ForegroundColorSpan? = null
  /**
   * Set from the end of the count to the end of the text, so it covers only the trailing phrase.
   */
  private var labelSpan: ForegroundColorSpan? = null
  /**
   * Created on the first tap of the work-status view and reused after that. It is dismissed after
   * a status callback and on error responses.
   */
  private var menuPopup: StatusChangePopup? = null
  /**
   * Holds the list from the latest onUnfinishOrderLoad, the same list handed to orderAdapter.
   */
  private var unfinishGroupList: List<Any>? = null

  /**
   * Scratch list for onRiderInfoUpdate. It is cleared on each call, collects the tips to enqueue,
   * and is passed to TipView in one call.
   */
  private var pendingTips: MutableList<HomeTip>? = null
  /**
   * Scratch list for tips to remove, shared by onRiderInfoUpdate and updateCreditTip. Each of them
   * clears it before filling it.
   */
  private var hiddenTips: MutableList<HomeTip>? = null
  /**
   * Cached tip instances, so the same object can be enqueued and later passed to removeTips. Only
   * their text is refreshed on later updates.
   */
  private var depositTip: HomeTip? = null
  private var insuranceTip: HomeTip? = null
  /**
   * Built from the rider model's credit_notice_str. creditNoticeTip below is built from
   * OrderListManager's field of the same name.
   */
  private var creditTip: HomeTip? = null
  private var creditNoticeTip: HomeTip? = null
  /**
   * Created on first use and then reused, so the popup always gets the same listener object back
   * after setStatus.
   */
  private var menuListener: StatusChangePopup.StatusChangeListener? = null
  private var shunShouDialog: Dialog?= null
  /**
   * Holds the "ssf" extra. A value of "1" requests the bind URL. onRiderInfoUpdate may replace it
   * with ssf_bind_alert, and a successful bind result clears it to an empty string.
   */
  private var ssf: String? = null
  private val pendingIds = HashSet<String>()
  /**
   * Counts down once per OvertimeNotifier tick. The dismiss label shows the remaining count and is
   * enabled only when it reaches zero.
   */
  private var guideCount = 3
  /**
   * Built once in showScanDialog and passed again on every later scan, so the screen width is
   * measured only the first time.
   */
  private var scanBuilder: ScanOptions.Builder? = null
  /**
   * Empty until onRiderInfoUpdate opens SupplierAgreementActivity and stores the URL. While it is
   * set, later rider updates do not reopen the agreement. A result with request code 100 resets it
   * to empty.
   */
  private var bindUrl: String = ""

  /**
   * Lazy, so showGuide adds and onDestroy removes the same listener instance. A second object
   * would never match on removal.
   */
  private val guideListener by lazy {
    object : OvertimeNotifier.Listener {
      override fun onTick() {
        // The count drops on every tick even when the guide is hidden. After three ticks it
        // reaches 0 and stays at or below 0.
        guideCount--
        if (homeGuideLayout.visibility == View.VISIBLE) {
          // The label is touched only while the guide is shown. Ticks one and two show the count
          // suffix (2, then 1), and tick three enables the button with the plain label.
          if (guideCount <= 0) {
            knowText.isEnabled = true
            knowText.text = "知道了"
          } else {
            knowText.text = "知道了($guideCount)"
          }
        }
      }
    }
  }

  /**
   * Assigned in setupBottomSheet, which setupMenu calls from onCreate. onStop reads it, so
   * onCreate must have finished first.
   */
  private lateinit var menuBottomSheet: BottomSheetBehavior<LinearLayout>
  private lateinit var orderNumText: TextView
  private lateinit var zhudianIcon: TextView
  private lateinit var marketIcon: ImageView
  private lateinit var newOrderText: TextView
  private lateinit var mapModeIcon: ImageView
  private lateinit var riderMenuLayout: LinearLayout
  private lateinit var tipView: TipView
  private lateinit var drawerLayout: DrawerLayout
  private lateinit var titleLayout: RelativeLayout
  /**
   * Assigned before super.onCreate, because showGuide and several click handlers read it.
   */
  private lateinit var prefs: SharedPreferences
  private var orderAdapter: MultiTypeAdapter<Any>? = null

  /**
   * Click handler for an announcement tip's body: records the event, marks the announcement read,
   * then opens its detail page.
   */
  private inner class AnnouncementClickListener(private val announce: AnnouncementModel.Announce) : View.OnClickListener {
    override fun onClick(view: View) {
      StatUtils.recordEvent(view.context, "mainpg.news click")
      AnnouncementManager.getInstance().readNews(announce)
      AnnouncementDetailActivity.start(this@HomeActivity, announce.url)
    }
  }

  /**
   * Passed as an announcement tip's second listener. It only marks the announcement read and opens
   * nothing.
   */
  private inner class AnnouncementReadListener(private val announce: AnnouncementModel.Announce) : View.OnClickListener {
    override fun onClick(view: View?) {
      AnnouncementManager.getInstance().readNews(announce)
    }
  }

  override fun shouldShowLoading(): Boolean = false

  override fun createPresenter(): ShunShouFunPresenter = ShunShouFunPresenter(this)

  companion object {
    // Opens the home screen with no extras, so handleIntent finds nothing to route.
    fun start(context: Context) {
      val intent = Intent()
      intent.setClass(context, HomeActivity::class.java)
      context.startActivity(intent)
    }

    // Besides "ssf", adds "bindurl" when rider info is loaded, preferring
    // bind_settlement_supplier_url over sign_net_agreement_url. handleIntent checks only that
    // "bindurl" is non-empty, never its value.
    fun startWithSsf(context: Context, ssf: String) {
      val intent = Intent()
      intent.putExtra("ssf", ssf)
      val info = RiderManager.getInstance().riderInfoModel
      if (info != null) {
        if (!TextUtils.isEmpty(info.bind_settlement_supplier_url)) {
          intent.putExtra("bindurl", info.bind_settlement_supplier_url)
        } else if (!TextUtils.isEmpty(info.sign_net_agreement_url)) {
          intent.putExtra("bindurl", info.sign_net_agreement_url)
        }
      }
      intent.setClass(context, HomeActivity::class.java)
      context.startActivity(intent)
    }
  }

  /**
   * The "_home_guide" flag defaults to true, so the guide shows until the rider taps the label.
   * The tick listener is added only when the guide is shown, but the click handler is set in both
   * cases.
   */
  private fun showGuide() {
    val showGuide = prefs.getBoolean("_home_guide", true)
    homeGuideLayout.visibility = if (showGuide) {
      OvertimeNotifier.getInstance().addListener(guideListener)
      View.VISIBLE
    } else {
      View.GONE
    }
    knowText.setOnClickListener {
      homeGuideLayout.visibility = View.GONE
      prefs.edit().putBoolean("_home_guide", false).apply()
    }
  }

  /**
   * Order matters here: ssf is stored before the agreement check, so the field stays current even
   * when a non-empty "bindurl" returns early. That early return also skips the bind request and
   * the announcement extra.
   */
  private fun handleIntent() {
    val intent = this.getIntent()
    val ssf = intent.getStringExtra("ssf") // 是否是顺手付活动进入 1：是（请求顺手付结果）
    this.ssf = ssf
    //签约协议
    if (!TextUtils.isEmpty(intent.getStringExtra("bindurl"))) {
      SupplierAgreementActivity.start(this)
      return
    }
    //顺手付进入
    if ("1" == ssf) {
      presenter?.loadBindUrl()
    }
    // An Announce passed as the "extra" extra opens its detail page right away.
    val extra = intent.getSerializableExtra("extra")
    if (extra is AnnouncementModel.Announce) {
      AnnouncementDetailActivity.start(this, extra.url)
    }
  }

  /**
   * setupBottomSheet runs first, because the lateinit menuBottomSheet must exist before onStop or
   * any sheet callback reads it.
   */
  private fun setupMenu() {
    setupBottomSheet()
    // The drawer is 80% of the screen width; for example, a 1080 px screen gives 864 px.
    menuContainerCl.layoutParams.width = (DisplayUtils.getScreenWidth(this) * 0.8f).toInt()
    // Shows the bundled default avatar until refreshRiderInfo loads model.icon.
    ImageLoaderProvider.with(this).display(menuHeaderUserImageIv, "drawable://" + R.drawable.user_default_icon, ImageOptions.getDefault().setCircleCrop(true))
    riderWorkStatusView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (menuPopup == null) {
          menuPopup = StatusChangePopup(this@HomeActivity)
        }
        if (menuListener == null) {
          menuListener = object : StatusChangePopup.StatusChangeListener {
            // The choices 1, 2 and 3 each record their own event. Choice 1 records an extra event
            // when the rider's work_status is already 1.
            override fun onStatusChanged(i: Int) {
              when (i) {
                1 -> {
                  val riderInfo = RiderManager.getInstance().riderInfoModel
                  if (riderInfo != null && riderInfo.work_status == 1) {
                    StatUtils.recordEvent(this@HomeActivity,"userpg.online.online click")
                  }
                  StatUtils.recordEvent(this@HomeActivity,"userpg.online click")
                }
                2 -> {
                  StatUtils.recordEvent(this@HomeActivity,"userpg.offline click")
                }
                3 -> {
                  StatUtils.recordEvent(this@HomeActivity,"userpg.resline click")
                }
              }
              val info = RiderManager.getInstance().riderInfoModel
              // A status change is requested only when it differs from the stored work_status, or
              // when no rider info is loaded.
              if (info == null || info.work_status != i) {
                presenter?.changeWorkStatus(i)
              }
            }
          }
        }
        val riderInfo = RiderManager.getInstance().riderInfoModel
        if (riderInfo != null) {
          // The listener is detached while the current status is preset, so setStatus cannot reach
          // menuListener as if the rider had picked it. It is reattached afterwards.
          menuPopup!!.setListener(null)
          menuPopup!!.setStatus(riderInfo.work_status)
          menuPopup!!.setListener(menuListener)
        }

        menuPopup!!.showAtLocation(
            this@HomeActivity.window.decorView, Gravity.NO_GRAVITY, 0, 0)
      }
    })
    // The arrange entry's handler is a shared object declared outside this class.
    menuArrangeItemViewContainerLin.setOnClickListener(ArrangeButtonClickListener)
    menuHistoryItemViewContainerLin.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        StatUtils.recordEvent(p0.context, "userpg.finishorder click")
        OrderHistoryActivity.launch(this@HomeActivity)
      }
    })
    menuUserIncomeItemViewContainerLin.setOnClickListener(object : View.OnClickListener{
      override fun onClick(p0: View) {
        StatUtils.recordEvent(this@HomeActivity,"userpg.income click")
        IncomeActivity.launcher.start(this@HomeActivity)
      }
    })
    menuMessageItemViewContainerLin.setOnClickListener(object : View.OnClickListener{
      override fun onClick(p0: View) {
        StatUtils.recordEvent(p0.context,"userpg.news click")
        AnnouncementListActivity.start(this@HomeActivity)
      }
    })
    menuOrderMapItemViewContainerLin.setOnClickListener(object : View.OnClickListener{
      override fun onClick(view: View?) {
        HeatMapActivity.start(this@HomeActivity)
      }
    })

    // Three-column grid. Its items are supplied in onRiderInfoUpdate, so the grid stays empty
    // until the first rider update.
    menuBottomSheetItemRv.layoutManager = GridLayoutManager(this, 3)
    menuBottomSheetItemRv.adapter = MenuAdapter()

    menuHeaderBgView.setOnClickListener(object : View.OnClickListener{
      override fun onClick(p0: View) {
        RiderInfoActivity.start(this@HomeActivity)
      }
    })

    // Shadow height is 80% of the screen width divided by 21; for example, 1080 px gives 864 / 21
    // = 41.14, truncated to 41 px.
    val menuShadowHeight = (DisplayUtils.getScreenWidth(this) * 0.8 * 1 / 21).toInt()
    menuHeaderShadowIv.layoutParams.height = menuShadowHeight
    menuBottomSheetShadowIv.layoutParams.height = menuShadowHeight
  }

  /**
   * Returns without changes when no rider model is loaded. An empty rider_name falls back to a
   * fixed label.
   */
  private fun refreshRiderInfo() {
    val model = RiderManager.getInstance().riderInfoModel ?: return
    if (!TextUtils.isEmpty(model.rider_name)) {
      userNameTextTv.text = model.rider_name
    } else {
      userNameTextTv.text = "快送骑士"
    }
    // work_type "3" and "2" pick the arrange description. Any other value, including null, gets
    // the third label.
    if ("3" == model.work_type) {
      menuArrangeItemDescTv.text = "商圈排班"
    } else if ("2" == model.work_type) {
      menuArrangeItemDescTv.text = "驻店排班"
    } else {
      menuArrangeItemDescTv.text = "暂无排班"
    }
    if (!TextUtils.isEmpty(model.icon)) {
      ImageLoaderProvider.with(this).display(menuHeaderUserImageIv, model.icon, ImageOptions.getDefault().setCircleCrop(true))
    }

    riderWorkStatusView.setWorkStatus(model.work_status)

    // The skill row is emptied first, so repeated refreshes rebuild it instead of adding more
    // icons.
    menuRiderSkillFlagContainerLin.removeAllViews()
    model.rider_skills?.forEach {
      menuRiderSkillFlagContainerLin.addView(
          ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                DensityUtils.dpToPx(this@HomeActivity, 18f), DensityUtils.dpToPx(this@HomeActivity, 18f))
            // Skill types "1", "2" and "4" have their own selectors. Any other type, including
            // null, gets the last selector.
            setImageResource(
                when (it.type) {
                  "1" -> R.drawable.selector_rider_canyin_skill_status_icon
                  "2" -> R.drawable.selector_rider_zhongchekancha_skill_status_icon
                  "4" -> R.drawable.selector_rider_cuofenjian_skill_status_icon
                  else -> R.drawable.selector_rider_kuaidi_skill_status_icon
                }
            )
            // The selector drawables use the selected state to show whether each skill is active.
            isSelected = it.getStatus()
          }
      )
    }

    // The heat-map menu entry is shown only when is_crowd is exactly 1.
    if (model.is_crowd == 1) {
      menuOrderMapItemViewContainerLin.visibility = View.VISIBLE
    } else {
      menuOrderMapItemViewContainerLin.visibility = View.GONE
    }
    // Income summary string assembled from the model's total amount and order count.
    menuIncomeItemSummaryTv.text = "今日" + model.getIncome_total_amount() + "元/" + model.income_order_num + "单"
  }

  /**
   * Has three outcomes. A non-empty notice that is not already shown is enqueued. An empty notice
   * removes the cached tip. A non-empty notice that is already shown changes nothing.
   */
  private fun updateCreditTip() {
    if (!TextUtils.isEmpty(OrderListManager.getInstance().credit_notice_str) && !tipView.containsMessage(OrderListManager.getInstance().credit_notice_str!!)) {
      if (creditNoticeTip == null) {
        creditNoticeTip = HomeTip(
            OrderListManager.getInstance().credit_notice_str!!,
            HomeTipLevel.BLUE,
            R.drawable.icon_tips_close,
            R.drawable.icon_blue_notice,
            R.color.color_666666,
            View.OnClickListener {
              CollectPaymentActivity.start(this)
            },
            SilentClickListener
        )
      }
      // The cached tip keeps its first click handler, and only its text is replaced with the
      // latest notice.
      creditNoticeTip!!.text = OrderListManager.getInstance().credit_notice_str!!
      tipView.enqueueTip(creditNoticeTip!!)
    } else if (TextUtils.isEmpty(OrderListManager.getInstance().credit_notice_str)) {
      // When no notice tip was ever built, removeTips receives an empty list.
      if (hiddenTips == null) {
        hiddenTips = ArrayList()
      }
      hiddenTips!!.clear()
      if (creditNoticeTip != null) {
        hiddenTips!!.add(creditNoticeTip!!)
      }
      tipView.removeTips(hiddenTips!!)
    }
  }

  // Shows the new-order badge when any grabbable order id is not among the locally stored ones.
  private fun updateGrabOrderHint() {
    // Returns early when there are no server ids or the string is empty, so the badge's current
    // state stays as it is.
    val servers = OrderListManager.getInstance().grab_order_ids ?: return
    if (servers.length <= 0) return
    val locals = prefs.getString("home_grab_order_ids", "")
    // For example, "12,34," splits into "12", "34" and a trailing empty piece, which dropLastWhile
    // removes. The badge then shows if either id is not a substring of the stored string. With
    // nothing stored, every non-empty id counts as new.
    if (servers.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray().any { !locals.contains(it) })
      // This method only ever sets the badge visible. Tapping the market icon hides it.
      newOrderText.visibility = View.VISIBLE
  }

  /**
   * The builder is built once, on first use. Later calls reuse it unchanged, including its size
   * and offset.
   */
  private fun showScanDialog() {
    if (scanBuilder == null) {
      scanBuilder = ScanOptions.Builder()
      val width = DisplayUtils.getScreenWidth(this)
      // The scan frame is 490/750 of the screen width; for example, 1080 px gives 705.6, rounded
      // to 706 px.
      val codePixel = Math.round(width * 1f / 750 * 490)
      var topOffset = 105
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // On KitKat and later, the status bar height in dp is added to the base offset of 105.
        topOffset = 105 + DensityUtils.pxToDp(this, StatusBarUtils.getStatusBarHeight(this))
      }
      scanBuilder
          ?.raw(R.raw.beep)?.title("扫码排班")?.hint("扫描二维码，新增排班记录")
          ?.textSize(14)?.titleSize(25)?.showBar(false)
          ?.textColor(resources.getColor(R.color.color_BBBBBB))
          ?.showTitle(false)?.showSubtitle(false)
          ?.topOffset(topOffset)
          ?.size(codePixel, codePixel)?.raw(0)?.lineWidth(2)
          ?.lineStyle(ScanOptions.LineStyle.RES_LINE, R.drawable.icon_plan_scan_line)
          ?.animate(true)
          ?.resultCallback(QrScanResultCallback)
          ?.lineColor(resources.getColor(R.color.color_E7091D))
    }
    // QrScanResultCallback receives the scan result.
    ScanCodeActivity.start(this, scanBuilder)
  }

  /**
   * White when the shop UI is active or no orders are unfinished, otherwise light grey.
   * updateOrderButton calls this each time it runs.
   */
  private fun updateBackground() {
    mSmartRefreshLayout.setBackgroundColor(resources.getColor(
        if ((RiderManager.getInstance().isShopUI || unfinishOrderNum == 0)) {
          R.color.white
        } else {
          R.color.color_F2F2F2
        }
    ))
  }

  /**
   * Top padding is 50dp while tipView is visible and 5dp otherwise. Callers rerun this after any
   * change that may alter the tip view.
   */
  private fun updateRecyclerPadding() {
    mRecyclerView.setPadding(0, if (tipView.visibility == View.VISIBLE) DensityUtils.dpToPx(this, 50f) else
      DensityUtils.dpToPx(this, 5f),
        0, DensityUtils.dpToPx(this, 5f))
  }

  /**
   * Gives every tip built here the same red notice styling, with SilentClickListener as the second
   * listener.
   */
  private fun createTip(message: String, level: HomeTipLevel, listener: View.OnClickListener): HomeTip {
    return HomeTip(
        message,
        level,
        R.drawable.icon_tips_close,
        R.drawable.icon_red_notice,
        R.color.color_F94C09,
        listener,
        SilentClickListener
    )
  }

  /**
   * Entries that need rider info return silently when none is loaded. The exam and reward entries
   * append their model path to a fixed prefix, while the invite and training entries use the model
   * URL as is.
   */
  private fun handleMenuItem(item: MenuItem) {
    if (item is MenuItem.ScanItem) {
      showScanDialog()
    } else if (item is MenuItem.ExamItem) {
      val riderInfo = RiderManager.getInstance().riderInfoModel ?: return
      WebActivity.start(this, "https://h5.example/" + riderInfo.rider_exam_url)
    } else if (item is MenuItem.RewardItem) {
      val info = RiderManager.getInstance().riderInfoModel ?: return
      StatUtils.recordEvent(this, "userpg.recommend click")
      WebActivity.start(this, "https://h5.example/" + info.rider_recommend_url)
    } else if (item is MenuItem.InviteItem) {
      val riderInfo = RiderManager.getInstance().riderInfoModel ?: return
      WebActivity.start(this, riderInfo.recommend_user_h5_url)
    } else if (item is MenuItem.InsureItem) {
      InsuranceActivity.start(this)
    } else if (item is MenuItem.DepositItem) {
      StatUtils.recordEvent(this, "userpg.deposit click")
      DepositActivity.start(this)
    } else if (item is MenuItem.CreditItem) {
      StatUtils.recordEvent(this, "userpg.credit click")
      CollectPaymentActivity.start(this)
    } else if (item is MenuItem.TrainingItem) {
      val riderInfo = RiderManager.getInstance().riderInfoModel ?: return
      WebActivity.start(this, riderInfo.training_h5_url)
    } else if (item is MenuItem.SettingItem) {
      StatUtils.recordEvent(this, "userpg.setting click")
      SettingActivity.start(this)
    }
  }

  /**
   * Each non-null announcement enqueues a new, uncached tip. A null announcement clears the tip
   * view and hides the notice view.
   */
  private fun updateAnnouncement(announce: AnnouncementModel.Announce?) {
    PushLogger.debug("updateAnnouncements -> " + announce)
    if (announce != null) {
      val tip = HomeTip(
          announce.title,
          HomeTipLevel.YELLOW,
          R.drawable.icon_tips_close,
          R.drawable.icon_message,
          R.color.color_666666,
          AnnouncementClickListener(announce),
          AnnouncementReadListener(announce)
      )
      tip.text = announce.title
      tipView.enqueueTip(tip)
      homeUserNoticeTipView.visibility = View.VISIBLE
    } else {
      tipView.clearTips()
      homeUserNoticeTipView.visibility = View.GONE
    }
  }

  private fun bindViews() {
    // On KitKat and later, the title bar's top margin is set to the status bar height; on older
    // versions it is 0.
    titleLayout = findViewById<View>(R.id.rl_title_bar) as RelativeLayout
    val params = titleLayout.layoutParams as RelativeLayout.LayoutParams
    params.topMargin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      StatusBarUtils.getStatusBarHeight(this)
    } else 0
    titleLayout.layoutParams = params

    riderMenuLayout = findViewById<View>(R.id.ll_rider_menu) as LinearLayout
    orderNumText = findViewById<View>(R.id.tv_order_num) as TextView
    zhudianIcon = findViewById<View>(R.id.tv_icon_zhudian) as TextView
    riderMenuLayout.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        StatUtils.recordEvent(p0.context, "mainpg.userpg click")
        // Opens the same drawer view that onBackPressed and onStop close.
        drawerLayout.openDrawer(menuContainerCl)
      }
    })

    marketIcon = findViewById<View>(R.id.iv_market) as ImageView
    newOrderText = findViewById<View>(R.id.tvNewOrder) as TextView
    mapModeIcon = findViewById<View>(R.id.iv_map_route) as ImageView
    mapModeIcon.setOnClickListener {
      StatUtils.recordEvent(this, "mainpg.missonmapbtn click")
      MapModeActivity.start(this)
    }
    // Besides opening the market, this hides the new-order badge and sets "show_market_hint" to
    // false. The current unfinished count goes along to the market screen.
    marketIcon.setOnClickListener {
      StatUtils.recordEvent(this, "mainpg.robbingbtn click")
      newOrderText.visibility = View.GONE
      prefs.edit().putBoolean("show_market_hint", false).apply()
      OrderMarketActivity.start(this, unfinishOrderNum)
    }
    tipView = findViewById<View>(R.id.tv_tip) as TipView
  }

  private fun initEmpty() {

  }


  private fun setupRecycler() {
    // While the list is dragged the floating ball is hidden; on release its automatic hiding is
    // scheduled.
    mDragLayout.setDragListener { event ->
      when (event) {
        SFDragLayout.DragEvent.Drag -> suspendBallView.hideBall()
        SFDragLayout.DragEvent.Release -> suspendBallView.scheduleAutoHide()
        else -> {
        }
      }
    }
    val layoutManager = LinearLayoutManager(this)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    mRecyclerView.layoutManager = layoutManager
    // Only pull-to-refresh is on. A refresh asks for the order list, and the spinner stops in
    // onUnfinishOrderLoad or onUnfinishOrderLoadFail.
    mSmartRefreshLayout.setEnableLoadMore(false)
    mSmartRefreshLayout.setEnableRefresh(true)
    mSmartRefreshLayout.setRefreshHeader(com.evrario.ui.smartrefresh.layout.header.RotateLoadingHeader(this).apply {
      setImageResource(R.drawable.loading_rotate_circle)
      setLoadingAnimation(AnimationUtils.loadAnimation(this@HomeActivity, R.anim.refresh_loading_rotate))
    })
    mSmartRefreshLayout.setOnRefreshListener(object : com.evrario.ui.smartrefresh.layout.listener.OnRefreshListener {
      override fun onRefresh(refreshLayout: com.evrario.ui.smartrefresh.layout.api.RefreshLayout) {
        StatUtils.recordEvent(this@HomeActivity,"mainpg.refresh click")
        OrderListManager.getInstance().updateOrderList()
      }
    })

    mRecyclerView.setOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        // Once the list is idle the ball shows again, with its automatic hiding scheduled. Any
        // other scroll state hides and dims it.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          suspendBallView.scheduleAutoHide()
          suspendBallView.showBall()
        } else {
          suspendBallView.hideBall()
          suspendBallView.dimBall()
        }
      }
    })
    // RecyclerItemTypeResolver picks the view type: 1 task card, 2 empty state, 3 error retry, 4
    // end text, 5 rider advice.
    orderAdapter = object : MultiTypeAdapter<Any>(this, RecyclerItemTypeResolver()) {
      override fun bindItem(holder: CommonViewHolder, model: Any, viewType: Int, position: Int) {
        // The tag is cleared on each bind, so nothing left from a recycled holder's earlier item
        // remains.
        holder.itemView.setTag(null)
        when (viewType) {
          1 -> {
            val cardView = holder.findView<View>(R.id.orderTaskCardView) as OrderTaskCardView
            model.let { if (model is OrderTaskCardModel) cardView.bindTaskCard(model) }
          }
          2 -> {
            val tvEmpty = holder.findView<View>(R.id.tv_empty) as TextView
            val imgEmpty = holder.findView<View>(R.id.img_empty) as ImageView
            if (model is MenuBean) {
              tvEmpty.text = model.title
              imgEmpty.setImageResource(model.resImgId)
            }
          }
          3 -> {
            val btnRetry = holder.findView<View>(R.id.base_error_btn_text) as TextView
            // Retry calls autoRefresh, which goes through the same refresh listener as a manual
            // pull.
            btnRetry.setOnClickListener { mSmartRefreshLayout.autoRefresh() }
          }
          4 -> {
            // This is an unchecked cast: a non-EndBean model with type 4 would throw
            // ClassCastException.
            val endBean = model as EndBean
            val endText = holder.findView<View>(R.id.end_view_text) as TextView
            endText.text = endBean.content
          }
          5 -> {
            if (model is OrderlistModel.Data) {
              val adviseNameText: TextView = holder.findView<View>(R.id.rider_advise_name_text) as TextView
              val mapText: TextView = holder.findView<View>(R.id.rider_map_text) as TextView
              val adviseTipText: TextView = holder.findView<View>(R.id.rider_advise_tip_text) as TextView
              // Shows the heat-map guidance: text, colour, top drawable and a click that opens the
              // heat map.
              if ("1" == model.is_show_emptyrunguide) {
                adviseNameText.text = getString(R.string.no_orders)
                adviseNameText.setTextColor(resources.getColor(R.color.color_333333))
                adviseNameText.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.image_empty_heatmap, 0, 0)
                adviseTipText.text = getString(R.string.order_heat_map_tip)
                mapText.visibility = View.VISIBLE
                adviseNameText.setOnClickListener {
                  StatUtils.recordEvent(this@HomeActivity,"mainpg.relitubtn click")
                  HeatMapActivity.start(this@HomeActivity)
                }
              }
              // Runs after the guidance branch, so it wins when both apply. For example, a flag of
              // "1" with shop_order_num 3 ends with the shop text "…3…", the map link hidden and a
              // no-op click.
              if (model.shop_order_num > 0) {
                adviseNameText.setOnClickListener(NoOpClickListener)
                adviseNameText.setTextColor(resources.getColor(R.color.color_E7091D))
                adviseNameText.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.icon_image_empty_work, 0, 0)
                if (shopOrderText == null) {
                  shopOrderText = SpannableStringBuilder()
                }
                if (numberSpan == null) {
                  numberSpan = ForegroundColorSpan(resources.getColor(R.color.color_666666))
                }
                if (labelSpan == null) {
                  labelSpan = ForegroundColorSpan(resources.getColor(R.color.color_666666))
                }
                // The shared builder and both span objects are reused across binds, so text and
                // spans are cleared before each rebuild.
                shopOrderText!!.clear()
                shopOrderText!!.clearSpans()
                shopOrderText!!.append("当前店里有 ")
                shopOrderText!!.setSpan(numberSpan, 0, shopOrderText!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                shopOrderText!!.append(model.shop_order_num.toString())
                val numberEnd = shopOrderText!!.length
                shopOrderText!!.append(" 单未分配")
                shopOrderText!!.setSpan(labelSpan, numberEnd, shopOrderText!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                adviseNameText.text = shopOrderText
                mapText.visibility = View.GONE
                adviseTipText.text = "请迅速回店"
              }
              // The map link's click is set on every type-5 bind, whichever branch ran.
              mapText.setOnClickListener {
                StatUtils.recordEvent(this@HomeActivity,"mainpg.relitubtn click")
                HeatMapActivity.start(this@HomeActivity)
              }
            }
          }
        }
      }
    }
    mRecyclerView.setAdapter(orderAdapter)
  }

  private fun refreshOrders() {
    // Results come back asynchronously through onUnfinishOrderLoad or onUnfinishOrderLoadFail.
    OrderListManager.getInstance().updateOrderList()
  }

  /**
   * Receives bus events once registerListeners has run. Only LOGOUT acts, by finishing the screen.
   */
  @Subscribe
  override fun OnEvent(event: AppEvent?) {
    if (event == null) return
    when (event.type) {
      AppEvent.EventType.LOGOUT -> finish()
      else -> {}
    }
  }

  /**
   * For state 3, a one-button dialog appears only when a positive rest expiry is configured. It
   * shows the current server time plus that amount, formatted as hour and minute.
   */
  override fun onRiderWorkStateChanged(state: Int) {
    if (3 == state) {
      val info = RiderManager.getInstance().riderInfoModel
      info?.config?.rider_rest_expire_time?.takeIf { it > 0 }?.let {
        DialogHelper.showSingleButtonDialog(this,
            "您已开始【小休】，将于" + OrderTimeHelper.formatHourMinute(OrderTimeHelper.getCurrentServerTime() + it) + "自动恢复上岗", "我知道了",
            R.color.color_333333, DismissDialogClickListener).show()
      }
    }
    // Location upload is dropped only when the state is neither 1 nor 3 and both order counts are
    // zero or less. For example, state 2 with no orders unregisters, while state 2 with one
    // unfinished order registers again.
    if (1 != state && 3 != state && unfinishOrderNum <= 0 && confirmOrderNum <= 0) {
      LocationUploadManager.getInstance().unRegisterUploadPosition()
    } else {
      LocationUploadManager.getInstance().registerUploadPosition()
    }
    menuPopup?.dismiss()
  }

  override fun onErrorResponse(model: MotherModel<String>?) {
    if (model == null) return
    // One specific errno gets a two-button dialog. Its first button opens CollectPaymentActivity,
    // and its second closes the drawer if it is open. Both dismiss the popup.
    if (model.errno == 130002) {
      DialogHelper.showDualButtonDialog(this, "", model.errmsg, "去缴纳", R.color.color_E7091D, "暂不缴纳",
          DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            menuPopup?.dismiss()
            CollectPaymentActivity.start(this@HomeActivity)
          },
          DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            menuPopup?.dismiss()

            if (drawerLayout.isDrawerOpen(menuContainerCl)) drawerLayout.closeDrawer(menuContainerCl)
          }).show()
    } else {
      // Every other error shows errmsg as a toast when it is present and closes the status popup.
      if (model.errmsg != null) {
        ToastManager.getInstance().showToast(model.errmsg)
      }
      menuPopup?.dismiss()
    }
  }

  override fun onShunShouBindResult(data: MotherModel<ShunShouFunModel>) {
    // Acts only on errno 0 with data present, and shows a dialog only when bind_url is non-empty.
    if (data.data == null || data.errno != 0) return
    if (!TextUtils.isEmpty(data.data!!.bind_url)) {
      // Any earlier dialog is dismissed and a new one is built for the current result.
      shunShouDialog?.dismiss()
      // The confirm button opens ShunShouFuActivity with the returned URL. Its result comes back
      // in onActivityResult under ShunShouFuActivity.REQUEST_CODE.
      shunShouDialog = DialogHelper.showUpgradeDialog(this, "您未绑定顺手付账户，薪酬无法发放，请立即绑定", "立即绑定", R.color.color_e7091d, "取消", DialogInterface.OnClickListener { dialog, which ->
        ShunShouFuActivity.start(this@HomeActivity, data.data!!.bind_url)
        dialog.dismiss()
      }, DismissDialogOnClickListener)
      // BackKeyDismissListener handles key events on the dialog.
      shunShouDialog?.setOnKeyListener(BackKeyDismissListener)
      shunShouDialog?.show()
    }
  }


  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // OrderOperateHelper is checked first, and if it takes the result, no other branch runs.
    if (OrderOperateHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {

    } else if (requestCode == ShunShouFuActivity.REQUEST_CODE) {//顺手付绑定成功
      if (data != null && !isFinishing) {
        // A bind success with data clears ssf, so the request-code-100 branch no longer reloads
        // the bind URL.
        ssf = ""
        DialogHelper.showSingleButtonDialog(
            this,
            "您已成功绑定，各项收支及提现请在顺手付APP查看",
            "我知道了",
            0,
            DismissDialogOnClickListener
        ).show()
      }
    } else if (requestCode == 100) {//顺手付绑定
      if (!isFinishing) {
        // For request code 100, a missing result finishes the home screen. Otherwise bindUrl is
        // reset so a later rider update can open the agreement again, and ssf "1" triggers a new
        // bind request.
        if (data == null) {
          finish()
          return
        }
        bindUrl = ""
        if (!TextUtils.isEmpty(ssf) && "1" == ssf && presenter != null) {
          presenter!!.loadBindUrl()
        }
      }
    } else if (requestCode == 188) {
      if (data != null) {
        // Request code 188 passes the returned data to openFromScan, and 189 opens
        // MyArrangeActivity. Both need non-null data.
        openFromScan(this, data)
      }
    } else if (requestCode == 189) {
      if (data != null) {
        MyArrangeActivity.start(this)
      }
    }
  }

  override fun onAnnouncementUpdated(newestAnnouncement: AnnouncementModel.Announce?) {
    // Padding is updated after the tip view changes, because it depends on the tip view's
    // visibility.
    updateAnnouncement(newestAnnouncement)
    updateRecyclerPadding()
  }

  override fun onBackPressed() {
    // An open drawer is closed first. Otherwise the screen finishes directly instead of going
    // through the default back handling.
    if (drawerLayout != null && menuContainerCl != null && menuContainerCl.layoutParams != null) {
      if (drawerLayout.isDrawerOpen(menuContainerCl)) {
        drawerLayout.closeDrawer(menuContainerCl)
        return
      }
    }
    finish()
  }

  override fun onConfirmOrderLoad(newConfirmOrderNum: Int, confirmOrderPool: ConcurrentHashMap<String, MutableList<Order>>) {
    if (tipView != null) {
      // Runs updateCreditTip, since the credit notice comes from OrderListManager alongside the
      // confirm data.
      updateCreditTip()
    }
    this.confirmOrderNum = newConfirmOrderNum
    // Location upload is dropped only when both order counts are zero and riderState equals 2.
    if (unfinishOrderNum == 0 && confirmOrderNum == 0 && RiderManager.getInstance().riderState == 2) {
      LocationUploadManager.getInstance().unRegisterUploadPosition()
    }
    // With a positive count, the ball shows the number and opens GlobalOrderActivity on tap.
    // GlobalOrderActivity.start is also called on every such load.
    if (newConfirmOrderNum > 0) {
      suspendBallView.setOnClickListener(object: View.OnClickListener{
        override fun onClick(p0: View?) {
          StatUtils.recordEvent(this@HomeActivity,"mainpg.deal click")
          GlobalOrderActivity.start()
        }
      })
      suspendBallView.visibility = View.VISIBLE
      suspendBallView.setCount(newConfirmOrderNum)
      GlobalOrderActivity.start()
    } else {
      // With a count of zero or less, the ball stops animating, hides and loses its click handler.
      suspendBallView.clearAnimation()
      suspendBallView.visibility = View.GONE
      suspendBallView.setOnClickListener(null)
    }
  }

  override fun onConfirmOrderLoadFail() {

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate, because everything below, including showGuide and click handlers,
    // reads prefs.
    prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    super.onCreate(savedInstanceState)
    // If rider info is loaded and its approval status is not Passed, the market screen opens with
    // count 0, but setup of this screen still continues.
    RiderManager.getInstance().loadRiderInfo()
    val riderInfo = RiderManager.getInstance().riderInfoModel
    if (riderInfo != null) {
      val state = RiderStatusMapper.toApproveStatus(riderInfo)
      if (state != ApproveStatus.Passed) {
        OrderMarketActivity.start(this, 0)
      }
    }

    UpgradeManager.getInstance().onCreate()
    // The layout must be set before showGuide and bindViews, since both look up its views.
    setContentView(R.layout.activity_home)

    showGuide()

    drawerLayout = findViewById<View>(R.id.drawerlayout) as DrawerLayout
    drawerLayout.setScrimColor(resources.getColor(R.color.color_000000_alpha_40))
    drawerLayout.addDrawerListener(RiderInfoDrawerListener())
    bindViews()
    initEmpty()
    // setupRecycler runs before loadRiderData registers listeners, so orderAdapter already exists
    // when onUnfinishOrderLoad unwraps it.
    setupRecycler()
    setupMenu()

    loadRiderData()
    // handleIntent runs last, after rider data and listeners are in place.
    handleIntent()
  }

  /**
   * Removes each registration made in registerListeners, stops GlobalOrderActivity, and cancels
   * requests tagged with this class's name.
   */
  override fun onDestroy() {
    OrderListManager.getInstance().removeOrderListUnfinishListener(this)
    OrderListManager.getInstance().removeOrderListConfirmListener(this)
    RiderManager.getInstance().removeListener(this)
    AnnouncementManager.getInstance().removeListener(this)
    BusMessageManager.getInstance().unRegisterObserver(this)
    GlobalOrderActivity.stop()
    UpgradeActivity.clearAppContext()

    pendingIds.clear()
    presenter?.onDestroy()
    RequestManager.getInstance().cancelByTag(javaClass.name)
    super.onDestroy()
    OvertimeNotifier.getInstance().removeListener(guideListener)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent is called first, so handleIntent reads the new intent's extras rather than the
    // ones from launch.
    this.setIntent(intent)
    handleIntent()
  }

  override fun onResume() {
    super.onResume()
    // Each resume requests new messages, registers push and asks for an updated rider profile.
    NewMsgManager.getInstance().requestMsg()
    MixPushManager.register(applicationContext)
    RiderManager.getInstance().updateRiderInfo()
  }

  override fun onRiderInfoChange(model: RiderInfoModel) {
    // A rider-info change only reloads the order list. The screen is redrawn when that list
    // arrives.
    OrderListManager.getInstance().updateOrderList()
  }

  /**
   * The menu is rebuilt from all nine entries on each update. Entries whose data is missing are
   * removed: insurance unless the flag is "1", and the exam, reward, invite and training entries
   * when their URL is null or empty.
   */
  override fun onRiderInfoUpdate(model: RiderInfoModel) {
    orderAdapter?.notifyDataSetChanged()
    val scanItem = MenuItem.ScanItem(::handleMenuItem)
    val examItem = MenuItem.ExamItem(::handleMenuItem)
    val rewardItem = MenuItem.RewardItem(::handleMenuItem)
    val inviteItem = MenuItem.InviteItem(::handleMenuItem)
    val insureItem = MenuItem.InsureItem(::handleMenuItem)
    val depositItem = MenuItem.DepositItem(::handleMenuItem)
    val creditItem = MenuItem.CreditItem(::handleMenuItem)
    val trainingItem = MenuItem.TrainingItem(::handleMenuItem)
    val settingItem = MenuItem.SettingItem(::handleMenuItem)
    val menuItems = arrayListOf<MenuItem>(scanItem, examItem, rewardItem, inviteItem, insureItem, depositItem, creditItem, trainingItem, settingItem)

    if ("1" != model.is_need_buy_insurance) {
      menuItems.remove(insureItem)
    }
    if (model.rider_exam_url.isNullOrEmpty()) {
      menuItems.remove(examItem)
    }
    if (model.rider_recommend_url.isNullOrEmpty()) {
      menuItems.remove(rewardItem)
    }
    if (model.recommend_user_h5_url.isNullOrEmpty()) {
      menuItems.remove(inviteItem)
    }
    if (model.training_h5_url.isNullOrEmpty()) {
      menuItems.remove(trainingItem)
    }
    (menuBottomSheetItemRv.adapter as MenuAdapter).setItems(menuItems)
    // 签约连接，显示共享协议弹框
    if (TextUtils.isEmpty(bindUrl) && (!TextUtils.isEmpty(model.bind_settlement_supplier_url) || !TextUtils.isEmpty(model.sign_net_agreement_url))) {
      // The agreement takes priority when bindUrl is empty and either URL is set. The presenter's
      // bind request is made only when the agreement is not opened and ssf_bind_alert is "1".
      if (!TextUtils.isEmpty(model.ssf_bind_alert)) {
        // ssf takes the alert value, so a later result with request code 100 reloads the bind URL
        // when that value is "1".
        ssf = model.ssf_bind_alert
      }
      // bind_settlement_supplier_url is preferred, and a null pick is stored as an empty string.
      bindUrl = (if (!TextUtils.isEmpty(model.bind_settlement_supplier_url)) model.bind_settlement_supplier_url else model.sign_net_agreement_url) ?: ""
      SupplierAgreementActivity.start(this)
    } else if (!TextUtils.isEmpty(model.ssf_bind_alert) && "1" == model.ssf_bind_alert && presenter != null) {
      presenter!!.loadBindUrl()
    }

    if (pendingTips == null) {
      pendingTips = ArrayList()
    }
    pendingTips!!.clear()
    if (hiddenTips == null) {
      hiddenTips = ArrayList()
    }
    hiddenTips!!.clear()

    // Each of the three notices follows the same rule. A non-empty notice not yet shown is queued
    // with its cached tip, built on first use. An empty notice queues its existing cached tip for
    // removal. A notice already shown is left alone.
    if (!TextUtils.isEmpty(model.insure_notice_str) && !tipView.containsMessage(model.insure_notice_str)) {
      if (insuranceTip == null) {
        insuranceTip = createTip(model.insure_notice_str, HomeTipLevel.INSURANCE, View.OnClickListener {
          InsuranceActivity.start(this)
        })
      }
      insuranceTip!!.text = model.insure_notice_str
      pendingTips!!.add(insuranceTip!!)
    } else if (TextUtils.isEmpty(model.insure_notice_str) && insuranceTip != null) {
      hiddenTips!!.add(insuranceTip!!)
    }

    if (!TextUtils.isEmpty(model.credit_notice_str) && !tipView.containsMessage(model.credit_notice_str)) {
      if (creditTip == null) {
        creditTip = createTip(model.credit_notice_str, HomeTipLevel.CREDIT, View.OnClickListener {
          CollectPaymentActivity.start(this)
        })
      }
      creditTip!!.text = model.credit_notice_str
      pendingTips!!.add(creditTip!!)
    } else if (TextUtils.isEmpty(model.credit_notice_str) && creditTip != null) {
      hiddenTips!!.add(creditTip!!)
    }

    if (!TextUtils.isEmpty(model.deposit_notice_str) && !tipView.containsMessage(model.deposit_notice_str)) {
      if (depositTip == null) {
        depositTip = createTip(model.deposit_notice_str, HomeTipLevel.DEPOSIT, View.OnClickListener {
          DepositActivity.start(this)
        })
      }
      depositTip!!.text = model.deposit_notice_str
      pendingTips!!.add(depositTip!!)
    } else if (TextUtils.isEmpty(model.deposit_notice_str) && depositTip != null) {
      hiddenTips!!.add(depositTip!!)
    }

    // Removals are applied before new tips are enqueued, and either call is skipped when its list
    // is empty.
    if (hiddenTips != null && hiddenTips!!.size > 0) {
      tipView.removeTips(hiddenTips!!)
    }
    if (pendingTips != null && pendingTips!!.size > 0) {
      tipView.enqueueTips(pendingTips!!)
    }

    // After the tips, the status label, order button, drawer profile and list padding are redrawn.
    updateWorkStatus()
    updateOrderButton()
    refreshRiderInfo()
    updateRecyclerPadding()
  }

  override fun onStop() {
    super.onStop()
    // The drawer is closed and the sheet collapsed on stop, so the screen comes back in its closed
    // state.
    if (drawerLayout.isDrawerOpen(menuContainerCl)) {
      drawerLayout.closeDrawer(menuContainerCl)
    }
    menuBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
  }

  override fun onUnfinishOrderLoad(orderList: List<Any>, unfinishOrderNum: Int) {
    // Stops the pull-to-refresh spinner first. The parameter shadows the field, hence the explicit
    // this.
    mSmartRefreshLayout.finishRefresh()
    this.unfinishGroupList = orderList
    this.unfinishOrderNum = unfinishOrderNum

    // Location upload is dropped only when both counts are zero and riderState equals 2.
    if (unfinishOrderNum == 0 && confirmOrderNum == 0 && RiderManager.getInstance().riderState == 2) {
      LocationUploadManager.getInstance().unRegisterUploadPosition()
    }
    orderAdapter!!.setItems(orderList)
    // Order count label built from the new count, followed by the button, badge and padding
    // updates that depend on it.
    orderNumText.text = "共 $unfinishOrderNum 单"
    updateOrderButton()
    updateGrabOrderHint()
    updateRecyclerPadding()
  }

  override fun onUnfinishOrderLoadFail() {
    mSmartRefreshLayout.finishRefresh()
    if (orderAdapter != null) {
      // Replaces the whole list with a single ErrorBean row, dropping the orders shown before. The
      // credit tip is refreshed as well.
      val items = ArrayList<Any>()
      items.add(ErrorBean())
      orderAdapter!!.setItems(items)
    }
    if (tipView != null) {
      updateCreditTip()
    }
  }

  private fun loadRiderData() {
    // Uses the cached model, or loads it when none is cached. If both are null, the rider is
    // logged out and no listeners are registered.
    val riderInfoModel = RiderManager.getInstance().riderInfoModel ?: RiderManager.getInstance().loadRiderInfo()

    if (riderInfoModel == null) {
      LoginManager.getInstance().logout()
      return
    }
    // Core services, the upgrade context and the foreground service start before listeners are
    // registered and the first redraws and requests run.
    LoginManager.getInstance().startCoreServicesAfterLogin()
    UpgradeActivity.setAppContext(this)
    ForegroundWakeFullService.start(this)
    registerListeners()
    updateWorkStatus()
    updateOrderButton()
    refreshOrders()
    refreshRiderInfo()
    // Two announcement calls are made, loadAnnouncement and then requestAnnouncement; results
    // reach onAnnouncementUpdated.
    AnnouncementManager.getInstance().loadAnnouncement()
    AnnouncementManager.getInstance().requestAnnouncement()
  }

  private fun registerListeners() {
    OrderListManager.getInstance().addOrderListUnfinishListener(this)
    OrderListManager.getInstance().addOrderListConfirmListener(this)
    RiderManager.getInstance().addListener(this)
    AnnouncementManager.getInstance().addListener(this)
    BusMessageManager.getInstance().registerObserver(this)
  }

  private fun updateWorkStatus() {
    // Returns when no rider info is loaded. Any status other than the three mapped ones also
    // returns, leaving the previous label.
    val riderInfo = RiderManager.getInstance().riderInfoModel ?: return
    val status = RiderStatusMapper.toWorkStatus(riderInfo)
    val workString = when (status) {
      WorkStatus.Working -> "在岗"
      WorkStatus.LittleRest -> "小休"
      WorkStatus.OffLine -> "离岗"
      else -> return
    }
    zhudianIcon.text = workString
  }

  private fun updateOrderButton() {
    // 1、判断是否是驻店骑士
    if (RiderManager.getInstance().isZhudianRider) {
      // For shop-stationed riders the view is made visible here, and each branch below may hide it
      // again.
      mOrderStatusView.visibility = View.VISIBLE
      mOrderStatusView.setRefreshData(UpdateRiderAndOrdersCallback)
      val acceptCount = OrderListManager.getInstance().getAcceptCount()
      val arrivedCount = OrderListManager.getInstance().getArrivedCount()
      val transferCount = OrderListManager.getInstance().getTransferCount()

      // 判断是否在店内
      if (RiderManager.getInstance().isInShop) {
        mOrderStatusView.visibility = if (RiderManager.getInstance().isShopUI) View.VISIBLE else View.GONE
        // Counts of accepted, arrived and transferred orders added together. For example, 4
        // unfinished with a total of 0 selects delivery, while a total of 2 selects pickup and
        // shows 2.
        val totalPrepareCount = acceptCount + arrivedCount + transferCount
        if (unfinishOrderNum > 0 && totalPrepareCount == 0) {
          // 进入送货模式
          mOrderStatusView.setStatus(OrderStatusBtnView.SlideStage.BeganToDelivery)
        } else {
          // 进入取货检查模式
          mOrderStatusView.setStatus(OrderStatusBtnView.SlideStage.ToTakeGoods)
          mOrderStatusView.showToTakeGoods(totalPrepareCount)
        }
      } else if (!RiderManager.getInstance().isShopUI) {
        // Outside the shop without the shop UI, the button is hidden; with the shop UI, it shows
        // the begin-accept stage.
        mOrderStatusView.visibility = View.GONE
      } else {
        // 不在店内模式按钮(开始接单、接单中、开始配送)
        mOrderStatusView.visibility = View.VISIBLE
        mOrderStatusView.setStatus(OrderStatusBtnView.SlideStage.BeginAccept)
      }
    } else {
      mOrderStatusView.visibility = View.GONE// 非驻店骑士隐藏
    }
    // Always runs at the end, because the background depends on isShopUI and unfinishOrderNum.
    updateBackground()
  }

  private fun setupBottomSheet() {
    menuBottomSheet = BottomSheetBehavior.from(menuBottomSheetContainerLin)

    menuBottonSheetExpandCollapseArrowIv.setOnClickListener(object : View.OnClickListener{
      override fun onClick(view: View?) {
        // The arrow toggles the sheet between expanded and collapsed. Any other state counts as
        // not expanded and so expands.
        if (menuBottomSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
          menuBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
          menuBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        }
      }
    })

    menuBottomSheet.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
      override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // The name and skill icons fade only while the sheet's top is above the header shadow's
        // top. For example, a shadow top of 400 and a sheet top of 200 give an alpha of 0.5.
        if (menuHeaderShadowIv.top > bottomSheet.top) {
          var labelAlpha = (1f * bottomSheet.top / menuHeaderShadowIv.top)
          userNameTextTv.alpha = labelAlpha
          menuRiderSkillFlagContainerLin.alpha = labelAlpha
        }
        // slideOffset runs from 0 when collapsed to 1 when expanded, so the main entries fade out
        // as the sheet rises.
        menuMainItemEntryContainerLin.alpha = 1 - slideOffset
      }

      override fun onStateChanged(bottomSheet: View, newState: Int) {
        menuBottonSheetExpandCollapseArrowIv.setImageResource(
          when(newState) {
            BottomSheetBehavior.STATE_EXPANDED -> R.drawable.icon_sidebar_collapse_triangle
            // On collapse, both alphas are reset to 1, since onSlide stops writing them once the
            // sheet drops below the shadow and could leave a partial value.
            BottomSheetBehavior.STATE_COLLAPSED -> {
              userNameTextTv.alpha = 1f
              menuRiderSkillFlagContainerLin.alpha = 1f
              R.drawable.icon_sidebar_more_triangle
            }
            else -> R.drawable.icon_sidebar_more_triangle
          }
        )
      }
    })
  }
}
