package ini.dcm.mediaplayer;

/**
 * The URL a manifest request was redirected to, kept by the player for the application.
 */
public final class NonSilentResponse {
    private final String url;

    public NonSilentResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "NonSilentResponse(" + url + ")";
    }
}
