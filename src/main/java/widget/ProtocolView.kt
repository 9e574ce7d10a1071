/*
 * A two-option protocol selector whose clicks are kept apart from what it shows. A click only
 * passes the protocol code to the listener, and the owner must call setChecked to recolor the
 * options. So the visible choice changes only when the owner decides it should.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.app.smartvpn.R
import com.app.smartvpn.databinding.ViewProtocolBinding

/**
 * Protocol switch: OpenVPN is "1", IKEv2 is "4". A click only reports the protocol; setChecked shows it.
 */
class ProtocolView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val v = ViewProtocolBinding.inflate(LayoutInflater.from(context), this, true)
    private var onProtocolClicked: ((String) -> Unit)? = null
    /**
     * When false, both click listeners do nothing. showDisableUI clears it and dims the whole view
     * to 40% alpha, and showEnableUI restores both.
     */
    private var enable = true

    init {
        v.tvOpenvpn.setOnClickListener { if (enable) onProtocolClicked?.invoke("1") }
        v.tvIkev2.setOnClickListener { if (enable) onProtocolClicked?.invoke("4") }
    }

    fun setOnProtocolClicked(listener: (String) -> Unit) {
        onProtocolClicked = listener
    }

    fun setChecked(protocol: String) {
        // An option gets the checked colors only when its code equals protocol, so an unknown code
        // leaves both options unchecked.
        for ((tv, p) in listOf(v.tvOpenvpn to "1", v.tvIkev2 to "4")) {
            tv.setBackgroundColor(context.getColor(if (p == protocol) R.color.protocol_checked else R.color.protocol_unchecked))
            tv.setTextColor(context.getColor(if (p == protocol) R.color.protocol_checked_text else R.color.protocol_unchecked_text))
        }
    }

    fun showDisableUI() {
        enable = false
        alpha = 0.4f
    }

    fun showEnableUI() {
        enable = true
        alpha = 1f
    }
}
