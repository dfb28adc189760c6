package x509;

import org.bouncycastle.asn1.x509.Certificate;

import cert.CertHolder;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A wrapper class to make an X509Certificate look like an X.509 Certificate holder.
 */
public final class X509CertHolder
        extends CertHolder
{
    public X509CertHolder(X509Certificate x509Certificate)
            throws CertificateEncodingException
    {
        // The certificate is parsed again from its DER encoding. Encoding failures propagate as
        // CertificateEncodingException.
        super(Certificate.getInstance(x509Certificate.getEncoded()));
    }
}
