/*
 * Holds a Bouncy Castle X.509 Certificate structure, built either from encoded bytes or from an
 * existing Certificate, and exposes its encoding and subject public key info. Byte input is parsed
 * into an ASN.1 primitive and then into a Certificate, with the decoding errors of that structure
 * conversion reported as CertIOException. Equality and hash code delegate to the held certificate,
 * so two holders match when their certificates do.
 */
package cert;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;

import java.io.IOException;

/**
 * Holding class for an X.509 Certificate structure.
 */
public class CertHolder
{
    private Certificate certificate;

    public CertHolder(byte[] encoded) throws IOException
    {
        this(parseCertificate(encoded));
    }

    private static Certificate parseCertificate(byte[] encoded) throws IOException
    {
        Certificate certificate = null;
        try
        {
            ASN1Primitive in = ASN1Primitive.fromByteArray(encoded);
            // Certificate.getInstance can throw IllegalArgumentException or ClassCastException
            // when the primitive does not have the certificate structure; both are caught below.
            certificate  = Certificate.getInstance(in);
        }
        catch (ClassCastException e)
        {
            throw new CertIOException("malformed data: " + e.getMessage(), e);

        }
        catch (IllegalArgumentException e)
        {
            throw new CertIOException("malformed data: " + e.getMessage(), e);
        }

        return certificate;
    }

    public final byte[]	getEncoded() throws IOException
    {
        return certificate.getEncoded();
    }

    /**
     * Return the SubjectPublicKeyInfo object for the certificate represented by this holder.
     *
     * @return subject public key info.
     */
    public final SubjectPublicKeyInfo	getSubjectPublicKeyInfo()
    {
        return certificate.getSubjectPublicKeyInfo();
    }

    public final Certificate getCertificate()
    {
        return certificate;
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof CertHolder))
        {
            return false;
        }

        CertHolder other = (CertHolder)o;

        // Subclasses are accepted too, since the check is instanceof rather than an exact class
        // match.
        return certificate.equals(other.certificate);
    }

    @Override
    public final int hashCode()
    {
        return certificate.hashCode();
    }

    public CertHolder(Certificate certificate)
    {
        this.certificate = certificate;

        // The result is discarded; the call makes a null certificate fail here with
        // NullPointerException instead of later.
        this.certificate.getTBSCertificate();
    }

}
