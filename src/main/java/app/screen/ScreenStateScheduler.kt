/*
 * Refreshes responses every five minutes while the screen is on. Receivers for screen on and off
 * start and stop a fixed-rate task, and lock guards pollingTask. Each tick runs queue 1 with two
 * GenreCacheRequests, whose successful boolean results are OR-ed into two flags. When queue 1
 * empties, onQueueEmpty starts queue 2, which passes those flags to two ResponseCollectors and
 * adds an IndexDownloadRequest.
 */
package app.screen

import android.content.Intent
import android.content.IntentFilter
import customdata.ResponseCollector
import app.request.IndexDownloadRequest
import app.ui.support.PreferenceReader
import com.ixvano.android.danimestb.MyApplication
import com.ixvano.android.danimestb.command.Command
import com.ixvano.android.danimestb.command.CommandQueue
import com.ixvano.android.danimestb.command.request.GenreCacheRequest
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 画面オンで5分おきにすべてのレスポンスを更新します
 */
object ScreenStateScheduler : CommandQueue.QueueListener {

    /**
     * 画面オンオフ検出をします
     */
    init {
        // The receivers are registered the first time the object is accessed, and each one reacts
        // only to its own action.
        MyApplication.getInstance().registerReceiver(
            ScreenStateReceiver {
                startPolling()
            },
            IntentFilter(Intent.ACTION_SCREEN_ON)
        )
        MyApplication.getInstance().registerReceiver(
            ScreenStateReceiver {
                stopPolling()
            },
            IntentFilter(Intent.ACTION_SCREEN_OFF)
        )
    }

    /**
     * A single thread means pollOnce ticks never overlap.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var pollingTask: ScheduledFuture<*>? = null
    private val lock = ReentrantLock()
    private fun pollOnce() {
        // During playback this tick is skipped, but the schedule stays in place.
        if(PlaybackOverlayFragment.isPlaybackResumed()) return
        val queue = CommandQueue(this)
        queue.enqueue(1, GenreCacheRequest(MyApplication.getInstance(),2,10))
        queue.enqueue(2, GenreCacheRequest(MyApplication.getInstance(),10,30))
        // The flags are reset so that results from the previous tick do not carry into this tick's
        // second stage.
        firstStateFlag = false
        secondStateFlag = false
        queue.start(1)
    }

    /**
     * 起動
     */
    @JvmStatic
    fun startPolling() {
        // These checks run outside the lock; if any one fails, nothing is scheduled.
        if (!PreferenceReader.getBoolean(MyApplication.getInstance(), "agreement5", false)) return
        if (!MyApplication.getInstance().hasStartedActivities()) return
        if(PlaybackOverlayFragment.isPlaybackResumed())
            return
        lock.withLock {
            // A repeated screen-on event does not create a second schedule.
            if (pollingTask != null) return
            // With an initial delay of 0, the first poll runs at once and then every 5 minutes
            // after that.
            pollingTask = scheduler.scheduleAtFixedRate(
                { pollOnce() },
                0,
                5,
                TimeUnit.MINUTES
            )
        }
    }

    /**
     * 終了
     */
    @JvmStatic
    fun stopPolling() {
        lock.withLock {
            // Passing false lets a pollOnce that is already running finish; clearing the field
            // lets the next startPolling reschedule.
            pollingTask?.cancel(false)
            pollingTask = null
        }
    }
    //コマンド1と2の結果を保持しておきます
    private var firstStateFlag = false
    private var secondStateFlag = false
    /**
     * コマンド結果を取得します
     * @param command コマンド結果
     * @param commandId コマンドID
     */
    override fun onQueueResult(commandId: Int, command: Command.CommandResult) {
        if(commandId == 1 && command.isSuccess())
            // Once a flag is true it stays true until pollOnce resets it; for example, results
            // true then false leave it true, and failed results change nothing.
            firstStateFlag = firstStateFlag || command.booleanArg()
        else if(commandId == 2 && command.isSuccess())
            secondStateFlag = secondStateFlag || command.booleanArg()
    }
    override fun onQueueEmpty(id: Int) {
        // Stage two uses ids of -1, which onQueueResult ignores, and start(2), which does not
        // trigger this branch again.
        if(id == 1) {
            val application = MyApplication.getInstance()
            val queue = CommandQueue(this)
            queue.enqueue(-1,ResponseCollector(application,3,10,firstStateFlag))
            queue.enqueue(-1,ResponseCollector(application,11,30,secondStateFlag))
            queue.enqueue(-1,IndexDownloadRequest(application))
            queue.start(2)
        }
    }

}
