/*
 * A static screen whose only wiring is the back button; it skips EventBus, so network events from
 * other screens do not update it.
 */
package smart

import com.app.smartvpn.databinding.ActivityPrivacyDetailBinding

class PrivacyDetailActivity : BaseActivity<BaseViewModel, ActivityPrivacyDetailBinding>() {
	override fun start() {
	}
	override fun useEventBus(): Boolean {
		return false
	}

	override fun initView() {
		// The text is the layout's @string/privacy_detail.
		v.headView.setOnLeftClick {
			finish()
		}
	}
}
