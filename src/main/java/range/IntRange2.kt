/*
 * A step-1 closed integer range that exposes first and last as start and endInclusive. Any range
 * whose first is greater than its last is empty. All empty ranges compare equal and hash to -1,
 * whatever their bounds.
 */
package range

/**
 * 整数の閉区間を表す範囲
 */
class IntRange2(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {
    /**
     * 範囲内の最小の要素を返す。
     */
    override val start: Int get() = first

    /**
     * 範囲内の最大の要素を返す。（含む）。
     */
    override val endInclusive: Int get() = last

    fun contains(value: Int) = first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is IntRange2 && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    /**
     * A non-empty range such as 2..5 hashes to 31*2+5 = 67.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * first + last

    override fun toString(): String = "$first..$last"

    /**
     * EMPTY is 1..0, which isEmpty reports as empty.
     */
    companion object {
        /** 空の範囲。 */
        val EMPTY = IntRange2(1, 0)
    }
}
