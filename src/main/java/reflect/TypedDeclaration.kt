package reflect

/**
 * ある種の宣言。
 */
interface TypedDeclaration<out T> : Declaration, Annotated {

}
