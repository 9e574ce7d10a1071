// Stand-in for the ad networks' SDKs (Google AdMob, AppLovin MAX), which can't be had here: no network;
// a load is filled at once (posted on the main looper) with a blank ad, and a shown interstitial
// reports displayed, then closed.
package ads

import android.app.Activity
import android.content.Context
import android.os.Handler

class BlankAd(val platform: String, val unitId: String) {
    val headline = "Test Ad"
    val body = "A blank $platform ad"
}

object AdNetwork {
    fun load(context: Context, platform: String, unitId: String, onLoaded: (BlankAd) -> Unit) {
        Handler(context.mainLooper).post { onLoaded(BlankAd(platform, unitId)) }
    }

    fun showInterstitial(activity: Activity, ad: BlankAd, onDisplayed: () -> Unit, onClosed: () -> Unit) {
        Handler(activity.mainLooper).post {
            onDisplayed()
            onClosed()
        }
    }
}
