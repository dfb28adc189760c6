package reflect

/**
 * 宣言を持つ入れ物。
 */
interface Declaration
