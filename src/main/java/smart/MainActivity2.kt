/*
 * Runs the home screen of a VPN client. It loads and stores the server list, keeps the chosen
 * server and protocol, and starts or stops connections from taps. It shows the connection state
 * through animations, a running timer and ongoing notifications. start() picks an active or saved
 * server, then asks the view model for the device IP and the server list; the observers in
 * initObserve shuffle the list, choose a first server when none is set, ping every entry and save
 * the result. State changes arrive through vm.vpnState and are filtered by curState before the
 * show*UI methods redraw the screen. A protocol change while connected is split in two:
 * nextProtocol is stored first, and showDisConnectedUI applies it and reconnects after the
 * disconnect.
 */
package smart

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import androidx.core.app.NotificationCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.app.smartvpn.R
import com.app.smartvpn.databinding.ActivityMain2Binding
import com.lorvono.myadlibrary.manager.AdManager
import com.gyf.immersionbar.ImmersionBar
import com.ycbjie.notificationlib.NotificationParams
import com.ycbjie.notificationlib.NotificationUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import utils.CommonUtil
import utils.LocaleUtils
import utils.LogUtil
import utils.MMKVUtil
import utils.PingThread
import utils.TimeUtil
import utils.ToastUtil
import utils.VpnUtil
import widget.ChooseDialog
import widget.ConfirmPop

/**
 * The back key sends the task to the background instead of finishing, so this activity and its
 * observers stay alive while the app is out of view.
 */
class MainActivity2 : BaseActivity<MainViewModel, ActivityMain2Binding>() {

    /**
     * Shuffled server list, shared with the ping threads through pingHandler; it is saved to MMKV
     * after each reload and after each ping result.
     */
    private val list = arrayListOf<VpnModel>()
    var popupView: ConfirmPop? = null
    /**
     * Stays null until start() or the first server list supplies one; the click handlers treat
     * null as "no servers yet" and call start() instead of connecting.
     */
    private var curVpnModel: VpnModel? = null
    /**
     * Last type passed to startVpn; it is reported as connection_type when a pending connection is
     * cancelled by a server switch.
     */
    private var connectType = "click_turn_on"
    private var disConnectType = ""
    /**
     * Protocol picked while connected, held until showDisConnectedUI sees the
     * click_change_protocol_confirm disconnect and applies it.
     */
    private var nextProtocol: String? = null
    /**
     * Replaced on every sendNotification call, so the channel clearing in showConnectedUI goes
     * through the most recently created instance.
     */
    private var notificationUtils: NotificationUtils? = null
    override fun initView() {
        AdManager.setResource(this)
        v.chronometer.format = "%s%s"
        // Decision order: with no server chosen yet, start() loads one; otherwise a connected
        // tunnel is turned off, a pending one is cancelled and CancelActivity opens with tag 0,
        // and an idle one connects. Every branch first requires network, or it shows a toast.
        v.vpnLoading.setOnClickListener {
            if (curVpnModel == null) {
                if (!hasNetwork) {
                    showToast(R.string.no_net)
                } else {
                    start()
                }
            } else {
                if (!hasNetwork) {
                    showToast(R.string.no_net)
                } else {
                    if (VpnManager.isConnected()) {
                        stopVpnUI("click_turn_off")
                    } else if (VpnManager.isConnecting()) {
                        stopVpnUI("connection_cancel")
                        startActivity(
                            Intent(this, CancelActivity::class.java)
                                .putExtra("tag", 0)
                        )
                    } else {
                        startVpn("click_turn_on")
                    }
                }
            }
        }
        // The background repeats the exact decision of the loading view, so both areas respond the
        // same way whichever one is visible.
        v.bg.setOnClickListener {
            if (curVpnModel == null) {
                if (!hasNetwork) {
                    showToast(R.string.no_net)
                } else {
                    start()
                }
            } else {
                if (!hasNetwork) {
                    showToast(R.string.no_net)
                } else {
                    if (VpnManager.isConnected()) {
                        stopVpnUI("click_turn_off")
                    } else if (VpnManager.isConnecting()) {
                        stopVpnUI("connection_cancel")
                        startActivity(
                            Intent(this, CancelActivity::class.java)
                                .putExtra("tag", 0)
                        )
                    } else {
                        startVpn("click_turn_on")
                    }
                }
            }
        }

        v.llChangeServer.setOnClickListener {
            if (!hasNetwork) {
                showToast(R.string.no_net)
            } else {
                val serverAct = Intent(this, ServerActivity::class.java)
                this.startActivity(serverAct)
            }
        }
        // Taps are ignored while connecting. While connected, the change must be confirmed and
        // goes through a disconnect and reconnect. When idle, it is applied at once to the model,
        // the manager and the selector.
        v.protocolView.setOnProtocolClicked {
            if (VpnManager.isConnecting()) {
                return@setOnProtocolClicked
            }
            if (VpnManager.isConnected()) {
                disConnectType = "click_change_protocol_confirm"
                showDisConnectToReConnectDialog(
                    curVpnModel!!,
                    "click_change_protocol_connected",
                    it
                )
            } else {
                curVpnModel?.protocolType = it
                VpnManager.setProtocolType(it)
                v.protocolView.setChecked(it)
            }
        }
        // Shows the time since the chronometer base as HH:mm:ss. For example, a difference of
        // 3,661,000 ms is one hour, one minute and one second.
        v.chronometer.setOnChronometerTickListener {
            it.text =
                TimeUtil.getHHmmssTimeStr(SystemClock.elapsedRealtime() - it.base)
        }
        // Posts the "is OFF" notification as id 0 on the first channel when the screen opens;
        // showVpnInfo posts id 1 on the second channel.
        sendNotification(
            getString(R.string.app_name) + " is OFF",
            "Network connection is at risk",
            CommonConstant.CHANNEL_ID1,
            0
        )
    }

