package reflect

/**
 * プロパティ。
 */
interface Property<out V> : KCallable<V>
