package ini.dcm.mediaplayer.ibis.qoe

import com.google.gson.JsonObject

/** Reads a QoE score coefficient, a number field of a coefficient set. */
class DoubleFieldReader {
    companion object {
        fun getDouble(json: JsonObject, key: String): Double = json.get(key).asDouble
    }
}
