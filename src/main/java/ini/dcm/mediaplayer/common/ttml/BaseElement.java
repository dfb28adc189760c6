package ini.dcm.mediaplayer.common.ttml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of one namespace read from a start tag, by local name.
 */
class BaseElement {

	protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
