/*
 * Keeps the display metrics object taken in init; it is null until init runs.
 */
package utils

import android.content.Context
import android.util.DisplayMetrics

object DisplayManager {
    var displayMetrics: DisplayMetrics? = null
        private set

    fun init(context: Context) {
        displayMetrics = context.resources.displayMetrics
    }
}