    override fun initEvent() {
        super.initEvent()
        v.headView.setOnLeftClick {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        v.headView.setOnRightClick {
            val intent = Intent(this, IpSituationActivity::class.java)
            startActivity(intent)
        }
    }

    override fun initColor() {
        ImmersionBar.with(this).init()
    }

    /**
     * Set in start() just before getServerList and read by the config observer to report the load
     * time.
     */
    var startTime = 0L
    override fun initObserve() {
        super.initObserve()
        vm.config.observe(this) {
            // Whole seconds since startTime, which start() sets just before requesting the list;
            // 2,750 ms gives 2.
            val time = (System.currentTimeMillis() - startTime) / 1000
            showLog("serverList changed=$it")
            val bundle = CommonUtil.getFirebaseParam(mContext)
            bundle.putInt("inter_load_suc_time", time.toInt())
            firebaseAnalytics.logEvent("serverList_result", bundle)
            LogUtil.showFirebaseLog("serverList_result,loadtime${time}")
            // A null config or an empty server list leaves both the list and the current selection
            // as they were.
            it?.let { config ->
                if (config.serverList.isNotEmpty()) {
                    list.clear()
                    list.addAll(config.serverList)
                    // Because of the shuffle, list[0] is a random default. It gets protocol "1"
                    // only when no server was chosen, so a saved or active server from start() is
                    // kept.
                    list.shuffle()
                    if (curVpnModel == null) {
                        curVpnModel = list[0]
                        curVpnModel?.protocolType = "1"
                        v.protocolView.setChecked("1")
                        showVpnInfo()
                        VpnManager.vpnModel = curVpnModel!!
                    }
                    // Saved before pinging; pingHandler saves again as each delay comes in.
                    MMKVUtil.saveVpnModelList(list)
                    ping()
                    // Collects packages whose appCountry is "ALL" or equals the country code saved
                    // from the IP lookup. A package listed under both is stored once because it is
                    // a set. An empty set is not saved, so the earlier stored list stays.
                    val set = hashSetOf<String>()
                    if (config.appPackageConfigurationList.isNotEmpty()) {
                        val localInfo = MMKVUtil.getLocalInfo()
                        config.appPackageConfigurationList.forEach { item ->
                            if (item.appCountry == "ALL") {
                                item.appPackageName?.let { set.add(it) }
                            }
                            if (item.appCountry == localInfo?.countryCode) {
                                item.appPackageName?.let { set.add(it) }
                            }
                        }
                        if (set.isNotEmpty()) {
                            MMKVUtil.saveConfigUnProxyAppList(set)
                        }
                    }
                }
            }
        }
        // curState starts as DISCONNECTED, so a first DISCONNECTED emission is skipped and does
        // not rerun the reconnect branch or repost notifications. States other than the three
        // handled are recorded but draw nothing.
        vm.vpnState.observe(this) {
            if (curState == it) {
                showVpnLog("curState has be handled")
                return@observe
            }
            curState = it
            when (it) {
                VpnManager.State.START -> {
                    showStartingUI()
                }
                VpnManager.State.CONNECTED -> {
                    showConnectedUI()
                }
                VpnManager.State.DISCONNECTED -> {
                    showDisConnectedUI()
                }
                else -> {

                }
            }
        }
        // Fed by onNewIntent's "change server" action through vm.setChangeServer, so switches from
        // other screens take the same path as local ones.
        vm.changeServer.observe(this){
            changeServer(it)
        }
        // Chained lookup: getIp in start() yields this IP string, which then requests its details
        // with the same loading flag.
        vm.ipString.observe(this){
            showLog("my ip = $it")
            vm.getIpInfo(it, isShowLoading)
        }
        // The saved info is also what the app-package filter reads for its country match. The
        // dialog shows when the IP country is CN, the device MCC is 460, or the SIM country is CN.
        vm.ipInfoNew.observe(this){
            showLog("my ipInfo = $it")
            MMKVUtil.saveLocalInfo(it)
            var simCode = getSimCountryCode()
            showLog("my simCode = $simCode")
            if(it.countryCode == "CN" || App.context.resources.configuration.mcc == 460 || (simCode.isNotEmpty() && simCode == "CN")){
                showPolicyDialog()
            }
        }
    }


    /**
     * 获取SIM卡国家码（大写），获取不到的时候为空
     */
    fun getSimCountryCode():String {
        val telManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

         // simCountryIso is a lowercase ISO code, so it is uppercased to compare with "CN".
         return telManager.simCountryIso.uppercase()

    }


    /**
     * Last state the vpnState observer acted on; used to drop repeated emissions.
     */
    private var curState = VpnManager.State.DISCONNECTED

    /**
     * Switches to the connecting animations, hides the timer and the background, and locks the
     * protocol selector until a final state arrives.
     */
    private fun showStartingUI() {
        showLog("UI  showStartingUI")
        v.vpnLoading.setAnimation("lottie_vpn_loading.json")
        v.vpnLoading.playAnimation()
        v.vpnLoading.visibility = View.VISIBLE
        v.vpnCenter.setAnimation("connection_center.json")
        v.vpnCenter.playAnimation()
        v.vpnCenter.visibility = View.VISIBLE
        v.chronometer.visibility = View.GONE
        v.chronometer.stop()
        v.bg.visibility = View.GONE
        v.tvState.visibility = View.VISIBLE
        v.tvState.text = "Connecting"
        v.foint.cancelAnimation()
        v.foint.visibility = View.GONE
        v.rlVpn.isClickable = true
        v.protocolView.showDisableUI()
        // Gives back the clickability that startVpn removed before building the connection.
        v.bg.isClickable = true
    }

    /**
     * Reads VpnManager.disConnectType, not this class's field. For connection_failed it opens
     * CancelActivity with tag 1, or shows a toast when offline. For click_change_protocol_confirm
     * it applies nextProtocol and reconnects. Then it draws the idle screen and reposts both
     * notifications.
     */
    private fun showDisConnectedUI() {
        showLog("UI  showDisConnectedUI disConnectType=${VpnManager.disConnectType}")
        when (VpnManager.disConnectType) {
            "connection_failed" -> {
                if (hasNetwork) {
                    startActivity(
                        Intent(this, CancelActivity::class.java)
                            .putExtra("tag", 1)
                    )
                }else{
                    showToast(R.string.no_net)
                }
            }
            "click_change_protocol_confirm" -> {
                // If nextProtocol is null, the model's protocol becomes null and the manager and
                // selector keep their old values.
                curVpnModel?.protocolType = nextProtocol
                nextProtocol?.let {
                    VpnManager.setProtocolType(it)
                    v.protocolView.setChecked(it)
                }
                // This reconnect starts before the idle UI below is drawn; the START state that
                // follows redraws the connecting screen.
                startVpn("click_change_protocol_connected")
            }
        }
        v.protocolView.showEnableUI()
        v.bg.visibility = View.VISIBLE
        v.foint.playAnimation()
        v.foint.visibility = View.VISIBLE
        v.vpnLoading.visibility = View.GONE
        v.vpnLoading.cancelAnimation()
        v.vpnCenter.visibility = View.GONE
        v.vpnCenter.cancelAnimation()
        v.chronometer.visibility = View.GONE
        v.chronometer.stop()
        v.tvState.visibility = View.VISIBLE
        v.tvState.text = "Click to connect"


        sendNotification(
            "Tap to connect",
            curVpnModel?.serverName,
            CommonConstant.CHANNEL_ID2,
            1
        )
        sendNotification(
            getString(R.string.app_name) + " is OFF",
            "Network connection is at risk",
            CommonConstant.CHANNEL_ID1,
            0
        )
    }

    /**
     * The model is read from VpnManager because a connection can start without a tap here, for
     * example on auto reconnect. Only the auto_kill_app_reopen and auto_reconnect types are logged
     * to analytics in this method.
     */
    private fun showConnectedUI() {
        showLog("UI  showConnectedUI")
        curVpnModel = VpnManager.vpnModel
        if (VpnManager.connectType == "auto_kill_app_reopen") {
            val bundle = CommonUtil.getFirebaseParam(mContext)
            bundle.putString("server_name", curVpnModel?.serverName)
            bundle.putString("connection_protocol", curVpnModel?.protocolType)
            firebaseAnalytics.logEvent(VpnManager.connectType, bundle)
            LogUtil.showFirebaseLog("${VpnManager}.connectType, server_name: ${curVpnModel?.serverName}, connection_protocol: ${curVpnModel?.protocolType}")

        } else if (VpnManager.connectType == "auto_reconnect") {

            val bundle = CommonUtil.getFirebaseParam(mContext)
            bundle.putString("server_name", curVpnModel?.serverName)
            bundle.putString("connection_protocol", curVpnModel?.protocolType)
            firebaseAnalytics.logEvent(VpnManager.connectType, bundle)
            LogUtil.showFirebaseLog("${VpnManager}.connectType, server_name: ${curVpnModel?.serverName}, connection_protocol: ${curVpnModel?.protocolType}")
        }
        v.protocolView.showEnableUI()

        v.bg.visibility = View.GONE
        v.vpnLoading.visibility = View.VISIBLE
        v.vpnLoading.cancelAnimation()
        v.vpnLoading.setAnimation("connected.json")
        v.vpnLoading.playAnimation()
        v.vpnLoading.visibility = View.VISIBLE

        v.vpnCenter.cancelAnimation()
        v.vpnCenter.visibility = View.GONE

        v.chronometer.visibility = View.VISIBLE
        // The tick listener subtracts the base from SystemClock.elapsedRealtime(), so
        // connSuccessTime is read on that clock.
        v.chronometer.base = curVpnModel!!.connSuccessTime
        v.chronometer.start()
        v.tvState.visibility = View.VISIBLE
        v.tvState.text = "Connected"


        // Notification channels exist from Android 8, so both channels are cleared only there,
        // which removes the "off" and "tap to connect" entries while connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationUtils?.clearNotificationChannel(CommonConstant.CHANNEL_ID1)
            notificationUtils?.clearNotificationChannel(CommonConstant.CHANNEL_ID2)
        }
        v.foint.cancelAnimation()
        v.foint.visibility = View.GONE
    }

