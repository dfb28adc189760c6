/*
 * A property getter, callable as a function with no arguments that returns V.
 */
package reflect

/**
 * Kotlin プロパティのゲッター
 */
interface PropertyGetter<out V> : Property<V>, () -> V {
    fun get(): String
}
