package task;

import android.os.AsyncTask;

/**
 * Runs a task off the calling thread.
 */
public final class TaskRunner {
    public static void execute(Runnable task) {
        AsyncTask.SERIAL_EXECUTOR.execute(task);
    }
}
