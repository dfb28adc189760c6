package app.http

import app.config.Defaults
import app.timing.TimedValue
import java.util.concurrent.TimeUnit

class SessionStore {
    private var value: Any? = null

    companion object {
        private var instance: SessionStore? = null
        @JvmStatic
        @Synchronized
        fun getInstance(): SessionStore {
                if (instance == null) {
                    instance = SessionStore(1)
                }
                return instance!!
            }
    }

    // Kind 2 starts out holding a timed value; any other kind starts out empty.
    constructor(kind: Int) {
        if (kind != 2) {
            return
        }
        value = TimedValue(Defaults.INSTANCE, TimeUnit.MINUTES)
    }

    constructor(timeUnit: TimeUnit) {
        value = TimedValue(Defaults.INSTANCE, timeUnit)
    }

    constructor(str: String?) {
        val hashMap = HashMap<String, String>()
        if (str != null) {
            var j = -1
            val split = Regex(";").split(str, 0)
            // Drop the trailing empty parts.
            var i = split.size - 1
            while (true) {
                if (i < 0) {
                    break
                }
                if (split[i].isNotEmpty()) {
                    j = i
                    break
                }
                i--
            }
            for (item in if (j >= 0) split.take(j + 1) else emptyList()) {
                val split2 = Regex("=").split(item, 2)
                if (split2.size != 2) {
                    hashMap.clear()
                    value = hashMap
                    return
                }
                hashMap[split2[0].trim { it <= ' ' }] = split2[1].trim { it <= ' ' }
            }
        }
        value = hashMap
    }

    fun clear() {
        value = null
    }

    fun containsKey(str: String?): Boolean {
        return (value as Map<*, *>).containsKey(str)
    }

    fun getTimedValue(): TimedValue {
        return value as TimedValue
    }

    fun getUserId(): String? {
        return (value as Map<String, String?>)["user_id"]
    }

    @JvmName("getString") fun getString(): String? {
        return value as String?
    }

    @JvmName("setString") fun setString(str: String?) {
        value = str
    }
}
