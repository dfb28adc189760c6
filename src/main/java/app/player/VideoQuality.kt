/*
 * Lists the five video qualities. Rank and bitrate rise together, and each quality has a string
 * resource for display and a fixed lowercase label.
 */
package app.player

import com.ixvano.android.danimestb.MyApplication
import com.ixvano.android.danimestb.R

enum class VideoQuality(val rank: Int, val bitrate: Int, val labelResId: Int, val label: String) {
    LOWEST(1,  500000, R.string.quality_lowest, "lowest"),
    LOW   (2, 1000000, R.string.quality_low, "low"),
    MIDDLE(3, 2400000, R.string.quality_middle, "middle"),
    HIGH  (4, 3000000, R.string.quality_high, "high"),
    HIGHEST(5,4500000, R.string.quality_highest, "highest"),
    ;

    override fun toString(): String  {
        // Resolving through the application instance means this needs MyApplication to be
        // initialized.
        return MyApplication.getInstance().getString(labelResId)
    }

    fun describe(): String {
        // For LOWEST this gives the localized name followed by "(500000)".
        return "$this($bitrate)"
    }

}
