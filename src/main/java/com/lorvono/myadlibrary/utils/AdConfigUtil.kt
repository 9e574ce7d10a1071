/*
 * The AdConfig is kept as one Gson JSON string under a single MMKV key. getAdConfig returns null
 * when nothing has been saved, and AdManager then falls back to Constants' default config.
 */
package com.lorvono.myadlibrary.utils

import com.google.gson.Gson
import com.lorvono.myadlibrary.Constants
import com.lorvono.myadlibrary.model.config.AdConfig
import com.tencent.mmkv.MMKV

fun saveAdConfig(config: AdConfig) {
    MMKV.defaultMMKV().encode(Constants.MMKV_KEY_AD_CONFIG, Gson().toJson(config))
}

fun getAdConfig(): AdConfig? =
    MMKV.defaultMMKV().decodeString(Constants.MMKV_KEY_AD_CONFIG)?.let { Gson().fromJson(it, AdConfig::class.java) }
