package reflect

/** 関数。  */
interface KFunction<out R> : KCallable<R>, Function<R> {

    /**
     * 修飾子 suspend で宣言されているかどうかを返します。
     */
    override val isSuspend: Boolean

    /**
     * 中置きとして指定されているかを返す。
     */
    val isInfix: Boolean

    /**
     * 演算子として指定されているかどうかを返す。
     */
    val isOperator: Boolean

    /**
     * インラインとして指定されているかどうかを返す。
     */
    val isInline: Boolean

    /**
     * 外部として指定されているかどうかを返します。
     */
    val isExternal: Boolean
}
