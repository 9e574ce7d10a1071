/*
 * Shows a centered two-button confirmation popup whose message and button labels come from the
 * constructor, and reports which button was tapped through the OnStarCallBack passed in. onCreate
 * fills the three text views and wires both buttons; each button reports its choice to the
 * callback first and then closes the popup through onDismiss.
 */
package widget

import android.content.Context
import android.widget.TextView
import com.app.smartvpn.R
import com.lorvono.myadlibrary.manager.AdManager
import com.lxj.xpopup.core.CenterPopupView

class ConfirmPop(
    context: Context,
    var mContentTv:String,
    var mCancelTv:String,
    var mConfirmTv:String,
    var mCallBack: OnStarCallBack
) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_choose
    }

    override fun onCreate() {
        super.onCreate()
        AdManager.checkNativeAdAndNotify()

        val tvContent = findViewById<TextView>(R.id.tv_content)
        tvContent.text = mContentTv
        val tvLeft = findViewById<TextView>(R.id.tv_left)
        tvLeft.text = mCancelTv
        val tvRight = findViewById<TextView>(R.id.tv_right)
        tvRight.text = mConfirmTv

        tvLeft.setOnClickListener {
            // The callback is invoked before the popup starts closing.
            mCallBack.onclick(OnStarCallBack.cancel)
            onDismiss()
        }

        tvRight.setOnClickListener {
            mCallBack.onclick(OnStarCallBack.confirm)
            onDismiss()
        }
    }

    /**
     * Both button handlers call this directly, and it also calls dismiss, so one call closes the
     * popup.
     */
    override fun onDismiss() {
        super.onDismiss()
        dismiss()
    }
}
