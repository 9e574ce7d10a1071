/*
 * One ad unit of a placement: loadPriority orders its requests, and priority picks which
 * interstitial is shown.
 */
package com.lorvono.myadlibrary.model.config

class AdInfo {
    var adType = 0
    var platformType = ""
    var unitId = ""
    var loadPriority = 0
    var priority = 0
}
