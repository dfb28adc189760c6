/*
 * Holds video qualities mapped to label strings in insertion order, and picks among them by
 * bitrate. Both comparators sort by ascending bitrate, so the first key after sorting is the
 * lowest-bitrate quality. The map must be non-empty, because first() on an empty sorted key list
 * throws NoSuchElementException.
 */
package app.player

import org.json.JSONObject

class QualityMap(private val qualityLabels: LinkedHashMap<VideoQuality, String>) {

    fun resolveQuality(fixed: VideoQuality): VideoQuality {
        //キーが無い場合は一番小さいビットレートの画質を暫定で選ぶ
        return if (fixed !in qualityLabels) {
            // For example, with keys LOW and MIDDLE, asking for HIGHEST returns LOW, since 1000000
            // < 2400000.
            qualityLabels.keys.sortedWith(ascendingBitrateComparator()).first()
        } else {
            fixed
        }
    }

    fun getLowestQualityLabel(): String? {
        val lowest = qualityLabels.keys.sortedWith(ascendingBitrateLabelComparator()).first()
        return if (lowest in qualityLabels.keys) {
            // Returns the localized name from VideoQuality.toString, not the string stored in the
            // map.
            lowest.toString()
        } else null
    }

    fun toJson(): JSONObject {
        // JSON keys become the fixed labels such as "low", and the map's strings become the
        // values.
        val map = qualityLabels.mapKeys { it.key.label }
        return JSONObject(map)
    }

    class ascendingBitrateComparator : Comparator<VideoQuality> {
        override fun compare(a: VideoQuality, b: VideoQuality): Int = compareValues(a.bitrate, b.bitrate)
    }

    class ascendingBitrateLabelComparator : Comparator<VideoQuality> {
        override fun compare(a: VideoQuality, b: VideoQuality): Int = compareValues(a.bitrate, b.bitrate)
    }
}
