/*
 * Robolectric tests of the main screen and the server picker, run against a local BackendServer.
 * Each test resets VpnManager's static state and launches activities through controllers it keeps.
 * It then uses waitFor to drain the main looper until the results of background work have arrived:
 * the server list, the pings and the IP info. Teardown waits for leftover PingThreads, idles the
 * looper, destroys every launched activity and stops the backend, so that no test sees another
 * test's pings or servers.
 */
package smart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.smartvpn.R
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import utils.LocaleUtils
import utils.MMKVUtil
import utils.PingThread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class MainServerTest {
    /**
     * Stays null when a test runs with the backend down, and end() stops it only if it was
     * started.
     */
    private var backend: BackendServer? = null
    /**
     * Holds every activity started through launch, so that end() can destroy all of them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * VpnManager keeps its state in static fields that outlive a test, so each test starts
     * disconnected and with no server chosen.
     */
    @Before fun reset() {
        VpnManager.isConnected = false; VpnManager.isConnecting = false
        VpnManager.vpnModel = null; VpnManager.disConnectType = ""
    }

    // Pings still running would post into the next test: let them end here.
    @After fun end() {
        // Waits up to 6 s for each PingThread still running, then idles the looper so that the
        // results they posted are handled before the activities are destroyed.
        Thread.getAllStackTraces().keys.filterIsInstance<PingThread>().forEach { it.join(6000) }
        shadowOf(Looper.getMainLooper()).idle()
        controllers.forEach { it.pause().stop().destroy() }
        backend?.stop()
        VpnManager.isConnected = false
    }

    /**
     * setup drives the activity through create, start, resume and visible, so the activity
     * returned is fully shown.
     */
    private fun <T : Activity> launch(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).also { controllers += it }.setup().get()

    /**
     * With up false no backend is listening, so the app's backend requests fail.
     */
    private fun main(up: Boolean = true): MainActivity2 {
        if (up) backend = startBackend()
        return launch(MainActivity2::class.java)
    }

    /**
     * This holds once the saved list has all five servers and each one has a positive delay.
     * PingThread posts 0 when a ping gets no answer, so a positive delay means every ping was
     * answered.
     */
    private fun pinged() = waitFor { MMKVUtil.getVpnModelList()?.let { l -> l.size == 5 && l.all { it.delay > 0 } } == true }

    /**
     * Gives the resource id that the ImageView's drawable was created from, which lets flags and
     * check marks be compared by id.
     */
    private fun flag(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    @Test fun mainShowsServerFromBackendAndSavesListPingsAppsAndIpInfo() {
        // Saves stale IP info first, so the wait below proves that a fresh lookup replaced it.
        MMKVUtil.saveLocalInfo(IpInfo(ip = "old", countryCode = "US"))
        val m = main()
        pinged()
        // The saved IP changing to the loopback address shows that a new IP-info answer was
        // stored.
        waitFor { MMKVUtil.getLocalInfo()!!.ip == "127.0.0.1" }
        val cur = VpnManager.vpnModel!!
        assertEquals("1", cur.protocolType)
        assertTrue(cur.serverName in setOf("United States", "United Kingdom", "Germany", "Japan", "Singapore"))
        assertEquals(cur.serverName, m.findViewById<TextView>(R.id.tv_country).text.toString())
        assertEquals(LocaleUtils.getNationalFlag(cur.countryCode), flag(m.window.decorView, R.id.iv_country))
        // Maps each server id to its measured delay. Ids 11 to 15 must all be present, and only a
        // lower bound is checked for server 14.
        val delays = MMKVUtil.getVpnModelList()!!.associate { it.serverId to it.delay }
        assertEquals((11..15).toSet(), delays.keys)
        assertTrue(delays[14]!! >= 750)
        // The package names the backend's config lists as not proxied are saved as a set.
        assertEquals(setOf("com.android.vending", "com.google.android.youtube"), MMKVUtil.getConfigUnProxyAppList())
        assertEquals("US", MMKVUtil.getLocalInfo()!!.countryCode)
        // Without a China SIM no dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * With the backend down, the main screen falls back to a built-in server, and that server
     * becomes the whole saved list.
     */
    @Test fun mainWithBackendDownTakesBuiltInServer() {
        val m = main(up = false)
        waitFor { VpnManager.vpnModel != null }
        assertEquals("United States2", m.findViewById<TextView>(R.id.tv_country).text.toString())
        assertEquals("203.0.113.52", VpnManager.vpnModel!!.serverIp)
        assertEquals(listOf("United States2"), MMKVUtil.getVpnModelList()!!.map { it.serverName })
    }

    @Test fun chinaSimShowsPolicyDialogWhoseButtonClosesMain() {
        // Setting the SIM country to cn is the only change from the first test, and it is what
        // brings up the policy dialog.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setSimCountryIso("cn")
        val m = main()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The IP info still says US, so the dialog here comes from the SIM country.
        assertEquals("US", MMKVUtil.getLocalInfo()!!.countryCode)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button finishes the main screen.
        assertTrue(m.isFinishing)
    }

    @Test fun pickerShowsCachedServersRefreshConfirmAndPick() {
        val m = main()
        pinged()
        // The click only records an intent for ServerActivity, so the test builds the picker from
        // that intent.
        m.findViewById<View>(R.id.ll_change_server).performClick()
        val s = launch(ServerActivity::class.java, m.nextStarted())
        val rv = s.findViewById<RecyclerView>(R.id.recycler)
        val models = MMKVUtil.getVpnModelList()!!
        // The rows appear once the adapter has bound the cached list, and five children means
        // every server is laid out.
        waitFor { rv.childCount == 5 }
        models.forEachIndexed { i, model ->
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
            val d = row.findViewById<TextView>(R.id.tv_delay)
            assertEquals(model.serverName, row.findViewById<TextView>(R.id.tv_country).text.toString())
            assertEquals("${model.delay}ms", d.text.toString())
            // A delay of 600 ms or less is shown green and anything longer grey, so 750 ms would
            // be grey.
            assertEquals(s.getColor(if (model.delay <= 600) R.color.Green else R.color.Grey400), d.currentTextColor)
            val checked = model.serverId == VpnManager.vpnModel!!.serverId
            assertEquals(if (checked) R.mipmap.ic_checked else R.mipmap.ic_un_checked, flag(row, R.id.iv_checked))
        }
        // While the state is connected, the refresh button must first ask to disconnect.
        VpnManager.isConnected = true
        s.findViewById<View>(R.id.ib_right).performClick()
        val pop = s.popupView!!
        assertTrue(pop.isAttachedToWindow)
        assertEquals(s.getString(R.string.dialog_refresh_title), pop.findViewById<TextView>(R.id.tv_content).text.toString())
        pop.findViewById<View>(R.id.tv_right).performClick()
        // Confirming disconnects and records this disconnect type, and the popup then closes.
        assertEquals("click_ping_disconnect_confirm", VpnManager.disConnectType)
        assertFalse(pop.isAttachedToWindow)
        // The state is set back to disconnected before the pick below.
        VpnManager.isConnected = false
        // Takes the first server that is not the current one, so the pick is a real change.
        val pick = models.indexOfFirst { it.serverId != VpnManager.vpnModel!!.serverId }
        rv.findViewHolderForAdapterPosition(pick)!!.itemView.performClick()
        // The pick returns to MainActivity2 with the action "change server" and the chosen model
        // as the serializable data extra, then finishes the picker.
        val i = s.nextStarted()
        assertEquals(MainActivity2::class.java.name, i.component!!.className)
        assertEquals("change server", i.action)
        assertEquals(models[pick].serverId, (i.getSerializableExtra("data") as VpnModel).serverId)
        assertTrue(s.isFinishing)
    }

    @Test fun pickerWithBackendDownListsBuiltInServerWithDelayHidden() {
        // The picker is launched on its own with no backend, so it loads the servers itself and
        // falls back to the built-in one.
        val s = launch(ServerActivity::class.java)
        val rv = s.findViewById<RecyclerView>(R.id.recycler)
        // Also waits for the pings to end, so the delay view has reached its final state.
        waitFor { rv.childCount == 1 && Thread.getAllStackTraces().keys.none { it is PingThread } }
        val row = rv.getChildAt(0)
        assertEquals("United States2", row.findViewById<TextView>(R.id.tv_country).text.toString())
        // The built-in server's row keeps its delay hidden.
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.tv_delay).visibility)
        assertEquals(listOf("203.0.113.10"), MMKVUtil.getVpnModelList()!!.map { it.serverIp })
        // after the error a refresh is sent again, and a later error replaces the rows on screen
        backend = startBackend()
        s.findViewById<View>(R.id.ib_right).performClick()
        waitFor { rv.childCount == 5 && Thread.getAllStackTraces().keys.none { it is PingThread } }
        backend!!.stop()
        // A listener on 10003 accepts but never answers, which keeps the ping open until its 5 s
        // read timeout. waitFor(3000) then proves the error replaced the rows before that ping
        // ended.
        ServerSocket(10003, 50, InetAddress.getLoopbackAddress()).use { // the built-in server's ping waits 5 s
            s.findViewById<View>(R.id.ib_right).performClick()
            waitFor(3000) { rv.childCount == 1 }
        }
    }

    @Test fun splashSendsInstallThenOpenEvents() {
        backend = startBackend()
        val events = backend!!.pushEvents
        launch(SplashActivity::class.java)
        waitFor { events.size == 1 }
        launch(SplashActivity::class.java)
        waitFor { events.size == 2 }
        // The first splash sends an event of type 1 and the second one type 2. Both carry the
        // saved UUID as userId, so the UUID stays the same across launches.
        assertEquals(listOf(1, 2), events.map { it["eventType"].asInt })
        assertEquals(List(2) { MMKVUtil.getString("MMKV_KEY_UUID") }, events.map { it["userId"].asString })
    }

    @Test fun mainNativeAdAndConnectionInterstitialShownAndClosed() {
        val m = main(up = false)
        val ad = m.findViewById<View>(R.id.my_native_view)
        // Waits for a chosen server and for the ad library's native view to show its title.
        waitFor { VpnManager.vpnModel != null && ad.findViewById<TextView>(com.lorvono.myadlibrary.R.id.tv_title)?.text == "Test Ad" }
        launch(ConnectionActivity::class.java)
        // Reads the analytics event names from the log tag, taking each name as the text before
        // the first space.
        val events = { ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') } }
        waitFor { "inter_connection_closed" in events() }
        // The show event must be logged before the closed event.
        assertTrue(events().indexOf("inter_show_connection") in 0 until events().indexOf("inter_connection_closed"))
    }
}
