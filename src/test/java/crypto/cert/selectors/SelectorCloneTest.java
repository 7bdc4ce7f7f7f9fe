package crypto.cert.selectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric starts Bouncy Castle's provider, as the app does: the selectors must load beside it.
@RunWith(RobolectricTestRunner.class)
public class SelectorCloneTest {
    @Test
    public void certSelectorCopiesX509CriteriaAndMatchesThroughTheStoreSelector() throws IOException {
        X509CertSelector base = new X509CertSelector();
        base.setSerialNumber(BigInteger.valueOf(5));
        base.setSubject("CN=lock");
        base.setKeyUsage(new boolean[] {true});
        BcCertSelector clone = new BcCertSelector(new PKIXCertStoreSelector(base));
        assertEquals(BigInteger.valueOf(5), clone.getSerialNumber());
        assertEquals("CN=lock", clone.getSubjectAsString());
        assertTrue(clone.getKeyUsage()[0]);

        // Another kind of base selector leaves the criteria unset, and only it decides a match.
        BcCertSelector any = new BcCertSelector(new PKIXCertStoreSelector(new CertSelector() {
            public boolean match(java.security.cert.Certificate cert) { return true; }
            public Object clone() { return this; }
        }));
        assertNull(any.getSerialNumber());
        assertTrue(any.match(null));
        assertFalse(clone.match(null));
    }

    @Test
    public void invalidBaseSelectorFailsTheClone() {
        X509CertSelector broken = new X509CertSelector() {
            @Override
            public byte[] getSubjectAsBytes() {
                return new byte[] {1, 2};
            }
        };
        try {
            new BcCertSelector(new PKIXCertStoreSelector(broken));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("base selector invalid: "));
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void crlSelectorCopiesX509Criteria() {
        X509CRLSelector base = new X509CRLSelector();
        base.setMinCRLNumber(BigInteger.valueOf(3));
        base.setMaxCRLNumber(BigInteger.valueOf(9));
        base.setDateAndTime(new Date(1000));
        BcCrlSelector clone = new BcCrlSelector(new PKIXCRLStoreSelector(base));
        assertEquals(BigInteger.valueOf(3), clone.getMinCRL());
        assertEquals(BigInteger.valueOf(9), clone.getMaxCRL());
        assertEquals(new Date(1000), clone.getDateAndTime());

        BcCrlSelector any = new BcCrlSelector(new PKIXCRLStoreSelector(new CRLSelector() {
            public boolean match(java.security.cert.CRL crl) { return true; }
            public Object clone() { return this; }
        }));
        assertTrue(any.match(null));
    }
}