    /**
     * Starts one PingThread per server. Each thread reports through pingHandler, and results may
     * arrive in any order.
     */
    private fun ping() {
        for (model in list) {
            val pingThread = PingThread(model, pingHandler)
            pingThread.start()
        }
    }

    // 测速结果：what 为服务器 id，obj 为延迟
    private val pingHandler = Handler {
        for (model in list) {
            if (it.what == model.serverId) {
                model.delay = it.obj as Long
                break
            }
        }
        MMKVUtil.saveVpnModelList(list)
        false
    }

    /**
     * Refreshes the server name, the flag and the id 1 "Tap to connect" notification for
     * curVpnModel.
     */
    fun showVpnInfo() {
        v.tvCountry.text = curVpnModel?.serverName
        v.ivCountry.setImageResource(LocaleUtils.getNationalFlag(curVpnModel?.countryCode))
        sendNotification(
            "Tap to connect",
            curVpnModel?.serverName,
            CommonConstant.CHANNEL_ID2,
            1
        )
    }

    /**
     * Builds an ongoing notification that opens SplashActivity with onlineFlag set and the id in
     * the extras.
     */
    private fun sendNotification(
        title: String,
        content: String?,
        channelId: String,
        id: Int
    ) {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.setClass(this, SplashActivity::class.java)
        intent.putExtra("onlineFlag", true)
        val bundle = Bundle()
        bundle.putInt("id", id)
        intent.putExtras(bundle)
        // PendingIntent matching ignores extras, so the id is also the request code: each
        // notification keeps its own PendingIntent and id.
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 12 a mutability flag must be given: this branch uses MUTABLE, Android 6
            // to 11 use IMMUTABLE, and older versions use UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
        } else {
            PendingIntent.getActivity(
                this,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // A new helper is created for each call so that the channel given here is the one used.
        notificationUtils = NotificationUtils(this, channelId)
        val params = NotificationParams()
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pending)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(1)
            .setFlags(4096)
        notificationUtils?.apply {
            setNotificationParams(params)
                .sendNotification(id, title, content, R.mipmap.logo)
        }
    }

