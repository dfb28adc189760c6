package kotlin.jvm.internal

import function.FunctionBase

// A function that reports how many parameters it takes.
interface h_2<R> : FunctionBase<R> {
    val arity: Int
}
