/*
 * Maps a country code to a flag drawable: only the exact uppercase codes US, GB, DE, JP and SG
 * match, and null or any other value gets the default flag.
 */
package utils

import com.app.smartvpn.R

object LocaleUtils {
    fun getNationalFlag(code: String?): Int = when (code) {
        "US" -> R.drawable.flag_us
        "GB" -> R.drawable.flag_gb
        "DE" -> R.drawable.flag_de
        "JP" -> R.drawable.flag_jp
        "SG" -> R.drawable.flag_sg
        else -> R.drawable.flag_default
    }
}