    /**
     * Chooses the active server if connected, otherwise the saved one. A missing protocol defaults
     * to "4", so the selector shows "4" for such a saved model. With a known server, no loading
     * indicator is requested; without one, a toast asks the user to wait. Both cases then request
     * the IP and the server list.
     */
    override fun start() {
        val bundle = CommonUtil.getFirebaseParam(mContext)
        firebaseAnalytics.logEvent("lazyLoadStart", bundle)
        curVpnModel = if (VpnManager.isConnected()) {
            VpnManager.vpnModel
        } else {
            MMKVUtil.getVpnModel()
        }
        if (curVpnModel != null) {
            if (curVpnModel!!.protocolType == null) {
                curVpnModel!!.protocolType = "4"
            }
            showVpnInfo()
            VpnManager.vpnModel = curVpnModel!!
            curVpnModel?.protocolType?.let { v.protocolView.setChecked(it) }
            isShowLoading=false
            firebaseAnalytics.logEvent("serverList_request", bundle)
            LogUtil.showFirebaseLog("serverList_request")


        }else{
            isShowLoading=true
            firebaseAnalytics.logEvent("serverList_request", bundle)
            LogUtil.showFirebaseLog("serverList_request")

           ToastUtil.showLongToast("Server list is loading, please wait")
        }
        firebaseAnalytics.logEvent("lazyLoadEnd", bundle)

        vm.getIp(isShowLoading)
        // Set between the two requests so the config observer measures only the server list load.
        startTime = System.currentTimeMillis()
        vm.getServerList()
    }

