/*
 * An IOException that carries the HTTP status code with the server message, so code that catches
 * IOException can still read the status.
 */
package com.ixvano.android.danimestb.http;

import java.io.IOException;

/**
 * サーバレスポンスのステータスコードとそのメッセージを保持する例外。
 */
public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
