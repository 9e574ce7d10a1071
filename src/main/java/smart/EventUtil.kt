/*
 * Sends Firebase Analytics events, either with a caller's Bundle or with one shared Bundle of
 * device details. That Bundle is built once, when the object is first used, and then reused for
 * every event logged without parameters.
 */
package smart

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.util.Locale
import utils.NetWorkUtil

object EventUtil {

    private var firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
    /**
     * Built once and shared, so the network type and locale are those from first use; a change
     * later in the session is not reflected.
     */
    val bundle = getFirebaseParam()

    fun logEvent(eventKey: String, params: Bundle) {
        firebaseAnalytics.logEvent(eventKey, params)
    }

    fun logEvent(eventKey: String) {
        firebaseAnalytics.logEvent(eventKey, bundle)
    }

    private fun getFirebaseParam(): Bundle {
        val params = Bundle()
        val telephonyManager = App.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // An empty SIM country (no SIM, for example) falls back to the locale's country,
        // upper-cased.
        if (TextUtils.isEmpty(telephonyManager.simCountryIso)) {
            params.putString(FireBaseKey.country_code, Locale.getDefault().country.uppercase(Locale.ROOT))
        } else {
            params.putString(FireBaseKey.country_code, telephonyManager.simCountryIso.uppercase(Locale.ROOT))
        }
        params.putString(
            FireBaseKey.system_language,
            "${Locale.getDefault().language}-${Locale.getDefault().country.uppercase(Locale.ROOT)}"
        )
        params.putString(FireBaseKey.android_version, Build.VERSION.RELEASE)
        // Brand and model are joined with no separator.
        params.putString(FireBaseKey.device, "${Build.BRAND}${Build.MODEL}")
        params.putString(FireBaseKey.net_work, NetWorkUtil.getAPNType(App.context))
        params.putString(FireBaseKey.app_version, "2.2.3")
        return params
    }

}
