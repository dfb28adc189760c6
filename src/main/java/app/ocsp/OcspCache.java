package app.ocsp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A cache for storing OCSP responses in a local directory.
 */
final class OcspCache {

    private static File cacheDir;
    private static final Object lock = new Object();
    private static final FilenameFilter ocspFileFilter = new FilenameFilter() {
		@Override
		public final boolean accept(File dir, String filename) {
			return filename.endsWith(".ocsp");
		}
	};

    /**
     * Stores an OCSP response in the cache.
     * @param key The cache key, used as the file name prefix.
     * @param status The certificate status to cache.
     * @param start Indicates when the response became valid for indicating the certificateStatus.
     * @param end Indicates when the response is no longer valid.
     */
    static void store(String key, int status, Date start, Date end) {
        // A null key caches nothing. A null start throws on the next check.
        if (key == null) {
        	return;
        }
        long now = System.currentTimeMillis();
        // An entry is stored only while now lies within start and end, both ends included.
        if (now < start.getTime() || (end != null && now > end.getTime())) {
        	return;
        }
        // A response with no end time is never cached.
        if (end == null) {
        	return;
        }

        // The value is 604,800,000 ms. This fits in an int, so the int product does not overflow.
        final long oneWeek = 1000 * 60 * 60 * 24 * 7;
        long newEndTime = now + oneWeek;

        // The name carries all the cached data: prefix, status, start and end, joined by "_" and
        // ending in ".ocsp". CacheEntry later reads status, start and end as the third to fifth
        // fields.
        StringBuilder sb = new StringBuilder(key).append("_");
        sb.append(String.valueOf(status));
        sb.append("_");
        sb.append(String.valueOf(start.getTime()));
        sb.append("_");
        // The stored end is capped at one week from now. A response valid for 30 more days is
        // stored with end = now + 604,800,000.
        if (newEndTime < end.getTime()) {
            sb.append(String.valueOf(newEndTime));
        }
        else {
            sb.append(String.valueOf(end.getTime()));
        }
        sb.append(".ocsp");

        // Holding the lock keeps store, find's cleanup and readStatus from interleaving their
        // deletes and creates.
        synchronized (lock) {
	        // Every existing file with this prefix is deleted first. That includes other keys that
	        // begin with this key.
	        PrefixFilter filter = new PrefixFilter(key);
	        File[] files = cacheDir.listFiles(filter);
	        if (files != null) {
	        	for (File f : files) {
	        		f.delete();
	        	}
	        }
	        try {
	            // The file is empty; all of its data is in the name. A null cacheDir throws on the
	            // line before this try block.
	            new File(cacheDir.getPath() + "/" + sb).createNewFile();
	        }
	        catch (IOException | NullPointerException e) {
	        	e.getMessage();
	        }
	        // Trimming runs after every store, inside the lock.
	        trimCache();
        }
    }

    /**
     * Locates all files in the cache that match the key and returns
     * the one with the latest validity end.
     * All other matching files are removed from the cache.
     */
    private static File find(String key) {
        // This runs only under the lock from readStatus. It keeps the file with the latest end and
        // deletes the others.
        PrefixFilter filter = new PrefixFilter(key);
        File[] files = cacheDir.listFiles(filter);
        if (files == null) {
        	return null;
        }
        int count = files.length;
        if (count == 0) {
        	return null;
        }
        else if (count == 1) {
        	return files[0];
        }
        List<File> fileList = Arrays.asList(files);
        // The latest end sorts first, so index 0 is the file that survives.
        Collections.sort(fileList, new OcspCache.ValidityComparator());
        for (int i = 1; i < fileList.size(); i++) {
        	File staleFile = fileList.get(i);
       		staleFile.delete();
        }
        return fileList.get(0);
    }

    /**
     * Sets the local directory for the cache.
     */
    static void setCacheDir(File path) {
        cacheDir = path;
    }

    /**
     * Checks whether the cache directory exists.
     */
    static boolean isCacheReady() {
        return cacheDir != null && cacheDir.exists();
    }

    /**
     * Check if the cache size is within limits.
     * If above the limit, remove some older files.
     */
    private static void trimCache() {
        File[] files = cacheDir.listFiles(ocspFileFilter);
        if (files == null) {
        	return;
        }
        // Above 100 files, only the 50 most recently modified are kept. With 101 files, 51 are
        // deleted.
        if (files.length > 100) {
        	List<File> fileList = Arrays.asList(files);
            final int size = fileList.size();
            Collections.sort(fileList, new ModifiedComparator());
            int targetSize = 50;
            for (int i = targetSize; i < size; i++) {
            	File oldFile = fileList.get(i);
           		oldFile.delete();

            }
        }
    }

    /**
     * Returns the cached OCSP response status, or 2 if no valid entry exists.
     */
    static int readStatus(String key) {
        // A return value of 2 means no usable entry.
        synchronized (lock) {
	        File file = find(key);
	        if (file == null) {
	        	return 2;
	        }
	        CacheEntry entry = new CacheEntry(file.getName());
	        long now = System.currentTimeMillis();
	        // Both bounds are exclusive here. An entry whose start or end equals now is removed.
	        if (now <= entry.getStart() || now >= entry.getEnd()) {
	            // This item is outside its validity period, so remove it from the cache.
	            file.delete();
	            return 2;
	        }
	        // Touch the file so LRU can work properly
	        file.setLastModified(now);
	        return entry.getStatus();
        }
    }

    /**
     * The data encoded in an OCSP cache entry filename.
     */
    private final static class CacheEntry {

        private final int status;
        private final long start;
        private final long end;

        /**
         * Constructs a CacheEntry by parsing a cache entry filename.
         * @param filename The cache entry filename.
         */
        public CacheEntry(String filename) {
        	
            // Fields are positional after splitting on '.' and '_'. A name that does not parse
            // throws a runtime exception to the caller.
            String[] parts = filename.split("[\\._]"); 
            status = Integer.parseInt(parts[2]);
            start = Long.parseLong(parts[3]);
            end = Long.parseLong(parts[4]);
        }

        public final long getEnd() {
            return end;
        }

        public final int getStatus() {
            return status;
        }

        public final long getStart() {
            return start;
        }
    }

    private static final class ValidityComparator implements Comparator<File>, Serializable {

        /**
         * Comparison is based on the validity end date/times contained in the filenames,
         * such that the item with the later end value sorts first.
         */
    	@Override
        public final int compare(File file1, File file2) {
            int retval = 0;

            // A null file compares equal to anything.
            if (file1 != null && file2 != null) {
                OcspCache.CacheEntry f1Entry = new OcspCache.CacheEntry(file1.getName());
                OcspCache.CacheEntry f2Entry = new OcspCache.CacheEntry(file2.getName());

                // Taking the signum of the long difference avoids a truncating cast. For example,
                // a difference of 4294967296 would cast to 0.
                retval = (int) Math.signum(f2Entry.getEnd() - f1Entry.getEnd());
            }

            return retval;
        }
    }

    private static final class ModifiedComparator implements Comparator<File>, Serializable {

        /**
         * Comparison is based on the file last-modified date/times.
         * The file with the later last-modified value sorts first.
         */
    	@Override
    	public final int compare(File file1, File file2) {
    		int retval = 0;
    		if (file1 != null && file2 != null) {
    			// The newest file sorts first, so trimCache keeps indices 0 to 49.
    			retval = (int) Math.signum(file2.lastModified() - file1.lastModified());
    		}
    		return retval;
    	}
    }
}
