// Stand-in for Bouncy Castle's PKIXCRLStoreSelector (the real one keeps its base selector private).
// The BC jar is signed: this class works only while no real class of org.bouncycastle.jcajce loads.
package org.bouncycastle.jcajce;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;

public class PKIXCRLStoreSelector {
    /** baseSelector */
    public final CRLSelector a;

    public PKIXCRLStoreSelector(CRLSelector baseSelector) {
        this.a = baseSelector;
    }

    public boolean match(CRL crl) {
        return a.match(crl);
    }
}
