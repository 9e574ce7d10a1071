/*
 * Runs the app's launch path once and saves a PNG of each screen. The package manager's launch
 * intent opens SplashActivity, and the consent is accepted only if it is shown. The main looper
 * then moves 2 s and 7 s more, and MainActivity2 is built from the intent the splash started.
 * Screens render with native graphics at a fixed 360x640 dp xhdpi size.
 */
package smart

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.app.smartvpn.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -Pstart test`): the backend stand-in, then the app as Android launches it — App, then
 * the launcher activity — agreeing to the consent, on to the main screen; a picture of each screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = startBackend()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shot(splash, "1-consent")
        // When the consent has already been agreed, the button is hidden and the click is skipped.
        splash.findViewById<View>(R.id.btn_agree).takeIf { it.isShown }?.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shot(splash, "2-splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // Robolectric only records the intent the splash started, so the main activity is built
        // from it here. The 9 s before this gives the splash progress time to finish.
        val main = Robolectric.buildActivity(MainActivity2::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        waitFor { VpnManager.vpnModel != null }
        shot(main, "3-main")
        backend.stop()
    }

    /**
     * Measures and lays out the window at the full display size and draws it into an ARGB bitmap.
     * It then writes the bitmap as a PNG under target/screens, creating that folder if needed.
     */
    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val w = root.resources.displayMetrics.widthPixels
        val h = root.resources.displayMetrics.heightPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
