/*
 * Opens system apps to send a feedback email, share the store link or rate the app. toFeedback and
 * toShare each build an Intent and start an activity. toRate shows a StarPop popup and passes this
 * object as its callback, so star choices arrive in onclick.
 */
package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.app.smartvpn.R
import com.lxj.xpopup.XPopup
import widget.OnStarCallBack
import widget.StarPop

object VpnUtil : OnStarCallBack {

    /**
     * Reads device details from the given bundle; a missing key gives null, which the string
     * templates below write as "null".
     */
    fun toFeedback(context: Context, content: String, bundle: Bundle) {
        val device = bundle.getString("device")
        val version = bundle.getString("android_version")
        val country = bundle.getString("country_code")
        val systemLanguage = bundle.getString("system_language")

        val deviceLine = "device: $device"
        val versionLine = "androidVersion: $version"
        val countryLine = "countryCode: $country"
        val languageLine = "systemLanguage: $systemLanguage"

        // The parts are joined without spaces, so the subject is the app name followed directly by
        // the version and "Feedback".
        val subject = context.getString(R.string.app_name) + "2.2.3" + "Feedback"
        // Four leading blank lines leave room for the user to type above the device details, which
        // come before content.
        val body = "\n\n\n\n" + deviceLine + "\n" + versionLine + "\n" + countryLine + "\n" + languageLine + "\n" + content
        try {
            // Subject and body are percent-encoded so spaces and line breaks survive in the mailto
            // URI; ACTION_SENDTO with mailto limits the choice to email apps.
            val intent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + "feedback@mail.example" + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
            )
            context.startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
            ToastUtil.showToast("No email app in your phone!")
        }
    }

    fun toShare(context: Context) {
        val packageName = context.packageName
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Check out the App at: https://play.google.com/store/apps/details?id=$packageName"
        )
        // The plain-text type lets any app that accepts shared text receive the store link.
        intent.type = "text/plain"
        context.startActivity(intent)
    }

    fun toRate(context: Context) {
        // isDestroyOnDismiss frees the popup when it is dismissed, so each call builds a new
        // StarPop.
        XPopup.Builder(context)
            .isViewMode(true)
            .isDestroyOnDismiss(true)
            .asCustom(StarPop(context, this))
            .show()
    }

    override fun onclick(type: Int) {

    }
}
