// Stand-in for strongSwan's VpnStateService (the IKEv2 client's state): startVpn runs the profile's connection to the
// gateway through tunnel.TcpTunnel and reports State and byte counts to the registered listeners.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tunnel.TcpTunnel;

public class VpnStateService extends Service {
    /**
     * strongSwan's State has CONNECTING and DISCONNECTING, while this stub has only START between
     * DISABLED and CONNECTED.
     */
    public enum State {
        DISABLED,
        START,
        CONNECTED
    }

    public interface VpnStateListener {
        void stateChanged(State state);
    }

    public interface VpnByteListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<VpnByteListener> byteListeners = new CopyOnWriteArrayList<>();
    /** The running connection, null when none. */
    public static TcpTunnel tunnel;
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives a plain Binder, whereas strongSwan returns a LocalBinder whose
        // getService() yields the service.
        return binder;
    }

    public static void registerListener(VpnStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public static void registerByteListener(VpnByteListener listener) {
        if (!byteListeners.contains(listener)) byteListeners.add(listener);
    }

    public static void unregisterByteListener(VpnByteListener listener) {
        byteListeners.remove(listener);
    }

    private static void setState(State state) {
        for (VpnStateListener l : listeners) l.stateChanged(state);
    }

    public static void startVpn(String gateway, int port, String username, String password, Set<String> excludedApps) {
        if (tunnel != null) tunnel.close();
        tunnel = null;
        setState(State.START);
        tunnel = new TcpTunnel(gateway, port, "IKEV2 " + username + " " + password, excludedApps, new TcpTunnel.Listener() {
            @Override
            public void state(boolean connected) {
                if (!connected) tunnel = null;
                setState(connected ? State.CONNECTED : State.DISABLED);
            }

            @Override
            public void bytes(long in, long out, long diffIn, long diffOut) {
                for (VpnByteListener l : byteListeners) l.updateByteCount(in, out, diffIn, diffOut);
            }
        });
    }

    public static void stopVpn() {
        TcpTunnel t = tunnel;
        if (t == null) return;
        tunnel = null;
        t.close();
        new Handler(Looper.getMainLooper()).post(() -> setState(State.DISABLED));
    }
}
