package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import randombase.AbstractRandomSource

/**
 * スレッドローカル [Random] ソース
 *
 * @see ThreadLocalRandom
 */
class ThreadRandomSource: AbstractRandomSource() {
    /**
     * スレッドローカルな擬似乱数生成器を返す。
     */
    override fun createRandom(): Random = ThreadLocalRandom.current()
}
