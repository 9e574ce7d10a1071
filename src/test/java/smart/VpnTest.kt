/*
 * Robolectric tests of connecting and disconnecting through VpnManager with the OpenVPN and IKEv2
 * services, against a local BackendServer. setPrepareResult(null) lets the app start a VPN without
 * a permission prompt. Every test begins and ends with reset(), which stops both services, reports
 * a not-connected state, and clears VpnManager's flags and server. Activities are kept so they can
 * be destroyed, next() skips started intents until it finds the wanted class, and seen holds the
 * byte counts OpenVPN reports.
 */
package smart

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.app.smartvpn.R
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import utils.MMKVUtil

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var backend: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * seen[0] holds the latest bytes in and seen[1] the latest bytes out, both written by the
     * listener below.
     */
    private val seen = LongArray(2)
    private val bytes = VpnStatus.ByteCountListener { i, o, _, _ -> seen[0] = i; seen[1] = o }

    @Before fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        reset()
        backend = startBackend()
    }

    @After fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        VpnStatus.removeByteCountListener(bytes)
        reset()
        backend.stop()
    }

    /**
     * Stops both tunnel services and pushes LEVEL_NOTCONNECTED through updateState, so
     * VpnManager's state does not carry a tunnel from an earlier test.
     */
    private fun reset() {
        VpnManager.stopVpn("")
        OpenVPNService.stopVpn()
        VpnStateService.stopVpn()
        VpnManager.updateState(null, null, 0, ConnectionStatus.LEVEL_NOTCONNECTED, null)
        VpnManager.isConnected = false
        VpnManager.isConnecting = false
        VpnManager.vpnModel = null
    }

    private fun <T : Activity> launch(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).also { controllers += it }.setup().get()

    /**
     * Returns only once the main screen has chosen a server, so that a tap can connect.
     */
    private fun main() = launch(MainActivity2::class.java).also { waitFor { VpnManager.vpnModel != null } }
    private fun Activity.tap(id: Int = R.id.bg) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The first tap shows Connecting at once, and the test then waits until the connection
     * completes.
     */
    private fun connect(m: MainActivity2) {
        m.tap()
        assertEquals("Connecting", m.text(R.id.tv_state))
        assertTrue(VpnManager.isConnecting())
        waitFor { VpnManager.isConnected() }
    }

    /**
     * Takes started intents from the application one by one until it finds one for c. Unrelated
     * starts before it are dropped, and it throws when none are left.
     */
    private fun next(c: Class<*>): Intent {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: throw AssertionError("${c.simpleName} not started")
            if (i.component?.className == c.name) return i
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun tapConnectsReportsToBackendAndTapAgainDisconnects() {
        val m = main()
        connect(m)
        next(ConnectionActivity::class.java)
        assertEquals("Connected", m.text(R.id.tv_state))
        assertNotNull(OpenVPNService.tunnel)
        val port = VpnManager.vpnModel!!.port
        // The backend must receive events of types 3 and 5 for this server's port.
        waitFor { backend.pushEvents.filter { it["port"].asString == port }.map { it["eventType"].asInt }.containsAll(listOf(3, 5)) }
        m.tap()
        waitFor { !VpnManager.isConnected() }
        assertNull(OpenVPNService.tunnel)
        next(ConnectionActivity::class.java)
        assertEquals("Click to connect", m.text(R.id.tv_state))
        // a reconnect clears the turn-off: the server dropping it opens no connection page
        connect(m)
        next(ConnectionActivity::class.java)
        // Stopping the backend drops the tunnel, and because this connect came after a turn-off,
        // no page must open.
        backend.stop()
        waitFor { !VpnManager.isConnected() }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun refusedEndsAtOnceAndSilentServerGivesCancelOrTimeout() {
        val m = main()
        val model = VpnManager.vpnModel!!
        // The port was free a moment ago and is closed now, so the connection is refused.
        model.port = ServerSocket(0).use { it.localPort }.toString()
        m.tap()
        // A refused connection ends connecting without waiting for a timeout and never connects.
        waitFor { !VpnManager.isConnecting() }
        assertFalse(VpnManager.isConnected())
        // This listener accepts but never answers, so the connect attempt stays pending.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            model.port = silent.localPort.toString()
            m.tap()
            assertTrue(VpnManager.isConnecting())
            // A tap while connecting cancels, which opens CancelActivity with tag 0.
            m.tap()
            assertEquals(0, next(CancelActivity::class.java).getIntExtra("tag", -1))
            waitFor { !VpnManager.isConnecting() }
            m.tap()
            assertTrue(VpnManager.isConnecting())
            // Left alone, the attempt fails by timeout within 20 s, giving tag 1 and the reason
            // timeout.
            waitFor(20_000) { !VpnManager.isConnecting() }
            assertEquals(1, next(CancelActivity::class.java).getIntExtra("tag", -1))
            assertEquals("timeout", VpnManager.connectionFailedReason)
            assertFalse(VpnManager.isConnected())
        }
    }

    @Test fun lostNetworkStopsConnectAsFailedAndTotalTimeOutStopsConnection() {
        val m = main()
        val model = VpnManager.vpnModel!!
        val cm = app.getSystemService(ConnectivityManager::class.java)
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            model.port = silent.localPort.toString()
            m.tap()
            assertTrue(VpnManager.isConnecting())
            // Reports the network as lost to every registered callback while a connect is in
            // progress.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
            waitFor { !VpnManager.isConnecting() }
            // Losing the network ends the attempt as connection_failed with the reason nointernet
            // and shows the no-network toast.
            assertEquals("connection_failed" to "nointernet", VpnManager.disConnectType to VpnManager.connectionFailedReason)
            assertEquals(app.getString(R.string.no_net), ShadowToast.getTextOfLatestToast())
        }
        // While there is no network, a tap does not start connecting.
        m.tap()
        assertFalse(VpnManager.isConnecting())
        // The network comes back, and the looper is idled so the callbacks are handled before the
        // next connect.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idle()
        model.port = "18101"
        connect(m)
        // Running the total-time-out task directly ends the connection with its own disconnect
        // type and removes the tunnel.
        VpnManager.TotalTimeOutTask().run()
        waitFor { !VpnManager.isConnected() }
        assertEquals("connection_total_time_out", VpnManager.disConnectType)
        assertNull(OpenVPNService.tunnel)
    }

    @Test fun protocolAppliesAtOnceWhenIdleAndReconnectsAfterConfirmWhenConnected() {
        val m = main()
        // While idle, choosing IKEv2 applies at once.
        m.tap(R.id.tv_ikev2)
        assertEquals("4", VpnManager.getProtocolType())
        connect(m)
        assertNotNull(VpnStateService.tunnel)
        // While connected, choosing OpenVPN asks first. Confirming stops the IKEv2 tunnel and
        // reconnects with OpenVPN.
        m.tap(R.id.tv_openvpn)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(VpnManager.isConnecting())
        assertNull(VpnStateService.tunnel)
        assertEquals("Connecting", m.text(R.id.tv_state))
        waitFor { VpnManager.isConnected() }
        assertEquals("1", VpnManager.getProtocolType())
        assertNotNull(OpenVPNService.tunnel)
    }

    @Test fun connectionScreenShowsServerAndTunnelBytesAndBackAsksRating() {
        VpnStatus.addByteCountListener(bytes)
        connect(main())
        val c = launch(ConnectionActivity::class.java, next(ConnectionActivity::class.java))
        assertEquals("Connected", c.text(R.id.tv_title))
        assertEquals(VpnManager.vpnModel!!.countryName, c.text(R.id.tv_country))
        // Uses the same formatter as the screen, so the texts can match exactly.
        fun fmt(n: Long) = OpenVPNService.humanReadableByteCount(n, false, c.resources)
        waitFor { seen[0] > 0 && c.text(R.id.tv_download) == fmt(seen[0]) && c.text(R.id.tv_upload) == fmt(seen[1]) }
        // While the rating has not been shown, back returns to the main screen with the action
        // "rate star".
        c.onBackPressed()
        val rate = next(MainActivity2::class.java)
        assertEquals("rate star", rate.action)
        // Delivers that intent to the main activity that already exists, which then shows the
        // rating view.
        @Suppress("UNCHECKED_CAST") (controllers[0] as ActivityController<MainActivity2>).newIntent(rate)
        assertTrue(MMKVUtil.getBoolean("MMKV_KEY_IS_RATING_SHOWED"))
        assertNotNull(controllers[0].get().window.decorView.findViewById(R.id.rating))
        // Once the rating has been shown, back returns to the main screen with no action.
        c.onBackPressed()
        assertNull(next(MainActivity2::class.java).action)
        // Destroying the connection screen must remove its view model from VpnStateService's
        // static byteListeners.
        val vm = c.vm
        controllers.removeAt(1).pause().stop().destroy()
        VpnStateService::class.java.getDeclaredField("byteListeners").apply { isAccessible = true }
            .let { assertFalse((it.get(null) as List<*>).contains(vm)) }
    }

    @Test fun statusNotificationsOpenSplashAndClearWhenConnected() {
        val m = main()
        // While disconnected, two notifications are posted, and each one opens SplashActivity with
        // an id extra.
        val ns = notifications()
        assertEquals(setOf(app.getString(R.string.app_name) + " is OFF", "Tap to connect"),
            ns.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        ns.map { shadowOf(it.contentIntent).savedIntent }.forEach {
            assertEquals(SplashActivity::class.java.name, it.component!!.className)
            assertTrue(it.hasExtra("id"))
        }
        connect(m)
        // Connecting removes both notifications.
        assertTrue(notifications().isEmpty())
    }

    @Test fun connectedWithoutStartRestoresSavedModelAndExitingIsIgnored() {
        // Saves an IKEv2 model while OpenVPN is the selected protocol, then reports a connected
        // state with no connect started.
        MMKVUtil.saveVpnModel(VpnModel().apply { serverName = "Saved"; serverIp = "127.0.0.11"; port = "18101"; protocolType = "4" })
        VpnManager.setProtocolType("1")
        VpnManager.updateState(null, null, 0, ConnectionStatus.LEVEL_CONNECTED, null)
        // A connected report with no start restores the saved model and its protocol, marks it as
        // a reopen after the app was killed, and saves a success time.
        assertEquals("Saved", VpnManager.vpnModel!!.serverName)
        assertEquals("auto_kill_app_reopen", VpnManager.connectType)
        assertEquals("4", VpnManager.getProtocolType())
        assertTrue(VpnManager.isConnected())
        assertTrue(MMKVUtil.getVpnModel()!!.connSuccessTime > 0)
        // A second connected report counts as auto_reconnect.
        VpnManager.updateState(null, null, 0, ConnectionStatus.LEVEL_CONNECTED, null)
        assertEquals("auto_reconnect", VpnManager.connectType)
        // EXITING with a not-connected level is ignored, while NOPROCESS does disconnect.
        VpnManager.updateState("EXITING", null, 0, ConnectionStatus.LEVEL_NOTCONNECTED, null)
        assertTrue(VpnManager.isConnected())
        VpnManager.updateState("NOPROCESS", null, 0, ConnectionStatus.LEVEL_NOTCONNECTED, null)
        assertFalse(VpnManager.isConnected())
    }
}
