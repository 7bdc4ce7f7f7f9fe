package crypto.cert.selectors;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;

/**
 * The store selector the adapters wrap, in the shape of Bouncy Castle's PKIXCertStoreSelector. Kept here rather
 * than in Bouncy Castle's package: that jar is signed, and a class of ours there fails to load once
 * any real class of the package has loaded.
 */
public class PKIXCertStoreSelector {
    public final CertSelector baseSelector;

    public PKIXCertStoreSelector(CertSelector baseSelector) {
        this.baseSelector = baseSelector;
    }

    public boolean match(Certificate cert) {
        return baseSelector.match(cert);
    }
}
