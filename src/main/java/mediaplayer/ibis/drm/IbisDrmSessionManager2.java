/*
 * Wraps IbisDrmSessionManager behind ExoPlayer's DrmSessionManager, reference-counting prepare and
 * release. The delegate is prepared on the first prepare and released, along with every kept
 * session, on the last release. acquireSession always asks the delegate for a session for the full
 * format. With sharing on and a Widevine scheme, it also acquires one session per matching scheme
 * entry and keeps them in keptSessions. Kept sessions are released once they go unrequested past
 * their expiry, but expiry is only checked inside later acquireSession calls. Provisioning
 * callbacks are forwarded unchanged to the delegate's provision listener.
 */
package mediaplayer.ibis.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.util.Assertions;

import crypto.Decryptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Wraps IbisDrmSessionManager with reference counting. With session sharing on Widevine, it
 * keeps a separate session per matching scheme entry until that session has gone unrequested for
 * KEEPALIVE_TIME_MS.
 */
public class IbisDrmSessionManager2 implements DrmSessionManager,
        IbisDrmSession.SessionCallback {
    /**
     * Marker for a kept session whose expiry is not yet scheduled; equal to Long.MIN_VALUE + 1.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    // How long a kept session stays alive once it is no longer requested.
    private static final long KEEPALIVE_TIME_MS = 60000L;

    /**
     * Enables the keep-alive cache in acquireSession, which also requires a Widevine scheme.
     */
    final boolean keepSessionsAlive;
    /**
     * Each entry holds one reference acquired from the delegate, given back through
     * onSessionReleased when it expires, is replaced, or on the last release.
     */
    private final List<CachedSession> keptSessions;
    private final IbisDrmSessionManager delegateManager;
    /**
     * Set from the first session acquired with drmInitData and not changed afterwards.
     */
    private UUID schemeUuid;
    private Looper playbackLooper;
    private Handler handler;
    private PlayerId eventDispatcher;
    /**
     * Count of prepare calls not yet matched by release.
     */
    private int referenceCount = 0;

    public IbisDrmSessionManager2(Context context, IbisDrmSessionManager.DrmFactory<Decryptor> factory,
                                  MediaDrmCallback callback, HashMap<String, String> optionalParams,
                                  Handler eventHandler, DrmEventListener listener, boolean shareSession) {
        keepSessionsAlive = shareSession;
        keptSessions = new ArrayList<>();
        // Session sharing and optional parameters go to the delegate; this class only adds the
        // keep-alive cache on top.
        delegateManager = new IbisDrmSessionManager.Builder(context)
                .setMediaDrmProviderFactory(factory)
                .setEventListener(eventHandler, listener)
                .setSessionSharing(shareSession)
                .setOptionalParameters(optionalParams)
                .build(callback);
        // The delegate gets the event handler's looper here, independent of the looper later
        // passed to setPlayer.
        delegateManager.setPlayer(eventHandler.getLooper(), PlayerId.UNSET);
    }

    // DrmSessionManager
    @Override
    public final DrmSessionReference preacquireSession(
            DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        // No preacquisition, so sessions come only through acquireSession.
        return DrmSessionReference.EMPTY;
    }

    @Override
    public final void prepare() {
        // Post-increment: only the 0 to 1 step prepares the delegate; two prepares followed by one
        // release leave it prepared.
        if (referenceCount++ != 0) {
            return;
        }
        delegateManager.prepare();
    }

    @Override
    public final void release() {
        // Pre-decrement: only reaching zero releases; a release with no prior prepare makes the
        // count negative and returns without releasing.
        if (--referenceCount != 0) {
            return;
        }
        // Kept references are handed back before the delegate itself is released.
        for (CachedSession session : keptSessions) {
            delegateManager.onSessionReleased(session.session);
        }
        keptSessions.clear();
        delegateManager.release();
    }

    @Override
    public void setPlayer(Looper playbackLooper, PlayerId eventDispatcher) {
        ensurePlaybackLooper(playbackLooper);
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    @Nullable
    public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
                        Format format) {
        // Acquired for the full format first; returned unless a matching scheme entry gets its own
        // session below.
        DrmSession mediaDrmSession = delegateManager.acquireSession(eventDispatcher, format);
        // Formats without drmInitData pass straight through, with no caching.
        if (format.drmInitData == null) {
            return mediaDrmSession;
        }

        // Taken from the first session with drmInitData and never changed afterwards.
        if (schemeUuid == null) {
            schemeUuid = mediaDrmSession.getSchemeUuid();
        }
        List<DrmSession> newlyCachedSessions = null;
        int matchedIndex = -1;
        if (keepSessionsAlive && isWidevineScheme(schemeUuid)) {
            // One clock reading per call, used both to schedule new expiries and to test old ones.
            long cachedExpiration = SystemClock.elapsedRealtime();
            // Acquires one extra session per entry that matches the scheme, each from a format
            // copy carrying only that entry; matchedIndex ends on the last match.
            for (int i = 0; i < format.drmInitData.schemeDataCount; i++) {
                if (format.drmInitData.get(i).matches(schemeUuid)) {
                    matchedIndex = i;
                    if (newlyCachedSessions == null) {
                        newlyCachedSessions = new ArrayList<>();
                    }
                    newlyCachedSessions.add(
                            delegateManager.acquireSession(
                                    null, format.buildUpon().setDrmInitData(
                                            new DrmInitData(format.drmInitData.get(i))).build()));
                }
            }
            // Walks backwards so remove(j) does not shift entries still to be visited.
            for (int j = keptSessions.size() - 1; j >= 0; j--) {
                CachedSession cachedSession = keptSessions.get(j);
                // Exited by break when this kept session is the same object the delegate returned
                // for this call.
                matchChecker:
                {
                    if (newlyCachedSessions != null) {
                        for (DrmSession newlyCachedSession : newlyCachedSessions) {
                            if (newlyCachedSession == cachedSession.session) {
                                break matchChecker;
                            }
                        }
                    }
                    // Set expiration time for cached sessions if it hasn't been set already.
                    if (cachedSession.expirationTimeMs == TIME_UNSET) {
                        // Example: first seen unrequested at 10000 ms, expiry becomes 70000; the
                        // first later call after 70000 that still does not request it releases it.
                        cachedSession.expirationTimeMs = cachedExpiration + KEEPALIVE_TIME_MS;
                    } else if (cachedExpiration > cachedSession.expirationTimeMs) {
                        delegateManager.onSessionReleased(keptSessions.remove(j).session);
                    }
                    continue;
                }
                // A re-requested entry gives back its old reference and is removed; the new
                // reference is re-added below with an unset expiry, restarting the keep-alive
                // timer.
                delegateManager.onSessionReleased(keptSessions.remove(j).session);
            }
            if (newlyCachedSessions != null) {
                // New entries start with TIME_UNSET; their expiry is scheduled on the first later
                // call that does not request them.
                for (DrmSession newSession : newlyCachedSessions) {
                    CachedSession newCachedSession = new CachedSession();
                    newCachedSession.session = newSession;
                    newCachedSession.expirationTimeMs = TIME_UNSET;
                    keptSessions.add(newCachedSession);
                }
            }
        }
        // With a match, the full-format session is given back and a separate session for only the
        // last matching entry is returned; the keep-alive copies stay in keptSessions.
        if (matchedIndex >= 0) {
            delegateManager.onSessionReleased(mediaDrmSession);
            DrmInitData.SchemeData matchedData = format.drmInitData.get(matchedIndex);
            return delegateManager.acquireSession(
                    null, format.buildUpon().setDrmInitData(new DrmInitData(matchedData)).build());
        } else {
            return mediaDrmSession;
        }
    }

    @Override
    public int getCryptoType(Format format) {
        return delegateManager.getCryptoType(format);
    }

    private boolean isWidevineScheme(UUID schemeUuid) {
        // Null-safe, so a scheme not yet set counts as non-Widevine.
        return schemeUuid != null && schemeUuid.equals(C.WIDEVINE_UUID);
    }

    @Override
    public void onProvisionRequired(IbisDrmSession session) {
        // Forwarded straight to the delegate's listener, so provisioning is handled in one place.
        delegateManager.provisionListener.onProvisionRequired(session);
    }

    @Override
    public void onProvisionCompleted() {
        delegateManager.provisionListener.onProvisionCompleted();
    }

    @Override
    public void onProvisionError(Exception error) {
        delegateManager.provisionListener.onProvisionError(error);
    }

    /**
     * Synchronized so concurrent first calls cannot each create a handler.
     */
    private synchronized void ensurePlaybackLooper(Looper prepareLooper) {
        // A null playbackLooper means this method has not been called before.
        if (playbackLooper == null) {
            // This is the first call. Keep the given looper and create a handler on it.
            playbackLooper = prepareLooper;
            handler = new Handler(prepareLooper);
        } else {
            // Later calls are expected to pass the same looper as the first; checkState asserts
            // it.
            Assertions.checkState(playbackLooper == prepareLooper);
            Assertions.checkNotNull(handler);
        }
    }

    /**
     * Pairs a kept session with its expiry in elapsedRealtime milliseconds.
     */
    class CachedSession {
        DrmSession session;
        // Time when this session should be released, or TIME_UNSET if not yet scheduled.
        long expirationTimeMs = TIME_UNSET;
    }
}
