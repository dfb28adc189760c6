package reflect

/** 呼び出し可能な要素。  */
interface KCallable<out R> : Annotated {
    /** 呼び出しのパラメータ。  */
    val parameters: List<Any?>

    /**
     * 表示性を指定する修飾子を返します。
     */
    val visibility: kotlin.reflect.KVisibility?

    /**
     * [args] を引数として、この callable を呼び出して結果を返します。
     */
    fun call(vararg args: Any?): R

    /**
     * パラメータから引数へのマップを渡し、callable を呼び出して結果を返します。
     */
    fun callBy(args: Map<Any?, Any?>): R

    /**
     * 抽象かどうかを返す。
     */
    val isAbstract: Boolean

    /**
     * final かどうかを返す。
     */
    val isFinal: Boolean

    /**
     * open かどうかを返す。
     */
    val isOpen: Boolean

    /**
     * 修飾子 suspend で宣言されているかどうかを返す。
     */
    val isSuspend: Boolean

    /**
     * 型パラメータ。
     */
    val typeParameters: List<Any?>

    /**
     * 戻り値の型。
     */
    val returnType: KType

}
