/*
 * Turns state callbacks from two VPN backends, OpenVPN's VpnStatus and strongSwan's
 * VpnStateService, into one State enum and handles them in notifyListeners. notifyListeners
 * updates the connection flags, arms or cancels two timeout timers, logs Firebase events, reports
 * through PushUtil, saves the VpnModel in MMKV and then tells every registered listener. Callers
 * set vpnModel before startVpn, which throws without it. They call stopVpn with a stop label
 * before the backend reports the disconnect, so the DISCONNECTED branch can pick the event. Timer
 * tasks also call notifyListeners, so it runs on the Timer thread as well as on backend callback
 * threads.
 */
package smart

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

import org.strongswan.android.logic.VpnStateService

import utils.LogUtil
import utils.MMKVUtil
import utils.NetWorkUtil
import utils.PushUtil

/**
 * vpn 状态改变发送 firebase 事件
 */
object VpnManager : VpnStateService.VpnStateListener, VpnStatus.StateListener {

    /**
     * addStateChangedListener calls this once at once with the current state, then again on every
     * notifyListeners call, repeated states included.
     */
    interface StateChangedListener {
        fun stateChanged(state: State)
    }

    var vpnModel: VpnModel? = null
        @JvmName("vpnModel") get
        @JvmName("vpnModel") set(model) {
            field = model
            model?.protocolType?.let { setProtocolType(it) }
        }

    /**
     * Goes through the property setter, so the protocol type is synced here as well.
     */
    fun setVpnModel(model: VpnModel) {
        vpnModel = model
    }

    fun getVpnModel(): VpnModel? = vpnModel

    /**
     * isConnecting stays true from START until CONNECTED or DISCONNECTED, and isConnected stays
     * true from CONNECTED until DISCONNECTED. Together they decide whether CONNECTED is a new
     * connection or a restored one, and whether DISCONNECTED is acted on at all.
     */
    @JvmField var isConnecting = false
    @JvmField var isConnected = false
    fun isConnecting() = isConnecting
    fun isConnected() = isConnected
    /**
     * notifyListeners resets this to false when the state differs from the last one; nothing here
     * sets it back to true.
     */
    var isStateChangeHandled = false //状态是否处理过

    /**
     * Last state given to notifyListeners. It is replayed to new listeners and lets the IKEv2
     * callback drop a repeated START.
     */
    private var vpnState = State.DISCONNECTED

    //协议类型
    private var protocolType = "4"

    /**
     * Keeps the manager's copy and the model's copy equal; the vpnModel setter calls this too.
     */
    fun setProtocolType(type: String) {
        protocolType = type
        vpnModel?.protocolType = type
    }

    fun getProtocolType(): String = protocolType

    //连接类型
    var connectType = ""
    /**
     * Set by stopVpn and matched in the DISCONNECTED branch to choose the analytics event;
     * connectionFailedReason is read only for "connection_failed".
     */
    var disConnectType = ""
    var connectionFailedReason = ""
    /**
     * Used only in the "click_change_protocol_confirm" event, as "current to next".
     */
    private var nextProtocol: String? = null    //下一个协议
    /**
     * Wall-clock milliseconds at START. If START happens at 1,000,000 and CONNECTED at 1,004,200,
     * connection_time is 4200.
     */
    private var connectionTime: Long = 0
    /**
     * elapsedRealtime of the first success. It is stored in the model as connSuccessTime so that a
     * restored session keeps its original start.
     */
    private var startTime = 0L
    private var timeOutTask: TimeOutTask? = null
    private var totalTimeOutTask: TotalTimeOutTask? = null
    /**
     * One Timer thread runs both timeout tasks.
     */
    private val timer = Timer()
    /**
     * Copy-on-write lets listeners be added or removed while the loop at the end of
     * notifyListeners walks the list.
     */
    private val listeners = CopyOnWriteArrayList<StateChangedListener>()
    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Runs on first access to the object and registers with both backends; release removes these
     * listeners.
     */
    init {
        LogUtil.e("VpnManager Initialized")
        VpnStatus.addStateListener(this)
        VpnStateService.registerListener(this)
    }

