/*
 * Reports app lifecycle and VPN connection events to a backend as JSON. Each event starts from the
 * same base parameter map built by getParam and has its eventType and connection fields
 * overwritten. It is then serialized by getRequestBody and sent from a fire-and-forget coroutine
 * in pushData or pushHeart. init must run first because it sets the uuid that every map sends as
 * userId. pushSuccess and stopHeart share the isVpnConnected flag and heartJob, which start and
 * end the once-a-minute heartbeat loop.
 */
package utils

import android.os.Build
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import smart.ApiService
import smart.App
import smart.EventUtil

object PushUtil {
    /**
     * Per-install identifier, empty until init reads or creates it; getParam copies it into each
     * payload as userId.
     */
    var uuid: String = ""
    const val EVENT_INSTALL = 1
    const val EVENT_OPEN = 2
    const val EVENT_START = 3
    const val EVENT_CANCEL = 4
    const val EVENT_SUCCESS = 5
    const val EVENT_FAILED = 6
    const val EVENT_HEART = 7

    /**
     * Counts heartbeat calls; each pushHeart increments it before building its payload, so the
     * value sent as timeLength roughly counts minutes since the first heartbeat.
     */
    var live_time = 0
    /**
     * Set true by pushSuccess and false by stopHeart; a pending heartbeat checks it after its
     * delay and ends the loop when it is false.
     */
    var isVpnConnected = false
    var failedCount = 0
    private var heartJob: Job? = null

    /**
     * Created on first access, so no HTTP client is built until the first event is sent.
     */
    val httpUtil: ApiService by lazy { createHttpUtil() }

    fun init() {
        // toString turns a null result into the text "null", which is why the check below treats
        // "null" like an empty value.
        uuid = MMKVUtil.getString("MMKV_KEY_UUID").toString()
        if (uuid.isEmpty() || uuid == "null") {
            // On first run a new random id is stored so later launches reuse it, and an install
            // event is sent instead of an open event.
            uuid = UUID.randomUUID().toString()
            MMKVUtil.saveString("MMKV_KEY_UUID", uuid)
            pushInstall()
        } else {
            pushOpen()
        }
    }

    private fun pushInstall() {
        LogUtil.showHttpLog("http start==>pushInstall")

        // put replaces the empty placeholder that getParam stored under eventType, so the payload
        // carries the number 1.
        val params = getParam().apply {
            put("eventType", EVENT_INSTALL)
        }
        pushData({
            httpUtil.pushData(
                getRequestBody(params)
            )
        }, EVENT_INSTALL)
    }

    private fun pushOpen() {
        LogUtil.showHttpLog("http start==>pushOpen")
        val params = getParam().apply {
            put("eventType", EVENT_OPEN)
        }
        pushData({ httpUtil.pushData(getRequestBody(params)) }, EVENT_OPEN)
    }

    fun pushStart(connectionProtocol: Int, vpsIp: String, port: String) {
        LogUtil.showHttpLog("http start==>pushStart")
        val params = getParam().apply {
            put("eventType", EVENT_START)
            put("connectionProtocol", connectionProtocol)
            put("vpsIp", vpsIp)
            put("port", port)
        }

        pushData({
            httpUtil.pushData(
                getRequestBody(params)
            )
        }, EVENT_START)
    }

    fun pushCancel(connectionProtocol: Int, vpsIp: String, port: String) {
        LogUtil.showHttpLog("http start==>pushCancel")
        val params = getParam().apply {
            put("eventType", EVENT_CANCEL)
            put("connectionProtocol", connectionProtocol)
            put("vpsIp", vpsIp)
            put("port", port)
        }

        pushData({
            httpUtil.pushData(
                getRequestBody(params)
            )
        }, EVENT_CANCEL)
    }

    fun pushSuccess(connectionProtocol: Int, vpsIp: String, port: String) {
        LogUtil.showHttpLog("http start==>pushSuccess")
        val params = getParam().apply {
            put("eventType", EVENT_SUCCESS)
            put("connectionProtocol", connectionProtocol)
            put("vpsIp", vpsIp)
            put("port", port)
        }
        pushData({
            httpUtil.pushData(
                getRequestBody(params)
            )
        }, EVENT_SUCCESS)

        // The flag is set before the heartbeat starts so the first pending beat, checked 60 s
        // later, sees a live connection.
        isVpnConnected = true
        pushHeart(connectionProtocol, vpsIp, port)
    }

