/*
 * Wraps a JSONObject so that required fields fail fast. Typed getters throw a JSONException naming
 * the key when it is missing or null, and getJSONObject wraps what it returns. Two reads are
 * lenient instead: getJSONArray yields an empty array for a missing key, and optString(name)
 * yields null rather than an empty string. Extra checks restrict an int field, or the contentType
 * field, to a given set of values. Every override forwards to the wrapped object, so the
 * superclass's own storage stays empty.
 */
package app.ui.support;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject wrapper whose getters reject null values and which wraps nested arrays and objects.
 */
public final class JsonObjectResult extends JSONObject {

    /**
     * Holds all fields; put and remove return the delegate's results.
     */
    private final JSONObject delegate;

    public JsonObjectResult(JSONObject delegate) {
        this.delegate = delegate;
    }


    @Override
    public JSONObject accumulate(String name, Object value) throws JSONException {
        return delegate.accumulate(name, value);
    }

    /**
     * Returns the int value of name, which must be one of the given values.
     */
    public int getIntOneOf(String name, int... values) throws JSONException {
        // Reads straight from the delegate, so a missing key fails with the delegate's own
        // exception rather than the "is required" message.
        final int target = delegate.getInt(name);
        for (final int value : values) {
            if (target == value) {
                return target;
            }
        }
        // Example: a status of 3 checked against 1 and 2 fails with "out of selection status : 3
        // [1, 2]". With no values given, every read fails.
        throw new JSONException(String.format(
                Locale.UK, "out of selection %s : %d %s", name, target, Arrays.toString(values)));
    }

    /**
     * Returns ContentType.
     * if it is not empty, it must be one of contentTypes
     */
    public String getOptionalContentType(String...contentTypes) throws JSONException {
        // A missing key gives an empty string, and an empty value is returned without being
        // checked.
        final String contentType = delegate.optString("contentType");
        if (!TextUtils.isEmpty(contentType)) {
            requireAllowed(contentType, contentTypes);
        }
        return contentType;
    }

    /**
     * Returns ContentType, "title" if absent.
     * it must be one of contentTypes
     */
    public String getContentTypeOrDefault(String...contentTypes) throws JSONException {
        // Example: with no contentType key the value is "title", which must itself be among
        // contentTypes, otherwise a JSONException follows.
        final String contentType = delegate.optString("contentType", "title");
        requireAllowed(contentType, contentTypes);
        return contentType;
    }

    private static void requireAllowed(final String target, final String...values) throws JSONException {
        for (final String value : values) {
            // The comparison is exact and case-sensitive; an empty values list always throws.
            if (value.equals(target)) {
                return;
            }
        }
        // Locale.UK keeps the message format fixed whatever the device locale is.
        throw new JSONException(String.format(
                Locale.UK, "out of selection %s : %s %s", "contentType", target, Arrays.toString(values)));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JsonObjectResult) {
            return delegate.equals(((JsonObjectResult) o).delegate);
        }
        return delegate.equals(o);
    }

    @Override
    public Object get(String name) throws JSONException {
        return delegate.get(name);
    }

    @Override
    public boolean getBoolean(String name) throws JSONException {
        // isNull covers both a missing key and JSONObject.NULL, so either case gives "name is
        // required.".
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        return delegate.getBoolean(name);
    }

    @Override
    public double getDouble(String name) throws JSONException {
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        return delegate.getDouble(name);
    }

    @Override
    public int getInt(String name) throws JSONException {
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        return delegate.getInt(name);
    }

    @Override
    public JSONArray getJSONArray(String name) {
        // Unlike the other getters, this one never throws: a missing, null or non-array value
        // yields a new, empty wrapped array.
        final JSONArray target = delegate.optJSONArray(name);
        if (target == null) {
            return new JsonArrayResult(new JSONArray());
        }
        return new JsonArrayResult(target);
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        // Wrapping carries the strict checks into the nested object.
        return new JsonObjectResult(delegate.getJSONObject(name));
    }

    @Override
    public long getLong(String name) throws JSONException {
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        return delegate.getLong(name);
    }

    @Override
    public String getString(String name) throws JSONException {
        if (delegate.isNull(name)) {
            throw new JSONException(name + " is required.");
        }
        return delegate.getString(name);
    }

    @Override
    public boolean has(String name) {
        return delegate.has(name);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean isNull(String name) {
        return delegate.isNull(name);
    }

    @Override
    public Iterator<String> keys() {
        return delegate.keys();
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public JSONArray names() {
        return delegate.names();
    }

    @Override
    public Object opt(String name) {
        return delegate.opt(name);
    }

    @Override
    public boolean optBoolean(String name) {
        return delegate.optBoolean(name);
    }

    @Override
    public double optDouble(String name) {
        return delegate.optDouble(name);
    }

    @Override
    public int optInt(String name) {
        return delegate.optInt(name);
    }

    @Override
    public JSONArray optJSONArray(String name) {
        final JSONArray target = delegate.optJSONArray(name);
        // Null passes through for a missing or non-array value; otherwise the array is wrapped.
        return target != null ? new JsonArrayResult(target) : null;
    }

    @Override
    public JSONObject optJSONObject(String name) {
        final JSONObject target = delegate.optJSONObject(name);
        return target != null ? new JsonObjectResult(target) : null;
    }

    @Override
    public long optLong(String name) {
        return delegate.optLong(name);
    }

    @Override
    public String optString(String name) {
        // Returns null rather than an empty string when the key is missing or holds
        // JSONObject.NULL. Otherwise the delegate converts the value to its string form.
        if (!delegate.isNull(name) && delegate.has(name)) {
            return delegate.optString(name, null);
        }
        return null;
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        return delegate.put(name, value);
    }

    @Override
    public JSONObject putOpt(String name, Object value) throws JSONException {
        return delegate.putOpt(name, value);
    }

    @Override
    public Object remove(String name) {
        return delegate.remove(name);
    }

    @Override
    public JSONArray toJSONArray(JSONArray names) throws JSONException {
        return delegate.toJSONArray(names);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean optBoolean(String name, boolean fallback) {
        return delegate.optBoolean(name, fallback);
    }

    @Override
    public double optDouble(String name, double fallback) {
        return delegate.optDouble(name, fallback);
    }

    @Override
    public int optInt(String name, int fallback) {
        return delegate.optInt(name, fallback);
    }

    @Override
    public long optLong(String name, long fallback) {
        return delegate.optLong(name, fallback);
    }

    @Override
    public JSONObject put(String name, double value) throws JSONException {
        return delegate.put(name, value);
    }

    @Override
    public String toString(int indentSpaces) throws JSONException {
        return delegate.toString(indentSpaces);
    }

    @Override
    public String optString(String name, String fallback) {
        // The two-argument form keeps the delegate's behaviour, unlike optString(name) above.
        return delegate.optString(name, fallback);
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        return delegate.put(name, value);
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        return delegate.put(name, value);
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        return delegate.put(name, value);
    }

}
