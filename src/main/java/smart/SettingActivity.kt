/*
 * Logs a view event when created and routes each settings row to its target. About and Privacy
 * open screens on top of this one, while Share, Rate and Feedback go through VpnUtil. Only the
 * back button finishes the screen, so it is still there when the user returns from any row.
 */
package smart

import android.content.Intent
import com.app.smartvpn.databinding.ActivitySettingBinding
import utils.VpnUtil

class SettingActivity : BaseActivity<BaseViewModel, ActivitySettingBinding>() {
	override fun start() {
	}
	override fun useEventBus(): Boolean {
		return false
	}

	override fun initView() {
		getFirebaseAnalytics().logEvent("view_settings", getFirebaseParam())
		showFirebaseLog("view_settings")
		v.headView.setOnLeftClick {
			finish()
		}
		v.tvAbout.setOnClickListener {
			startActivity(Intent(this, AboutActivity::class.java))
		}
		v.tvShare.setOnClickListener {
			VpnUtil.toShare(this)
		}
		v.tvRate.setOnClickListener {
			VpnUtil.toRate(this)
		}
		v.tvFeedback.setOnClickListener {
			VpnUtil.toFeedback(this, "", getFirebaseParam())
		}
		v.tvPrivacy.setOnClickListener {
			startActivity(Intent(this, PrivacyDetailActivity::class.java))
		}
	}
}
