/*
 * Shows the exception-report menu for one order, which arrives as the Serializable extra "order".
 * Four rows each send a check request for that order: on errno 0 the matching follow-up screen
 * opens, otherwise a toast appears. A config request fills mSlowLayout with numbered lines and
 * ticks the lines whose item_check is 1. It runs once at start with a loading indicator and again
 * on each pull-to-refresh without one. The virtual-number row fetches the customer's real number
 * and offers to dial it, and an AppEvent of the close type finishes this screen.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.models.EleExceptConfigModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.RealPhoneModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.CheckContactFailedTask
import com.solrodor.knight.order.task.CheckLocationAdjustTask
import com.solrodor.knight.order.task.CheckLocationChangeTask
import com.solrodor.knight.order.task.CheckTooSlowTask
import com.solrodor.knight.order.task.EleExceptionConfigTask
import com.solrodor.knight.order.task.EleVirtualPhoneFailedTask
import com.solrodor.util.DensityUtils
import com.solrodor.util.DialUtils
import com.evrario.ui.smartrefresh.layout.api.RefreshLayout
import com.evrario.ui.smartrefresh.layout.header.RotateLoadingHeader
import com.evrario.ui.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_order_eleme_exception.*
import org.greenrobot.eventbus.Subscribe

class OrderElemeExceptionActivity : BaseTitleActivity<LifecycleCallback>() {

  lateinit var mRlTooSlow: RelativeLayout
  lateinit var mRlContactFail: RelativeLayout
  lateinit var mRlAddressChange: RelativeLayout
  lateinit var mRlAddressOffset: RelativeLayout
  lateinit var mSlowLayout: LinearLayout
  lateinit var mRlVirtualNumber: RelativeLayout
  /**
   * Set only in initData from the intent extra; every click handler and refresh reads it, so the
   * cast there throws if the extra is missing or of another type.
   */
  lateinit var mOrder: Order

  override fun getLayoutId(): Int {
    return R.layout.activity_order_eleme_exception
  }

  override fun createPresenter(): LifecycleCallback? {
    return null
  }

  /**
   * The views are bound and mOrder is read before any listener is attached or the first config
   * load starts, because all of them use these fields.
   */
  override fun initData() {
    title_layout.setTitle("上报异常")
    title_layout.setLeftTextBg(R.drawable.navbar_icon_close)
    mRlTooSlow = findViewById(R.id.rl_too_slow)
    mRlContactFail = findViewById(R.id.rl_contact_fail)
    mRlAddressChange = findViewById(R.id.rl_address_change)
    mRlAddressOffset = findViewById(R.id.rl_address_offset)
    mSlowLayout = findViewById(R.id.slow_layout)
    mRlVirtualNumber = findViewById(R.id.rl_virtual_number)
    mOrder = intent.getSerializableExtra("order") as Order
    // onStart shows the loading dialog and both onsuccess and onfailure dismiss it. A null
    // response gives a fixed toast, a nonzero errno shows the server's errmsg, and errno 0 opens
    // the image upload screen for this order.
    mRlTooSlow.setOnClickListener {
      RequestManager.getInstance().send(
          CheckTooSlowTask(mOrder.order_id, mOrder.order_status.toString(), mOrder.delivery_type ?: "")
      ).enqueue(object : KnightOnSubscriberListener<Boolean>() {
        override fun onStart() {
          super.onStart()
          showLoadingDialog()
        }

        override fun onsuccess(response: MotherModel<Boolean>?) {
          if (response == null) {
            ToastManager.getInstance().show("无法上报")
          } else if (response.errno != 0) {
            ToastManager.getInstance().show(response?.errmsg)
          } else if (response.errno == 0) {
            ExceptionElemeImageUploadActivity.start(this@OrderElemeExceptionActivity, mOrder)
          }
          dismissLoadingDialog()
        }

        override fun onfailure(t: Throwable?) {
          ToastManager.getInstance().show("数据异常，无法上报")
          dismissLoadingDialog()
        }
      })
    }
    // Follows the same request and branch pattern as the row above; only the check task and the
    // screen opened on errno 0 differ.
    mRlContactFail.setOnClickListener {
      RequestManager.getInstance().send(CheckContactFailedTask(
          mOrder.order_id, mOrder.order_status.toString(), mOrder.delivery_type ?: "")
      ).enqueue(object : KnightOnSubscriberListener<Boolean>() {
        override fun onStart() {
          super.onStart()
          showLoadingDialog()
        }

        override fun onsuccess(response: MotherModel<Boolean>?) {
          if (response == null) {
            ToastManager.getInstance().show("无法上报")
          } else if (response.errno != 0) {
            ToastManager.getInstance().show(response?.errmsg)
          } else if (response.errno == 0) {
            ExceptionElemeContackfailActivity.start(this@OrderElemeExceptionActivity, mOrder)
          }
          dismissLoadingDialog()
        }

        override fun onfailure(t: Throwable?) {
          ToastManager.getInstance().show("数据异常，无法上报")
          dismissLoadingDialog()
        }
      })
    }
    // Follows the same pattern; errno 0 opens the address-fix screen.
    mRlAddressChange.setOnClickListener {
      RequestManager.getInstance().send(CheckLocationChangeTask(
          mOrder.order_id, mOrder.order_status.toString(), mOrder.delivery_type ?: "")
      ).enqueue(object : KnightOnSubscriberListener<Boolean>() {
        override fun onStart() {
          super.onStart()
          showLoadingDialog()
        }

        override fun onsuccess(response: MotherModel<Boolean>?) {
          if (response == null) {
            ToastManager.getInstance().show("无法上报")
          } else if (response.errno != 0) {
            ToastManager.getInstance().show(response?.errmsg)
          } else if (response.errno == 0) {
            OrderEleFixAddressActivity.start(this@OrderElemeExceptionActivity, mOrder)
          }
          dismissLoadingDialog()
        }

        override fun onfailure(t: Throwable?) {
          ToastManager.getInstance().show("数据异常，无法上报")
          dismissLoadingDialog()
        }
      })
    }
    // Follows the same pattern; errno 0 opens the location-correct screen.
    mRlAddressOffset.setOnClickListener {
      RequestManager.getInstance().send(CheckLocationAdjustTask(
          mOrder.order_id, mOrder.order_status.toString(), mOrder.delivery_type ?: "")
      ).enqueue(object : KnightOnSubscriberListener<Boolean>() {
        override fun onStart() {
          super.onStart()
          showLoadingDialog()
        }

        override fun onsuccess(response: MotherModel<Boolean>?) {
          if (response == null) {
            ToastManager.getInstance().show("无法上报")
          } else if (response.errno != 0) {
            ToastManager.getInstance().show(response?.errmsg)
          } else if (response.errno == 0) {
            LocationCorrectActivity.start(this@OrderElemeExceptionActivity, mOrder)
          }
          dismissLoadingDialog()
        }

        override fun onfailure(t: Throwable?) {
          ToastManager.getInstance().show("数据异常，无法上报")
          dismissLoadingDialog()
        }
      })
    }

    mRlVirtualNumber.setOnClickListener(VirtualNumberClickListener())
    // The first load shows the listener's loading indicator, while pull-to-refresh passes false
    // because the refresh header already shows progress.
    loadExceptionConfig(mOrder.order_id, true)


    //下拉刷新
    mSmartRefreshLayout.setRefreshHeader(RotateLoadingHeader(this).apply {
      setImageResource(R.drawable.loading_rotate_circle)
      setLoadingAnimation(AnimationUtils.loadAnimation(this@OrderElemeExceptionActivity, R.anim.refresh_loading_rotate))
    })
    mSmartRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
      override fun onRefresh(refreshLayout: RefreshLayout) {
        loadExceptionConfig(mOrder.order_id, false)
      }
    })
  }

  /**
   * Sends order_id as a form parameter, or an empty string when the id is null. Only the first
   * entry of shop_exception_list is rendered; any later entries are ignored.
   */
  private fun loadExceptionConfig(orderId: String?, showLoading: Boolean) {
    val task = EleExceptionConfigTask()
    task.TAG = javaClass.name
    task.formParams.put("order_id", orderId ?: "")
    val callback = object : KnightOnSubscriberListener<EleExceptConfigModel>(this) {
      override fun onfailure(t: Throwable?) {
        mSmartRefreshLayout.finishRefresh()
      }

      override fun onsuccess(response: MotherModel<EleExceptConfigModel>?) {
        // finishRefresh runs before the early return, so the refresh header stops even when the
        // screen is closing or the response is null.
        mSmartRefreshLayout.finishRefresh()
        // Skips view updates once the activity is finishing.
        if (isFinishing || response == null) return
        response.data?.shop_exception_list?.let {
          if (it.isNotEmpty()) {
            it[0].items?.let {
              val items = it
              if (it.isNotEmpty()) {
                // The old rows are cleared only when the new item list is non-empty, so a missing
                // or empty list leaves the previous rows on screen.
                mSlowLayout.removeAllViews()
                // Each row has a fixed height of 17dp converted to pixels, and its width wraps the
                // text.
                val marin = DensityUtils.dpToPx(this@OrderElemeExceptionActivity, 17f)
                for (index in 0 until items.size) {
                  val item = items[index]
                  val view: TextView = View.inflate(this@OrderElemeExceptionActivity, R.layout.item_ele_except_shop_view, null) as TextView
                  val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, marin)
                  // Numbering is one-based: the item at index 0 with desc "A" is shown as "1、A".
                  view.text = "${index + 1}、${item.item_desc}"
                  // Only item_check == 1 marks a row selected and puts the tick icon on its right;
                  // any other value, including null, leaves it unselected with no icon.
                  view.isSelected = 1 == item.item_check
                  if (1 == item.item_check) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0)
                  } else {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                  }
                  mSlowLayout.addView(view, lp)
                }
              }
            }
          }
        }
      }
    }
    // Decides whether the listener built with this activity shows its own loading indicator for
    // this request.
    callback.setShowLoading(showLoading)
    RequestManager.getInstance().send(task).enqueue(callback)
  }


  companion object {
    /**
     * The key "order" must match the one read in initData, and the order must be Serializable for
     * putExtra to accept it.
     */
    fun start(activity: Activity, order: Order) {
      val intent = Intent(activity, OrderElemeExceptionActivity::class.java)
      intent.putExtra("order", order)
      activity.startActivity(intent)
    }
  }

  /**
   * Called through EventBus. The base handler runs first, a null event or null type returns at
   * once, and only the close type finishes this screen.
   */
  @Subscribe
  override fun OnEvent(appEvent: AppEvent?) {
    super.OnEvent(appEvent)
    when (appEvent?.type ?: return) {
      AppEvent.EventType.ORDERELEMEEXCEPTIONACTIVITY_CLOSE -> {
        finish()
      }
      else -> {
      }
    }
  }

  /**
   * Declared inner so onClick can read mOrder and pass the activity as the callback's context.
   */
  inner class VirtualNumberClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
      val task = EleVirtualPhoneFailedTask()
      task.formParams.put("order_id", mOrder.order_id)
      // Inside this inner class javaClass is the listener's class, not the activity's, so this
      // request is tagged with a different name than the config request.
      task.TAG = javaClass.name
      val callback = VirtualPhoneCallback(this@OrderElemeExceptionActivity)
      RequestManager.getInstance().send(task).enqueue(callback)
    }

    /**
     * Only a non-null response with errno 0 and non-null data shows the dialog; a failure or a
     * nonzero errno leaves the screen unchanged with no message.
     */
    inner class VirtualPhoneCallback(context: Context) : KnightOnSubscriberListener<RealPhoneModel>(context) {
      override fun onfailure(t: Throwable?) {
      }

      override fun onsuccess(response: MotherModel<RealPhoneModel>?) {
        if (isFinishing || response == null) return
        if (response?.errno == 0) {
          response?.data?.let {
            // The confirm button dials the number shown in the message text, and the cancel button
            // only closes the dialog.
            DialogHelper.showDualButtonDialog(
                this@OrderElemeExceptionActivity,
                "顾客真实号码为：${it.real_phone}",
                "联系顾客",
                R.color.color_e7091d,
                getString(R.string.cancel),
                CallDialogClickListener(it),
                DismissClickListener
            ).show()
          }
        }
      }

      /**
       * Keeps the model that was shown in the dialog, so the number that is dialed is the same one
       * the user saw.
       */
      inner class CallDialogClickListener(private val model: RealPhoneModel) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
          dialog?.dismiss()
          // For example, a real_phone of 123 becomes the URI tel:123, which is passed to the
          // dial-intent helper.
          val callPhone = "tel:${model.real_phone}"
          // Any exception thrown while the dial intent is built or started is caught and ignored,
          // so the dialog closes and no call is made.
          try {
            startActivity(DialUtils.createDialIntent(Uri.parse(callPhone)))
          } catch (e: Exception) {
          }
        }
      }
    }
  }

  /**
   * A stateless singleton, so one instance is shared by every dialog that uses it as its dismiss
   * button.
   */
  object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
      dialog?.dismiss()
    }
  }
}
