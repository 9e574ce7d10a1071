/*
 * Shows a selectable list of VPN servers. The list is first filled from the copy cached through
 * MMKVUtil, and it is fetched from the view model when that copy is empty or when the user asks
 * for a refresh. Each fetch replaces the shared list in place, shuffles it, saves it and starts
 * one PingThread per server. pingHandler then writes each returned delay into the matching entry
 * and saves the list again, so the cache and the adapter always read the same list. The refresh
 * button fetches directly only while not connected. When connected, it asks for confirmation and
 * stops the VPN, and the fetch runs on a later CONNECTED state whose VpnManager.disConnectType
 * equals the tag passed to stopVpn. Picking a row sends that server to MainActivity2 and closes
 * this screen.
 */
package smart

import android.content.Intent
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.smartvpn.R
import com.app.smartvpn.databinding.ActivityServerBinding
import com.lorvono.myadlibrary.manager.AdManager
import com.lxj.xpopup.XPopup
import java.util.Collections
import utils.MMKVUtil
import utils.PingThread
import widget.ConfirmPop
import widget.OnStarCallBack

class ServerActivity : BaseActivity<ServerViewModel, ActivityServerBinding>(), OnStarCallBack {

    private var adapter: ServerAdapter? = null
    private var list = ArrayList<VpnModel>()
    /**
     * Stops repeated confirms from calling stopVpn twice; it is cleared only in the CONNECTED
     * branch of the vpnState observer.
     */
    private var isDisconnecting = false
    /**
     * Blocks overlapping fetches from the refresh button; it is reset when config delivers a
     * result and in errorResult.
     */
    private var isGettingServerList = false
    private var vpnModel: VpnModel? = null
    // Receives ping results from PingThread: msg.what is the server id, msg.obj the delay
    private val pingHandler = Handler { msg ->
        for (model in list) {
            if (msg.what == model.serverId) {
                model.delay = msg.obj as Long
                break
            }
        }
        // Saving on every ping reply means the cached list holds each delay measured so far.
        MMKVUtil.saveVpnModelList(list)
        adapter?.notifyDataSetChanged()
        false
    }
    var popupView: ConfirmPop? = null
    override fun initData() {
        getVpnList()
        firebaseAnalytics.logEvent("view_select_server", firebaseParam)
        showFirebaseLog("view_select_server")
    }

    /**
     * Only the confirm button acts here; any other type does nothing.
     */
    override fun onclick(type: Int) {
        if (type == OnStarCallBack.confirm) {
            if (!isDisconnecting) {
                isDisconnecting = true
                stopVpn("click_ping_disconnect_confirm")
            }
        }
    }


    override fun initView() {
        v.ibLeft.setOnClickListener {
            val intent = Intent(mContext, MainActivity2::class.java).apply { this.action = "show ad" }
            startActivity(intent)
            finish()
        }
        v.ibRight.setOnClickListener {
            // The animation replays on every tap, even when the tap is then ignored because a
            // fetch is still running.
            v.ibRight.setRepeatCount(1)
            v.ibRight.loop(false)
            v.ibRight.playAnimation()
            if (isGettingServerList) return@setOnClickListener
            if (!VpnManager.isConnected()) {
                isGettingServerList = true
                vm.getServerList()
            } else {
                popupView = XPopup.Builder(this)
                    .hasShadowBg(true)
                    .dismissOnTouchOutside(true)
                    .asCustom(
                        ConfirmPop(
                            this,
                            getString(R.string.dialog_refresh_title),
                            getString(R.string.cancel),
                            getString(R.string.confirm),
                            this
                        )
                    )
                    .show() as ConfirmPop
            }
        }
        // The adapter keeps this same list instance, so clearing and refilling list and then
        // calling notifyDataSetChanged updates the rows; assigning a new list object would leave
        // the adapter showing the old one.
        adapter = ServerAdapter(mContext, list)
        v.recycler.layoutManager = LinearLayoutManager(mContext)
        v.recycler.adapter = adapter
        adapter?.setItemClickListener { position ->
            val out = list[position]
            val intent = Intent(mContext, MainActivity2::class.java).apply {
                this.action = "change server"
                this.putExtra("data", out)
            }
            startActivity(intent)
            finish()

        }
    }


