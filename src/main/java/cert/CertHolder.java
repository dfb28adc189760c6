package cert;

import asn1.Asn1Certificate;
import asn1.SubjectKeyInfo;

import com.ixvano.android.ocsplib.bouncycastle.asn1.l_2;
import com.ixvano.android.ocsplib.bouncycastle.cert.CertIOException;

import java.io.IOException;

/**
 * Holding class for an X.509 Certificate structure.
 */
public class CertHolder
{
    private Asn1Certificate certificate;

    public CertHolder(byte[] encoded) throws IOException
    {
        this(parseCertificate(encoded));
    }

    private static Asn1Certificate parseCertificate(byte[] encoded) throws IOException
    {
        Asn1Certificate certificate = null;
        try
        {
            // Parse failures show up as ClassCastException or IllegalArgumentException. Both are
            // rethrown as CertIOException, keeping the original message and cause.
            l_2 in = l_2.j(encoded);
            certificate  = Asn1Certificate.getInstance(in);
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
    public final SubjectKeyInfo	getSubjectPublicKeyInfo()
    {
        return certificate.getSubjectPublicKeyInfo();
    }

    public final Asn1Certificate getCertificate()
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

        // Equality and hash code both come from the wrapped certificate, so holders of equal
        // certificates act as the same map key.
        return certificate.equals(other.certificate);
    }

    @Override
    public final int hashCode()
    {
        return certificate.hashCode();
    }

    public CertHolder(Asn1Certificate certificate)
    {
        this.certificate = certificate;

        // The result is discarded. A null certificate fails here with NullPointerException instead
        // of later in a getter.
        this.certificate.getTbsCertificate();
    }

}
