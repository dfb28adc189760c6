package settings;

/**
 * The rows of the player's settings panel, by level (1 quality, 2 fast-forward step, 3 rewind
 * step): their action ids, titles and row positions.
 */
public final class ActionIdResolver {
    private static final String[] TITLES = {"画質", "早送り", "巻き戻し"};

    private ActionIdResolver() {
    }

    /** The action id of a level's row. */
    public static long idFor(int level) {
        return level;
    }

    /** The level of a row's action id, or -1 for an id that is no row's. */
    public static int indexFor(int id) {
        return id >= 1 && id <= TITLES.length ? id : -1;
    }

    public static String titleFor(int level) {
        return TITLES[level - 1];
    }

    /** The row's position in the panel, which lists the levels in order. */
    public static int positionOf(int level) {
        return level - 1;
    }
}
