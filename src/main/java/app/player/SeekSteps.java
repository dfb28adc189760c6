/*
 * Maps seek step levels 1 to 4 to 10, 30, 60 and 90 seconds and builds millisecond values and
 * labels from them. Any other level, including 5 from STEP_LEVELS, makes the lookups throw
 * NullPointerException.
 */
package app.player;

import java.util.concurrent.TimeUnit;

/**
 * Centralized keep all seek steps.
 */
public final class SeekSteps {
    private static final int STEP_LEVEL_10 = 1;
    private static final int STEP_LEVEL_30 = 2;
    private static final int STEP_LEVEL_60 = 3;
    private static final int STEP_LEVEL_90 = 4;
    private static final int DEFAULT_STEP_LEVEL = 2;
    public static final int[] STEP_LEVELS = {1, 2, 3, 4, 5};

    /**
     * normalizeLevel returns levels 1 to 4 unchanged, so findLevel returns its argument when it is
     * 1 to 4 and otherwise the default 2; for example, findLevel(7) gives 2.
     */
    public static int findLevel(int stepLevel) {
        // Only the first four levels are searched.
        for (int level : copyLevels(4)) {
            if (normalizeLevel(level) == stepLevel) {
                return level;
            }
        }
        return DEFAULT_STEP_LEVEL;
    }

    public static int getStepMillis(int stepLevel) {
        // For example, level 3 gives 60 seconds, which is 60000 milliseconds.
        return (int) TimeUnit.SECONDS.toMillis(getStepSeconds(stepLevel));
    }

    public static String getStepLabel(int stepLevel) {
        // The seconds number is followed by the suffix, so level 2 gives "30秒".
        return String.format("%d%s", getStepSeconds(stepLevel), "秒");
    }

    /**
     * Returns levels 1 to 4 unchanged and throws for any other value.
     */
    public static int normalizeLevel(int level) {
        switch (level) {
            case STEP_LEVEL_10:
                return STEP_LEVEL_10;
            case STEP_LEVEL_30:
                return STEP_LEVEL_30;
            case STEP_LEVEL_60:
                return STEP_LEVEL_60;
            case STEP_LEVEL_90:
                return STEP_LEVEL_90;
        }
        throw new NullPointerException();
    }

    public static int getStepSeconds(int stepLevel) {
        switch (stepLevel) {
            case STEP_LEVEL_10:
                return 10;
            case STEP_LEVEL_30:
                return 30;
            case STEP_LEVEL_60:
                return 60;
            case STEP_LEVEL_90:
                return 90;
        }
        throw new NullPointerException();
    }

    /**
     * Converts a step level into its zero-based index.
     */
    public static int getLevelAt(int stepLevel) {
        // Only zero is rejected, so level 3 maps to index 2 and a negative level gives a negative
        // index.
        if (stepLevel == 0) {
            throw new NullPointerException();
        }
        return stepLevel - 1;
    }

    /**
     * Copies the first count levels; a count above 5 makes arraycopy throw, and 0 gives an empty
     * array.
     */
    public static int[] copyLevels(int count) {
        int[] levels = new int[count];
        System.arraycopy(STEP_LEVELS, 0, levels, 0, count);
        return levels;
    }
}
