package common;

/**
 * Remembers in memory whether the safe-mode model blacklist was already applied in this process.
 */
public final class Logger {
    private static boolean blacklistRead;

    public static boolean isBlacklistRead() {
        return blacklistRead;
    }

    public static void setBlacklistRead(boolean read) {
        blacklistRead = read;
    }
}
