/*
 * Supplies the ad library's shared constants and a built-in fallback ad configuration. Ad types,
 * platforms, levels and placement names are plain values carried by AdPlacementInfo and AdInfo, so
 * each placement built here ties one placement name and one level to a list of ad units.
 * getDefaultConfig fills four placement lists from the private builders, attaches a per-show-type
 * map of string values and passes the result to saveAdConfig before returning it. Each call
 * therefore has a side effect as well as a return value.
 */
package com.lorvono.myadlibrary

import com.lorvono.myadlibrary.model.config.AdConfig
import com.lorvono.myadlibrary.model.config.AdInfo
import com.lorvono.myadlibrary.model.config.AdPlacementInfo
import com.lorvono.myadlibrary.utils.saveAdConfig

import java.util.ArrayList
import java.util.LinkedHashMap

object Constants {
    /**
     * Codes stored in AdInfo.adType; the default builders below use only AD_TYPE_INTER and
     * AD_TYPE_NATIVE, never AD_TYPE_OPEN.
     */
    const val AD_TYPE_NATIVE = 0
    const val AD_TYPE_INTER = 1
    const val AD_TYPE_OPEN = 2

    /**
     * Values for AdInfo.platformType; every default ad unit in this object uses PLATFORM_ADMOB.
     */
    const val PLATFORM_ADMOB = "admob"
    const val PLATFORM_MAX = "max"

    /**
     * Values for AdPlacementInfo.level; getInterHigh and getNativeHigh produce LEVEL_HIGH
     * placements, the two normal builders LEVEL_NORMAL ones.
     */
    const val LEVEL_HIGH = "levelH"
    const val LEVEL_NORMAL = "levelN"

    /** 位置 */
    const val PLACEMENT_INTER_SPLASH = "interSplash"
    /**
     * Each name is used by exactly one default placement: splash, interstitial connection, native
     * main and native connection are high-level, and the two normal names are normal-level.
     */
    const val PLACEMENT_INTER_NORMAL = "interNormal"
    const val PLACEMENT_INTER_CONN = "interConnection"
    const val PLACEMENT_NATIVE_MAIN = "nativeMain"
    const val PLACEMENT_NATIVE_NORMAL = "nativeNormal"
    const val PLACEMENT_NATIVE_CONN = "nativeConnection"

    /**
     * Size codes for native placements; none of the default placements built here sets one.
     */
    const val PLACEMENT_NATIVE_TYPE_BIG = 0
    const val PLACEMENT_NATIVE_TYPE_MEDIUM = 1
    const val PLACEMENT_NATIVE_TYPE_SMALL = 2

    /**
     * Storage key names; neither is read or written directly in this object.
     */
    const val MMKV_KEY_AD_CONFIG = "adConfig"
    const val MMKV_KEY_CLICK_RECORD = "clickRecord"

    // 连续点击过期时间
    const val OVERDUE_TIME = 45 * 60 * 1000L
    // 失败显示最大次数
    const val FAIL_MAX_COUNT = 3

    /** 广告位置名称 */

    // 开屏插屏广告
    const val SHOW_TYPE_INTER_SPLASH = "inter_splash"

    /**
     * Unlike every other show type, the default click map gives this one "0.0" rather than "4.0".
     */
    const val SHOW_TYPE_INTER_SPLASH_NEW = "inter_splash_new"

    // 链接结果插屏广告
    const val SHOW_TYPE_INTER_connection = "inter_connection"

    // 首页插屏广告
    const val SHOW_TYPE_INTER_main = "inter_main"

    // 插屏广告
    const val SHOW_TYPE_INTER_Cancel = "inter_Cancel"

    // 连接失败插页
    const val SHOW_TYPE_INTER_Failed = "inter_Failed"

    // 首页原生广告
    const val SHOW_TYPE_NATIVE_main = "native_main"

    // 连接结果页原生广告
    const val SHOW_TYPE_NATIVE_connection = "native_connection"

    // 检测IP原生广告
    const val SHOW_TYPE_NATIVE_ip = "native_ip"

    // 服务器列表原生广告
    const val SHOW_TYPE_NATIVE_server = "native_server"

    const val SHOW_TYPE_HIGH = 0 //高优先级
    const val SHOW_TYPE_PASS = 1 //跳过
    const val SHOW_TYPE_NORMAL = 2 //常规

