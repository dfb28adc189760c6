package app.radix;

/**
 * Base of {@link Radix}.
 */
public abstract class RadixBase {
}
