/*
 * Thin wrappers over Logger; the firebase, vpnState and http tags keep those channels apart, and e
 * logs at error level without a tag.
 */
package utils

import com.orhanobut.logger.Logger

object LogUtil {
    fun e(msg: String) = Logger.e(msg)

    fun showFirebaseLog(msg: String) = Logger.t("firebase").d(msg)

    fun showVpnStateLog(msg: String) = Logger.t("vpnState").d(msg)

    fun showHttpLog(msg: String) = Logger.t("http").d(msg)
}
