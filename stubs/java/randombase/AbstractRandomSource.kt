// Stand-in: the base of random.ThreadRandomSource, the Kotlin standard library's internal
// platform-random base (not public, so not usable); only the member it overrides.
package randombase

abstract class AbstractRandomSource {
    /** 乱数の元になる [java.util.Random] を返す。 */
    abstract fun createRandom(): java.util.Random
}
