/*
 * An unchecked exception that carries an integer reason code alongside its message; the
 * constructors without a reason use REASON_COMMON.
 */
package ini.dcm.mediaplayer.plugin;

public class PluginException extends RuntimeException {
  public static final int REASON_COMMON = 0;
  public static final int REASON_USER = 1;
  public static final int REASON_AUTHENTICATION_FAILURE = 2;
  public static final int REASON_PREPARATION_TIMEOUT = 3;

  private final int reason;

  public PluginException(String message) {
    this(message, REASON_COMMON);
  }

  public PluginException(String message, Throwable cause) {
    this(message, REASON_COMMON, cause);
  }

  public PluginException(String message, int reason) {
    super(message);
    this.reason = reason;
  }

  public PluginException(String message, int reason, Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }

  /**
   * Returns a REASON_ constant when the exception comes from the message-only constructors, but
   * any int passed in is returned as is.
   */
  public int getReason() {
    return reason;
  }
}
