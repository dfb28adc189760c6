package reflect

/**
 * Kotlin の型。
 */
interface KType: Annotated {
}