    /**
     * Builds a fresh AdConfig on each call and copies the builder output into the collections it
     * already holds, so no list is shared with an earlier default.
     */
    fun getDefaultConfig(): AdConfig {
        val adConfig = AdConfig().apply {
            adInterPlacementHigh.addAll(getInterHigh())
            adInterPlacementNormal.addAll(getInterNormal())
            adNativePlacementHigh.addAll(getNativeHigh())
            adNativePlacementNormal.addAll(getNativeNormal())
        }

        // LinkedHashMap keeps insertion order, so iteration follows the order listed here: ten
        // entries, nine at "4.0" and only the splash-new entry at "0.0", all as strings.
        val clickConfig = LinkedHashMap<String, String>().apply {
            put(SHOW_TYPE_INTER_SPLASH, "4.0")
            put(SHOW_TYPE_INTER_SPLASH_NEW, "0.0")
            put(SHOW_TYPE_INTER_connection, "4.0")
            put(SHOW_TYPE_INTER_main, "4.0")
            put(SHOW_TYPE_INTER_Cancel, "4.0")
            put(SHOW_TYPE_INTER_Failed, "4.0")
            put(SHOW_TYPE_NATIVE_main, "4.0")
            put(SHOW_TYPE_NATIVE_connection, "4.0")
            put(SHOW_TYPE_NATIVE_ip, "4.0")
            put(SHOW_TYPE_NATIVE_server, "4.0")
        }
        adConfig.clickConfig = clickConfig
        // Saved before returning, so the default is persisted at the moment it is produced; this
        // is the only side effect in the object.
        saveAdConfig(adConfig)
        return adConfig
    }

    /**
     * Two high-level interstitial placements, splash then connection, each with cacheCount 1,
     * failCount 1 and a single AdMob unit at load and show priority 6.
     */
    private fun getInterHigh(): List<AdPlacementInfo> {
        return ArrayList<AdPlacementInfo>().apply {
            val adPlacementInfo = AdPlacementInfo().apply {
                placementName = PLACEMENT_INTER_SPLASH
                cacheCount = 1
                level = LEVEL_HIGH
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_INTER
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000001"
                        loadPriority = 6
                        priority = 6
                    }
                    add(adInfo)
                }
            }
            val adPlacementInfo1 = AdPlacementInfo().apply {
                placementName = PLACEMENT_INTER_CONN
                cacheCount = 1
                level = LEVEL_HIGH
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_INTER
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000002"
                        loadPriority = 6
                        priority = 6
                    }
                    add(adInfo)
                }
            }
            add(adPlacementInfo)
            add(adPlacementInfo1)
        }
    }

    /**
     * Single normal-level interstitial placement whose unit has priorities 0, below the 6 of the
     * high placements, and reuses the splash placement's unit id.
     */
    private fun getInterNormal(): List<AdPlacementInfo> {
        return ArrayList<AdPlacementInfo>().apply {
            val adPlacementInfo = AdPlacementInfo().apply {
                placementName = PLACEMENT_INTER_NORMAL
                cacheCount = 1
                level = LEVEL_NORMAL
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_INTER
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000001"
                        loadPriority = 0
                        priority = 0
                    }
                    add(adInfo)
                }
            }
            add(adPlacementInfo)
        }
    }

    /**
     * Native counterpart of getInterHigh: main and connection placements, each with one AdMob
     * native unit at priority 6.
     */
    private fun getNativeHigh(): List<AdPlacementInfo> {
        return ArrayList<AdPlacementInfo>().apply {
            val adPlacementInfo = AdPlacementInfo().apply {
                placementName = PLACEMENT_NATIVE_MAIN
                cacheCount = 1
                level = LEVEL_HIGH
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_NATIVE
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000003"
                        loadPriority = 6
                        priority = 6
                    }
                    add(adInfo)
                }
            }
            val adPlacementInfo1 = AdPlacementInfo().apply {
                placementName = PLACEMENT_NATIVE_CONN
                cacheCount = 1
                level = LEVEL_HIGH
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_NATIVE
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000004"
                        loadPriority = 6
                        priority = 6
                    }
                    add(adInfo)
                }
            }
            add(adPlacementInfo)
            add(adPlacementInfo1)
        }
    }

    /**
     * Single normal-level native placement at priority 0; its unit id repeats the one in the
     * native main placement.
     */
    private fun getNativeNormal(): List<AdPlacementInfo> {
        return ArrayList<AdPlacementInfo>().apply {
            val adPlacementInfo = AdPlacementInfo().apply {
                placementName = PLACEMENT_NATIVE_NORMAL
                cacheCount = 1
                level = LEVEL_NORMAL
                failCount = 1
                adInfos = ArrayList<AdInfo>().apply {
                    val adInfo = AdInfo().apply {
                        adType = AD_TYPE_NATIVE
                        platformType = PLATFORM_ADMOB
                        unitId = "ca-app-pub-0000000000000000/0000000003"
                        loadPriority = 0
                        priority = 0
                    }
                    add(adInfo)
                }
            }
            add(adPlacementInfo)
        }
    }
}
