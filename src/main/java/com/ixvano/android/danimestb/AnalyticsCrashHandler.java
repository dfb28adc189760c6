/*
 * Reports the first uncaught exception this handler sees as a "crash" analytics event, then passes
 * every exception on to the handler it wraps. The description comes from a StandardExceptionParser
 * built with an empty package list, given the thread name and the throwable.
 */
package com.ixvano.android.danimestb;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.analytics.StandardExceptionParser;
import com.ixvano.android.danimestb.fa.FAManager;

import java.util.ArrayList;

final class AnalyticsCrashHandler implements Thread.UncaughtExceptionHandler {

    final Thread.UncaughtExceptionHandler defaultHandler;
    final MyApplication application;

    /**
     * Set before logging so later exceptions reaching this handler skip the event; volatile so a
     * crash on another thread sees the write.
     */
    private volatile boolean crashReported;

    AnalyticsCrashHandler(MyApplication application, Thread.UncaughtExceptionHandler defaultHandler) {
        this.application = application;
        this.defaultHandler = defaultHandler;
        crashReported = false;
    }

    @Override
    public final void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        try {
            if (!crashReported) {
                crashReported = true;
                StandardExceptionParser parser = new StandardExceptionParser(application,
                        new ArrayList<String>());
                String description = parser.getDescription(t.getName(), e);
                FAManager faManager = application.faManager;
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "-");
                bundle.putString("description", description);
                bundle.putString("is_fatal", "1");
                faManager.logEvent("crash", bundle);
            }
        } finally {
            // Inside finally, so the wrapped handler runs even when building or logging the event
            // throws.
            defaultHandler.uncaughtException(t, e);
        }
    }

}
