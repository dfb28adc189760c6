package app.config;

/**
 * The default value a session starts with before any is set.
 */
public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();

    private Defaults() {
    }
}
