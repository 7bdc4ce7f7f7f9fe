// Stand-in for Bouncy Castle's PKIXCertStoreSelector (the real one keeps its base selector private).
// The BC jar is signed: this class works only while no real class of org.bouncycastle.jcajce loads.
package org.bouncycastle.jcajce;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;

public class PKIXCertStoreSelector {
    /** baseSelector */
    public final CertSelector a;

    public PKIXCertStoreSelector(CertSelector baseSelector) {
        this.a = baseSelector;
    }

    public boolean match(Certificate cert) {
        return a.match(cert);
    }
}
