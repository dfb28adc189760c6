/*
 * Adds an integer error code to PluginException, always passing 1 as its second constructor
 * argument; constructors without a code store -1.
 */
package ini.dcm.mediaplayer.plugin;

public class UserPluginException extends PluginException {
    /**
     * Fixed at construction; getErrorCode is its only reader.
     */
    private final int errorCode;

    public UserPluginException(int errorCode, String reason) {
        super(reason, 1);
        this.errorCode = errorCode;
    }

    public UserPluginException(int errorCode, String message, Throwable cause) {
        super(message, 1, cause);
        this.errorCode = errorCode;
    }

    public UserPluginException(String message) {
        this(-1, message);
    }

    public UserPluginException(String message, Throwable cause) {
        this(-1, message, cause);
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
