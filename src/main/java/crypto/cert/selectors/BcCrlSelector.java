/*
 * Wraps a store selector as a Java X509CRLSelector. The constructor copies an X509CRLSelector
 * base's checking certificate, date, issuers and CRL number range into this object, while match
 * defers to the store selector.
 */
package crypto.cert.selectors;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.X509CRLSelector;


/**
 * Adapter for Bouncy Castle {@link PKIXCRLStoreSelector} instances to a Java {@link java.security.cert.CRLSelector}.
 */
public final class BcCrlSelector
        extends X509CRLSelector {

    public final PKIXCRLStoreSelector storeSelector;

    public BcCrlSelector(PKIXCRLStoreSelector storeSelector) {
        super();
        this.storeSelector = storeSelector;

        CRLSelector selector = this.storeSelector.baseSelector;
        if (selector instanceof X509CRLSelector) {
            X509CRLSelector base = (X509CRLSelector) selector;

            setCertificateChecking(base.getCertificateChecking());
            setDateAndTime(base.getDateAndTime());
            setIssuers(base.getIssuers());
            setMinCRLNumber(base.getMinCRL());
            setMaxCRLNumber(base.getMaxCRL());
        }
    }

    @Override
    public boolean match(CRL crl) {
        // A null store selector accepts any non-null CRL; otherwise the store selector's answer is
        // returned unchanged.
        return (storeSelector == null) ? crl != null : storeSelector.match(crl);
    }
}
