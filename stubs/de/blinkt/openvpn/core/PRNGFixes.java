// Stand-in for ics-openvpn's PRNGFixes (a SecureRandom fix for old Android): this JVM's SecureRandom needs none.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}