    /**
     *  开始连接
     */
    fun startVpn(startType: String) {
        // This only records the start type and clears the last stop type, so a later drop by the
        // server is not taken for that stop. The connection events come from the backend's START
        // callback.
        if (vpnModel == null) throw Exception("VpnModel is not Initialized")
        this.connectType = startType
        this.disConnectType = ""
    }

    /**
     *  断开连接
     */
    fun stopVpn(stopType: String, stopReason: String = "", nextProtocol: String? = null) {
        // Stops nothing by itself. It only records the label, reason and next protocol that the
        // DISCONNECTED branch reads when a backend later reports the disconnect.
        this.disConnectType = stopType
        this.connectionFailedReason = stopReason
        this.nextProtocol = nextProtocol
    }

    /**
     *  切换服务器时更改协议模式：模式为 1 或 0 时改为 2，其余改为 1
     */
    fun changeAutoProtocol() {
        // The receiver of run is the current mode: "1" or "0" becomes "2", and any other value, a
        // null mode on an existing model included, becomes "1".
        vpnModel?.protocolMode.run {
            if (this == "1" || this == "0") {
                vpnModel!!.protocolMode = "2"
            } else {
                vpnModel!!.protocolMode = "1"
            }
        }
    }

    /**
     * Replaying vpnState at once means a new listener does not wait for the next change to learn
     * the state.
     */
    fun addStateChangedListener(listener: StateChangedListener) {
        listeners.add(listener)
        listener.stateChanged(vpnState)
    }

    fun removeStateChangedListener(listener: StateChangedListener) {
        listeners.remove(listener)
    }

