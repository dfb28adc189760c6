package ini.dcm.mediaplayer;

/**
 * One-time set-up of the player SDK, run before its first player or configuration is made: the
 * SDK's log level starts at its default.
 */
final class Initializer {
    private static boolean initialized;

    private Initializer() {
    }

    static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            MediaLog.resetMinimumLogLevel();
        }
    }
}
