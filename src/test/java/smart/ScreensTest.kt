/*
 * Robolectric tests of the splash, privacy, about, rating, settings, cancel and IP screens.
 * AdManager's static state is reset through reflection before and after each test, so ad loading
 * starts fresh each time. The splash runs with a paused Choreographer and a clock stepped 16 ms at
 * a time, so its progress animation moves as it would in real time. Small Activity extensions
 * find, read, click and check views and report the next started activity.
 */
package smart

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.app.smartvpn.R
import com.lorvono.myadlibrary.listener.AdStateListener
import com.lorvono.myadlibrary.manager.AdManager
import com.lorvono.myadlibrary.model.ad.MyAdModel
import java.time.Duration
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import utils.MMKVUtil
import utils.VpnUtil

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Gets one of AdManager's private static fields, made accessible so it can be read and reset.
     */
    private fun ad(n: String) = AdManager::class.java.getDeclaredField(n).apply { isAccessible = true }
    /**
     * A test adds placement names here so that no interstitial arrives for them.
     */
    @Suppress("UNCHECKED_CAST")
    private val loading get() = ad("loading").get(null) as MutableSet<String>

    // AdManager lives as long as the process: each test starts, and leaves it, as a new process would
    @Before @After
    fun resetAds() {
        ad("started").setBoolean(null, false)
        (ad("loaded").get(null) as MutableMap<*, *>).clear(); loading.clear(); (ad("listeners").get(null) as MutableList<*>).clear()
    }

    private inline fun <reified A : Activity> open(i: Intent? = null): A = Robolectric.buildActivity(A::class.java, i).setup().get()
    // frames only as the clock moves, one per 16 ms step, so the progress animators keep their real timing
    private fun splash(i: Intent? = null) = ShadowChoreographer.setPaused(true).let { open<SplashActivity>(i) }
    /**
     * Steps in whole 16 ms frames and drops the remainder: 7500 gives 468 frames, or 7488 ms in
     * all.
     */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    private fun Activity.view(id: Int): View = window.decorView.findViewById(id)
    private fun Activity.text(id: Int) = (view(id) as TextView).text.toString()
    private fun Activity.click(id: Int) = view(id).performClick()
    /**
     * Class name of the next started activity, or null when nothing was started.
     */
    private fun Activity.started() = nextStarted()?.component?.className
    private fun Activity.shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * Opens the rating view and checks that confirm stays hidden until stars are set. It then
     * rates, confirms, and expects the rating view to be removed.
     */
    private fun Activity.rate(stars: Float) {
        VpnUtil.toRate(this)
        assertFalse(shown(R.id.tv_confirm))
        (view(R.id.rating) as RatingBar).rating = stars
        click(R.id.tv_confirm)
        assertNull(window.decorView.findViewById(R.id.rating))
    }

    @Test
    fun firstLaunchConsentThenAgreeOpensMainWhenProgressEnds() {
        loading += listOf("interSplash", "interConnection", "interNormal") // no interstitial comes: slow path
        val s = splash()
        assertTrue(s.shown(R.id.lay_policy)); assertFalse(s.shown(R.id.lay_progress))
        val tv = s.view(R.id.tv_content) as TextView
        val t = tv.text as Spanned
        // The consent text holds exactly one link, and that link covers the trailing
        // privacy_content9 text.
        val link = t.getSpans(0, t.length, ClickableSpan::class.java).single()
        assertEquals(s.getString(R.string.privacy_content9), t.substring(t.getSpanStart(link)))
        link.onClick(tv)
        assertEquals(PrivacyDetailActivity::class.java.name, s.started())
        // Agreeing stores the flag and swaps the policy layout for the progress layout.
        s.click(R.id.btn_agree)
        assertTrue(MMKVUtil.getBoolean("is_agree_privacy"))
        assertTrue(s.shown(R.id.lay_progress)); assertFalse(s.shown(R.id.lay_policy))
        // Nothing has started after about 7.5 s, and MainActivity2 has started by about 8.5 s
        // (7488 + 992 ms).
        idle(7500); assertNull(s.nextStarted())
        idle(1000); assertEquals(MainActivity2::class.java.name, s.started()); assertTrue(s.isFinishing)
        // a splash left while its progress runs opens nothing afterwards
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // This splash is destroyed while its progress is still running, so the 8.5 s that follow
        // must start nothing.
        left.pause().stop().destroy()
        idle(8500); assertNull(left.get().nextStarted())
    }

    @Test
    fun returningUserFromNotificationSkipsConsentAndShowsSplashAdFast() {
        // The privacy flag is already set, so the splash skips the policy layout.
        MMKVUtil.saveBoolean("is_agree_privacy", true)
        // The id extra marks a launch from a notification, and the splash logs it with
        // click_notification.
        val s = splash(Intent().putExtra("id", 7))
        assertFalse(s.shown(R.id.lay_policy)); assertTrue(s.shown(R.id.lay_progress))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("click_notification") && it.msg.contains("id=7") })
        var shown = ""
        // This listener is registered after launch and only records which interstitial is
        // displayed.
        AdManager.initAdManager(s, object : AdStateListener() {
            override fun onInterAdDisplayed(curAdModel: MyAdModel) { shown = curAdModel.placementInfo.placementName }
        })
        // Within 2 s the splash interstitial shows, the progress reaches 100% and the main screen
        // starts.
        idle(2000)
        assertEquals("interSplash", shown)
        assertEquals("100%", s.text(R.id.tv_progress))
        assertEquals(MainActivity2::class.java.name, s.started()); assertTrue(s.isFinishing)
    }

    @Test
    fun privacyDetailShowsTextAndBackCloses() {
        val a = open<PrivacyDetailActivity>()
        assertEquals(a.getString(R.string.privacy_detail), a.text(R.id.tv_content))
        a.click(R.id.tv_left); assertTrue(a.isFinishing)
    }

    @Test
    fun ratingHighOpensStoreLowSendsFeedbackMail() {
        val a = open<AboutActivity>()
        a.rate(4f)
        // Rating sets the shown flag, and 4 stars then open the app's store page.
        assertTrue(MMKVUtil.getBoolean("MMKV_KEY_IS_RATING_SHOWED"))
        a.nextStarted().run {
            assertEquals(Intent.ACTION_VIEW, action); assertEquals("market://details?id=${a.packageName}", dataString)
        }
        // With 2 stars the feedback popup opens instead. Sending closes it and mails the typed
        // text as the last line of the body.
        a.rate(2f)
        (a.view(R.id.et_content) as EditText).setText("too slow")
        a.click(R.id.tv_send)
        assertNull(a.window.decorView.findViewById(R.id.et_content))
        a.nextStarted().run {
            assertEquals(Intent.ACTION_SENDTO, action); assertEquals("mailto", data!!.scheme)
            assertTrue(Uri.decode(dataString).substringAfter("&body=").endsWith("\ntoo slow"))
        }
    }

    @Test
    fun cancelledAndFailedOfferRetryAndChangeServer() {
        VpnManager.vpnModel = VpnModel().apply { serverName = "Tokyo 1"; countryCode = "JP" }
        // tag 0 opens the cancelled state and tag 1 the failed state, and both show the server
        // from VpnManager.vpnModel.
        val c = open<CancelActivity>(Intent().putExtra("tag", 0))
        assertEquals("Connection cancelled", c.text(R.id.tv_state)); assertEquals("Tokyo 1", c.text(R.id.tv_country))
        c.click(R.id.btn_retry)
        // Retry returns to MainActivity2 with the action "reconnect server".
        c.nextStarted().run { assertEquals(MainActivity2::class.java.name, component!!.className); assertEquals("reconnect server", action) }
        assertTrue(c.isFinishing)
        val f = open<CancelActivity>(Intent().putExtra("tag", 1))
        assertEquals("Connection failed", f.text(R.id.tv_state))
        // Change opens the server picker and closes this page.
        f.click(R.id.btn_change)
        assertEquals(ServerActivity::class.java.name, f.started()); assertTrue(f.isFinishing)
    }

    @Test
    fun settingsRowsOpenWhatTheySay() {
        val a = open<SettingActivity>()
        a.click(R.id.tv_about); assertEquals(AboutActivity::class.java.name, a.started())
        // Share sends a text that ends with the store query for this package, and feedback opens a
        // mailto link.
        a.click(R.id.tv_share)
        a.nextStarted().run { assertEquals(Intent.ACTION_SEND, action); assertTrue(getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=${a.packageName}")) }
        a.click(R.id.tv_feedback); assertTrue(a.nextStarted().dataString!!.startsWith("mailto:feedback@mail.example"))
        a.click(R.id.tv_privacy); assertEquals(PrivacyDetailActivity::class.java.name, a.started())
        // Rate shows the rating view on this same screen.
        a.click(R.id.tv_rate); assertTrue(a.view(R.id.rating).isShown)
        a.click(R.id.tv_left); assertTrue(a.isFinishing)
    }

    @Test
    fun aboutShowsVersionAndContact() {
        val a = open<AboutActivity>()
        assertEquals("Version 2.2.3", a.text(R.id.tv_version)); assertTrue(a.text(R.id.tv_contact).contains("support@mail.example"))
        a.click(R.id.tv_left); assertTrue(a.isFinishing)
    }

    @Test
    fun ipSituationShowsSavedInfo() {
        // The screen shows the saved IP, the country as "name (code)" and the city.
        MMKVUtil.saveLocalInfo(IpInfo("198.51.100.7", "JP", "Japan", "Kanto", "Tokyo"))
        val a = open<IpSituationActivity>()
        assertEquals("198.51.100.7", a.text(R.id.tv_ip)); assertEquals("Japan (JP)", a.text(R.id.tv_country)); assertEquals("Tokyo", a.text(R.id.tv_city))
    }
}
