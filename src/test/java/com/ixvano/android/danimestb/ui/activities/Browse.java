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
public final class Browse {
    private static StandInServer manyTitles;
    private static StandInServer channels;

    /** The stand-in with its own data set, the device on a network. */
    public static void standIn() throws IOException {
        StandIn.start();
    }

    /** A stand-in whose action genre holds the given number of titles, so that lists take more than one page. */
    public static void standInWithTitles(int count) throws IOException {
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

    /**
     * A stand-in whose top genre also holds the recommendation channels' genres (programs, new,
     * ranking), with titles 10001, 10003 and 10002 in them.
     */
    public static void standInWithChannels() throws IOException {
        StandIn.start();
        if (channels == null) {
            Path data = Files.createTempDirectory("standin");
            for (String name : new String[]{"episodes.tsv", "people.tsv"}) {
                Files.copy(Paths.get("stubs/server/data", name), data.resolve(name));
            }
            String genres = new String(Files.readAllBytes(Paths.get("stubs/server/data/genres.tsv")), StandardCharsets.UTF_8)
                    + "tv_program_list\tactive_a000\t放送中\nCO00000002\tactive_a000\t新着\nranking_list\tactive_a000\tランキング\n";
            Files.write(data.resolve("genres.tsv"), genres.getBytes(StandardCharsets.UTF_8));
            String titles = new String(Files.readAllBytes(Paths.get("stubs/server/data/titles.tsv")), StandardCharsets.UTF_8)
                    .replace("10001\t星屑のパイロット\tほしくずのぱいろっと\tg_sf,g_action", "10001\t星屑のパイロット\tほしくずのぱいろっと\tg_sf,g_action,tv_program_list")
                    .replace("10003\t蒼の剣士\tあおのけんし\tg_action", "10003\t蒼の剣士\tあおのけんし\tg_action,CO00000002")
                    .replace("10002\tねこまち商店街\tねこまちしょうてんがい\tg_comedy", "10002\tねこまち商店街\tねこまちしょうてんがい\tg_comedy,ranking_list");
            Files.write(data.resolve("titles.tsv"), titles.getBytes(StandardCharsets.UTF_8));
            System.setProperty("stubs.server.data", data.toString());
            channels = StandInServer.start(0);
            System.clearProperty("stubs.server.data");
        }
        System.setProperty("danime.base_url", channels.baseUrl());
    }

    /** Runs the main looper until the condition holds (replies arrive on it), or fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
