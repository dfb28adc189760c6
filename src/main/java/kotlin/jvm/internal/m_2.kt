/*
 * Wraps a Java Class. Equality and hash follow the wrapped class, and toString notes that Kotlin
 * reflection is unavailable.
 */
package kotlin.jvm.internal

class m_2(jClass: Class<*>) : d_2 {
    private val b: Class<*> = jClass

    override fun a(): Class<*> = b
    override fun equals(other: Any?): Boolean = if (other is m_2) this.b == other.b else false
    override fun hashCode(): Int = b.hashCode()
    override fun toString(): String = "$b (Kotlin reflection is not available)"
}
