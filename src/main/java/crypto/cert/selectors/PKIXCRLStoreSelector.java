package crypto.cert.selectors;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;

/**
 * The store selector the adapters wrap, in the shape of Bouncy Castle's PKIXCRLStoreSelector. Kept here rather
 * than in Bouncy Castle's package: that jar is signed, and a class of ours there fails to load once
 * any real class of the package has loaded.
 */
public class PKIXCRLStoreSelector {
    public final CRLSelector baseSelector;

    public PKIXCRLStoreSelector(CRLSelector baseSelector) {
        this.baseSelector = baseSelector;
    }

    public boolean match(CRL crl) {
        return baseSelector.match(crl);
    }
}
