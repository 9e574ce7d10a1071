// Stand-in for ics-openvpn's OpenVPNService (the OpenVPN client): startVpn reads "remote <host> <port>" and the inline
// <auth-user-pass> block of the config text, runs the connection through tunnel.TcpTunnel and reports through VpnStatus.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;
import java.util.Set;

import tunnel.TcpTunnel;

public class OpenVPNService extends Service {
    /** The running connection, null when none. */
    public static TcpTunnel tunnel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startVpn(String config, Set<String> disallowedApps) {
        if (tunnel != null) tunnel.close();
        tunnel = null;
        String host = null, user = "", password = "";
        int port = 0;
        String[] lines = config.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] w = lines[i].trim().split("\\s+");
            if (w[0].equals("remote")) {
                host = w[1];
                port = Integer.parseInt(w[2]);
            } else if (w[0].equals("<auth-user-pass>")) {
                user = lines[i + 1].trim();
                password = lines[i + 2].trim();
            }
        }
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
        tunnel = new TcpTunnel(host, port, "OPENVPN " + user + " " + password, disallowedApps, new TcpTunnel.Listener() {
            @Override
            public void state(boolean connected) {
                if (!connected) tunnel = null;
                VpnStatus.updateStateString(connected ? "CONNECTED" : "NOPROCESS", "", 0,
                        connected ? ConnectionStatus.LEVEL_CONNECTED : ConnectionStatus.LEVEL_NOTCONNECTED);
            }

            @Override
            public void bytes(long in, long out, long diffIn, long diffOut) {
                VpnStatus.updateByteCount(in, out, diffIn, diffOut);
            }
        });
    }

    public static void stopVpn() {
        TcpTunnel t = tunnel;
        if (t == null) return;
        tunnel = null;
        t.close();
        new Handler(Looper.getMainLooper()).post(() ->
                VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED));
    }

    /** e.g. 1536 → "1.5 kB", with "/s" appended when speed. */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        // In this stub the Resources argument is unused and speeds stay in bytes with base 1024,
        // whereas ics-openvpn turns speeds into bits with base 1000 and takes the unit words from
        // its string resources.
        String suffix = speed ? "B/s" : "B";
        if (bytes < 1024) return bytes + " " + suffix;
        int exp = Math.min(6, (int) (Math.log(bytes) / Math.log(1024)));
        return String.format(Locale.getDefault(), "%.1f %c%s", bytes / Math.pow(1024, exp), "kMGTPE".charAt(exp - 1), suffix);
    }
}
