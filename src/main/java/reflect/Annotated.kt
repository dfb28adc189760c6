package reflect

import java.lang.annotation.Annotation

/**
 * 注釈を持つ宣言。
 */
interface Annotated {
    /** 宣言に割り当てられた注釈。 */
    val annotations: List<Annotation>
}
