// Stand-in for a server-side ad service (an ad service is not rebuilt): the plain ad-session part
// of the stand-in API server, just enough for the player SDK's MediaServerAds to run on this
// machine. It plays no ad of its own: the ads are periods of the stand-in content's stream.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ad sessions under /ads/ (the part before /v1/session/ is the prefix the caller joins the
 * answered paths to):
 * POST /ads/v1/session/<episode> opens a session on the stand-in episode that the path names and
 * answers its manifest and tracking paths; GET /ads/v1/dash/<session>.mpd is the episode as a
 * multi-period DASH manifest with an ad period at the start and another after the first
 * MID_ROLL_SEC seconds of content, each ad period's id the ad's id; GET /ads/v1/tracking/<session>
 * lists those ads with their tracking events; GET /ads/v1/beacon/<session>/<ad>/<event> is
 * recorded in beacons.
 */
final class AdSessions {
    static final int AD_SEC = 4;
    static final int MID_ROLL_SEC = 10;
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

    private final Catalog catalog;
    private final String base;
    private final AtomicInteger count = new AtomicInteger();
    /** Session id to episode id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The beacons received, "<session>/<ad>/<event>", oldest first. */
    final List<String> beacons = new CopyOnWriteArrayList<>();

    AdSessions(Catalog catalog, String base) {
        this.catalog = catalog;
        this.base = base;
    }

    /** The reply to a request under /ads/, or null when it names no session, episode or call. */
    String reply(String method, String path) {
        String[] p = path.split("/");
        if (method.equals("POST") && p.length == 5 && p[3].equals("session") && catalog.episodes.containsKey(p[4])) {
            String session = "s" + count.incrementAndGet();
            sessions.put(session, p[4]);
            return Json.write(Json.obj("manifestUrl", "/v1/dash/" + session + ".mpd", "trackingUrl", "/v1/tracking/" + session));
        }
        if (method.equals("GET") && p.length == 5 && p[3].equals("dash") && p[4].endsWith(".mpd")) {
            String session = p[4].substring(0, p[4].length() - 4);
            return sessions.containsKey(session) ? manifest(session, catalog.episodes.get(sessions.get(session))) : null;
        }
        if (method.equals("GET") && p.length == 5 && p[3].equals("tracking") && sessions.containsKey(p[4])) {
            return Json.write(Json.obj("avails", List.of(avail(p[4], 0, 0), avail(p[4], 1, AD_SEC + MID_ROLL_SEC))));
        }
        if (method.equals("GET") && p.length == 7 && p[3].equals("beacon") && sessions.containsKey(p[4])) {
            beacons.add(p[4] + "/" + p[5] + "/" + p[6]);
            return "";
        }
        return null;
    }

    private static String adId(String session, int n) {
        return session + (n == 0 ? "-preroll" : "-midroll");
    }

    /** The n-th ad break: one ad of AD_SEC seconds starting at start, with a beacon URL per event. */
    private Map<String, Object> avail(String session, int n, int start) {
        String id = adId(session, n);
        List<Object> events = new ArrayList<>();
        for (String e : EVENTS) {
            events.add(Json.obj("eventType", e, "beaconUrls", List.of(base + "/ads/v1/beacon/" + session + "/" + id + "/" + e)));
        }
        return Json.obj("availId", session + "-" + n, "ads", List.of(Json.obj("adId", id, "adParameters", "",
                "adSystem", "stand-in", "adTitle", n == 0 ? "pre-roll" : "mid-roll", "creativeId", id, "vastAdId", id,
                "durationInSeconds", "" + AD_SEC, "startTimeInSeconds", "" + start, "extensions", List.of(),
                "trackingEvents", events)));
    }

    /** The episode's stream in four periods: pre-roll ad, content, mid-roll ad, the rest of the content. */
    private String manifest(String session, Catalog.Episode e) {
        int total = e.durationSec + 2 * AD_SEC;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT" + total
                + "S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                + period(adId(session, 0), e, 0, AD_SEC)
                + period(session + "-content-0", e, AD_SEC, MID_ROLL_SEC)
                + period(adId(session, 1), e, AD_SEC + MID_ROLL_SEC, AD_SEC)
                + period(session + "-content-1", e, 2 * AD_SEC + MID_ROLL_SEC, e.durationSec - MID_ROLL_SEC)
                + "</MPD>\n";
    }

    private String period(String id, Catalog.Episode e, int start, int duration) {
        return " <Period id=\"" + id + "\" start=\"PT" + start + "S\" duration=\"PT" + duration + "S\">\n"
                + "  <AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"ja\">\n"
                + "   <Representation id=\"" + id + "\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"44100\">\n"
                + "    <BaseURL>" + base + "/media/" + e.id + ".mp4</BaseURL>\n"
                + "   </Representation>\n  </AdaptationSet>\n </Period>\n";
    }
}
