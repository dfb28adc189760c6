package range

/**
 * 初項 [first] から [step] の間隔で [last] まで進む整数のプログレッション。
 * [last] は endInclusive を越えない最後の要素に揃える。
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) {
    val first: Int = start

    val last: Int = when {
        step > 0 && start < endInclusive -> endInclusive - ((endInclusive.toLong() - start) % step).toInt()
        step < 0 && start > endInclusive -> endInclusive + ((start.toLong() - endInclusive) % -step.toLong()).toInt()
        else -> endInclusive
    }

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last
}
