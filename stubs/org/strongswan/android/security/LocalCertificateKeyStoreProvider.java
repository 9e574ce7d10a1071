// Stand-in for strongSwan's LocalCertificateKeyStoreProvider (a key store of user certificates): the IKEv2 stand-in
// authenticates with username and password, so the provider offers no services.
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate key store");
    }
}
