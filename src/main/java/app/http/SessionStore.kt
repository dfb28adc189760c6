/*
 * Holds a single untyped value whose kind the constructor fixes: a TimedValue, a map parsed from a
 * cookie string, or a string set later. Each getter casts the value to the kind it expects, so
 * calling one that does not match the constructor used throws ClassCastException. getInstance
 * lazily creates one shared store under a lock; that store starts empty.
 */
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

    /**
     * Parses 'name=value' parts separated by ';', trimming spaces and control characters on each
     * side: 'a=1; b=2;' gives a=1 and b=2, and 'x=a=b' gives x mapped to 'a=b'. A part without '='
     * empties the whole map, so an empty middle part, as in 'a=1;;b=2', also leaves it empty.
     */
    constructor(cookies: String?) {
        val hashMap = HashMap<String, String>()
        if (cookies != null) {
            var lastNonEmpty = -1
            val split = Regex(";").split(cookies, 0)
            // Drop the trailing empty parts.
            var index = split.size - 1
            while (true) {
                if (index < 0) {
                    break
                }
                if (split[index].isNotEmpty()) {
                    lastNonEmpty = index
                    break
                }
                index--
            }
            for (item in if (lastNonEmpty >= 0) split.take(lastNonEmpty + 1) else emptyList()) {
                val nameValue = Regex("=").split(item, 2)
                if (nameValue.size != 2) {
                    hashMap.clear()
                    value = hashMap
                    return
                }
                hashMap[nameValue[0].trim { it <= ' ' }] = nameValue[1].trim { it <= ' ' }
            }
        }
        value = hashMap
    }

    fun clear() {
        value = null
    }

    fun containsKey(key: String?): Boolean {
        return (value as Map<*, *>).containsKey(key)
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
