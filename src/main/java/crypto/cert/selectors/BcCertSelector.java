/*
 * Wraps a store selector as a Java X509CertSelector. When the store selector's base is an
 * X509CertSelector, the constructor copies all of its criteria into this object's own fields, so
 * code reading the getters sees the same criteria. match, however, ignores those fields and asks
 * the store selector. A base of any other type leaves every criterion at its default.
 */
package crypto.cert.selectors;

import java.io.IOException;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;

import helpers.MathHelper;


/**
 * Adapter for Bouncy Castle {@link PKIXCertStoreSelector} instances to a Java {@link java.security.cert.CertSelector}.
 */
public final class BcCertSelector
        extends X509CertSelector {

    public final PKIXCertStoreSelector storeSelector;

    /**
     * Constructs an instance from a BC store selector.
     *
     * @param storeSelector {@link PKIXCertStoreSelector} containing any parameters for filtering valid certificates.
     */
    public BcCertSelector(PKIXCertStoreSelector storeSelector) {
        super();
        this.storeSelector = storeSelector;
        // The store selector is dereferenced here, so it must be non-null at construction.
        CertSelector selector = this.storeSelector.baseSelector;
        if (selector instanceof X509CertSelector) {
            X509CertSelector base = (X509CertSelector) selector;

            setAuthorityKeyIdentifier(base.getAuthorityKeyIdentifier());
            setBasicConstraints(base.getBasicConstraints());
            setCertificate(base.getCertificate());
            setCertificateValid(base.getCertificateValid());
            setKeyUsage(base.getKeyUsage());
            setMatchAllSubjectAltNames(base.getMatchAllSubjectAltNames());
            setPrivateKeyValid(base.getPrivateKeyValid());
            setSerialNumber(base.getSerialNumber());
            setSubjectKeyIdentifier(base.getSubjectKeyIdentifier());
            setSubjectPublicKey(base.getSubjectPublicKey());

            // Handle all exception-throwing options in one block.
            try {
                // An IOException from any setter in this block stops the copy, and the setters
                // after it are skipped. It is rethrown as IllegalStateException, whose message
                // starts with the fixed prefix and has the cause's text appended.
                setExtendedKeyUsage(base.getExtendedKeyUsage());
                setIssuer(base.getIssuerAsBytes());
                setNameConstraints(base.getNameConstraints());
                setPathToNames(base.getPathToNames());
                setPolicy(base.getPolicy());
                setSubject(base.getSubjectAsBytes());
                setSubjectAlternativeNames(base.getSubjectAlternativeNames());
                setSubjectPublicKeyAlgID(base.getSubjectPublicKeyAlgID());
            } catch (IOException e) {
                String message = MathHelper.appendCause(e, new StringBuilder("base selector invalid: "));
                throw new IllegalStateException(message, e);
            }
        }

    }

    @Override
    public boolean match(Certificate cert) {
        // Only the store selector decides the result, and the criteria copied above are not
        // consulted. With no store selector, any non-null certificate matches.
        return (storeSelector == null) ? cert != null : storeSelector.match(cert);
    }
}
