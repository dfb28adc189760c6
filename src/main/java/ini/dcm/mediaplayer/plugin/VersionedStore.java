/*
 * Persists records of version, date and content in a private SharedPreferences file named by the
 * constructor's key. Each record is stored as three strings under a caller-supplied key with the
 * suffixes _version, _date and _content. load returns null unless all three are present and
 * non-empty, and remove deletes all three at once.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class VersionedStore {
    private final Context context;
    private final String key;
    private final SharedPreferences preferences;

    public VersionedStore(Context context, String key) {
        this.context = context;
        this.key = key;
        this.preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * This key parameter shadows the field of the same name, which only names the preferences
     * file. With key "init", for example, the strings go to "init_version", "init_date" and
     * "init_content", written asynchronously through apply.
     */
    public void save(String key, Record record) {
        this.preferences
                .edit()
                .putString(key + "_version", record.version)
                .putString(key + "_date", record.date.toString())
                .putString(key + "_content", record.content)
                .apply();
    }

    @Nullable
    public Record load(String key) {
        String version = this.preferences.getString(key + "_version", null);
        String date = this.preferences.getString(key + "_date", null);
        String content = this.preferences.getString(key + "_content", null);
        // A record that is only partly written, or has an empty field, is treated as absent.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(date) || TextUtils.isEmpty(content)) {
            return null;
        }

        return new Record(version, date, content);
    }

    public void remove(String key) {
        this.preferences.edit()
                .remove(key + "_version")
                .remove(key + "_date")
                .remove(key + "_content")
                .apply();
    }

    public static class Record {
        final String version;
        final String content;
        final String date;

        /**
         * The arguments come in version, date, content order, matching the order load passes them,
         * even though the fields are declared in a different order.
         */
        public Record(String version, String date, String content) {
            this.version = version;
            this.content = content;
            this.date = date;
        }
    }
}
