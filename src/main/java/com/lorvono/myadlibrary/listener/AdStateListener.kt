/*
 * Callbacks AdManager fires when an ad loads and around an interstitial's show and close; each
 * default does nothing, so a subclass overrides only what it needs.
 */
package com.lorvono.myadlibrary.listener

import com.lorvono.myadlibrary.model.ad.MyAdModel

open class AdStateListener {
    open fun adHasLoaded(adModel: MyAdModel) {}
    open fun onInterAdDisplayed(curAdModel: MyAdModel) {}
    open fun onInterAdClosed(curAdModel: MyAdModel) {}
    open fun onInterAdDisplayFinished() {}
}
