/*
 * The constructor turns the XML attributes into a placement name, an ad layout and a media switch,
 * inflates its frame, registers with AdManager and tries to take an ad at once. If none is cached,
 * the view stays empty until AdManager calls replaceNativeAd after a native load. AdManager's list
 * holds the view until destroy removes it, so each view needs destroy when its screen ends.
 */
package com.lorvono.myadlibrary.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvono.myadlibrary.Constants
import com.lorvono.myadlibrary.R
import com.lorvono.myadlibrary.manager.AdManager
import com.lorvono.myadlibrary.model.ad.MyAdModel

/**
 * Shows the newest loaded native ad of its place (adPlace) in the layout of its size (adType).
 */
class MyNativeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val placementName: String
    private val layoutId: Int
    private val isShowMediaContent: Boolean
    internal var adModel: MyAdModel? = null
        private set

    init {
        // the styleable aapt generates: the committed R's attr numbers can't be kept
        val a = context.obtainStyledAttributes(attrs, com.app.smartvpn.R.styleable.MyNativeView)
        // An adPlace of 0, which is also the value when the attribute is unset, maps to the main
        // placement; 1 maps to the connection placement, and any other value, such as 2, maps to
        // the normal one.
        placementName = when (a.getInt(com.app.smartvpn.R.styleable.MyNativeView_adPlace, 0)) {
            0 -> Constants.PLACEMENT_NATIVE_MAIN
            1 -> Constants.PLACEMENT_NATIVE_CONN
            else -> Constants.PLACEMENT_NATIVE_NORMAL
        }
        // When adType is missing the view uses the big layout; any value other than big or medium
        // gets the third layout.
        layoutId = when (a.getInt(com.app.smartvpn.R.styleable.MyNativeView_adType, Constants.PLACEMENT_NATIVE_TYPE_BIG)) {
            Constants.PLACEMENT_NATIVE_TYPE_BIG -> R.layout.layout_native_admob
            Constants.PLACEMENT_NATIVE_TYPE_MEDIUM -> R.layout.layout_native_admob_m
            else -> R.layout.layout_native_max
        }
        // The media part is shown unless the XML sets this attribute to false.
        isShowMediaContent = a.getBoolean(com.app.smartvpn.R.styleable.MyNativeView_isShowMediaContent, true)
        // Recycled only after the last attribute has been read; reading from a after this point is
        // not allowed.
        a.recycle()
        LayoutInflater.from(context).inflate(R.layout.layout_native_view, this, true)
        AdManager.addNativeView(this)
        // The view is registered before its first take, so if nothing is cached yet, a later
        // native load still reaches it through handNativeAds.
        replaceNativeAd()
    }

    fun replaceNativeAd() {
        // With nothing cached this returns and leaves the current ad and views as they are. Each
        // call removes an ad from the cache, so two views of one placement never get the same ad.
        val model = AdManager.takeNativeAd(placementName) ?: return
        adModel = model
        val lay = findViewById<FrameLayout>(R.id.lay)
        // Clears the previous ad's layout so that only one ad layout sits in the frame.
        lay.removeAllViews()
        val ad = LayoutInflater.from(context).inflate(layoutId, lay, true)
        ad.findViewById<TextView>(R.id.tv_title).text = model.ad.headline
        ad.findViewById<TextView>(R.id.tv_content).text = model.ad.body
        // The safe call skips layouts that have no media_view.
        ad.findViewById<View>(R.id.media_view)?.visibility = if (isShowMediaContent) VISIBLE else GONE
    }

    fun destroy() {
        AdManager.removeNativeView(this)
        // Once the view is removed from AdManager, a later handNativeAds cannot refill it.
        adModel = null
        findViewById<FrameLayout>(R.id.lay).removeAllViews()
    }
}
