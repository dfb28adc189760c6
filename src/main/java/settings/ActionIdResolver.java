package settings;

/**
 * The rows of the play settings panel: 1 quality, 2 fast-forward step, 3 rewind step. A row's
 * action id is its kind, and the rows stand in that order.
 */
public final class ActionIdResolver {
    private static final String[] TITLES = {"画質", "早送り", "巻き戻し"};

    private ActionIdResolver() {
    }

    /** The action id of the row of the kind. */
    public static long idFor(int kind) {
        return kind;
    }

    /** The kind of the row with the action id. */
    public static int indexFor(int actionId) {
        return actionId;
    }

    /** The row's position in the panel's action list. */
    public static int positionOf(int kind) {
        return kind - 1;
    }

    public static String titleFor(int kind) {
        return TITLES[kind - 1];
    }
}
