package app.model2;

/**
 * The resume-info server's form reply: status (0 = accepted), multidevice_state, play_flag and
 * quit_send_flag.
 */
public final class ServiceStatus {
    public int status = -1;
    public int multiDeviceState = -1;
    public int playbackAvailable = -1;
    public int quitSendFlag = -1;

    @Override
    public String toString() {
        return "status=" + status + ", multidevice_state=" + multiDeviceState + ", play_flag=" + playbackAvailable
                + ", quit_send_flag=" + quitSendFlag;
    }
}
