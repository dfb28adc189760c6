package com.ixvano.android.danimestb.command.request;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.ixvano.android.danimestb.command.Command;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebSettings;

import stubs.server.StandInServer;

/** Test helper: the stand-in server on this machine, the device's network, and running a command to its end. */
public final class StandIn {
    private static StandInServer server;

    /** Starts the stand-in (once), points the URL settings at it and gives the device a Wi-Fi network. */
    public static String start() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        System.setProperty("danime.base_url", server.baseUrl());
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.0.0 Safari/537.36");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return server.baseUrl();
    }

    /** The stand-in that start() runs. */
    public static StandInServer server() {
        return server;
    }

    /** Starts the request and lets the main looper run until its listener gets the result. */
    public static Command.CommandResult run(Request request) throws InterruptedException {
        final Command.CommandResult[] result = new Command.CommandResult[1];
        request.start(r -> result[0] = r);
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no result from " + request, result[0]);
        return result[0];
    }
}
