package smart

import com.app.smartvpn.databinding.ActivityIpSituationBinding
import utils.MMKVUtil

class IpSituationActivity : BaseActivity<BaseViewModel, ActivityIpSituationBinding>() {
	override fun start() {
	}
	override fun useEventBus(): Boolean {
		return false
	}

	override fun initView() {
		getFirebaseAnalytics().logEvent("view_ip_situation", getFirebaseParam())
		showFirebaseLog("view_ip_situation")
		v.headView.setOnLeftClick {
			finish()
		}
		// The info MainActivity2 saved from the last IP lookup; the layout's "-" stays until then.
		MMKVUtil.getLocalInfo()?.let {
			v.tvIp.text = it.ip
			v.tvCountry.text = "${it.countryName} (${it.countryCode})"
			v.tvCity.text = it.city
		}
	}
}
