/*
 * Shows a centered star-rating popup and routes the user by score: ratings under 4 open a bottom
 * feedback editor, and higher ratings open the app's Play Store page. onCreate records in MMKV
 * that the rating popup was shown, keeps the latest rating in a local that both listeners capture,
 * and hides the confirm button while the rating is zero. The popup passes itself as the OnCallBack
 * of the feedback editor, so text entered there comes back through sendEmailContext.
 */
package widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.RatingBar
import android.widget.TextView
import com.app.smartvpn.R
import com.lorvono.myadlibrary.manager.AdManager
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import smart.App
import smart.EventUtil
import utils.MMKVUtil
import utils.ToastUtil
import utils.VpnUtil

class StarPop(
    context: Context,

    var mCallBack: OnStarCallBack
) : CenterPopupView(context), OnCallBack {
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_rating
    }

    override fun onCreate() {
        super.onCreate()

        // Saved on every creation, before any rating is given, so closing without rating still
        // counts as shown.
        MMKVUtil.saveBoolean("MMKV_KEY_IS_RATING_SHOWED", true)

        // Shared by the rating listener and the confirm handler; it stays 0 until the bar changes.
        var ratingNum = 0f

        //rating
        val tvConfirm = findViewById<TextView>(R.id.tv_confirm)
        val ratingBar = findViewById<RatingBar>(R.id.rating)
        AdManager.checkNativeAdAndNotify()

        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                ratingNum = rating
                // Zero stars means no choice yet, so confirm is hidden; any positive value, for
                // example 0.5, shows it.
                if (ratingNum <= 0) {
                    tvConfirm.visibility = INVISIBLE
                }else{
                    tvConfirm.visibility = VISIBLE
                }
            }

        tvConfirm.setOnClickListener {
            onDismiss()
            // For example, 3.5 stars opens the feedback editor, while 4.0 or more goes to the
            // store.
            if (ratingNum < 4) {
                val bottom = CustomEditTextBottomPopup(context, this)
                XPopup.Builder(context)
                    .autoOpenSoftInput(true)
                    .isDestroyOnDismiss(true)
                    .asCustom(bottom)
                    .show()
            } else {
                //打开应用商店中的当前应用
                val packageName = context.packageName

                try {
                    // With an empty package name, nothing opens and no toast is shown.
                    if (TextUtils.isEmpty(packageName)) return@setOnClickListener
                    val uri = Uri.parse("market://details?id=$packageName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Limits the intent to the Play Store app; if startActivity throws, the
                    // exception is caught and the toast is shown instead.
                    intent.setPackage("com.android.vending")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("No app in your phone!")
                }
            }
        }


    }

    override fun onDismiss() {
        super.onDismiss()
        dismiss()
    }

    /**
     * Null content from the editor is ignored, so no feedback is sent.
     */
    override fun sendEmailContext(content: String?) {
        if (content != null) {
            VpnUtil.toFeedback(context, content, EventUtil.bundle)
        }
    }
}
