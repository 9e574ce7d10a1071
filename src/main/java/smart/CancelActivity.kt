/*
 * Shows whether the last connection was cancelled or failed, logs the matching analytics event,
 * and shows the current server's name and flag. Each of the three exits closes this screen: back
 * just finishes, Retry reopens MainActivity2 with the "reconnect server" action, and Change opens
 * ServerActivity.
 */
package smart

import android.content.Intent
import com.app.smartvpn.databinding.ActivityCancelBinding
import utils.LocaleUtils

class CancelActivity : BaseActivity<BaseViewModel, ActivityCancelBinding>() {
	override fun start() {
	}
	/**
	 * Without EventBus this screen takes no NetworkChangeEvent, so its hasNetwork follows only its
	 * own network callback.
	 */
	override fun useEventBus(): Boolean {
		return false
	}

	override fun initView() {
		// MainActivity2 passes tag 0 after a cancel, 1 after a failed connection.
		val failed = intent.getIntExtra("tag", 0) == 1
		val event = if (failed) "view_failed" else "view_cancelled"
		getFirebaseAnalytics().logEvent(event, getFirebaseParam())
		showFirebaseLog(event)
		v.tvState.text = if (failed) "Connection failed" else "Connection cancelled"
		// With no current server, the layout's own country text and flag stay in place.
		VpnManager.getVpnModel()?.let {
			v.tvCountry.text = it.serverName
			v.ivCountry.setImageResource(LocaleUtils.getNationalFlag(it.countryCode))
		}
		v.headView.setOnLeftClick {
			finish()
		}
		v.btnRetry.setOnClickListener {
			startActivity(Intent(this, MainActivity2::class.java).setAction("reconnect server"))
			finish()
		}
		v.btnChange.setOnClickListener {
			startActivity(Intent(this, ServerActivity::class.java))
			finish()
		}
	}
}
