// Stand-in for Firebase Analytics (not served here): each event and its parameters go to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.let { p -> p.keySet().sorted().joinToString(", ", "{", "}") { "$it=${p.get(it)}" } }
        Log.i("FirebaseAnalytics", "$name $text")
    }
}
