package functions

/** 関数型 (標準ライブラリの型)。 */
typealias FunctionBase<R> = kotlin.Function<R>
