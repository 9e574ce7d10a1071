/*
 * Shows the current VPN session (country, flag, elapsed connection time, and upload and download
 * byte totals) and logs screen and interstitial ad events to Firebase. initView reads the session
 * from vpnModel, which stays null unless initData has run first. Byte counts reach the view model
 * from two sources: OpenVPN's VpnStatus listener, added in initView, and the IKEv2 VpnStateService
 * listener, registered once the bound service connects. The view model's inValue and outValue
 * LiveData then feed the two text views. onDestroy removes both listeners and releases the service
 * binding.
 */
package smart

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import com.app.smartvpn.databinding.ActivityConnectionBinding
import com.lorvono.myadlibrary.listener.AdStateListener
import com.lorvono.myadlibrary.manager.AdManager
import com.lorvono.myadlibrary.model.ad.MyAdModel
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import org.strongswan.android.logic.VpnStateService
import utils.LocaleUtils
import utils.MMKVUtil
import utils.TimeUtil
import utils.VpnUtil

class ConnectionActivity :
    BaseActivity<ConnectionViewModel, ActivityConnectionBinding>() {


    private var vpnModel: VpnModel? = null
    private var isConnected: Boolean = false

    override fun initData() {
        vpnModel = VpnManager.vpnModel
    }

    override fun initView() {
        // The view model gets OpenVPN byte counts for as long as this screen exists; onDestroy
        // removes it again.
        VpnStatus.addByteCountListener(vm)

        // With the format "%s" the chronometer shows its own text unchanged, and the tick listener
        // below replaces that text on every tick.
        v.chronometer.format = "%s"

        // Server name and protocol are added so the view_connected or view_disconnected event
        // carries them; both are stored as null when vpnModel is null.
        val firebaseParam = getFirebaseParam()
        firebaseParam.putString(FireBaseKey.server_name, vpnModel?.serverName)
        firebaseParam.putString(FireBaseKey.connection_protocol, vpnModel?.protocolType)
        val headView = v.headView
        // The title and event are chosen once, when the view is built, and are not updated if the
        // VPN state changes while this screen is open.
        if (VpnManager.isConnected()) {
            headView.setTitle("Connected")
            firebaseAnalytics.logEvent(FireBaseKey.view_connected, firebaseParam)
            showFirebaseLog(FireBaseKey.view_connected)
            isConnected = true
        } else {
            headView.setTitle("DisConnected")
            firebaseAnalytics.logEvent(FireBaseKey.view_disconnected, firebaseParam)
            showFirebaseLog(FireBaseKey.view_disconnected)
        }
        headView.setOnLeftClick {
            // After a disconnect confirmed from the ping or proxy flow, leaving only closes this
            // screen; in every other case MainActivity2 is opened first.
            if (VpnManager.disConnectType == FireBaseKey.click_ping_disconnect_confirm || VpnManager.disConnectType == FireBaseKey.click_proxy_disconnect_confirm) {
                finish()
            } else {
                startActivity(Intent(mContext, MainActivity2::class.java))
                finish()
            }

        }

        v.llRate.setOnClickListener {
            VpnUtil.toRate(mContext)
        }

        if (vpnModel != null) {
            v.ivCountry.setImageResource(LocaleUtils.getNationalFlag(vpnModel?.countryCode))
            v.tvCountry.setText(vpnModel!!.countryName)
            // connSuccessTime is measured on the elapsedRealtime clock; a value of 0 or less falls
            // back to now, so the timer starts at zero.
            var base: Long = vpnModel!!.connSuccessTime
            if (base <= 0) {
                base = SystemClock.elapsedRealtime()
            }
            v.chronometer.base = base
            if (VpnManager.isConnected()) {
                v.chronometer.start()
            } else {
                v.chronometer.stop()
                // The timer is frozen at the time since base. For example, a base of 10000 and now
                // at 75000 gives 65000 ms, formatted by TimeUtil.
                val time: Long = SystemClock.elapsedRealtime() - v.chronometer.base
                v.chronometer.text = TimeUtil.getHHmmssTimeStr(time)
            }

        }

        v.chronometer.setOnChronometerTickListener {
            val currentTimeMillis = SystemClock.elapsedRealtime()
            // The elapsed time is recomputed from base on each tick, so the shown time stays right
            // after pauses or a restored base.
            it.text = TimeUtil.getHHmmssTimeStr(currentTimeMillis - it.base)
        }

        // The binding goes through mServiceConnection, which registers the IKEv2 byte listener
        // once the service is connected.
        bindService(Intent(this, VpnStateService::class.java), mServiceConnection, BIND_AUTO_CREATE)
        // adStateListener receives the interstitial callbacks, which log the connection ad being
        // shown and closed.
        AdManager.initAdManager(this, adStateListener)
        AdManager.showInterAd("inter_connection", this, "interConnection")
        AdManager.checkNativeAdAndNotify()
    }

    override fun initObserve() {
        super.initObserve()
        vm.inValue.observe(this) {
            // Passing false asks for a total amount of bytes rather than a transfer rate.
            val s: String = OpenVPNService.humanReadableByteCount(it, false, resources)
            v.tvDownload.setText(s)
        }
        vm.outValue.observe(this) {
            val s: String = OpenVPNService.humanReadableByteCount(it, false, resources)
            v.tvUpload.setText(s)
        }
    }

    override fun start() {

    }

    override fun onResume() {
        super.onResume()
    }


    override fun onBackPressed() {

        // This follows the same rule as the title bar's back button, but MainActivity2 also gets
        // the "rate star" action while the MMKV flag MMKV_KEY_IS_RATING_SHOWED is not true.
        if (VpnManager.disConnectType == FireBaseKey.click_ping_disconnect_confirm || VpnManager.disConnectType == FireBaseKey.click_proxy_disconnect_confirm) {
            finish()
        } else {
            val intent = Intent(mContext, MainActivity2::class.java)
            if (!MMKVUtil.getBoolean("MMKV_KEY_IS_RATING_SHOWED")) {
                intent.setAction("rate star")
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        // The native ad view is destroyed before super.onDestroy tears the activity down.
        v.myNativeView.destroy()
        super.onDestroy()
        VpnStatus.removeByteCountListener(vm)
        // Unbinding does not call onServiceDisconnected, so the static listener is removed here too.
        VpnStateService.unregisterByteListener(vm)
        // initView always binds, so the binding is released even before onServiceConnected or
        // after onServiceDisconnected.
        this.unbindService(mServiceConnection)
    }


    /*----------------------------------------Ads---------------------------------------*/

    private val adStateListener = object : AdStateListener() {

        override fun adHasLoaded(adModel: MyAdModel) {
            super.adHasLoaded(adModel)
        }

        override fun onInterAdClosed(curAdModel: MyAdModel) {
            firebaseAnalytics.logEvent(FireBaseKey.inter_connection_closed, firebaseParam)
            showFirebaseLog(FireBaseKey.inter_connection_closed)
            super.onInterAdClosed(curAdModel)
        }

        override fun onInterAdDisplayed(curAdModel: MyAdModel) {
            super.onInterAdDisplayed(curAdModel)
            firebaseAnalytics.logEvent(FireBaseKey.inter_show_connection, firebaseParam)
            showFirebaseLog(FireBaseKey.inter_show_connection)
        }

        override fun onInterAdDisplayFinished() {
            super.onInterAdDisplayFinished()
        }
    }

    /*----------------------------------------ikev2---------------------------------------*/

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The listener is static on VpnStateService. The matching unregister is in
            // onServiceDisconnected and onDestroy.
            VpnStateService.registerByteListener(vm)
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        override fun onServiceDisconnected(componentName: ComponentName) {
            VpnStateService.unregisterByteListener(vm)
        }
    }
}
