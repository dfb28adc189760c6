package range

/**
 * 開始値と終了値（含む）を持つ範囲
 */
interface ClosedRange<T : Comparable<T>> {
    /**
     * 範囲内の最小の要素。
     */
    val start: T
    /**
     * 範囲内の最大の要素 (要素を含む)。
     */
    val endInclusive: T
}
