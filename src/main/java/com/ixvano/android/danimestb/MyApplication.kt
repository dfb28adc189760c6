/*
 * Sets up process-wide services when the app process starts and keeps app-level state shared by
 * screens. onCreate stores the singleton and wires string resources, activity lifecycle tracking,
 * a crash handler, analytics, PlayReady certificate files and a one-time safe-mode switch for
 * listed device models. ActivityLifecycleTracker counts started activities to start and stop
 * screen-state polling, and it fires a one-shot background listener. logout clears the session,
 * cookies and user-status rows, then broadcasts a finish-player intent.
 */
package com.ixvano.android.danimestb

import common.Logger
import arrays.ArrayHelper
import util.AccountActions
import app.config.StringResources
import app.http.SessionStore
import app.idservice.IdServiceManager
import app.screen.ScreenStateScheduler
import app.ui.support.Analytics
import app.ui.support.PreferenceReader
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.ixvano.android.danimestb.fa.FAManager
import com.ixvano.android.danimestb.providers.ProviderContract
import analytics.AnalyticsInitializer
import ini.dcm.mediaplayer.PlayReadyAgent
import java.io.File
import java.io.IOException
import safemode.OperatingMode
import safemode.SafeModeManager

class MyApplication : Application() {

    /**
     * Activities between onStart and onStop; ActivityLifecycleTracker moves it up and down to
     * detect foreground and background changes.
     */
    private var startedActivityCount = 0

    fun hasStartedActivities() = startedActivityCount > 0

    /**
     * Created lazily by getTracker and cached; stays null until a call succeeds.
     */
    private var tracker: Tracker? = null

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var faManager: FAManager

    /*return Google Analytics Tracker*/
    @Synchronized
    fun getTracker(): Tracker = tracker ?: GoogleAnalytics.getInstance(this)
        .newTracker(getString(R.string.ga_property_id)).also { tracker = it }

    override fun onCreate() {
        super.onCreate()
        // Set first because getInstance(), used later in this method, throws until instance is
        // non-null.
        instance = this
        StringResources.initialize(this)
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // The current default handler is captured before it is replaced and handed to
        // AnalyticsCrashHandler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            AnalyticsCrashHandler(
                this,
                defaultHandler
            )
        )

        // A tracker failure is only printed, so startup goes on; tracker stays null and the next
        // getTracker call tries again.
        try {
            getTracker()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        Analytics.initialize(applicationContext)

        // Must be assigned before the safe-mode block below, which logs its event through
        // faManager.
        faManager = FAManager(applicationContext)
        faManager.initialize()

        AnalyticsInitializer(this).start()

        PlayReadyAgent.isAvailable()
        if (PlayReadyAgent.isAvailable()) {
            val assetManager = resources.assets
            val drmFilePath = PlayReadyAgent.getDrmPath(this)
            try {
                val outDir = File(drmFilePath)
                // mkdir creates only the last path level, so the parent of the DRM path must
                // already exist.
                if (!outDir.exists()) {
                    outDir.mkdir()
                }
                val fileName1 = "cert/0/zgpriv_protected.dat"
                val outName1 = "$drmFilePath/zgpriv_protected.dat"
                // Each asset under cert/0/ is written under the same file name in the DRM
                // directory; an IOException from the first copy skips the second, and startup
                // continues.
                AccountActions.copyAsset(assetManager, fileName1, outName1)

                val fileName2 = "cert/0/bgroupcert.dat"
                val outName2 = "$drmFilePath/bgroupcert.dat"
                AccountActions.copyAsset(assetManager, fileName2, outName2)
            } catch (ioe: IOException) {
                ioe.message
            }
        }
        AccountActions.initialize(applicationContext)

        // Switch blacklisted device models to safe mode once
        val model = Build.MODEL
        val blackList = getInstance()!!.applicationContext.resources.getStringArray(R.array.safemode_model_blacklist)
        val isInBlackList = ArrayHelper.contains(blackList, model)
        // The in-memory flag is checked first; only if it is unset is the stored
        // "blacklist_isread" preference read. E.g. a listed model on first launch reads false, so
        // the switch below runs.
        if (isInBlackList && !Logger.isBlacklistRead()) {
            val hasBlackListBeenRead = PreferenceReader.getBoolean(getInstance()!!.applicationContext, "blacklist_isread", false)
            Logger.setBlacklistRead(hasBlackListBeenRead)

            if (!Logger.isBlacklistRead()) {
                SafeModeManager.currentMode = OperatingMode.SAFE_MODE_BLACK_LIST
                // commit() writes synchronously, so the flag is stored before the event is logged
                // and the switch happens once.
                PreferenceManager.getDefaultSharedPreferences(getInstance()!!.applicationContext).edit().putBoolean("blacklist_isread", true).commit()
                Logger.setBlacklistRead(true)

                val bundle = Bundle()
                bundle.putString("safemodetype_and_result", "2")
                bundle.putString("screen_name", "Top_launch")
                getInstance()!!.faManager.logEvent("change_to_safe_launch", bundle)
            }
        }
    }

    /**
     * Clears local sign-in state; it does not contact a server here.
     */
    fun logout() {
        SessionStore.getInstance().clear()

        // removeAllCookies runs asynchronously with no callback here; the flush calls around it
        // push the cookie store to persistent storage.
        CookieManager.getInstance().flush()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        // A null selection asks the provider to delete every row under this URI.
        contentResolver.delete(ProviderContract.UserStatusContract.CONTENT_URI, null, null)

        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        val finishPlayerIntent = Intent("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER")
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(finishPlayerIntent)
    }

    private inner class ActivityLifecycleTracker : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Only the 0→1 step starts polling, so moving between two activities (B starts before
            // A stops) keeps the count at 1 or 2 and polling running.
            startedActivityCount++
            if (startedActivityCount == 1) {
                ScreenStateScheduler.startPolling()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // At 1→0 polling stops and the listener fires once, then is cleared, so callers must
            // set it again for the next background change.
            startedActivityCount--
            if (0 == startedActivityCount) {
                ScreenStateScheduler.stopPolling()
                backgroundListener?.let {
                    it.onBackground()
                    backgroundListener = null
                }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        /**
         * Releases the ID service when an activity is destroyed while none is started, e.g. the
         * last activity finishing after its onStop.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (startedActivityCount < 1) {
                IdServiceManager.getInstance(this@MyApplication).release()
            }
        }
    }

    var backgroundListener: BackgroundListener? = null

    interface BackgroundListener {
        fun onBackground()
    }

    companion object {

        @JvmStatic
        @Synchronized
        fun getInstance(): MyApplication {
            // Throws NullPointerException if called before onCreate has set instance.
            return instance!!
        }

        private var instance: MyApplication? = null
    }

}
