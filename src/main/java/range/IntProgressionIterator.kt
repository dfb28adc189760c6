/*
 * Iterates an integer progression from first toward last by step, in either direction.
 */
package range

import kotlin.collections.IntIterator
import java.util.NoSuchElementException

/**
 * 整数プログレッションのイテレータは、ある要素の次の値を返し、プログレッションの次の値が存在するかどうかを知る。
 */
class IntProgressionIterator(
    first: Int,
    private val last: Int,
    private val step: Int
) : IntIterator() {
    /**
     * Starts empty when first is already past last in the step's direction, e.g. first 5, last 1,
     * step 1.
     */
    private var hasMore = if (step > 0) first <= last else first >= last
    private var next = if (hasMore) first else last

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        // With first 1, last 5 and step 2, it yields 1, 3, 5 and clears hasMore at 5.
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value
    }
}
