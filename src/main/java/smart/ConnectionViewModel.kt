package smart

import androidx.lifecycle.MutableLiveData
import de.blinkt.openvpn.core.VpnStatus
import org.strongswan.android.logic.VpnStateService

/**
 * Byte totals of the running tunnel, from the OpenVPN and the IKEv2 backend alike.
 */
class ConnectionViewModel : BaseViewModel(), VpnStatus.ByteCountListener, VpnStateService.VpnByteListener {
    val inValue = MutableLiveData<Long>()
    val outValue = MutableLiveData<Long>()

    override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
        inValue.postValue(`in`)
        outValue.postValue(out)
    }
}
