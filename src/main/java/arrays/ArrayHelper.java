/*
 * Linear scan of a string array, true at the first element equal to value.
 */
package arrays;

/**
 * Array look-ups.
 */
public final class ArrayHelper {
    public static boolean contains(String[] array, String value) {
        for (String item : array) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
