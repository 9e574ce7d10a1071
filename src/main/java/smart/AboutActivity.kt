/*
 * Static about screen: initView sets fixed version and contact text and makes the header's left
 * button finish the activity; event bus and network tip are disabled.
 */
package smart

import com.app.smartvpn.databinding.ActivityAboutBinding

class AboutActivity : BaseActivity<BaseViewModel, ActivityAboutBinding>() {
	override fun start() {
	}
	override fun useEventBus(): Boolean {
		return false
	}

	override fun initView() {
		v.tvVersion.text = "Version 2.2.3"
		v.headView.setOnLeftClick {
			finish()
		}
		v.tvContact.text = "Contact us: support@mail.example"
	}

	override fun enableNetworkTip(): Boolean {
		return false
	}
}
