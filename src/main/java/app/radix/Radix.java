/*
 * Rejects any radix not contained in the range built from 2 and 36 by throwing
 * IllegalArgumentException; the message builds its range from Character.MAX_RADIX.
 */
package app.radix;

import range.IntRange2;

public final class Radix extends RadixBase {

    public static void checkRadix(int radix) {
        if (!new IntRange2(2, 36).contains(radix))
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange2(2, Character.MAX_RADIX));
    }
}
