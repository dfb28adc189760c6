package outline;

/**
 * The info text for a script update's result: the script's name.
 */
public final class ScriptUpdateActions {
    public static String resultAction(String name) {
        return name;
    }
}
