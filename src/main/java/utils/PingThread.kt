package utils

import android.os.Handler
import java.net.InetSocketAddress
import java.net.Socket
import smart.VpnModel

/**
 * Measures the time from connecting to the server's first answer byte and posts it: what = serverId, obj = the delay
 * in ms as a Long, at least 1 when answered, 0 when not. The system property smartvpn.server.host replaces the host.
 */
class PingThread(private val model: VpnModel, private val handler: Handler) : Thread() {
    override fun run() {
        val delay = try {
            Socket().use { s ->
                val t = System.nanoTime()
                s.connect(InetSocketAddress(System.getProperty("smartvpn.server.host") ?: model.serverIp, model.port.toInt()), 5000)
                s.soTimeout = 5000
                if (s.getInputStream().read() < 0) 0L else maxOf(1L, (System.nanoTime() - t) / 1_000_000)
            }
        } catch (e: Exception) {
            0L
        }
        handler.sendMessage(handler.obtainMessage(model.serverId, delay))
    }
}
