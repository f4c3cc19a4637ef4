/*
 * Runs app setup once, in the main process only. onCreate stores the context and application in
 * companion fields, starts battery and volume tracking, and raises the music volume when the build
 * flag asks for it. It then initialises location, push, login UI, polling and crash reporting.
 * Lifecycle callbacks count the started activities: the first start reloads messages, uploads
 * monitor data, schedules an order refresh and posts a Foreground event, and a drop back to zero
 * posts Background. The companion object holds shared state that the receiver, observer and
 * callbacks write and other code reads through its aliases.
 */
package com.solrodor.knight

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.provider.Settings
import android.support.multidex.MultiDex
import com.baidu.android.common.util.CommonParam
import com.baidu.crabsdk.CrabSDK
import com.baidu.mobstat.StatService
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.ghostinmatrix.lib_android_shadow.ServiceLauncher
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.AppConfigManager
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.managers.LocationUploadManager
import com.solrodor.knight.managers.MonitorAppManager
import com.solrodor.knight.managers.NewMsgManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.services.DnsService
import com.solrodor.mapsdk.location.MapLocationManager
import com.solrodor.mixpush.core.MixPushManager
import com.solrodor.polling.PollingHelper
import com.solrodor.push.core.util.CoreHolder
import com.solrodor.push.core.util.PushLogger
import com.evrario.pass.core.task.BackgroundTask
import com.evrario.pass.ui.SFPassInitConfig as PassInitConfig
import com.evrario.pass.ui.PassUIConfigBuilder
import com.evrario.pass.ui.PassUIManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class SFKnightApplication : Application() {

	/**
	 * Created on the first registration and reused after that, so a second registerBatteryReceiver
	 * call registers the same receiver object.
	 */
	private var batteryReceiver: BatteryChangedReceiver? = null
	/**
	 * Set by registerVolumeObserver to the observer it registers on the system settings URI.
	 */
	private var volumeObserver: VolumeObserver? = null

	companion object StateAccessor {
		/**
		 * Counts activities between onActivityStarted and onActivityStopped, and 0 means no
		 * activity is visible. Example: start A (0→1), start B (1→2), stop A (2→1). Only the
		 * changes from 0 or to 0 fire bus events.
		 */
		var activityCount: Int = 0
		/**
		 * Assigned in onCreate only in the main process, so reading it or sApplication before
		 * that, or in another process, throws because the lateinit is unset.
		 */
		lateinit var sContext: Context
		lateinit var sApplication: SFKnightApplication
		/**
		 * Last resumed activity. It is cleared only when that same activity is destroyed, so after
		 * a pause it still points to the paused one.
		 */
		var currentActivity: Activity? = null
		var homeActivity: HomeActivity? = null
		/**
		 * The lifecycle callbacks in this class do not update this flag; setForeground does.
		 */
		var appActive: Boolean = true
		var startTime: Long = 0
		/**
		 * Stays 0 until the first battery broadcast carrying a level arrives. The sticky
		 * battery-changed broadcast is normally delivered as soon as the receiver registers.
		 */
		var batteryLevel: Int = 0
		/**
		 * Music stream volume as 0–100. It is first set when the observer is built and refreshed
		 * on each system settings change.
		 */
		var volumePercent: Int = 0
		var initialized: Boolean = false
		var lastRingTime: Long = 0
		private var locationError: Boolean = false
		// Aliases the callers use for the state above.
		val stateAccessor get() = this
		val appContext: Context get() = sContext
		val CONTEXT: Context get() = sContext
		/**
		 * The JvmName keeps this getter from clashing on the JVM with the getContext() function
		 * declared below.
		 */
		@get:JvmName("contextValue") val context: Context get() = sContext
		@JvmStatic fun getContext(): Context = sContext
		fun context(): Context = sContext
		val instance: SFKnightApplication get() = sApplication
		/**
		 * Renamed for the same reason: a plain getter would clash with getApplication() below.
		 */
		@get:JvmName("applicationValue") val application: SFKnightApplication get() = sApplication
		fun getApplication(): SFKnightApplication = sApplication
		val sCurrentActivity: Activity? get() = currentActivity
		/**
		 * Asks LoginManager on every read instead of caching the result.
		 */
		val isLogin: Boolean get() = com.solrodor.knight.managers.LoginManager.instance.tokenExist()
		/**
		 * True whenever the music stream is above 0%, whatever the ringer mode.
		 */
		val isSoundEnabled: Boolean get() = volumePercent > 0
		fun getSoundLevel(): Int = volumePercent
		/**
		 * Renamed so it does not clash with the generated getter of the batteryLevel property.
		 */
		@JvmName("batteryLevelValue") fun getBatteryLevel(): Int = batteryLevel
		fun setForeground(foreground: Boolean) { appActive = foreground }
		fun setLocationError(error: Boolean) { locationError = error }
	}

	/**
	 * Returns at once, and the copy runs later on the BackgroundTask. Any I/O error is printed and
	 * swallowed, and the caller is never told.
	 */
	private fun copyAssetToFile(file: File, name: String) {
		val task = object : BackgroundTask<Void, Void, Void>() {
			protected override fun doInBackground(vararg voids: Void): Void? {
				try {
					val `in`: InputStream = assets.open(name)
					// If the output cannot be opened, the input is closed before rethrowing,
					// because the finally block below is not reached yet.
					val out: OutputStream = try { FileOutputStream(file) } catch (e: Exception) { `in`.close(); throw e }
					try {
						// read returns the byte count, or -1 at end of stream. A 10,000-byte asset
						// reads as 4096, 4096, 1808, then -1.
						var left = -1
						val buffer = ByteArray(4096)
						do {
							left = `in`.read(buffer)
							if (left != -1) {
								out.write(buffer, 0, left)
							}
						} while (left != -1)
					} finally {
						// These run even when a read or write throws, and the outer catch then
						// prints the error.
						out.flush()
						out.close()
						`in`.close()
					}
				} catch (e: Exception) {
					e.printStackTrace()
				}
				return null
			}
		}
		task.execute()
	}

	/**
	 * MultiDex.install has to run here, before onCreate and before any class from a secondary dex
	 * is loaded.
	 */
	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)
		MultiDex.install(this)
	}

	override fun onCreate() {
		super.onCreate()

		// Application.onCreate runs in every process of the app. This guard limits all setup,
		// including the companion context, to the main process.
		if (this.isMainProcess) {
			SFKnightApplication.sContext = applicationContext
			SFKnightApplication.sApplication = this

			registerBatteryReceiver()
			registerVolumeObserver()
			setupAudio()

			val app = this
			val context: Context = app
			// init DNS service and start it when rider info exists
			ServiceLauncher.init(SFKnightApplication.sContext, DnsService::class.java)
			if (RiderManager.getInstance().riderInfoModel != null) {
				ServiceLauncher.startService(DnsService::class.java)
			}
			DeviceInfo.init(this)
			PollingHelper.getInstance().init(this)
			// The map style file is copied from assets to external storage once. Later starts skip
			// the copy because the file already exists.
			if (DeviceInfo.isSdCardAvailable()) {
				val sdCardPath = DeviceInfo.getExternalStoragePath()
				val amapPath = sdCardPath + "/solrodor/knight/amap"
				val dirFile = File(amapPath)
				if (!dirFile.exists()) {
					dirFile.mkdirs()
				}
				// File(parent, child) joins these as amapPath/style.data despite the leading
				// slash.
				val styleFile = File(dirFile, "/style.data")
				if (!styleFile.exists()) {
					copyAssetToFile(styleFile, "style.data")
				}
			}
			// 初始化crabsdk
			CrabSDK.init(app, "YOUR_CRAB_APP_KEY")
			CrabSDK.setAppVersionName("2.9.1")
			StatService.start(context)
			try {
				// The broadcast is sent without waiting for a reply, and any failure is swallowed
				// so startup continues.
				val intent = Intent()
				intent.action = "com.solrodor.interface.gps"
				intent.putExtra("switch", true) //控制开关
				context.sendBroadcast(intent)
			} catch (e: Exception) {
			}
			// Location starts right after init on every main-process start, whether or not a rider
			// is logged in.
			MapLocationManager.getInstance().init(app)
			MapLocationManager.getInstance().startLocation()

			MixPushManager.setDebugMode(true)
			// The listener is installed before MixPushManager.init runs.
			CoreHolder.setCore(PushCallback.instance)
			MixPushManager.init(context)
			ToastManager.init(app)

			val cuid: String = CommonParam.getCUID(context)
			val builder = PassUIConfigBuilder(app).setForgetPasswordEnable(false)
			val config = PassInitConfig("https://passport.example", "locr", cuid, builder, "YOUR_PASS_APP_KEY")
			PassUIManager.init(config)
			NewMsgManager.getInstance().startPolling()

			val riderInfoModel = RiderManager.getInstance().riderInfoModel
			// When no rider info is stored, upload registration is left unchanged.
			riderInfoModel?.also {
				// positions are uploaded only for work status 1 or 3
				if (1 == riderInfoModel.work_status || 3 == riderInfoModel.work_status) {
					LocationUploadManager.getInstance().registerUploadPosition()
				} else {
					LocationUploadManager.getInstance().unRegisterUploadPosition()
				}
			}

			// Posts the trace start 60 × 1000 ms = one minute after startup on the main thread's
			// handler.
			Handler().postDelayed(TraceStartTask.instance, 60 * 1000L)
			this.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
				override fun onActivityPaused(activity: Activity) {
					PushLogger.log("onActivityPaused --> " + activityCount)
				}

				override fun onActivityStarted(activity: Activity) {
					// Runs only on the change from 0 to 1, meaning the first start after launch or
					// the first after coming back from the background.
					if (0 == activityCount) {
						NewMsgManager.getInstance().loadMsgQueue()
						MonitorAppManager.getInstance().uploadMonitorData()
						// The refresh is posted 600 ms later through the activity's decor view.
						// The task itself does nothing if no token exists.
						activity.window.decorView.postDelayed(OrderRefreshTask.instance, 600)
						BusMessageManager.getInstance().notify(AppEvent.EventType.Foreground)
					}
					activityCount++
					PushLogger.log("onActivityStarted --> " + activityCount)
				}

				override fun onActivityDestroyed(activity: Activity) {
					PushLogger.log("onActivityDestroyed --> " + activityCount)
					// Clears the field only if this is the tracked activity, so destroying an
					// older activity does not erase a newer resumed one.
					if (activity == SFKnightApplication.currentActivity) {
						SFKnightApplication.currentActivity = null
					}
					if (activity is HomeActivity) {
						homeActivity = null
					}
					resources.getStringArray(R.array.third_app_pkg_name_list)
				}

				override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
				}

				override fun onActivityStopped(activity: Activity) {
					// The count drops before the check, so the activity whose stop takes it from 1
					// to 0 triggers Background.
					activityCount--
					PushLogger.log("onActivityStopped --> " + activityCount)
					if (0 == activityCount) {
						BusMessageManager.getInstance().notify(AppEvent.EventType.Background)
					}
				}

				override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
					PushLogger.log("onActivityCreated --> " + activityCount)
					// Paired with the clear in onActivityDestroyed.
					if (activity is HomeActivity) {
						homeActivity = activity
					}
				}

				override fun onActivityResumed(activity: Activity) {
					PushLogger.log("onActivityResumed --> " + activityCount + " activity -> " + activity::class.java.simpleName)
					// Updated on every resume, so it follows the activity in front.
					currentActivity = activity
				}

			})

			AppConfigManager.updateAppConfig()

		}
	}

	override fun onLowMemory() {
		super.onLowMemory()
	}

	override fun onTrimMemory(level: Int) {
		super.onTrimMemory(level)
	}


	//region: private methods
	/**
	 * 获取主进程
	 * @return true：主进程，false：子进程
	 */
	private val isMainProcess: Boolean
		get() {
			// Matches this pid against the running processes. It also requires the process name to
			// equal the package name, which is the default name of the main process, so a process
			// named with a ":suffix" fails.
			val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			val procInfos = am.runningAppProcesses
			val myPid = Process.myPid()
			procInfos.forEach {
				if (it.pid == myPid && packageName == it.processName) {
					return true
				}
			}
			return false
		}

	private fun createBatteryFilter(): IntentFilter {
		val filter = IntentFilter()
		filter.addAction(Intent.ACTION_BATTERY_CHANGED)
		filter.addAction(Intent.ACTION_BATTERY_LOW)
		filter.addAction(Intent.ACTION_BATTERY_OKAY)
		return filter
	}

	private fun registerBatteryReceiver() {
		var receiver = createBatteryFilter()
		if (null == batteryReceiver) {
			batteryReceiver = BatteryChangedReceiver()
		}
		registerReceiver(batteryReceiver, receiver)
	}

	inner class BatteryChangedReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent?) {
			if (intent != null && intent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
				// EXTRA_LEVEL is a raw level, not a percent; broadcasts without it are ignored.
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
			}
		}
	}

	private fun registerVolumeObserver() {
		// Watches the whole system settings URI with descendants, so any settings change, not only
		// a volume change, triggers a recompute in onChange.
		volumeObserver = VolumeObserver(this, Handler())
		val uri = Settings.System.CONTENT_URI
		contentResolver.registerContentObserver(uri, true, volumeObserver!!)
	}

	inner class VolumeObserver : ContentObserver {

		private var context: Context

		/**
		 * Gives the music volume as a rounded percent of its maximum: 7 of 15 gives round(46.67) =
		 * 47. Any exception leaves the result at 0.
		 */
		private fun readVolumePercent(): Int {
			var audio = 0
			try {
				val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
				val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				audio = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				audio = Math.round(audio * 100.0f / maxVolume)
			} catch (e: Exception) {

			}
			return audio
		}

		override fun deliverSelfNotifications(): Boolean {
			return super.deliverSelfNotifications()
		}

		/**
		 * Reads the volume once here, so volumePercent holds a value before the first change
		 * notification.
		 */
		constructor(context: Context, handler: Handler) : super(handler) {
			this.context = context
			volumePercent = readVolumePercent()
		}

		override fun onChange(selfChange: Boolean) {
			super.onChange(selfChange)
			SFKnightApplication.volumePercent = this.readVolumePercent()
			println("currVolume:$volumePercent")
		}
	}


	/**
	 * Runs only when the BASE_VOICE build flag is set. It sets in-call mode and normal ringer on
	 * every start, whatever the current volume.
	 */
	private fun setupAudio() {
		if (BuildConfig.BASE_VOICE) {
			var audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
			audioManager.mode = AudioManager.MODE_IN_CALL
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL)
			// 音量低于最大音量的50%时，将其设置为50%
			val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
			// For a maximum of 15 this is round(7.5) = 8, so a volume of 5 is raised to 8 and a
			// volume of 10 is left alone.
			val setVolume = Math.round(0.5f * maxVolume)
			if (currentVolume < setVolume) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_PLAY_SOUND)
			}
		}
	}

	//endregion
}
