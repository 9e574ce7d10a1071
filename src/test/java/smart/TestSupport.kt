package smart

import android.app.Activity
import android.os.Looper
import backend.BackendServer
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in where the app's base_url points. */
fun startBackend(): BackendServer = BackendServer.start(18080, "stubs/backend/backend.json")

/** Runs the main looper until [done] holds: results of the app's background threads arrive there. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun <T : Activity> T.nextStarted() = shadowOf(this).nextStartedActivity

