package app.model2;

/**
 * One content's resume information as ResumeInfoManager keeps it: its ids, its file or stream uri,
 * the resume point, and the resume-info (keep-alive) settings the server gave for it.
 */
public final class MediaRequest {
    public String serviceId;
    public String contentId;
    public String uri;
    public int resumePoint;
    public long resumePointLastUpdate;
    public String resumeInfoUrl;
    /** Time in ms after which resumeInfoUrl may no longer be used; 0 or less means never. */
    public long resumeInfoUrlExpiration;
    public int multiDeviceState;
    /** Minutes between keep-alive messages. */
    public int keepAliveInterval;
    public int backgroundPlay;
    public String recommendedUrl;
    public int endrollSkipTime;

    public boolean isResumeUrlExpired() {
        return resumeInfoUrlExpiration > 0 && System.currentTimeMillis() > resumeInfoUrlExpiration;
    }

    @Override
    public String toString() {
        return "MediaRequest{service_id=" + serviceId + ", content_id=" + contentId + ", uri=" + uri
                + ", resume_point=" + resumePoint + ", resume_point_lastupdate=" + resumePointLastUpdate
                + ", resume_info_url=" + resumeInfoUrl + ", multidevice_state=" + multiDeviceState
                + ", keep_alive_interval=" + keepAliveInterval + "}";
    }
}
