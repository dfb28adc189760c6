/*
 * Shows the app version and the safe-mode status, with a release button whose label and visibility
 * depend on two things: whether safe mode is active and whether Build.MODEL is in the
 * safemode_model_blacklist resource array. onCreate sets the layout, fills the version text and
 * calls updateSafeModeViews. The companion functions are static entry points that take the
 * activity as an argument. Both log an event with a result code, and onSafeModeConfirmed also
 * applies a new operating mode and refreshes the views.
 */
package com.ixvano.android.danimestb.ui.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.base.BaseFragmentActivity
import base.SafeModeClickListener
import com.ixvano.android.danimestb.MyApplication
import com.ixvano.android.danimestb.R
import safemode.OperatingMode
import safemode.SafeModeManager
import app.text.Labeled
import app.ui.support.UserAgentProvider
import app.tracking.ScreenTracker

/**
 * アプリ情報画面
 */

class ApplicationInformationActivity : BaseFragmentActivity(),
        Labeled {

    companion object {

        /**
         * イベントを送信し、動作モードを切り替えて表示を更新する。
         *
         * @param activity このActivityのインスタンス
         * @param label 送信するイベント名
         * @param recreateAutoEnabled true なら結果 "1"、false なら "3" を送信する
         * @param newSafeMode true なら OperatingMode.NORMAL、false なら OperatingMode.SAFE_MODE_USER にする
         */
        @JvmStatic
        fun onSafeModeConfirmed(activity: ApplicationInformationActivity,
              label: String,
              recreateAutoEnabled: Boolean,
              newSafeMode: Boolean)
        {
            // The code covers all four outcomes with distinct values: confirm sends "1" or "3" and
            // cancel sends "2" or "4", so one event field records both the choice and the
            // blacklist case.
            logSafeModeEvent(label, if (recreateAutoEnabled) "1" else "3")

            SafeModeManager.SafeModeState.applyMode(
                    if (newSafeMode) OperatingMode.NORMAL
                    else             OperatingMode.SAFE_MODE_USER)
            // This must run after applyMode, because updateSafeModeViews reads isSafeMode() to
            // pick the texts and whether the button is hidden.
            activity.updateSafeModeViews()
        }

        /**
         * イベントを送信する。
         *
         * @param label 送信するイベント名
         * @param recreateAutoEnabled true なら結果 "2"、false なら "4" を送信する
         */
        @JvmStatic
        fun onSafeModeCanceled(activity: ApplicationInformationActivity,
              label: String,
              recreateAutoEnabled: Boolean)
        {
            logSafeModeEvent(label, if (recreateAutoEnabled) "2" else "4")
        }

        private fun logSafeModeEvent(label: String, safeModeResult: String) {
            // セーフモード操作の結果を画面名とともに送信する
            val params = Bundle()
            // Holds one of "1" to "4" from the two callers.
            params.putString("safemodetype_and_result", safeModeResult)
            // This is a fixed value, so events from this screen can be told apart from other
            // callers logging the same label.
            params.putString("screen_name", "ApplicationInformation")
            MyApplication.getInstance().faManager.logEvent(label, params)
        }
    }

    /**
     * It rereads the views and the safe-mode state on each call, so it can run both at creation
     * and after a mode change.
     */
    private fun updateSafeModeViews() {
        // The !! calls throw if the layout lacks these ids, so setContentView must have run first.
        val tvSafeModeText = findViewById<TextView>(R.id.tvSafeModeText)!!
        val btnSafeModeRelease = findViewById<Button>(R.id.btnSafeModeRelease)!!

        // 対象外機種（ブラックリストに含まれない機種）なら true
        val recreateAuto = Build.MODEL.let {
            // This is an exact string match: a model listed in the array gives false, and any
            // unlisted model gives true.
            !MyApplication.getInstance().applicationContext.resources.getStringArray(
                    R.array.safemode_model_blacklist
            ).contains(it)
        }

        // ブラックリスト機種でセーフモード中は解除ボタンを非表示にする
        if (!recreateAuto && SafeModeManager.SafeModeState.isSafeMode()) {
            btnSafeModeRelease.visibility = View.GONE
        } else {
            // Each call sets a new listener, which replaces the previous one.
            btnSafeModeRelease.setOnClickListener(SafeModeClickListener(this))
        }

        //セーフモードが実行されている場合、セーフモードになりましたを表示し、実行されていない場合、セーフモードが解除されましたを表示する。
        if (SafeModeManager.SafeModeState.isSafeMode()) {
            tvSafeModeText.setText(R.string.safe_mode_text_on)
            btnSafeModeRelease.setText(R.string.release_safe_mode)
        } else {
            tvSafeModeText.setText(R.string.safe_mode_text_off)
            btnSafeModeRelease.setText(R.string.ok)
        }
    }


    /**
     * The screen's label comes from the Labeled interface.
     */
    override fun getLabel(): String = "SubLogin_AppInfo"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before any findViewById call here and in updateSafeModeViews.
        setContentView(R.layout.application_info)

        /* アプリ情報 初期コンテンツセット */
        val tvVersionName = findViewById<TextView>(R.id.tvVersionName)!!
        // The app version name is formatted into the application_version string resource.
        val strVersion =
                getString(R.string.application_version, UserAgentProvider.getAppVersionName(this))
        val tempVersion = if (TextUtils.isEmpty("")) strVersion
            else ScreenTracker.concat(strVersion, "()")
        tvVersionName.text = tempVersion

        updateSafeModeViews()
    }

    override fun onResume() {
        super.onResume()

        // Tracking runs on every resume, not only on first creation.
        ScreenTracker.trackScreen(this)
    }

}
