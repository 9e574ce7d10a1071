/*
 * Sets up process-wide services and tracks whether any activity is visible. Construction registers
 * a security provider and loads native libraries before onCreate runs. onCreate then publishes the
 * companion context and instance and starts storage, logging, lifecycle tracking, notification
 * channels, the VPN status listener and the attribution SDK, in that order. Logger output is gated
 * by isShowLog, which onCreate clears at its end, so it only passes during startup.
 */
package smart

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.os.HandlerCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.app.smartvpn.R
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.mmkv.MMKV
import com.tenjin.android.TenjinSDK

import de.blinkt.openvpn.core.PRNGFixes
import de.blinkt.openvpn.core.StatusListener

import java.security.Security
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.properties.Delegates

import org.strongswan.android.security.LocalCertificateKeyStoreProvider

import utils.DisplayManager
import utils.NetWorkUtil

class App : Application(), LifecycleObserver {
	companion object {
		const val TAG = "FastVpn"
		/**
		 * Both are set only in onCreate; reading instance earlier throws
		 * UninitializedPropertyAccessException, and reading context earlier throws
		 * IllegalStateException from the notNull delegate.
		 */
		lateinit var instance: Application
		var context: Context by Delegates.notNull()
			private set
		/**
		 * Read by InitConfigLogAdapter on every log call, so a change takes effect immediately.
		 */
		var isShowLog = true
		var chargeModel = "0"
	}

	var isAppForeground = false
	var listener: IsAppForegroundListener? = null
	/**
	 * Count of started but not yet stopped activities, changed only from the lifecycle callbacks
	 * in initLife.
	 */
	private var activityCount = 0
	/**
	 * At most four tasks run at once; further submissions wait in the queue.
	 */
	val mExecutorService: ExecutorService = Executors.newFixedThreadPool(4)
	/**
	 * Async handler on the main looper: its messages are not held back by synchronization
	 * barriers, unlike a plain Handler.
	 */
	val mMainHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

	/**
	 * Runs at construction, before onCreate, so the provider and native libraries are ready before
	 * any component starts.
	 */
	init {
		Security.addProvider(LocalCertificateKeyStoreProvider())
		// older platforms need the native dependencies loaded one by one
		if (Build.VERSION.SDK_INT < 18) {
			System.loadLibrary("strongswan")
			System.loadLibrary("tpmtss")
			System.loadLibrary("tncif")
			System.loadLibrary("tnccs")
			System.loadLibrary("imcv")
			System.loadLibrary("charon")
			System.loadLibrary("ipsec")
		}
		// Loaded on every API level, outside the version check.
		System.loadLibrary("androidbridge")
	}


	override fun onCreate() {
		super.onCreate()

		// Set first so everything started later in onCreate can read App.context and App.instance.
		context = applicationContext
		instance = this
		DisplayManager.init(this)

		// MMKV must be initialized before any MMKV instance is opened, so this precedes the rest
		// of startup.
		MMKV.initialize(this)
		initConfig()

		// observe all activity life cycle
		ProcessLifecycleOwner.get().lifecycle.addObserver(this)
		initLife()

		// init openVPN
		initOpenVpn()
		initTenjin()
		// From here on InitConfigLogAdapter rejects every message.
		isShowLog = false
		chargeModel = "0"
	}

	private fun initTenjin() {
		val tenjin = TenjinSDK.getInstance(this, CommonConstant.tenjin_API_Key)
		tenjin.setAppStore(TenjinSDK.AppStoreType.googleplay);
	}


	private fun initOpenVpn() {
		// NotificationChannel exists only from API 26, so older devices skip channel creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannels()
		}

