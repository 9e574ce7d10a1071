/*
 * BaseViewModel posts this on failure: the backend code, or 0 for a thrown call, the message, and
 * the caller's index (1 getIp, 2 getIpInfo, 99 server list).
 */
package smart

data class ErrorResult(val code: Int = 0, val errMsg: String? = null, val apiIndex: Int = 0)