    /**
     * Single handler for every state, called from both backend callbacks and both timer tasks;
     * vpnState is stored before the when, so listeners always receive the state passed in.
     */
    private fun notifyListeners(state: State) {
        // A change such as CONNECTED to DISCONNECTED resets the flag; a repeated CONNECTED keeps
        // its value.
        if (vpnState != state) isStateChangeHandled = false
        vpnState = state
        when (state) {
            // START marks the attempt, stamps connectionTime, arms the 15 s timeout and cancels
            // any 30-minute timer left from a previous session. The event name is connectType from
            // startVpn, and protocolType must be a numeric string because it is converted with
            // toInt.
            State.START -> {
                isConnecting = true
                isConnected = false
                connectionTime = System.currentTimeMillis()
                startTimeTask()
                cancelTotalTimeTask()
                val param = getFirebaseParam().apply {
                    putString("server_name", vpnModel?.serverName)
                    putString("connection_protocol", protocolType)
                }
                firebaseAnalytics.logEvent(connectType, param)
                LogUtil.showFirebaseLog("$connectType, server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType")
                //上报开始
                vpnModel?.let {
                    PushUtil.pushStart(protocolType.toInt(), it.serverIp, it.port!!)
                }
            }
            // Success ends the connect timeout and starts the 30-minute total timer.
            State.CONNECTED -> {
                cancelTimeTask()
                startTotalTimeTask()
                // isConnecting is true only if this process saw START, so this is a fresh
                // connection. Otherwise the tunnel was already up: a reconnect, or the app
                // restarted while the VPN kept running.
                if (isConnecting) {
                    // Time from START to CONNECTED in milliseconds, sent as connection_time.
                    val vpnConnectedTime = System.currentTimeMillis() - connectionTime
                    val param = getFirebaseParam().apply {
                        putString("server_name", vpnModel?.serverName)
                        putString("connection_protocol", protocolType)
                        putString("connection_type", connectType)
                        putLong("connection_time", vpnConnectedTime)
                    }
                    firebaseAnalytics.logEvent("connection_success", param)
                    LogUtil.showFirebaseLog(
                        "connection_success, "
                                + "server_name: ${vpnModel?.serverName}, "
                                + "connection_protocol: $protocolType, "
                                + "connection_type: $connectType, "
                                + "connection_time: $vpnConnectedTime"
                    )
                    //上报成功
                    vpnModel?.let {
                        PushUtil.pushSuccess(protocolType.toInt(), it.serverIp, it.port!!)
                    }
                    //记录初次连接成功时间
                    startTime = SystemClock.elapsedRealtime()
                    isConnected = true
                    vpnModel?.protocolType = protocolType
                    vpnModel?.setConnSuccessTime(startTime)
                    // ConnectionActivity opens only on a fresh success, not on a restore.
                    jumpToConnection()
                } else {//自动重连时，恢复重连数据
                    // After a process restart the in-memory model is empty, so the saved one is
                    // loaded. If nothing was saved, the return also skips notifying listeners.
                    if (vpnModel == null) {
                        vpnModel = MMKVUtil.getVpnModel()
                    }
                    if (vpnModel == null) return
                    // If the flag is already true, this process saw the connection, so the event is
                    // labelled "auto_reconnect"; otherwise the app was reopened, "auto_kill_app_reopen".
                    connectType = if (isConnected) {
                        "auto_reconnect"
                    } else {
                        "auto_kill_app_reopen"
                    }
                    protocolType = vpnModel?.protocolType.toString()
                    val connSuccessTime = vpnModel?.connSuccessTime
                    // Keeps the first success time so a duration spans reconnects. A stored 50,000
                    // is kept, while 0 or null falls back to the current elapsedRealtime.
                    startTime =
                        if (connSuccessTime != null && connSuccessTime > 0L) connSuccessTime else SystemClock.elapsedRealtime()//未记录连接时，默认取此时时间
                    isConnected = true
                    vpnModel?.setConnSuccessTime(startTime)
                }
                // Both branches reach this point; saving the model with its success time lets the
                // next restart restore it.
                if (vpnModel == null) return
                vpnModel?.setConnSuccessTime(startTime)
                //保存数据
                MMKVUtil.saveVpnModel(vpnModel!!)
                isConnecting = false
                isConnected = true
            }
            // Both timers are always cancelled. The event work runs only while connected or
            // connecting, so a second DISCONNECTED is only logged.
            State.DISCONNECTED -> {
                cancelTimeTask()
                cancelTotalTimeTask()
                if (!isConnected && !isConnecting) {
                    LogUtil.showVpnStateLog("当前未连接，不响应断开连接状态")
                } else {
                    isConnecting = false
                    isConnected = false
                    // The heartbeat is stopped only when a model exists.
                    vpnModel?.let { PushUtil.stopHeart() }
                    val param = getFirebaseParam().apply {
                        putString("server_name", vpnModel?.serverName)
                        putString("connection_protocol", protocolType)
                    }
                    // disConnectType is kept for the screens that read it after this disconnect;
                    // startVpn clears it.
                    when (disConnectType) {
                        "click_ping_disconnect_confirm" -> {
                            // Saves isConnected, now false, into the stored model so that a
                            // restart does not treat it as connected.
                            firebaseAnalytics.logEvent("click_ping_disconnect_confirm", param)
                            LogUtil.showFirebaseLog(
                                "click_ping_disconnect_confirm, "
                                        + "server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType"
                            )
                            //保存连接状态
                            vpnModel?.setConnected(isConnected)
                            vpnModel?.let { MMKVUtil.saveVpnModel(it) }
                            jumpToConnection()
                        }
                        "click_turn_off" -> {
                            jumpToConnection()
                            firebaseAnalytics.logEvent("click_turn_off", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType"
                            )
                        }
                        "click_change_protocol_auto_stop" -> {
                            firebaseAnalytics.logEvent("click_change_protocol_auto_stop", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}"
                            )
                        }
                        "click_proxy_disconnect_confirm" -> {
                            jumpToConnection()
                            firebaseAnalytics.logEvent("click_proxy_disconnect_confirm", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType"
                            )
                        }
                        "connection_cancel" -> {
                            // Milliseconds from START to the cancel.
                            val vpnConnectedTime = System.currentTimeMillis() - connectionTime
                            param.apply {
                                putString("connection_type", connectType)
                                putLong("connection_time", vpnConnectedTime)
                            }
                            firebaseAnalytics.logEvent("connection_cancel", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType, "
                                        + "connection_type: $connectType， connection_time: $vpnConnectedTime"
                            )
                            //上报取消
                            vpnModel?.let {
                                PushUtil.pushCancel(protocolType.toInt(), it.serverIp, it.port!!)
                            }
                        }
                        "connection_failed" -> {
                            param.apply {
                                putString("connection_type", connectType)
                                putString("connection_failed_reason", connectionFailedReason)
                            }
                            firebaseAnalytics.logEvent("connection_failed", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, "
                                        + "connection_protocol: $protocolType, "
                                        + "connection_failed_reason: $connectionFailedReason"
                            )
                            //上报失败
                            vpnModel?.let {
                                PushUtil.pushFailed(protocolType.toInt(), it.serverIp, it.port!!)
                            }
                        }
                        "connection_total_time_out" -> {
                            param.apply {
                                putString("connection_type", connectType)
                            }
                            firebaseAnalytics.logEvent("connection_total_time_out", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, connection_protocol: $protocolType"
                            )
                        }
                        "click_change_protocol_confirm" -> {
                            // With protocolType "4" and nextProtocol "2" this gives "4 to 2"; a
                            // null nextProtocol gives "4 to null".
                            val proType = "$protocolType to $nextProtocol"
                            param.apply {
                                putString("connection_protocol", proType)
                            }
                            firebaseAnalytics.logEvent("click_change_protocol_confirm", param)
                            LogUtil.showFirebaseLog(
                                "$disConnectType, server_name: ${vpnModel?.serverName}, connection_protocol: $proType"
                            )
                        }
                        else -> {
                            //服务端断开连接
                            LogUtil.e("server has disconnect vpn")
                        }
                    }
                }
            }
            else -> {
            }
        }
        // Every call that does not return early ends here, TIMEOUT and TOTAL_TIME_OUT included.
        // Those two have no branch above, so only listeners react to them.
        for (client in listeners) {
            client.stateChanged(vpnState)
        }
    }

    /**
     * 连接超时任务
     */
    class TimeOutTask : TimerTask() {
        /**
         * Runs on the Timer thread 15 s after START unless a success or a disconnect cancelled it
         * first.
         */
        override fun run() {
            notifyListeners(State.TIMEOUT)
        }
    }

    /**
     * 连接总时长超时任务
     */
    class TotalTimeOutTask : TimerTask() {
        /**
         * Runs 30 minutes after CONNECTED unless a disconnect or a new START cancelled it first.
         */
        override fun run() {
            notifyListeners(State.TOTAL_TIME_OUT)
        }
    }

    private fun startTimeTask() {
        // Cancelling first leaves only one pending task. A new TimerTask is built each time
        // because java.util.Timer refuses to schedule the same task twice.
        timeOutTask?.cancel()
        timeOutTask = null
        val task = TimeOutTask()
        timeOutTask = task
        // The connect attempt times out 15 s (15,000 ms) after START unless CONNECTED or
        // DISCONNECTED cancels it first. Both tasks share the one Timer thread.
        timer.schedule(task, 15 * 1000L)
    }

    private fun cancelTimeTask() {
        timeOutTask?.cancel()
        timeOutTask = null
    }

    private fun startTotalTimeTask() { // 启动总体超时任务
        totalTimeOutTask?.cancel() // 取消现有的超时任务
        totalTimeOutTask = null // 重置超时任务
        val task = TotalTimeOutTask()
        totalTimeOutTask = task // 设置新的总体超时任务
        timer.schedule(task, 30 * 60 * 1000L) // 安排新的超时任务
    }

    private fun cancelTotalTimeTask() { //中断超时处理流程
        totalTimeOutTask?.cancel()
        totalTimeOutTask = null
    }

    /**
     * 打开连接页面
     */
    private fun jumpToConnection() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        val intent = Intent(App.context, ConnectionActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK//开辟一个新栈
        }
        App.context.startActivity(intent)
    }

    /**
     * After this neither backend calls back, and init does not run again, so the listeners stay
     * removed for the life of the process.
     */
    fun release() {
        VpnStatus.removeStateListener(this)
        VpnStateService.unregisterListener(this)
    }

    /**
     * Builds a fresh bundle of shared fields for each event. The SIM country ISO, such as "us",
     * becomes "US", with the locale country used when the SIM reports none. system_language looks
     * like "en-US", and device is brand and model joined with no separator.
     */
    private fun getFirebaseParam(): Bundle {
        val param = Bundle()
        val tm = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (TextUtils.isEmpty(tm.simCountryIso)) {
            param.putString("country_code", Locale.getDefault().country.uppercase())
        } else {
            param.putString("country_code", tm.simCountryIso.uppercase())
        }
        param.putString(
            "system_language",
            Locale.getDefault().language + "-" + Locale.getDefault().country.uppercase()
        )
        param.putString("android_version", Build.VERSION.RELEASE)
        param.putString("device", Build.BRAND + Build.MODEL)
        param.putString("network", NetWorkUtil.getAPNType(App.context))
        param.putString("app_version", "2.2.3")
        return param
    }

    /**
     * OpenVPN callback: only START, CONNECTED and NOTCONNECTED levels are mapped; other levels are
     * only logged.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        LogUtil.e("VpnManager:  openVPN state $level")
        when (level) {
            ConnectionStatus.LEVEL_START -> notifyListeners(State.START)                    //开始连接
            ConnectionStatus.LEVEL_CONNECTED -> notifyListeners(State.CONNECTED)            //连接成功
            ConnectionStatus.LEVEL_NOTCONNECTED -> {
                // A not-connected report whose state is "EXITING" is skipped; any other
                // not-connected report counts as a disconnect.
                if (state != "EXITING") notifyListeners(State.DISCONNECTED)     //断开连接
            }
            else -> {

            }
        }
    }

    /**
     * Required by the VpnStatus.StateListener interface; not used.
     */
    override fun setConnectedVPN(uuid: String?) {
    }

    /**
     * strongSwan IKEv2 callback, mapped onto the same State values as OpenVPN.
     */
    override fun stateChanged(state: VpnStateService.State?) {
        LogUtil.e("VpnManager:  IKEv2 state $state")
        when (state) {
            VpnStateService.State.START -> {
                // A START received while already in START is dropped, so the timeout is not
                // re-armed and the start event is not logged twice.
                if (vpnState != State.START) {
                    notifyListeners(State.START)
                }
            }
            // DISABLED is the IKEv2 state treated as a disconnect.
            VpnStateService.State.DISABLED -> notifyListeners(State.DISCONNECTED)
            VpnStateService.State.CONNECTED -> notifyListeners(State.CONNECTED)
            else -> {

            }
        }
    }

    /**
     * START, CONNECTED and DISCONNECTED come from the backends; TIMEOUT and TOTAL_TIME_OUT come
     * only from the timer tasks.
     */
    enum class State {
        START,              //连接开始
        CONNECTED,          //连接成功
        DISCONNECTED,       //开始断开
        TIMEOUT,            //超时
        TOTAL_TIME_OUT,     //连接时间过长
    }

}
