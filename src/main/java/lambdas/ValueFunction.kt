package lambdas

/** 引数なしで値を返す関数型。 */
typealias ValueFunction<V> = () -> V
