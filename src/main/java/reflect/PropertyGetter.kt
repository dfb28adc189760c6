package reflect

import lambdas.ValueFunction

/**
 * Kotlin プロパティのゲッター
 */
interface PropertyGetter<out V> : Property<V>, ValueFunction<V> {
    /**
     * Returns a String regardless of the type parameter V.
     */
    fun get(): String
}
