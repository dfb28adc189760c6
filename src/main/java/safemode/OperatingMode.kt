/*
 * Operating modes, each with an index, a preference string and a log string. Both safe modes log
 * "2".
 */
package safemode

enum class OperatingMode(
    val index: Int,
    val prefValue: String,
    val logValue: String
) {
    /**
     * 通常
     */
    NORMAL(0, "1", "1"),

    /**
     * セーフモード ユーザーにより設定された
     */
    SAFE_MODE_USER(1, "3", "2"),

    /**
     * セーフモード ブラックリストモデルにより設定された
     */
    SAFE_MODE_BLACK_LIST(2, "2", "2");

    /**
     * Looks the constant up by its own index, so each index must equal its ordinal.
     */
    fun suffixForAnalytics(): String = when (values()[index]) {
        NORMAL -> ";safeMode:OFF"
        SAFE_MODE_USER, SAFE_MODE_BLACK_LIST -> ";safeMode:ON"
    }
}
