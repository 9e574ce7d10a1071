/*
 * The main screen's model adds the IP lookup to ServerViewModel's server list. getIp posts the
 * address and getIpInfo posts its details, and their errors carry apiIndex 1 and 2. changeServer
 * changes only through setChangeServer.
 */
package smart

import androidx.lifecycle.MutableLiveData

class MainViewModel : ServerViewModel() {
    val changeServer = MutableLiveData<VpnModel>()
    val ipString = MutableLiveData<String>()
    val ipInfoNew = MutableLiveData<IpInfo>()

    fun setChangeServer(model: VpnModel) {
        changeServer.value = model
    }

    fun getIp(showLoading: Boolean) = request(1, showLoading, { it.getIp() }) { ipString.value = it }

    fun getIpInfo(ip: String, showLoading: Boolean) =
        request(2, showLoading, { it.getIpInfo(ip) }) { ipInfoNew.value = it }
}
