/*
 * Shows a splash screen that either asks the user to accept the privacy text or runs a progress
 * bar while an interstitial ad loads. The stored agreement flag decides in start() which layout
 * appears, and both start() and the agree button begin an eight-second slow progress run. When the
 * ad listener reports an interstitial load, or the user agrees after one has loaded, the slow run
 * is cancelled and a one-second fast run finishes the bar and asks AdManager to show the ad. The
 * app moves to MainActivity2 when the slow run reaches its end or when the ad display finishes.
 * The flags isLoad, isVisible and isFirstLoadHandled are shared by the listener, the button and
 * start().
 */
package smart

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.animation.AlphaAnimation

import com.app.smartvpn.R
import com.app.smartvpn.databinding.ActivitySplashBinding
import com.lorvono.myadlibrary.Constants
import com.lorvono.myadlibrary.listener.AdStateListener
import com.lorvono.myadlibrary.manager.AdManager
import com.lorvono.myadlibrary.model.ad.MyAdModel

import ma.AdStatusManager

import utils.Preference
import utils.PushUtil

class SplashActivity : BaseActivity<SplashViewModel, ActivitySplashBinding>() {
    /**
     * Read and written through Preference under the key is_agree_privacy with default false;
     * start() uses it to pick the policy or the progress layout.
     */
    private var isAgreePrivacy by Preference("is_agree_privacy",false)

    /**
     * Slow run length in milliseconds; over 10000 steps the bar gains 1250 per second, about 12.5
     * percent.
     */
    private val firstDuration = 8000L

    /**
     * progressFast subtracts this from the current time and reports whole seconds, so 4300 ms
     * elapsed is logged as 4.
     */
    private var startTime = 0L

    private var slowAnimator: ValueAnimator? = null
    private var fastAnimator: ValueAnimator? = null

    /**
     * Set on any interstitial load, so the agree button can go straight to the fast run if the ad
     * loaded while the policy was shown.
     */
    private var isLoad = false
    /**
     * Only set by the agree button; it gates the inter_show_splash and inter_splash_closed events.
     */
    private var isNewUser = false
    /**
     * Keeps the fast run from starting twice and stops start() from starting a slow run once the
     * fast run has begun.
     */
    private var isFirstLoadHandled = false
    /**
     * False while the policy layout is shown, which makes the ad listener only record the load.
     */
    private var isVisible = false

