/*
 * Objects and lists are stored as Gson JSON strings through saveString and getString, each under
 * its fixed key. The bypass app list is instead stored as MMKV's native string set. A getter
 * returns null when its key was never written, except the app list, which returns an empty set.
 */
package utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import smart.IpInfo
import smart.VpnModel

/**
 * App data in MMKV; objects are stored as JSON.
 */
object MMKVUtil {
    private const val KEY_VPN_MODEL_LIST = "MMKV_KEY_VPN_MODEL_LIST"
    private const val KEY_VPN_MODEL = "MMKV_KEY_VPN_MODEL"
    private const val KEY_LOCAL_INFO = "MMKV_KEY_LOCAL_INFO"
    private const val KEY_UN_PROXY_APP_LIST = "MMKV_KEY_UN_PROXY_APP_LIST"

    private val gson = Gson()
    /**
     * Fetches defaultMMKV on each access, so MMKV must be initialised before the first call into
     * this object.
     */
    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun saveVpnModelList(list: List<VpnModel>) = saveString(KEY_VPN_MODEL_LIST, gson.toJson(list))

    fun getVpnModelList(): ArrayList<VpnModel>? = getString(KEY_VPN_MODEL_LIST)
        ?.let { gson.fromJson(it, object : TypeToken<ArrayList<VpnModel>>() {}.type) }

    fun saveVpnModel(model: VpnModel) = saveString(KEY_VPN_MODEL, gson.toJson(model))

    fun getVpnModel(): VpnModel? = getString(KEY_VPN_MODEL)?.let { gson.fromJson(it, VpnModel::class.java) }

    fun saveLocalInfo(info: IpInfo) = saveString(KEY_LOCAL_INFO, gson.toJson(info))

    fun getLocalInfo(): IpInfo? = getString(KEY_LOCAL_INFO)?.let { gson.fromJson(it, IpInfo::class.java) }

    fun saveConfigUnProxyAppList(set: Set<String>) {
        kv.encode(KEY_UN_PROXY_APP_LIST, set)
    }

    /**
     * An empty set when nothing is saved; BaseActivity passes it to either backend as the apps
     * kept out of the tunnel.
     */
    fun getConfigUnProxyAppList(): Set<String> = kv.decodeStringSet(KEY_UN_PROXY_APP_LIST) ?: setOf()

    fun getString(key: String): String? = kv.decodeString(key)

    fun saveString(key: String, value: String) {
        kv.encode(key, value)
    }

    /**
     * Returns default when the key is missing.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = kv.decodeBool(key, default)

    fun saveBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }
}
