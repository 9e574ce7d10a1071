// Stand-in for ics-openvpn's StatusListener (feeds VpnStatus from the OpenVPN process): the OpenVPNService stand-in
// runs in this process and reports to VpnStatus itself, so there is nothing to connect to.
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    public void init(Context context) {
    }
}
