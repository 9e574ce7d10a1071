/*
 * One loaded ad, together with the unit that requested it and the placement it belongs to, which
 * showInterAd needs in order to reload that placement.
 */
package com.lorvono.myadlibrary.model.ad

import ads.BlankAd
import com.lorvono.myadlibrary.model.config.AdInfo
import com.lorvono.myadlibrary.model.config.AdPlacementInfo

class MyAdModel(val adInfo: AdInfo, val placementInfo: AdPlacementInfo, val ad: BlankAd)
