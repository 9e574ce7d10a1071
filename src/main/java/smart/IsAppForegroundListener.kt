/*
 * AdStatusManager sets this as App's listener and reloads the high-level ad placements when it
 * receives true.
 */
package smart

interface IsAppForegroundListener {
    fun appForegroundChanged(isForeground: Boolean)
}
