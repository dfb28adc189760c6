/*
 * Extension helpers that build progressions and half-open ranges.
 */
package range

/**
 * 同じ範囲で、向きを保ったまま [step] の間隔で進むプログレッションを返します。
 */
fun IntProgression.step(step: Int): IntProgression {
    if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
    // Keeps the old direction, so a descending progression given step 2 gets step -2.
    return IntProgression(first, last, if (this.step > 0) step else -step)
}

/**
 * 指定した値まで（ただし、指定した値を除く）の数値の範囲を返します。
 * [to] が [Int.MIN_VALUE] 以下の場合は空の範囲を返します。
 */
infix fun Int.until(to: Int): IntRange2 {
    // Computing to - 1 would overflow at Int.MIN_VALUE, so EMPTY is returned instead; 3 until 6
    // gives 3..5.
    return if (to <= Int.MIN_VALUE) IntRange2.EMPTY else IntRange2(this, to - 1)
}