    /**
     * Passed to getIp, and through the ipString observer to getIpInfo; errorResult also reuses it
     * on retry.
     */
    private var isShowLoading = false
    /**
     * While connected, a switch needs confirmation. While connecting, the cancel is logged and the
     * new server starts at once. When idle, it simply starts. In each branch the new model
     * inherits the current protocol.
     */
    private fun changeServer(vpnModel: VpnModel) {
        if (VpnManager.isConnected()) {
            showDisConnectToReConnectDialog(vpnModel, "click_switch_server_connected")
        } else {
            if (VpnManager.isConnecting()) {
                val bundle = CommonUtil.getFirebaseParam(mContext)
                bundle.putString("server_name", curVpnModel?.serverName)
                bundle.putString("connection_protocol", curVpnModel?.protocolType)
                bundle.putString("connection_type", connectType)
                firebaseAnalytics.logEvent("connection_cancel", bundle)
                showFirebaseLog("connection_cancel, server_name: ${curVpnModel?.serverName}, connection_protocol: ${curVpnModel?.protocolType}, connection_type: ${connectType}")
                vpnModel.protocolType = curVpnModel?.protocolType
                curVpnModel = vpnModel
                VpnManager.vpnModel = vpnModel
                showVpnInfo()
                startVpn("click_switch_server_connecting")
            } else {
                vpnModel.protocolType = curVpnModel?.protocolType
                curVpnModel = vpnModel
                VpnManager.vpnModel = vpnModel
                showVpnInfo()
                startVpn("click_switch_server_disconnected")
            }
        }
    }
    /**
     * Disables the background tap so a second tap cannot start another build. It stores the type
     * in connectType and hands it to buildVpnFile.
     */
    fun startVpn(type: String) {
        v.bg.isClickable = false
        connectType = type
        buildVpnFile(type)
    }

