/*
 * An OCSP check rejected for a bad parameter, given a message or a wrapped cause.
 */
package com.ixvano.android.ocsplib.exception;

public class OcspParameterException extends OcspLibraryException {
    public OcspParameterException(String message) {
        super(message);
    }

    public OcspParameterException(Throwable cause) {
        super(cause);
    }
}
