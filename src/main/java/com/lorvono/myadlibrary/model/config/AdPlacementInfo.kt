/*
 * AdManager keys its cache and its in-flight set by placementName, and requests every entry of
 * adInfos.
 */
package com.lorvono.myadlibrary.model.config

class AdPlacementInfo {
    var placementName = ""
    var cacheCount = 0
    var level = ""
    var failCount = 0
    var adInfos: List<AdInfo> = ArrayList()
}
