/*
 * Adds up real time over start and stop runs with SystemClock.elapsedRealtime, which keeps
 * counting through deep sleep. A repeated start or stop is ignored, and reset clears every field,
 * including hasStarted.
 */
package ini.dcm.mediaplayer.ibis;

import android.os.SystemClock;

/**
 * Measures elapsed time between start and stop calls, adding up the runs until reset.
 */
class Stopwatch {
    private boolean started;
    private boolean running;
    private long startMillis;
    private long elapsedMillis;

    void start() {
        if (!running) {
            started = true;
            running = true;
            startMillis = SystemClock.elapsedRealtime();
        }
    }

    void stop() {
        if (running) {
            running = false;
            elapsedMillis += SystemClock.elapsedRealtime() - startMillis;
        }
    }

    void reset() {
        started = false;
        running = false;
        startMillis = 0;
        elapsedMillis = 0;
    }

    boolean hasStarted() {
        return started;
    }

    boolean isRunning() {
        return running;
    }

    long getStartMillis() {
        return startMillis;
    }

    long getElapsedMillis() {
        // Includes the span that is still running: 300 ms from earlier runs plus 200 ms since the
        // last start gives 500.
        return running ? elapsedMillis + SystemClock.elapsedRealtime() - startMillis : elapsedMillis;
    }
}
