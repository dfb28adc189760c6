package app.ocsp;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A {@link FilenameFilter} that accepts file names starting with a prefix.
 */
final class PrefixFilter implements FilenameFilter {

    final String prefix;

    /**
     * Constructor.
     * @param prefix The prefix that accepted file names start with.
     */
    PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // Matching is case-sensitive, and a key that begins a longer key also matches the longer
        // key's files.
        return filename.startsWith(prefix);
    }
}
