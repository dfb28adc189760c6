/*
 * Resolves the app's operating mode once, on first access to the object, and keeps it in
 * currentMode mirrored to the "operating_mode" integer preference. A saved preference wins. The
 * device model is checked against a blacklist resource array only when no preference exists.
 * SafeModeState reads and changes the mode. Changing it stores the new index and then broadcasts a
 * local intent to finish the player.
 */
package safemode

import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.ui.support.PreferenceReader
import com.ixvano.android.danimestb.MyApplication
import com.ixvano.android.danimestb.R

object SafeModeManager {

    const val NORMAL_INDEX = 0

    @JvmStatic
    var currentMode: OperatingMode

    init {
        val context = MyApplication.getInstance().applicationContext
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val resolvedIndex = when {
            sharedPreferences.contains("operating_mode") -> {
                val savedIndex = PreferenceReader.getInt(context, NORMAL_INDEX, "operating_mode")
                PreferenceReader.putInt(context, savedIndex, "operating_mode")
                // 範囲外の保存値はユーザー設定のセーフモードとして扱う
                if (savedIndex > OperatingMode.SAFE_MODE_BLACK_LIST.index) {
                    OperatingMode.SAFE_MODE_USER.index
                } else {
                    savedIndex
                }
            }
            else -> {
                // With no saved mode, a model listed in safemode_model_blacklist starts in
                // blacklist safe mode and any other model starts in normal mode.
                val model = Build.MODEL
                val list = MyApplication.getInstance().applicationContext.resources.getStringArray(R.array.safemode_model_blacklist)
                when {
                    list.contains(model) -> OperatingMode.SAFE_MODE_BLACK_LIST.index
                    else -> OperatingMode.NORMAL.index
                }
            }
        }

        currentMode = OperatingMode.values()[resolvedIndex]
        // Storing the resolved index means later starts read it back and skip the blacklist check.
        PreferenceReader.putInt(context, resolvedIndex, "operating_mode")
    }

    /**
     * ここでしか動作モードを変更してはならない。
     */
    object SafeModeState {
        @JvmStatic
        fun isSafeMode(): Boolean = when (currentMode) {
            OperatingMode.SAFE_MODE_USER, OperatingMode.SAFE_MODE_BLACK_LIST -> true
            OperatingMode.NORMAL -> false
        }

        @JvmStatic
        fun applyMode(operatingMode: OperatingMode) {
            val context = MyApplication.getInstance().applicationContext
            val index = operatingMode.index
            currentMode = OperatingMode.values()[index]
            PreferenceReader.putInt(context, operatingMode.index, "operating_mode")
            // The broadcast is sent only after currentMode and the preference hold the new mode.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER"))
        }
    }
}
