/*
 * onCreate builds the binding and view model by reflection, registers EventBus and a
 * default-network callback, then runs initData, initView, initEvent, initColor, initObserve and
 * start in that order. onDestroy undoes both registrations. Connectivity changes update hasNetwork
 * on the main thread and are shared with the other screens through NetworkChangeEvent.
 * buildVpnFile asks Android for VPN permission when needed and starts the matching backend, either
 * directly or from onActivityResult. startVpnConnection subscribes to VpnManager states, which are
 * forwarded to the main thread and stop the tunnel on a timeout.
 */
package smart

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.app.smartvpn.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import de.blinkt.openvpn.core.OpenVPNService
import java.lang.reflect.ParameterizedType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.strongswan.android.logic.VpnStateService
import utils.LogUtil
import utils.MMKVUtil

/**
 * Base of every screen: binding and view model from the type arguments, network state, logs, and the VPN calls.
 */
abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {

    /**
     * Set in onCreate; reading v or vm before that throws UninitializedPropertyAccessException.
     */
    lateinit var v: VB
    lateinit var vm: VM
    lateinit var mContext: Context
    /**
     * Assumed connected until onCreate checks for an active network.
     */
    var hasNetwork = true
    @JvmField val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
    @JvmField var firebaseParam = Bundle()
    /**
     * Holds the requested type while the system consent screen is open, so that onActivityResult
     * can start it.
     */
    private var vpnStartType: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getFirebaseAnalytics() = firebaseAnalytics

    fun getFirebaseParam(): Bundle = firebaseParam

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        firebaseParam = (application as App).getFirebaseParam()
        // The concrete screen must extend BaseActivity directly, with concrete type arguments. For
        // CancelActivity, types[0] is BaseViewModel and types[1] is ActivityCancelBinding; an
        // intermediate generic subclass would break these casts.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        // Calls the binding class's static inflate(LayoutInflater), which is why the receiver
        // passed to invoke is null.
        v = (types[1] as Class<*>).getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as VB
        setContentView(v.root)
        // The provider is scoped to this activity, so the same view model survives a configuration
        // change.
        vm = ViewModelProvider(this)[types[0] as Class<VM>]
        // Screens that return false from useEventBus never receive NetworkChangeEvent, so their
        // hasNetwork follows only their own callback.
        if (useEventBus()) EventBus.getDefault().register(this)
        val cm = getSystemService(ConnectivityManager::class.java)
        hasNetwork = cm.activeNetwork != null
        // Paired with the unregister in onDestroy; if either call is left out, the callback keeps
        // a finished activity alive.
        cm.registerDefaultNetworkCallback(networkCallback)
        // By the time the hooks run, v and vm are ready; start always runs last.
        initData()
        initView()
        initEvent()
        initColor()
        initObserve()
        start()
    }

    override fun onDestroy() {
        super.onDestroy()
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    open fun initData() {}
    open fun initView() {}
    open fun initEvent() {}
    open fun initColor() {}

    open fun initObserve() {
        vm.loading.observe(this) { if (it) showLoading() else dismissLoading() }
        vm.error.observe(this) { errorResult(it) }
    }

    abstract fun start()

    open fun useEventBus() = true

    open fun enableNetworkTip() = true

    open fun showLoading() {}

    open fun dismissLoading() {}

    open fun errorResult(errorModel: ErrorResult) {
        showLog("errorResult: $errorModel")
    }

    fun showToast(@StringRes resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    fun showLog(msg: String) = LogUtil.e(msg)

    fun showVpnLog(msg: String) = LogUtil.showVpnStateLog(msg)

    fun showFirebaseLog(msg: String) = LogUtil.showFirebaseLog(msg)

    /*---------------------------------------- network ----------------------------------------*/

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Both callbacks arrive off the main thread, which is why networkChanged hops to the UI
        // thread.
        override fun onAvailable(network: Network) = networkChanged(true)
        override fun onLost(network: Network) = networkChanged(false)
    }

    // The first screen to see a change tells the others through the event, so it is posted and told once.
    private fun networkChanged(connected: Boolean) = runOnUiThread {
        // Ignores a report that matches the known state; for example, the onAvailable that fires
        // right after registration while hasNetwork is already true posts nothing.
        if (hasNetwork == connected) return@runOnUiThread
        hasNetwork = connected
        // The toast appears only when the network is lost, and only on screens that keep
        // enableNetworkTip true.
        if (!connected && enableNetworkTip()) showToast(R.string.no_net)
        EventBus.getDefault().post(NetworkChangeEvent(connected))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkChange(event: NetworkChangeEvent) {
        hasNetwork = event.isConnected
    }

    /*---------------------------------------- vpn ----------------------------------------*/

    /**
     * Builds the profile of the current server for the current protocol ("1" OpenVPN, "4" IKEv2) and starts it,
     * after Android's VPN permission.
     */
    fun buildVpnFile(type: String) {
        // prepare returns null once the user has granted VPN permission; otherwise it returns the
        // consent screen to launch.
        val intent = VpnService.prepare(this)
        if (intent == null) startBackend(type) else {
            vpnStartType = type
            startActivityForResult(intent, REQUEST_VPN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user declines, nothing starts, and the pending type stays stored until the next
        // grant.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) vpnStartType?.let { startBackend(it) }
    }

    private fun startBackend(type: String) {
        // A current VpnModel is required, because m!! below throws on null.
        val m = VpnManager.getVpnModel()
        val bypassApps = MMKVUtil.getConfigUnProxyAppList()
        // The manager is told first, then the protocol it reports picks the backend; any type
        // other than "4" goes to OpenVPN.
        VpnManager.startVpn(type)
        if (VpnManager.getProtocolType() == "4") {
            // The port is stored as a string and must be numeric, since toInt throws
            // NumberFormatException otherwise.
            VpnStateService.startVpn(m!!.serverIp, m.port.toInt(), m.username, m.password, bypassApps)
        } else {
            // The OpenVPN profile is built inline as a TCP tun client with the credentials in an
            // auth-user-pass block; a port of "443" yields the line "remote <serverIp> 443".
            OpenVPNService.startVpn(
                "client\ndev tun\nproto tcp\nremote ${m!!.serverIp} ${m.port}\nauth-user-pass\n" +
                        "<auth-user-pass>\n${m.username}\n${m.password}\n</auth-user-pass>\n", bypassApps
            )
        }
    }

    fun stopVpn(type: String, stopReason: String = "", nextProtocol: String? = null) {
        VpnManager.stopVpn(type, stopReason, nextProtocol)
        // The backend to stop is chosen from whatever getProtocolType returns after
        // VpnManager.stopVpn has run.
        if (VpnManager.getProtocolType() == "4") VpnStateService.stopVpn() else OpenVPNService.stopVpn()
    }

    private val stateListener = object : VpnManager.StateChangedListener {
        override fun stateChanged(state: VpnManager.State) {
            // A backend can report from another thread, and LiveData.setValue must run on the main
            // thread, so those calls are posted.
            if (Looper.myLooper() == Looper.getMainLooper()) onVpnState(state) else mainHandler.post { onVpnState(state) }
        }
    }

    private fun onVpnState(state: VpnManager.State) {
        vm.vpnState.value = state
        // Every state updates vpnState, but only the first timeout stops the tunnel. The flag is
        // set before stopVpn, so a state that the stop itself reports on this thread does not stop
        // it again.
        if (VpnManager.isStateChangeHandled) return
        if (state == VpnManager.State.TIMEOUT) {
            VpnManager.isStateChangeHandled = true
            stopVpn("connection_failed", "timeout")
        } else if (state == VpnManager.State.TOTAL_TIME_OUT) {
            VpnManager.isStateChangeHandled = true
            stopVpn("connection_total_time_out")
        }
    }

    fun startVpnConnection() {
        // Removing first means repeated calls leave a single registration.
        VpnManager.removeStateChangedListener(stateListener)
        VpnManager.addStateChangedListener(stateListener)
    }

    fun stopVpnConnection() = VpnManager.removeStateChangedListener(stateListener)

    companion object {
        private const val REQUEST_VPN = 0x56
    }
}
