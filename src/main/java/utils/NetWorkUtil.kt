/*
 * Reports what kind of network is active by reading ConnectivityManager's activeNetworkInfo and
 * turning its type into a fixed label, or into the platform's own type name for other kinds.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtil {
    /**
     * "WIFI", "MOBILE", another type's name, or "NONE" when not connected.
     */
    fun getAPNType(context: Context): String {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return when {
            // A network that exists but is not connected is also reported as NONE, the same as
            // having no network at all.
            info == null || !info.isConnected -> "NONE"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            info.type == ConnectivityManager.TYPE_MOBILE -> "MOBILE"
            else -> info.typeName
        }
    }
}
