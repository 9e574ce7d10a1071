// Stand-in for the VPN tunnel that ics-openvpn and strongSwan run (no tun device here): one TCP connection to the
// profile's server that carries the profile line and a keepalive each second, and counts the bytes really carried.
// Events reach the listener on the main thread; none after close().
package tunnel;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class TcpTunnel implements Runnable {
    public interface Listener {
        void state(boolean connected);

        void bytes(long in, long out, long diffIn, long diffOut);
    }

    public final String host;
    public final int port;
    public final Collection<String> bypassApps;
    private final String hello;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    private volatile Socket socket;

    /** Starts connecting at once; the host is replaced by the system property smartvpn.server.host when set. */
    public TcpTunnel(String host, int port, String hello, Collection<String> bypassApps, Listener listener) {
        this.host = System.getProperty("smartvpn.server.host", host);
        this.port = port;
        this.hello = hello;
        this.bypassApps = bypassApps;
        this.listener = listener;
        new Thread(this, "tunnel " + host + ":" + port).start();
    }

    @Override
    public void run() {
        long in = 0, out = 0, lastIn = 0, lastOut = 0, next = 0;
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(host, port), 10000);
            s.setSoTimeout(200);
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            out += send(os, hello);
            byte[] buf = new byte[4096];
            while (!closed) {
                try {
                    int n = is.read(buf);
                    if (n < 0) break;
                    if (in == 0) {
                        post(() -> listener.state(true));
                        next = System.currentTimeMillis() + 1000;
                    }
                    in += n;
                } catch (SocketTimeoutException ignored) {
                }
                if (in > 0 && System.currentTimeMillis() >= next) {
                    out += send(os, "keepalive");
                    next += 1000;
                    final long i = in, o = out, di = in - lastIn, dout = out - lastOut;
                    lastIn = in;
                    lastOut = out;
                    post(() -> listener.bytes(i, o, di, dout));
                }
            }
        } catch (IOException ignored) {
        }
        main.post(() -> {
            if (closed) return;
            closed = true;
            listener.state(false);
        });
    }

    private static int send(OutputStream os, String line) throws IOException {
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        os.write(b);
        os.flush();
        return b.length;
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!closed) r.run();
        });
    }

    /** Closes the connection silently: the caller reports the state. */
    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