    /**
     * Records the type, calls stopVpn with the reason and next protocol, and draws the idle screen
     * at once without waiting for the DISCONNECTED state.
     */
    fun stopVpnUI(
        type: String,
        stopReason: String = "",
        nextProtocol: String? = null
    ) {
        disConnectType = type
        stopVpn(type, stopReason, nextProtocol)
        v.bg.visibility = View.VISIBLE

        v.foint.playAnimation()
        v.foint.visibility = View.VISIBLE

        v.vpnLoading.visibility = View.GONE
        v.vpnLoading.cancelAnimation()

        v.vpnCenter.visibility = View.GONE
        v.vpnCenter.cancelAnimation()

        v.chronometer.visibility = View.GONE
        v.chronometer.stop()

        v.tvState.visibility = View.VISIBLE
        v.tvState.text = "Click to connect"
    }

    /**
     * Offers two choices: retry the current server with type click_retry, or open the server list.
     */
    private fun showReTryDialog() {
        ChooseDialog(mContext, R.string.dialog_retry_title,
            R.string.dialog_retry_retry,
            R.string.dialog_retry_change,
            { startVpn("click_retry") },
            { startActivity(Intent(this, ServerActivity::class.java)) }).show()
    }

    /**
     * Cancel does nothing. For a protocol change, confirm only stores nextProtocol and stops, and
     * showDisConnectedUI later reconnects. For a server switch, confirm stops, swaps the model
     * with the current protocol and starts again right away.
     */
    private fun showDisConnectToReConnectDialog(
        vpnModel: VpnModel,
        type: String,
        protocol: String = ""
    ) {
        ChooseDialog(mContext,
            R.string.reconnect_info,
            R.string.cancel,
            R.string.confirm,
            { },
            {
                if (type == "click_change_protocol_connected") {
                    nextProtocol = protocol
                    stopVpnUI("click_change_protocol_confirm", "", protocol)
                } else {
                    stopVpnUI(type)
                    vpnModel.protocolType = curVpnModel?.protocolType
                    curVpnModel = vpnModel
                    VpnManager.vpnModel = vpnModel
                    showVpnInfo()
                    startVpn(type)
                }
            }
        ).show()
    }