    override fun initView() {
        getFirebaseAnalytics().logEvent("view_splash", getFirebaseParam())
        showFirebaseLog("view_splash")


        // The bar works in 0..10000, so the label's percent is the value divided by 100, e.g. 4567
        // shows 45%.
        v.progressBar.max = 10000

        PushUtil.init()

        startTime = System.currentTimeMillis()
        // Any launch extras count as a notification tap; a missing id gives 0 from getInt.
        if (this.intent.extras != null) {
            val messageID = this.intent.extras!!.getInt("id")
            getFirebaseParam().putString("id", messageID.toString())
            getFirebaseAnalytics().logEvent("click_notification", getFirebaseParam())
        }


        val privacyContent = getString(R.string.privacy_content8)
        val privacyLink = getString(R.string.privacy_content9)
        val spanText = SpannableString(privacyContent)
        val colorSpan = ForegroundColorSpan(Color.parseColor("#2196f3"))
        val underlineSpan = UnderlineSpan()
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val i = Intent(mContext, PrivacyDetailActivity::class.java)
                startActivity(i)
            }
        }
        // The link covers the trailing privacy_content9 part of the text
        spanText.setSpan(
            clickableSpan,
            privacyContent.length - privacyLink.length,
            privacyContent.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanText.setSpan(
            colorSpan,
            privacyContent.length - privacyLink.length,
            privacyContent.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanText.setSpan(
            underlineSpan,
            privacyContent.length - privacyLink.length,
            privacyContent.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        v.tvContent.text = spanText
        v.tvContent.movementMethod = LinkMovementMethod.getInstance()

        v.btnAgree.setOnClickListener {
            getFirebaseAnalytics().logEvent("click_button_privacy", getFirebaseParam())
            showFirebaseLog("click_button_privacy")
            isAgreePrivacy = true
            isVisible = true
            isNewUser = true
            v.lottie.playAnimation()
            v.layProgress.visibility = View.VISIBLE
            v.layPolicy.visibility = View.GONE
            // An earlier load skipped the fast run because isVisible was false then, so it is
            // started here.
            if (isLoad) {
                isFirstLoadHandled = true
                progressFast()
            } else {
                progressStart()

            }
        }
    }

    override fun start() {

        if (!isAgreePrivacy) {
            isVisible = false

            v.layProgress.visibility = View.GONE
            v.layPolicy.visibility = View.VISIBLE
        } else {
            isVisible = true
            v.lottie.playAnimation()
            v.layProgress.visibility = View.VISIBLE
            v.layPolicy.visibility = View.GONE
            // Without this check, a start() after the fast run began would launch a second slow
            // run.
            if (!isFirstLoadHandled) {
                progressStart()
            }
        }


        // The same listener instance is removed in onDestroy.
        AdManager.initAdManager(this, adStateListener)
        AdStatusManager.initListener()


    }

    private var curPosition=0
    private fun progressStart() {
        slowAnimator = ValueAnimator.ofInt(0, 10000).setDuration(firstDuration)
        slowAnimator?.addUpdateListener {
            curPosition = it.animatedValue as Int
            v.tvProgress.text = (curPosition / 100).toString() + "%"
            v.progressBar.progress = curPosition
            // Reaching the end with no interstitial loaded goes straight to the next screen.
            if (curPosition >= 10000) {
                toNext("2")
            }
        }
        slowAnimator?.start()
    }

    private fun progressFast() {
        // Cancelling the slow run keeps its end from calling toNext as well.
        slowAnimator?.cancel()
        // Starts from the bar's current value so it never jumps back: cancelled at 4000, it runs
        // 4000 to 10000 in one second.
        fastAnimator = ValueAnimator.ofInt(curPosition, 10000).setDuration(1000)
        fastAnimator?.addUpdateListener {
            curPosition = it.animatedValue as Int
            v.progressBar.progress = curPosition
            v.tvProgress.text = (curPosition / 100).toString() + "%"
            if (curPosition >= 10000) {
                fastAnimator?.cancel()
                // Navigation does not happen here; it follows from onInterAdDisplayFinished.
                AdManager.showInterAd("inter_splash", this, "interSplash")
                val time = ((System.currentTimeMillis() - startTime) / 1000).toInt()
                val firebaseParam = getFirebaseParam().apply {
                    putInt("inter_load_suc_time", time)
                }
                if (isNewUser) {
                    getFirebaseAnalytics().logEvent("inter_show_splash", firebaseParam)
                    showFirebaseLog("inter_show_splash" + " loadtime" + time)
                }
                AdManager.checkAllHighOverdue()
            }
        }
        fastAnimator?.start()
    }

    override fun enableNetworkTip(): Boolean  = false

    override fun useEventBus(): Boolean = false

    fun toNext(type : String) {
        startActivity(Intent(mContext, MainActivity2::class.java))
        // Finishing removes the splash from the back stack.
        finish()
    }

    override fun initObserve() {
        super.initObserve()
    }

    override fun onDestroy() {
        super.onDestroy()
        AdManager.removeStateListener(adStateListener)
        // Cancelling stops update callbacks from touching views after destruction.
        slowAnimator?.cancel()
        fastAnimator?.cancel()
    }

    private val adStateListener = object : AdStateListener() {
        override fun adHasLoaded(adModel: MyAdModel) {
            super.adHasLoaded(adModel)
            // Only interstitial loads affect the progress flow.
            if (adModel.adInfo.adType != Constants.AD_TYPE_INTER) {
                return
            }

            isLoad = true
            // Only the first type 1 load triggers the fast run. While the policy screen is shown,
            // isVisible is false, so the load only sets isLoad and the agree button starts the
            // fast run.
            if (!isFirstLoadHandled && isVisible) {
                isFirstLoadHandled = true
                progressFast()
            }

        }

        // The closed event is logged only for users who agreed in this session.
        override fun onInterAdClosed(curAdModel: MyAdModel) {
            if (isNewUser) {
                getFirebaseAnalytics().logEvent("inter_splash_closed", getFirebaseParam())
                showFirebaseLog("inter_splash_closed")
            }
            super.onInterAdClosed(curAdModel)

        }

        override fun onInterAdDisplayFinished() {
            super.onInterAdDisplayFinished()
            // The next screen opens once the ad display has ended.
            toNext("1")
        }


    }

    private var alphaAnimation: AlphaAnimation? = null

}
