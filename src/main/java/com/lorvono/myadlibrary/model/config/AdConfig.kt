/*
 * The ad setup that Gson stores in MMKV: four placement lists that AdManager loads, with the High
 * lists first among equal priorities, plus a string map.
 */
package com.lorvono.myadlibrary.model.config

class AdConfig {
    var adInterPlacementHigh = ArrayList<AdPlacementInfo>()
    var adInterPlacementNormal = ArrayList<AdPlacementInfo>()
    var adNativePlacementHigh = ArrayList<AdPlacementInfo>()
    var adNativePlacementNormal = ArrayList<AdPlacementInfo>()
    var clickConfig: Map<String, String> = LinkedHashMap()
}
