/*
 * Buffers written bytes and digests them in one call, then clears the buffer for reuse.
 */
package x509;

/** Collects bytes in a buffer and digests them on request. */
public final class DigestAccumulator
{
    private java.security.MessageDigest   dig;
    private java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();

    public DigestAccumulator(java.security.MessageDigest dig)
    {
        this.dig = dig;
    }

    public final byte[] computeDigest()
    {
        // The digest covers everything written since the last reset.
        byte[]    b = dig.digest(bOut.toByteArray());

        // Resetting makes the next digest start from empty input.
        bOut.reset();

        return b;
    }

    public final java.io.ByteArrayOutputStream getBuffer()
    {
        return bOut;
    }
}
