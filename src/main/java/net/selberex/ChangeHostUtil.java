/*
 * Rewrites request URLs using a JSON object of search and replacement strings held in one static
 * field shared by all callers. setChangeHostList stores the raw JSON, clear drops it, and
 * replaceHostName parses it on every call and applies the first matching entry. While no list is
 * set, URLs pass through unchanged.
 */
package net.selberex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ini.dcm.mediaplayer.ibis.MediaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChangeHostUtil {
    private static String changeHostList = null;

    @NonNull
    public static String replaceHostName(@NonNull String url) {
        if (changeHostList != null) {
            try {
                JSONObject json = new JSONObject(changeHostList);
                boolean isReplaced = false;
                String originalUrl = url;
                JSONArray keys = json.names();
                if (keys == null) {
                    return url;
                }
                for (int i = 0; i < keys.length(); i++) {
                    String searchStr = keys.optString(i);
                    if (!searchStr.isEmpty() && url.contains("/" + searchStr)) {
                        String replaceStr = json.optString(searchStr);
                        if (!replaceStr.isEmpty()) {
                            isReplaced = true;
                            url = url.replace(searchStr, replaceStr);
                            break;
                        }
                    }
                }
                if (isReplaced) {
                    MediaLog.logDebug("ChangeHostUtil", "URL is replaced " + originalUrl + " to " + url);
                } else {
                    MediaLog.logDebug("ChangeHostUtil", "URL is not replaced (not found in host list)");
                }
            } catch (JSONException e) {
                MediaLog.logDebug("ChangeHostUtil", "mayReplaceHostName Json file error : " + e);
            }
        }
        return url;
    }

    public static void clear() {
        MediaLog.logDebug("ChangeHostUtil", "clear()");
        changeHostList = null;
    }

    public static void setChangeHostList(@Nullable String list) {
        MediaLog.logDebug("ChangeHostUtil", "setChangeHostList : " + list);
        // Null and the empty string both clear the list.
        if (list == null || list.isEmpty()) {
            changeHostList = null;
        } else {
            changeHostList = list;
        }
    }
}
