/*
 * Wraps a JSONArray so that typed getters fail with a JSONException on missing or null entries,
 * while the opt methods stay lenient. Every override forwards to the wrapped array. The
 * superclass's own storage is never filled, so any JSONArray method without an override here reads
 * an empty array. Nested arrays and objects returned by getters and opt methods are wrapped again
 * in JsonArrayResult or JsonObjectResult, so the strict checks carry down the tree.
 */
package app.ui.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONArray wrapper whose getters reject null entries and which wraps nested arrays and objects.
 */
public final class JsonArrayResult extends JSONArray {

    /**
     * Holds all the data. Reads and writes go to it, and the put calls return it rather than this
     * wrapper.
     */
    private final JSONArray delegate;

    public JsonArrayResult(JSONArray delegate) {
        this.delegate = delegate;
    }


    @Override
    public boolean equals(Object o) {
        // Unwrapping the other side lets two wrappers, or a wrapper and a plain array, be compared
        // through the delegate.
        if (o instanceof JsonArrayResult) {
            o = ((JsonArrayResult) o).delegate;
        }
        return delegate.equals(o);
    }

    @Override
    public Object get(int index) throws JSONException {
        // No null check here: whatever the delegate's get returns or throws passes through.
        return delegate.get(index);
    }

    @Override
    public boolean getBoolean(int index) throws JSONException {
        // isNull is true both for an index out of range and for JSONObject.NULL, so either case
        // fails with a message such as "index : 4 is required.".
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return delegate.getBoolean(index);
    }

    @Override
    public double getDouble(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return delegate.getDouble(index);
    }

    @Override
    public int getInt(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return delegate.getInt(index);
    }

    @Override
    public JSONArray getJSONArray(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        // Wrapping keeps the strict getters for the nested array.
        return new JsonArrayResult(delegate.getJSONArray(index));
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return new JsonObjectResult(delegate.getJSONObject(index));
    }

    @Override
    public long getLong(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return delegate.getLong(index);
    }

    @Override
    public String getString(int index) throws JSONException {
        if (delegate.isNull(index)) {
            throw new JSONException("index : " + index + " is required.");
        }
        return delegate.getString(index);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, which also compares the delegates.
        return delegate.hashCode();
    }

    @Override
    public boolean isNull(int index) {
        return delegate.isNull(index);
    }

    @Override
    public String join(String separator) throws JSONException {
        return delegate.join(separator);
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public Object opt(int index) {
        return delegate.opt(index);
    }

    @Override
    public boolean optBoolean(int index) {
        return delegate.optBoolean(index);
    }

    @Override
    public double optDouble(int index) {
        return delegate.optDouble(index);
    }

    @Override
    public int optInt(int index) {
        return delegate.optInt(index);
    }

    @Override
    public JSONArray optJSONArray(int index) {
        final JSONArray target = delegate.optJSONArray(index);
        // A missing or non-array entry gives null, never an empty wrapper.
        return target != null ? new JsonArrayResult(target) : null;
    }

    @Override
    public JSONObject optJSONObject(int index) {
        final JSONObject target = delegate.optJSONObject(index);
        return target != null ? new JsonObjectResult(target) : null;
    }

    @Override
    public long optLong(int index) {
        return delegate.optLong(index);
    }

    @Override
    public String optString(int index) {
        return delegate.optString(index);
    }

    /**
     * Every put variant returns the delegate's result, so chained calls continue on the unwrapped
     * array.
     */
    @Override
    public JSONArray put(boolean value) {
        return delegate.put(value);
    }

    @Override
    public JSONObject toJSONObject(JSONArray names) throws JSONException {
        // The object built here is a plain JSONObject, not a JsonObjectResult.
        return delegate.toJSONObject(names);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean optBoolean(int index, boolean fallback) {
        return delegate.optBoolean(index, fallback);
    }

    @Override
    public double optDouble(int index, double fallback) {
        return delegate.optDouble(index, fallback);
    }

    @Override
    public int optInt(int index, int fallback) {
        return delegate.optInt(index, fallback);
    }

    @Override
    public long optLong(int index, long fallback) {
        return delegate.optLong(index, fallback);
    }

    @Override
    public String optString(int index, String fallback) {
        return delegate.optString(index, fallback);
    }

    @Override
    public JSONArray put(double value) throws JSONException {
        return delegate.put(value);
    }

    @Override
    public String toString(int indentSpaces) throws JSONException {
        return delegate.toString(indentSpaces);
    }

    @Override
    public JSONArray put(int value) {
        return delegate.put(value);
    }

    @Override
    public JSONArray put(long value) {
        return delegate.put(value);
    }

    @Override
    public JSONArray put(Object value) {
        return delegate.put(value);
    }

    @Override
    public JSONArray put(int index, boolean value) throws JSONException {
        return delegate.put(index, value);
    }

    @Override
    public JSONArray put(int index, double value) throws JSONException {
        return delegate.put(index, value);
    }

    @Override
    public JSONArray put(int index, int value) throws JSONException {
        return delegate.put(index, value);
    }

    @Override
    public JSONArray put(int index, long value) throws JSONException {
        return delegate.put(index, value);
    }

    @Override
    public JSONArray put(int index, Object value) throws JSONException {
        return delegate.put(index, value);
    }

}
