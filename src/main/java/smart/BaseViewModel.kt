package smart

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.LogUtil
import utils.PushUtil

open class BaseViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<ErrorResult>()
    val vpnState = MutableLiveData<VpnManager.State>()

    /**
     * Runs [call] on IO and hands its data to [success] on the main thread. A backend code other
     * than 200, or a failed call (code 0), goes to [error] with [apiIndex].
     */
    protected fun <T> request(
        apiIndex: Int,
        showLoading: Boolean,
        call: suspend (ApiService) -> BaseResponse<T>,
        success: (T) -> Unit
    ) {
        viewModelScope.launch {
            if (showLoading) loading.value = true
            try {
                val res = withContext(Dispatchers.IO) { call(PushUtil.httpUtil) }
                val data = res.data
                if (res.code == 200 && data != null) success(data)
                else error.value = ErrorResult(res.code, res.msg, apiIndex)
            } catch (e: Exception) {
                LogUtil.showHttpLog("error==>" + e.localizedMessage)
                error.value = ErrorResult(0, e.localizedMessage, apiIndex)
            }
            if (showLoading) loading.value = false
        }
    }
}