		PRNGFixes.apply()
		val vpnStatusListener = StatusListener()
		vpnStatusListener.init(getApplicationContext())
	}


	private fun initConfig() {
		val formatStrategy: FormatStrategy = PrettyFormatStrategy.newBuilder()
			.showThreadInfo(false)  // (Optional) Whether to show thread info or not
			.methodCount(0)         // (Optional) How many method line to show
			.methodOffset(7)        // (Optional) Skips some method invokes in stack trace
			.tag(TAG)   // (Optional) Global tag for every log
			.build()
		Logger.addLogAdapter(InitConfigLogAdapter(formatStrategy))
	}


	/**
	 * app 切换前后台
	 */
	private fun initLife() {
		registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
			}

			// Every start reports true, even when an activity is already visible: starting A then
			// B gives counts 1 and 2 and two true callbacks.
			override fun onActivityStarted(activity: Activity) {
				activityCount++
				//如果'activityCount'大于0，我们的应用程序处于前台
				if (activityCount > 0) {
					isAppForeground = true
					listener?.appForegroundChanged(true)
				}

			}

			override fun onActivityResumed(activity: Activity) {
			}

			override fun onActivityPaused(activity: Activity) {
			}

			override fun onActivityStopped(activity: Activity) {
				// Only reaching zero reports false: with A and B started, stopping A leaves 1 and
				// notifies nothing, stopping B reaches 0.
				activityCount--
				//如果“活动计数”==0，则所有活动都没有启动，我们的应用程序处于后台
				if (activityCount == 0) {
					isAppForeground = false
					listener?.appForegroundChanged(false)
				}
			}

			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
			}

			override fun onActivityDestroyed(activity: Activity) {
			}
		})
	}


	/**
	 * Creates three channels with fixed IDs at minimum, low and high importance; once a channel
	 * exists the app cannot change its importance, so editing these values does not affect devices
	 * that already have it.
	 */
	@TargetApi(26)
	private fun createNotificationChannels() {
		// Create the NotificationChannels, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		//public channels
		var name = getString(R.string.channel_name_background)
		@SuppressLint("WrongConstant") var importance = NotificationManager.IMPORTANCE_MIN
		var mChannel = NotificationChannel("openvpn_bg", name, importance)
		mChannel.description = getString(R.string.channel_description_background)
		mChannel.enableLights(false)
		mChannel.lightColor = Color.DKGRAY
		mNotificationManager.createNotificationChannel(mChannel)


		//private channels
		name = getString(R.string.channel_name_status)
		importance = NotificationManager.IMPORTANCE_LOW
		mChannel = NotificationChannel("openvpn_newstat", name, importance)
		mChannel.description = getString(R.string.channel_description_status)
		mChannel.enableLights(true)
		mChannel.lightColor = Color.BLUE
		mNotificationManager.createNotificationChannel(mChannel)

		name = getString(R.string.channel_name_userreq)
		importance = NotificationManager.IMPORTANCE_HIGH
		mChannel = NotificationChannel("openvpn_userreq", name, importance)
		mChannel.description = getString(R.string.channel_description_userreq)
		mChannel.enableVibration(true)
		mChannel.lightColor = Color.CYAN
		mNotificationManager.createNotificationChannel(mChannel)

	}

	fun getHandler(): Handler {
		return mMainHandler

	}

	/**
	 * country_code prefers the SIM country, so "gb" gives "GB", and falls back to the default
	 * locale's country when the SIM value is empty or null.
	 */
	@SuppressLint("HardwareIds")
	fun getFirebaseParam(): Bundle{
		val bundle =  Bundle()
		// 判断simcard
		val mTelephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
		if (TextUtils.isEmpty(mTelephonyManager.getSimCountryIso())){
			bundle.putString("country_code",Locale.getDefault().country.uppercase(Locale.ROOT))

		}else{
			bundle.putString("country_code",mTelephonyManager.getSimCountryIso().uppercase(Locale.ROOT))
		}
		// Language and uppercased country joined by a hyphen, e.g. "en" and "us" give "en-US".
		bundle.putString("system_language", Locale.getDefault().getLanguage()+"-"+ Locale.getDefault().getCountry().uppercase(Locale.ROOT))
		bundle.putString("android_version", Build.VERSION.RELEASE)
		// Brand and model are concatenated with no separator.
		bundle.putString("device",Build.BRAND+ Build.MODEL)
		bundle.putString("network",NetWorkUtil.getAPNType(this))
		bundle.putString("app_version", "2.2.3")

		return bundle
	}

}


/**
 * Passes every message to the wrapped strategy while App.isShowLog is true and drops all messages
 * otherwise; priority and tag are ignored.
 */
private class InitConfigLogAdapter(private val formatStrategy: FormatStrategy) : LogAdapter {
	override fun isLoggable(priority: Int, tag: String?): Boolean {
		return App.isShowLog
	}

	override fun log(priority: Int, tag: String?, message: String) {
		formatStrategy.log(priority, tag, message)
	}


}