    /**
     * Logs the server-list error. Codes 1001, 1002 and 1003 retry the IP lookup. When apiIndex is
     * 99, the list is rebuilt from one built-in server entry, which is then stored and pinged like
     * a loaded list.
     */
    override fun errorResult(errorModel: ErrorResult) {
        val bundle = CommonUtil.getFirebaseParam(mContext)
        bundle.putString("serverList_error_msg", errorModel.errMsg)
        firebaseAnalytics.logEvent("serverList_error", bundle)
        LogUtil.showFirebaseLog("serverList_error, errorResult: ${errorModel.errMsg}")
        if (errorModel.code == 1001 ||errorModel.code == 1002 ||errorModel.code == 1003  ) {
            vm.getIp(isShowLoading)
        }
        if(errorModel.apiIndex == 99){
            list.clear()
            val fakeServer = VpnModel()
            fakeServer.serverId = 5
            fakeServer.serverName = "United States2"
            fakeServer.serverIp = "203.0.113.52"
            fakeServer.countryName = "United States"
            fakeServer.countryCode = "US"
            fakeServer.regionName = "Virginia"
            fakeServer.city = "Ashburn"
            fakeServer.username = "admin"
            fakeServer.password = "YOUR_SERVER_PASSWORD"
            fakeServer.port = "10003"
            fakeServer.longitude = "21312"
            fakeServer.latitude = "37.2329"
            list.add(fakeServer)
            if (curVpnModel == null) {
                curVpnModel = list[0]
                curVpnModel?.protocolType = "1"
                v.protocolView.setChecked("1")
                showVpnInfo()
                VpnManager.vpnModel = curVpnModel!!
            }else{
                // The current server is put at index 0 unless it has the same IP as the built-in
                // entry, so the list holds no duplicate.
                if(curVpnModel!!.serverIp != fakeServer.serverIp){
                    list.add(0, curVpnModel!!)
                }
            }
            MMKVUtil.saveVpnModelList(list)
            ping()
        }
    }

    /**
     * The dialog cannot be dismissed; its only button finishes the activity.
     */
    private fun showPolicyDialog() {
        MaterialDialog.Builder(mContext)
            .icon(resources.getDrawable(R.mipmap.logo))
            .maxIconSize(72)
            .cancelable(false)
            .backgroundColor(resources.getColor(R.color.colorPrimaryDark))
            .title(R.string.dialog_warnning_title)
            .titleColor(resources.getColor(R.color.white))
            .content(R.string.dialog_warnning_content)
            .contentColor(resources.getColor(R.color.white))
            .positiveText(R.string.confirm)
            .positiveColor(resources.getColor(R.color.white))
            .onPositive { dialog, which ->
                finish()
            }
            .show()
    }

    /**
     * Runs on the main thread. Only losing the network while connecting stops the attempt, with
     * type connection_failed and reason nointernet. An established connection is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkChangedEvent(event: NetworkChangeEvent) {
        if(!event.isConnected){
            if (VpnManager.isConnecting()) {
                stopVpnUI(
                    "connection_failed", "nointernet"
                )
            }
        }
    }

    /**
     * Actions from other screens or notifications. "show ad" is skipped while connecting. "change
     * server" needs a VpnModel in the "data" extra, or the cast fails. "reconnect server" retries
     * the current server, and "rate star" opens rating.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == "show ad") {
            if (!VpnManager.isConnecting()) {
                AdManager.showInterAd("inter_main",this, "interSplash")
            }
        } else if (intent?.action == "change server") {
            val model = intent.getSerializableExtra("data") as VpnModel
            vm.setChangeServer(model)
       }else if (intent?.action == "reconnect server") {
           startVpn("click_retry")
       }else if (intent?.action == "rate star") {
           VpnUtil.toRate(this)
       }
    }

    /**
     * Each return to the screen refreshes ad state, calls startVpnConnection, logs view_home,
     * replaces the native ad and closes any open popup.
     */
    override fun onResume() {
        super.onResume()
        AdManager.checkAllHighOverdue()
        startVpnConnection()
        firebaseAnalytics.logEvent("view_home", getFirebaseParam())
        showFirebaseLog("view_home")

        v.myNativeView.replaceNativeAd()

        popupView?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击手机返回键//按键码：返回键
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Calls stopVpnConnection and releases the native ad view when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVpnConnection()
        v.myNativeView.destroy()
    }


    /**
     * Both loading overrides do nothing, so loading requests from the view model show no indicator
     * on this screen.
     */
    override fun showLoading() {

    }

    override fun dismissLoading() {

    }
}
