/*
 * Converts an array of JsonConvertible items into an org.json JSONArray in the same order, each
 * item serialized by its own toJsonObject; a null array yields null.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrays {
	@Nullable
	public static JSONArray toJsonArray(JsonConvertible[] items) throws JSONException {
		if (items == null) {
			return null;
		}

		final JSONArray ja = new JSONArray();

		for (JsonConvertible jc : items) {
			ja.put(jc.toJsonObject());
		}

		return ja;
	}
}
