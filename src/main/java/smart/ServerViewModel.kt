package smart

import androidx.lifecycle.MutableLiveData

/** Also MainViewModel's base, so both screens share one getServerList. */
open class ServerViewModel : BaseViewModel() {
    val config = MutableLiveData<ServerListConfig>()

    fun getServerList() = request(99, true, { it.getServerList() }) { config.value = it }
}
