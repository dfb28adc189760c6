/*
 * Final subclass of HttpPostThread whose hook overrides each throw AbstractMethodError. Starting
 * it therefore stops at the first hook run() reaches, getParams, after the start logs. seekTo does
 * nothing but throw.
 */
package app.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public final class PostTask extends HttpPostThread {

    public final void seekTo(long timeUs, long position) {
        // Throwing null raises a NullPointerException.
        throw null;
    }

    protected HashMap handleError(String msg, IOException exception) {
        throw new AbstractMethodError();
    }

    protected HashMap parseResponse(HttpURLConnection conn) {
        throw new AbstractMethodError();
    }

    protected HashMap getParams() {
        throw new AbstractMethodError();
    }

    protected ArrayList getRequests() {
        throw new AbstractMethodError();
    }

    protected String getUrl(HashMap request) {
        throw new AbstractMethodError();
    }

    protected void prepare() {
        throw new AbstractMethodError();
    }

    protected void handleResult(HashMap result) {
        throw new AbstractMethodError();
    }

    protected Boolean shouldSend(ArrayList requests, HashMap request) {
        throw new AbstractMethodError();
    }
}
