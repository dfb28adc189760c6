/*
 * Holds a representation id and bandwidth, fixed at construction, and serializes them as a JSON
 * object with keys id and bandwidth.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public
class Representation implements JsonConvertible {

	final int id;
	final int bandwidth;

	public Representation(int id, int bandwidth) {
		this.id = id;
		this.bandwidth = bandwidth;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("bandwidth", bandwidth)
				;
	}
}
