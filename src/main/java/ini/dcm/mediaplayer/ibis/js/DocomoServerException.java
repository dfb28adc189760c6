package ini.dcm.mediaplayer.ibis.js;

import androidx.annotation.Nullable;

/** A server refused a request; a redirect status may point the user at another page. */
public class DocomoServerException extends Exception {
    private final int responseCode;
    @Nullable
    private final String redirectUrl;

    public DocomoServerException(String message, Throwable cause, int responseCode, @Nullable String redirectUrl) {
        super(message, cause);
        this.responseCode = responseCode;
        this.redirectUrl = redirectUrl;
    }

    @Nullable
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public String toString() {
        return super.toString() + " (HTTP " + responseCode + ")";
    }
}
