package com.ixvano.android.ocsplib.exception;

/**
 * An OCSP check that could not be completed; the subclasses tell a bad parameter, a failed request
 * and a bad response apart.
 */
public class OcspLibraryException extends Exception {
    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }

    public OcspLibraryException(Throwable cause) {
        super(cause);
    }
}
