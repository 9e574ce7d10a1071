package utils

import java.util.Locale

object TimeUtil {
    /**
     * A duration in ms as "HH:mm:ss"; 3,725,000 gives "01:02:05".
     */
    fun getHHmmssTimeStr(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }
}
