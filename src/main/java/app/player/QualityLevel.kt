/*
 * Five quality tiers, each carrying an integer level from 1 to 5.
 */
package app.player

public enum class QualityLevel constructor(val level: Int) {
    NORMAL(1),

    HIGH(2),

    VERY_HIGH(3),

    HD(4),

    AUTO(5)
}