    override fun start() {
        // Fetches only when the cache gave nothing; otherwise the cached entries and their stored
        // delays are shown as they are.
        if (list.isEmpty()) {
            showLog("mmkv list isEmpty, getServerList")
            isGettingServerList = true
            vm.getServerList()
        }
        AdManager.checkNativeAdAndNotify()
    }

    override fun initObserve() {
        super.initObserve()
        vm.config.observe(this) {
            isGettingServerList = false
            // A null config, or one with an empty serverList, leaves the current list and cache
            // untouched.
            if (it != null) {
                if (it.serverList.isNotEmpty()) {
                    list.clear()
                    list.addAll(it.serverList)
                    // The shuffle happens before saving, so the cached order is the shuffled
                    // order.
                    Collections.shuffle(list)
                    adapter?.notifyDataSetChanged()
                    MMKVUtil.saveVpnModelList(list)
                    ping()
                }
            }
        }
        vm.vpnState.observe(this) {
            when (it) {
                VpnManager.State.CONNECTED -> {
                    showVpnLog("server State.CONNECTED")
                    if (VpnManager.disConnectType == "click_ping_disconnect_confirm") {
                        // The tag is cleared so that later CONNECTED events only reload from the
                        // cache.
                        VpnManager.disConnectType = ""
                        isGettingServerList = true
                        vm.getServerList()
                        isDisconnecting = false
                    } else {
                        getVpnList()
                        adapter?.notifyDataSetChanged()
                    }
                }
                VpnManager.State.DISCONNECTED -> {
                    showVpnLog("server State.DISCONNECTED")
                    getVpnList()
                    adapter?.notifyDataSetChanged()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Replies from these threads can arrive in any order; each one is matched by server id in
     * pingHandler.
     */
    private fun ping() {
        for (model in list) {
            PingThread(model, pingHandler).start()
        }
    }

    override fun showLoading() {
        v.loading.visibility = View.VISIBLE
        v.loading.playAnimation()
    }

    override fun dismissLoading() {
        v.loading.cancelAnimation()
        v.loading.visibility = View.GONE

    }


    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        startVpnConnection()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVpnConnection()
        v.myNativeView.destroy()
        popupView?.destroy()
    }

    /**
     * Rebuilds list from the cache and marks the entry whose serverId matches the current
     * VpnManager model. When the cache returns null, list is left as it was. When there is no
     * current model, the cached isConnected flags are kept unchanged.
     */
    private fun getVpnList() {
        vpnModel = VpnManager.getVpnModel()
        val vpnModelList = MMKVUtil.getVpnModelList() ?: return
        if (vpnModel != null) {
            for (model in vpnModelList) {
                model.isConnected = vpnModel != null && model.serverId == vpnModel!!.serverId
            }
        }
        list.clear()
        list.addAll(vpnModelList)
    }

    override fun onBackPressed() {
        val intent = Intent(mContext, MainActivity2::class.java).apply { this.action = "show ad" }
        startActivity(intent)
        finish()
    }


    override fun errorResult(result: ErrorResult) {
        super.errorResult(result)
        isGettingServerList = false
        // On api error 99, fall back to a built-in server plus the current one
        if (result.apiIndex == 99) {
            // Prefers the live connection's model and falls back to the last stored one.
            val vpnModel: VpnModel? = if (VpnManager.isConnected()) {
                VpnManager.getVpnModel()
            } else {
                MMKVUtil.getVpnModel()
            }

            val model = VpnModel()
            list.clear()
            model.serverId = 5
            model.serverName = "United States2"
            model.serverIp = "203.0.113.10"
            model.countryName = "United States"
            model.countryCode = "US"
            model.regionName = "Virginia"
            model.city = "Ashburn"
            model.username = "admin"
            model.password = "<VPN_PASSWORD>"
            model.port = "10003"
            model.longitude = "21312"
            model.latitude = "37.2329"
            // Keeps the current server listed unless it has the same serverIp as the built-in
            // entry. For example, when already on that server, the list holds one entry, not two.
            if (vpnModel != null && vpnModel.serverIp != model.serverIp) {
                list.add(vpnModel)
            }
            list.add(model)
            adapter?.notifyDataSetChanged()
            MMKVUtil.saveVpnModelList(list)
            // Starts pings for the fallback list too, so its delays fill in the same way as after
            // a normal fetch.
            ping()
        }
    }
}
