/*
 * An OCSP response that could not be accepted, given a message and optionally its cause.
 */
package com.ixvano.android.ocsplib.exception;

public class OcspResponseException extends OcspLibraryException {
    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
