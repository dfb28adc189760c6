/*
 * Maps string codes to small integer codes through a fixed two-entry table. lookupCode returns the
 * mapped value and falls back to 2 for any code not in the table. findDefaultKey runs the reverse
 * lookup for the key whose value is 2.
 */
package app.anime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SearchCodes {

    private static final List<String> ANIME_TYPES = new ArrayList<String>() {{
        add("title");
        add("titleKana");
    }};
    private static final List<String> CAST_TYPES = new ArrayList<String>() {{
        add("director");
        add("directorKana");
        add("cast");
        add("castKana");
        add("artist");
        add("artistKana");
    }};

    private static final Map<String, Integer> codeMap = new HashMap<String, Integer>() {{
        put("15", 1);
        put("17", 2);
    }};

    /**
     * With the current table this returns "17". It returns null only if no entry maps to 2.
     */
    public static String findDefaultKey() {
        Integer defaultCode = Integer.valueOf(2);
        for (Map.Entry<String, Integer> item : codeMap.entrySet()) {
            if (Objects.equals(defaultCode, item.getValue())) {
                return item.getKey();
            }
        }
        return null;
    }

    /**
     * Example: "15" gives 1, "17" gives 2, and "16" or null gives the fallback 2.
     */
    public static int lookupCode(String code) {
        Integer value = codeMap.get(code);
        if (value != null) {
            return value.intValue();
        } else {
            return 2;
        }
    }

}