    fun pushFailed(connectionProtocol: Int, vpsIp: String, port: String) {
        LogUtil.showHttpLog("http start==>pushFailed")
        val params = getParam().apply {
            put("eventType", EVENT_FAILED)
            put("connectionProtocol", connectionProtocol)
            put("vpsIp", vpsIp)
            put("port", port)
        }
        pushData({
            httpUtil.pushData(
                getRequestBody(params)
            )
        }, EVENT_FAILED)
    }

    /**
     * Each call sends one heartbeat after 60 s and then calls itself again, about one per minute.
     * The loop goes on only while isVpnConnected is true.
     */
    fun pushHeart(connectionProtocol: Int, vpsIp: String, port: String) {
        LogUtil.showHttpLog("http start==>pushHeart")
        live_time++
        val params = getParam().apply {
            put("eventType", EVENT_HEART)
            put("timeLength", live_time)
            put("connectionProtocol", connectionProtocol)
            put("vpsIp", vpsIp)
            put("port", port)
        }
        // Each call overwrites heartJob with the newest pending beat, which is the one stopHeart
        // cancels.
        heartJob = GlobalScope.launch {
            withContext(Dispatchers.IO) {
                delay(60 * 1000L)

                // The heartbeat loop ends once stopHeart() has been called
                if (!isVpnConnected)
                    return@withContext

                try {
                    httpUtil.pushData(
                        getRequestBody(
                            params
                        )
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                    LogUtil.showHttpLog("error==>" + e.localizedMessage)
                }

                // Called inside the coroutine after the send, so the next beat's 60 s wait starts
                // only after this request returns or fails.
                pushHeart(connectionProtocol, vpsIp, port)
            }
        }
    }

    fun stopHeart() {
        isVpnConnected = false
        // Ends the waiting heartbeat, so a reconnect within the minute does not keep a second loop.
        heartJob?.cancel()
    }

    /**
     * Runs block on GlobalScope without waiting, so callers return at once; any error is logged
     * and swallowed, and nothing is retried or returned.
     */
    fun pushData(block: suspend CoroutineScope.() -> ResponseBody, type: Int) {
        GlobalScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                e.printStackTrace()
                LogUtil.showHttpLog("error==>" + e.localizedMessage)
            }
        }
    }

    /**
     * Returns a fresh map on each call so callers can overwrite fields without affecting other
     * events; the empty strings and 0 are placeholders for fields that only some events set.
     */
    fun getParam(): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            put("userId", uuid)
            put("appid", "12")
            put("eventType", "")
            put("connectionProtocol", "")
            put("vpsIp", "")
            put("port", "")
            // If the lookup yields null, toString sends the text "null".
            put(
                "country",
                EventUtil.bundle["country_code"].toString()
            )
            put(
                "networkType",
                EventUtil.bundle["network"].toString()
            )
            // Uses the default locale's country code, upper-cased with the root locale so the
            // result does not depend on locale-specific case rules.
            put("deviceLanguage", Locale.getDefault().country.toUpperCase(Locale.ROOT))
            put("version", "2.2.3")
            put("androidVersion", Build.VERSION.RELEASE)
            put("sdkVersion", Build.VERSION.SDK_INT)
            put("product", Build.PRODUCT)
            put("brand", Build.BRAND)
            put("manufacture", Build.MANUFACTURER)
            put("display", Build.DISPLAY)
            put("hardware", Build.HARDWARE)
            put("appRelease", Build.VERSION.RELEASE)
            put("mnc", App.context.resources.configuration.mnc)
            put("mcc", App.context.resources.configuration.mcc)
            put("gaid", getGAID())
            put("webuseragent", getWebUserAgent())
            put("useragent", System.getProperty("http.agent"))
            put("remark", "")
            put("timeLength", 0)
        }
    }

    /**
     * Any exception from the advertising id lookup results in an empty string rather than stopping
     * the payload from being built.
     */
    fun getGAID(): String {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.context)
            return adInfo.id.toString()
        } catch (e: Exception) {

        }

        return ""
    }

    /**
     * Falls back to an empty string if the system web user agent cannot be read.
     */
    fun getWebUserAgent(): String {
        var userAgent = ""
        try {
            userAgent = WebSettings.getDefaultUserAgent(App.context)
        } catch (e: Exception) {

        }
        return userAgent
    }

    /**
     * Gson serializes the whole map as one JSON object, for example
     * {"eventType":5,"port":"443",...}; key order follows the HashMap and is not fixed.
     */
    fun getRequestBody(map: HashMap<String, Any>): RequestBody {
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            Gson().toJson(map)
        )
    }
}
