/*
 * An OCSP request that failed, given a message and optionally the failure beneath it.
 */
package com.ixvano.android.ocsplib.exception;

public class OcspRequestException extends OcspLibraryException {
    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
