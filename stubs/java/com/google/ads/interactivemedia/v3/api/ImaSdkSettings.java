// Stand-in for the IMA SDK (not served by any registry): the SDK settings the player sets; the
// stand-in keeps them and requests no ads with them.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private boolean debugMode;
    private String language;
    private int maxRedirects;
    private String playerType;
    private String playerVersion;
    private String ppid;
    private String sessionId;

    ImaSdkSettings() {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
