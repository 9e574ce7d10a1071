/*
 * Two collections hold the shared state: loaded maps a placement name to its cached ads, and
 * loading holds the names with a request in flight. initAdManager keeps the activity weakly,
 * registers the listener, and only on its first call loads every placement. load skips a placement
 * that is already loading or still holds ads, and requests each of its units. Each successful
 * callback caches a MyAdModel, tells the listeners and, for native ads, fills the waiting
 * MyNativeViews, which take ads through takeNativeAd. showInterAd removes the ad it shows, so that
 * placement loads again.
 */
package com.lorvono.myadlibrary.manager

import android.app.Activity
import ads.AdNetwork
import com.lorvono.myadlibrary.Constants
import com.lorvono.myadlibrary.listener.AdStateListener
import com.lorvono.myadlibrary.model.ad.MyAdModel
import com.lorvono.myadlibrary.model.config.AdPlacementInfo
import com.lorvono.myadlibrary.utils.getAdConfig
import com.lorvono.myadlibrary.view.MyNativeView
import java.lang.ref.WeakReference

/**
 * Loads every placement of the ad config through its platform, keeps the loaded ads per placement
 * and tells the listeners; interstitials are shown on request, native ads go to the live MyNativeViews.
 */
object AdManager {
    /**
     * lazy reads the stored config once, on first use; a later saveAdConfig does not change the
     * config this process already holds.
     */
    private val config by lazy { getAdConfig() ?: Constants.getDefaultConfig() }
    private val listeners = mutableListOf<AdStateListener>()
    private val nativeViews = mutableListOf<MyNativeView>()
    /**
     * New ads are appended, so each list runs oldest to newest, which is why takeNativeAd's
     * removeLastOrNull gives the newest.
     */
    private val loaded = HashMap<String, MutableList<MyAdModel>>()
    /**
     * The first callback from any of a placement's units clears its name here, even while other
     * units of that placement are still pending.
     */
    private val loading = HashSet<String>()
    /**
     * Weak, so the manager does not hold a finished activity; once it is collected, load returns
     * without requesting anything.
     */
    private var resource: WeakReference<Activity>? = null
    private var started = false

    fun initAdManager(activity: Activity, listener: AdStateListener) {
        setResource(activity)
        // The listener is added on every call but never twice, even after loading has already
        // started.
        if (listener !in listeners) listeners.add(listener)
        if (started) return
        started = true
        // A placement whose units have loadPriority 1 and 3 sorts as 3 and loads before one whose
        // best is 1; a placement with no units sorts as 0. The sort is stable, so ties keep the
        // order High inter, High native, Normal inter, Normal native.
        config.run { adInterPlacementHigh + adNativePlacementHigh + adInterPlacementNormal + adNativePlacementNormal }
            .sortedByDescending { p -> p.adInfos.maxOfOrNull { it.loadPriority } ?: 0 }.forEach(::load)
    }

    fun setResource(activity: Activity) {
        resource = WeakReference(activity)
    }

    fun removeStateListener(listener: AdStateListener) {
        listeners.remove(listener)
    }

    fun showInterAd(showType: String, activity: Activity, placementName: String) {
        val ads = loaded[placementName] ?: return
        // The unit with the highest priority wins, and it is removed before showing, so the same
        // ad is never handed out twice.
        val model = ads.maxByOrNull { it.adInfo.priority } ?: return
        ads.remove(model)
        AdNetwork.showInterstitial(activity, model.ad, { tell { it.onInterAdDisplayed(model) } }) {
            tell { it.onInterAdClosed(model) }
            tell { it.onInterAdDisplayFinished() }
        }
        // Reloads only when this was the last cached ad; if others remain, load's guard returns at
        // once.
        load(model.placementInfo)
    }

    fun checkAllHighOverdue() {
        config.run { adInterPlacementHigh + adNativePlacementHigh }.forEach(::load)
    }

    fun checkNativeAdAndNotify() {
        config.run { adNativePlacementHigh + adNativePlacementNormal }.forEach(::load)
        handNativeAds()
    }

    internal fun addNativeView(view: MyNativeView) = nativeViews.add(view)

    internal fun removeNativeView(view: MyNativeView) = nativeViews.remove(view)

    /** Takes the newest loaded native ad of the placement out of the cache. */
    internal fun takeNativeAd(placementName: String) = loaded[placementName]?.removeLastOrNull()

    private fun load(placement: AdPlacementInfo) {
        val activity = resource?.get() ?: return
        // Skips placements already loading or with ads cached, so a repeated checkAllHighOverdue
        // or checkNativeAdAndNotify does not stack requests.
        if (placement.placementName in loading || !loaded[placement.placementName].isNullOrEmpty()) return
        loading.add(placement.placementName)
        // Every unit is requested at once in loadPriority order, and each success adds its own
        // model, so one placement can end up with several cached ads.
        placement.adInfos.sortedByDescending { it.loadPriority }.forEach { info ->
            AdNetwork.load(activity, info.platformType, info.unitId) { ad ->
                loading.remove(placement.placementName)
                val model = MyAdModel(info, placement, ad)
                loaded.getOrPut(placement.placementName) { mutableListOf() }.add(model)
                tell { it.adHasLoaded(model) }
                // A native ad goes straight to the views that are still empty, in case none was
                // cached when they were created.
                if (info.adType == Constants.AD_TYPE_NATIVE) handNativeAds()
            }
        }
    }

    /**
     * Views that already show an ad keep it; each empty view takes from its own placement, so
     * views of other placements may still find nothing.
     */
    private fun handNativeAds() = nativeViews.toList().forEach { if (it.adModel == null) it.replaceNativeAd() }

    // a copy: a callback may remove its listener (the splash finishes on onInterAdDisplayFinished)
    private fun tell(call: (AdStateListener) -> Unit) = listeners.toList().forEach(call)
}
