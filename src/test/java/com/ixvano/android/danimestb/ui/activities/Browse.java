package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvano.android.danimestb.command.request.StandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Test helper for the browse screens: the stand-in server, its data set, and waiting on the main looper. */
final class Browse {
    private static StandInServer manyTitles;

    /** The stand-in with its own data set, the device on a network. */
    static void standIn() throws IOException {
        StandIn.start();
    }

    /** A stand-in whose action genre holds the given number of titles, so that lists take more than one page. */
    static void standInWithTitles(int count) throws IOException {
        StandIn.start();
        if (manyTitles == null) {
            Path data = Files.createTempDirectory("standin");
            Files.copy(Paths.get("stubs/server/data/genres.tsv"), data.resolve("genres.tsv"));
            Files.write(data.resolve("episodes.tsv"), new byte[0]);
            Files.write(data.resolve("people.tsv"), new byte[0]);
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < count; i++) {
                titles.append(20001 + i).append("\t作品").append(i).append("\tさくひん").append(i)
                        .append("\tg_action\t0\t0\t1\t無料\t24\t-\n");
            }
            Files.write(data.resolve("titles.tsv"), titles.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("stubs.server.data", data.toString());
            manyTitles = StandInServer.start(0);
            System.clearProperty("stubs.server.data");
        }
        System.setProperty("danime.base_url", manyTitles.baseUrl());
    }

    /** Runs the main looper until the condition holds (replies arrive on it), or fails after 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
