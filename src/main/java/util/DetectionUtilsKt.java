package util;

/**
 * The info text for a requested script update: the script's name.
 */
public final class DetectionUtilsKt {
    public static String add(String name) {
        return name;
    }
}
