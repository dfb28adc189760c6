package collections

/** Int を返すイテレータ (標準ライブラリの型)。 */
typealias IntIterator = kotlin.collections.IntIterator
