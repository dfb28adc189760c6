package startup;

import android.os.SystemClock;
import android.util.Log;

/**
 * Start-up timing trace: init marks the launch, start and stop bracket the splash's work and stop
 * logs how long it took since the launch.
 */
public final class StartupTasks {
    private static long launchTime;
    private static long startTime;

    public static void init() {
        launchTime = SystemClock.elapsedRealtime();
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        long now = SystemClock.elapsedRealtime();
        Log.i("StartupTasks", "start-up " + (now - launchTime) + " ms, this step " + (now - startTime) + " ms");
    }
}
