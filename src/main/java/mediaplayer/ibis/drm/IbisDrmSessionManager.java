/*
 * Implements ExoPlayer's DrmSessionManager on top of an ExoMediaDrm: it chooses a DRM scheme,
 * creates the media DRM, opens and shares IbisDrmSession objects, and coordinates provisioning and
 * delayed release. getCryptoType sets schemeUuid and creates mediaDrm on first use, and
 * acquireSession and createSession depend on both; setPlayer must run first so the looper and
 * message handler exist. prepare and release keep a reference count, and the release that brings
 * it to zero releases every open session and the media DRM. Sessions report back through
 * ProvisionListener, which queues provisioning requests, and through SessionStateListener, which
 * tracks reference counts and keep-alive timers. Events from the media DRM pass through
 * SessionHandler to the open session whose id matches.
 */
package mediaplayer.ibis.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.ResourceBusyException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PluginDrmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.android.exoplayer2.analytics.PlayerId;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class IbisDrmSessionManager implements DrmSessionManager
{
    /**
     * Returns the empty reference, so no session is opened ahead of time; sessions are opened only
     * in acquireSession.
     */
    @Override
    public final DrmSessionReference preacquireSession(DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        return DrmSessionReference.EMPTY;
    }

    /**
     * Balances prepare. Only the call that brings referenceCount back to zero releases the
     * sessions and the media DRM; earlier calls just decrement.
     */
    @Override
    public final void release() {
        if (--referenceCount != 0) {
            return;
        }
        // Copy first because releasing a session removes it from openSessions.
        ArrayList<IbisDrmSession> sessionsToRelease = new ArrayList<>(openSessions);
        for (int i = 0; i < sessionsToRelease.size(); i++) {
            sessionsToRelease.get(i).release(/* eventDispatcher= */ null);
        }

        // mediaDrm is still null if getCryptoType never ran. Setting it to null afterwards lets a
        // later getCryptoType create a fresh instance.
        if (mediaDrm != null) {
            mediaDrm.release();
        }
        mediaDrm = null;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Lists each open session through its own toString, comma-separated.
        return "IbisDrmSessionManager(open="+openSessions.size()+",sessions="+TextUtils.join(",",openSessions)+")";
    }

    /**
     * Supplies scheme support checks and media DRM creation. The constructor calls isUuidSupported
     * to build the supported scheme list, and getCryptoType calls createMediaDrm the first time a
     * scheme is chosen.
     */
    public interface DrmFactory<T extends crypto.Decryptor>
    {
        boolean isUuidSupported(@NonNull UUID uuid);
        ExoMediaDrm createMediaDrm(@NonNull Context context, @NonNull UUID uuid);
    }


    /**
     * Collects settings for the manager. The defaults are the Widevine scheme, the framework media
     * DRM provider, no keyless session track types, a 300000 ms (five minute) keep-alive, and both
     * session sharing and multi-session off. With the empty sessionTypes default,
     * getKeylessSession finds no matching track type and returns null.
     */
    public static final class Builder
    {
        private final Context context;
        private final HashMap<String, String> optionalParameters;

        private UUID schemeUuid;
        private ExoMediaDrm.Provider mediaDrmProviderFactory;
        private boolean sessionSharing;
        private Handler eventHandler;
        private DrmEventListener eventListener;
        private DrmFactory<crypto.Decryptor> drmFactory;
        private int[] sessionTypes;
        private boolean multiSession;
        private long keepAliveMillis;

        public Builder(Context context) {
            this.context = context;
            optionalParameters = new HashMap<>();
            schemeUuid = C.WIDEVINE_UUID;
            mediaDrmProviderFactory = FrameworkMediaDrm.DEFAULT_PROVIDER;
            sessionTypes = new int[0];
            keepAliveMillis = 300000L;
        }

        /**
         * Replaces the stored parameters rather than merging them; null leaves the map empty.
         */
        public Builder setOptionalParameters(@Nullable Map<String, String> optionalParameters) {
            this.optionalParameters.clear();
            if (optionalParameters != null) {
                this.optionalParameters.putAll(optionalParameters);
            }
            return this;
        }

        public Builder setSessionSharing(boolean sessionSharing)
        {
            this.sessionSharing = sessionSharing;
            return this;
        }

        /**
         * Listener callbacks are posted on eventHandler. acquireSession reports its scheme error
         * only when both values are non-null.
         */
        public Builder setEventListener(Handler eventHandler, DrmEventListener eventListener)
        {
            this.eventHandler = eventHandler;
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Must be set before build, because the constructor queries this factory to compute the
         * supported scheme list.
         */
        public Builder setMediaDrmProviderFactory(DrmFactory<crypto.Decryptor> drmFactory)
        {
            this.drmFactory = drmFactory;
            return this;
        }

        /**
         * The manager keeps the builder's optionalParameters map object itself, so a later
         * setOptionalParameters call on this builder alters what the manager sees.
         */
        public IbisDrmSessionManager build(MediaDrmCallback drmCallback) {
            return new IbisDrmSessionManager(context, schemeUuid, mediaDrmProviderFactory,
                    drmFactory,
                    drmCallback, optionalParameters, eventHandler, eventListener, sessionSharing,
                    sessionTypes, multiSession, keepAliveMillis);
        }
    }

    private static final String TAG = "IbisDrmSessionManager";

    /**
     * Incremented by prepare and decremented by release.
     */
    private int referenceCount;
    @Nullable
    private Looper looper;
    /**
     * Starts as the builder's scheme and is overwritten on every getCryptoType call;
     * acquireSession and createSession use the latest value.
     */
    private UUID schemeUuid;
    private final MediaDrmCallback drmCallback;
    @Nullable
    volatile SessionHandler messageHandler;
    @Nullable
    private ExoMediaDrm mediaDrm;
    private final ExoMediaDrm.Provider mediaDrmProviderFactory;
    private final DrmFactory drmFactory;
    private final HashMap<String, String> optionalParameters;
    /**
     * Sessions still holding references. They are searched for reuse and for event routing, and
     * removed once released.
     */
    private final List<IbisDrmSession> openSessions;
    /**
     * Sessions waiting for provisioning. Only the head has a provisioning request in flight.
     */
    private final List<IbisDrmSession> provisioningQueue;
    /**
     * Identity-based set, so sessions are compared by reference. Holds sessions down to their last
     * reference and waiting out the keep-alive delay.
     */
    private final Set<IbisDrmSession> keepAliveSessions;
    private final int[] sessionTypes;
    private final boolean multiSession;
    private final long keepAliveMillis;
    /**
     * Passed to every new session.
     */
    private final OfflineLicenseUtil drmSupport;
    /**
     * Computed once in the constructor, in preference order. getCryptoType uses it both for
     * fallback selection and for its final support check.
     */
    private final UUID[] supportedUuids;
    /**
     * Passed to every new session; the constructor sets it to 0.
     */
    private int sessionMode;
    private final Context context;
    @Nullable
    private byte[] offlineKeySetId;
    /**
     * Built on the fixed looper; it runs the delayed keep-alive releases.
     */
    private Handler looperHandler;
    @Nullable
    private IbisDrmSession keylessSession;
    @Nullable
    private IbisDrmSession lastSession;
    final ProvisionListener provisionListener;
    private final SessionStateListener sessionStateListener;
    private final Handler eventHandler;
    private final DrmEventListener eventListener;
    private boolean sessionSharing;
    private PlayerId sessionManagerListener;

    /**
     * Computes supportedUuids here, so the DRM factory and app configuration must be usable when
     * build is called.
     */
    private IbisDrmSessionManager(Context context, UUID uuid, ExoMediaDrm.Provider mediaDrmProviderFactory, DrmFactory drmFactory, MediaDrmCallback callback,
                                  @Nullable HashMap<String, String> optionalParameters,
                                  Handler eventHandler,
                                  DrmEventListener eventListener,
                                  boolean sessionSharing,
                                  int[] sessionTypes,
                                  boolean multiSession,
                                  long keepAliveMillis)
    {
        this.schemeUuid = uuid;
        this.mediaDrmProviderFactory = mediaDrmProviderFactory;
        this.drmFactory = drmFactory;
        this.drmCallback = callback;
        this.optionalParameters = optionalParameters;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sessionSharing = sessionSharing;
        this.sessionTypes = sessionTypes;
        this.multiSession = multiSession;
        this.provisionListener = new ProvisionListener();
        this.sessionStateListener = new SessionStateListener();

        this.context = context;
        this.sessionMode = 0;
        this.openSessions = new ArrayList<>();
        this.provisioningQueue = new ArrayList<>();
        // Identity semantics keep distinct session objects apart even if their equals would match.
        this.keepAliveSessions = Sets.newIdentityHashSet();
        this.keepAliveMillis = keepAliveMillis;
        this.drmSupport = new OfflineLicenseUtil(context);
        this.supportedUuids = getSupportedUuids(this.drmFactory);
    }

    /**
     * Collects, in the fixed order Widevine then PlayReady, each scheme that has a matching entry
     * in the init data, and lets drmCallback choose among them. For init data with PlayReady and
     * Widevine entries it passes [WIDEVINE, PLAYREADY] together with their scheme data at the same
     * indices. It throws UnsupportedOperationException on null init data or when neither scheme
     * matches. getCryptoType catches these and falls back to findSupportedUuid.
     */
    @Nullable
    private UUID selectSchemeUuid(final DrmInitData schemeData) throws Exception
    {
        if (schemeData == null)
        {
            throw new UnsupportedOperationException("no DRM initialization data");
        } else
        {
            List<UUID> selectionList = new ArrayList<>();
            List<DrmInitData.SchemeData> schemeData2List = new ArrayList<>();
            UUID[] selectionCriteria = new UUID[]
                    {
                            C.WIDEVINE_UUID, C.PLAYREADY_UUID
                    };
            // For each scheme only the first matching entry is kept, so the two lists stay
            // index-aligned.
            for (UUID uuid : selectionCriteria)
            {
                DrmInitData.SchemeData schemeData2 = null;
                for (int i = 0; i < schemeData.schemeDataCount; i++)
                {
                    if (schemeData.get(i).matches(uuid))
                    {
                        schemeData2 = schemeData.get(i);
                        break;
                    }
                }
                if (schemeData2 != null)
                {
                    selectionList.add(uuid);
                    schemeData2List.add(schemeData2);
                }
            }
            if (selectionList.size() == 0)
            {
                throw new UnsupportedOperationException("no supported scheme");
            }

            // A null result from the callback makes getCryptoType report no DRM.
            return drmCallback.selectScheme(selectionList.toArray(new UUID[selectionList.size()]), schemeData2List.toArray(new DrmInitData.SchemeData[schemeData2List.size()]));
        }

    }

    /**
     * Each call must be matched by one release before teardown happens.
     */
    @Override
    public final void prepare() {
        referenceCount++;
    }

    /**
     * Reads a comma-separated config list such as "widevine, playready" and keeps, in the listed
     * order, each scheme the factory supports. Names are trimmed and must match exactly; unknown
     * names and unsupported schemes are skipped. If nothing survives, it falls back to PlayReady
     * and then Widevine, each only if supported. The result can be empty, in which case
     * getCryptoType's final support check always fails.
     */
    @NonNull
    private UUID[] getSupportedUuids(DrmFactory drmFactory)
    {
        ArrayList<UUID> supportedUuids = new ArrayList<>(2);
        String supportedUuidsStr = AppConfig.getInstance().getString("player.supportedMediaDrmScheme");
        if (!TextUtils.isEmpty(supportedUuidsStr))
        {
            String[] uuids = supportedUuidsStr.split(",");
            for (String str : uuids)
            {
                str = str.trim();
                UUID uuid = null;
                if (str.equals("playready"))
                {
                    if (drmFactory.isUuidSupported(C.PLAYREADY_UUID))
                    {
                        uuid = C.PLAYREADY_UUID;
                    }
                }
                else if (str.equals("widevine"))
                {
                    if (drmFactory.isUuidSupported(C.WIDEVINE_UUID))
                    {
                        uuid = C.WIDEVINE_UUID;
                    }
                }
                if (uuid != null)
                {
                    supportedUuids.add(uuid);
                }
            }
        }
        if (supportedUuids.isEmpty())
        {
            if (drmFactory.isUuidSupported(C.PLAYREADY_UUID))
            {
                supportedUuids.add(C.PLAYREADY_UUID);
            }
            if (drmFactory.isUuidSupported(C.WIDEVINE_UUID))
            {
                supportedUuids.add(C.WIDEVINE_UUID);
            }
        }
        return supportedUuids.toArray(new UUID[supportedUuids.size()]);
    }

    /**
     * Returns the first scheme in supportedUuids order that has any matching init data entry, even
     * one without data. It returns null when the init data is null or nothing matches.
     */
    private UUID findSupportedUuid(DrmInitData schemeData)
    {
        UUID res = null;

        if (schemeData == null)
        {
            return null;
        }
        for (UUID uuid : supportedUuids)
        {
            DrmInitData.SchemeData schemeData2 = null;
            for (int i = 0; i < schemeData.schemeDataCount; i++)
            {
                if (schemeData.get(i).matches(uuid))
                {
                    schemeData2 = schemeData.get(i);
                    break;
                }
            }
            if (schemeData2 != null)
            {
                res = uuid;
                break;
            }
        }
        return res;
    }

    /**
     * Must run before acquireSession, because createSession requires the looper. The message
     * handler is built only on the first call.
     */
    @Override
    public void setPlayer(Looper looper, PlayerId sessionManagerListener) {
        setLooper(looper);
        ensureMessageHandler(looper);
        this.sessionManagerListener = sessionManagerListener;
    }

    private void ensureMessageHandler(Looper looper) {
        if (messageHandler == null)
        {
            messageHandler = new SessionHandler(looper);
        }
    }

    @Override
    @Nullable
    public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        DrmInitData drmInitData = format.drmInitData;
        // Clear content gets the shared keyless session, or null when none applies.
        if (drmInitData == null) {
            // Content is not encrypted.
            return getKeylessSession(MimeTypes.getTrackType(format.sampleMimeType));
        }

        IbisDrmSession session;
        byte[] offlineLicenseKeySetIdCopy;
        List<DrmInitData.SchemeData> schemeDatas;
        // Looks up scheme data for the scheme chosen by the last getCryptoType call. Only entries
        // that carry data count.
        if (offlineKeySetId == null)
        {
            schemeDatas = filterSchemeData(drmInitData, schemeUuid, false);
            DrmInitData.SchemeData schemeData = getSchemeData(format.drmInitData, schemeUuid, false);
            // With no usable scheme data, the error goes to the listener on its handler and comes
            // back as an ErrorStateDrmSession with error code 1000, instead of being thrown.
            if (schemeData == null || schemeDatas.isEmpty())
            {
                final Exception error = new IllegalStateException("Media does not support uuid: "
                        + schemeUuid);
                if (eventHandler != null && eventListener != null)
                {
                    eventHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            eventListener.onDrmSessionManagerError(error, null, false);
                        }
                    });
                }
                return new ErrorStateDrmSession(
                        new DrmSession.DrmSessionException(error, 1000));
            } else
            {
                // The possibly trimmed init data bytes are stored in offlineLicenseKeySetIdCopy
                // and passed to the session in its offline license key set id position.
                offlineLicenseKeySetIdCopy = adjustInitData(schemeData, schemeUuid, mediaDrm);
            }
        } else
        {
            // An offline key set id is present, so no scheme data is passed on.
            schemeDatas = null;
            offlineLicenseKeySetIdCopy = null;
        }
        // With sharing on, an open session is reused only if its scheme data list is equal, and
        // null equals null in the offline case. With sharing off, the first open session is reused
        // for any request, whatever its scheme data.
        if (sessionSharing)
        {
            session = null;
            for (IbisDrmSession openSession : openSessions)
            {
                if (Util.areEqual(openSession.schemeDataList, schemeDatas))
                {
                    session = openSession;
                    break;
                }
            }
        } else
        {
            session =  openSessions.isEmpty() ? null : openSessions.get(0);
        }

        if (session == null)
        {
            // createSession has already acquired the new session, twice if a keep-alive time is
            // set. A reused session below gets one more reference instead.
            session = openSessionWithRetry(schemeDatas, offlineLicenseKeySetIdCopy, /* playClearSamplesWithoutKeys= */ false, eventDispatcher);
            if (!sessionSharing)
            {
                lastSession = session;
            }
            openSessions.add(session);
        }
        else
        {
            session.acquire(/* eventDispatcher= */ null);
        }

        return session;
    }

    /**
     * Opens a session and retries once only when it failed, the failure may be a busy resource,
     * and keep-alive sessions exist that could hold it. The retry releases those sessions and the
     * failed one, then creates a new session. The second result is returned even if it also
     * failed.
     */
    private IbisDrmSession openSessionWithRetry(List<DrmInitData.SchemeData> datas, byte[] licenceKeySetId, boolean playClearSamplesWithoutKeys, @Nullable DrmSessionEventListener.EventDispatcher eventDispatcher)
    {
        IbisDrmSession newSession = createSession(datas, licenceKeySetId, playClearSamplesWithoutKeys, eventDispatcher);
        if (newSession.getState() == DrmSession.STATE_ERROR
                && (Util.SDK_INT < 19
                || Assertions.checkNotNull(newSession.getError())
                .getCause() instanceof ResourceBusyException)
                && !keepAliveSessions.isEmpty())
        {
            // The resource may be held by a session in the keep-alive set: release those,
            // discard the new session and open it again.
            for (DrmSession drmSession : ImmutableList.copyOf(keepAliveSessions))
            {
                // Iterates over a copy, because a release that drops a count to zero removes the
                // session from keepAliveSessions.
                drmSession.release(/* eventDispatcher= */ null);
            }
            newSession.release(eventDispatcher);
            if (keepAliveMillis != C.TIME_UNSET)
            {
                // This second release matches the extra acquire that createSession makes when a
                // keep-alive time is set, so the failed session's count reaches zero.
                newSession.release(/* eventDispatcher= */ null);
            }
            newSession = createSession(datas, licenceKeySetId, playClearSamplesWithoutKeys, eventDispatcher);
        }
        return newSession;
    }

    /**
     * Has side effects: it sets schemeUuid and creates mediaDrm on first use. It returns 1 for
     * unsupported, 0 for no DRM, or the media DRM's crypto type, which is reduced to 1 when the
     * init data matches none of the supported schemes. For a format without drmInitData,
     * selectSchemeUuid throws and findSupportedUuid(null) returns null, so the result is 0.
     */
    @Override
    public int getCryptoType(Format format)
    {
        // 1: unsupported
        int res = 1;

        try
        {
            schemeUuid = selectSchemeUuid(format.drmInitData);
        } catch (PluginDrmCallback.InvalidUuidSelectionException e) {
            MediaLog.logDebug(TAG, e.getMessage());
            return 1;
        } catch (Exception e) {
            // Any other failure, such as no Widevine or PlayReady entry, falls back to the first
            // configured scheme found in the init data.
            schemeUuid = findSupportedUuid(format.drmInitData);
        }

        if (schemeUuid == null)
        {
            // 0: no DRM
            return 0;
        }
        if (mediaDrm == null) {
            // Sharing is turned off for any scheme other than Widevine before the media DRM is
            // created, and it stays off for the life of this manager.
            if (!C.WIDEVINE_UUID.equals(schemeUuid))
            {
                sessionSharing = false;
            }

            // The media DRM is created only once. A later call that selects a different scheme
            // still uses this instance, even though schemeUuid changes.
            mediaDrm = drmFactory.createMediaDrm(context, schemeUuid);
            // Properties are applied before the event listener is attached and before the sharing
            // property is set.
            applyProperties();
            mediaDrm.setOnEventListener(new KeyRequestListener());
            res = Assertions.checkNotNull(mediaDrm).getCryptoType();
            if (sessionSharing)
            {
                MediaLog.logInfo(TAG, "enabling sessionSharing");
                mediaDrm.setPropertyString("sessionSharing", "enable");
            }
        }
        else
        {
            res = Assertions.checkNotNull(mediaDrm).getCryptoType();
        }


        // Even when a media DRM exists, the format must match one of the supported schemes, or it
        // is reported as unsupported.
        return supportsSchemeData(format.drmInitData) ?  res : 1;
    }

    /**
     * Copies the callback's properties for the current scheme onto the media DRM. String and
     * byte[] values are set, values of other types are skipped silently, and a property the media
     * DRM rejects is logged without stopping the rest.
     */
    private void applyProperties()
    {
        Map<String, Object> properties = drmCallback.getMediaDrmProperties(schemeUuid);
        if (properties == null)
        {
            return;
        }
        for (Map.Entry<String, Object> provisionProperty : properties.entrySet())
        {
            try
            {
                if (provisionProperty.getValue() instanceof String)
                {
                    mediaDrm.setPropertyString(provisionProperty.getKey(), (String) provisionProperty.getValue());
                }
                else if (provisionProperty.getValue() instanceof byte[])
                {
                    mediaDrm.setPropertyByteArray(provisionProperty.getKey(), (byte[]) provisionProperty.getValue());
                }
            }
            catch (IllegalStateException ex)
            {
                MediaLog.logWarning(TAG, "ignoring unsupported property " + provisionProperty.getKey());
            }
        }
    }

    /**
     * Keeps the init data entries for targetUuid, in their original order. For ClearKey, entries
     * with the common PSSH id are kept too. Entries without data are kept only when
     * allowMissingData is true.
     */
    private static List<DrmInitData.SchemeData> filterSchemeData(DrmInitData drmInitData, UUID targetUuid, boolean allowMissingData)
    {
        ArrayList<DrmInitData.SchemeData> matchingSchemeDataList = new ArrayList<>(drmInitData.schemeDataCount);
        boolean matching;
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            matching = schemeData.matches(targetUuid)
                    || (C.CLEARKEY_UUID.equals(targetUuid) && schemeData.matches(C.COMMON_PSSH_UUID));

            if (matching && (schemeData.data != null || allowMissingData))
            {
                matchingSchemeDataList.add(schemeData);
            }
        }
        return matchingSchemeDataList;
    }

    /**
     * Returns null when no media DRM exists yet, when the crypto type is 2 and the device
     * workaround flag is set, when the track type is not in sessionTypes, or when the crypto type
     * is 1. Otherwise one keyless session is shared by every caller.
     */
    @Nullable
    private DrmSession getKeylessSession(int trackType) {
        @Nullable ExoMediaDrm mediaDrm = this.mediaDrm;
        if (mediaDrm == null) {
            return null;
        }

        // crypto type 2: framework, 1: unsupported
        boolean mustUseKeylessSession = Assertions.checkNotNull(mediaDrm).getCryptoType() == 2
                && FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC;

        if (mustUseKeylessSession
                || Util.linearSearch(sessionTypes, trackType) == C.INDEX_UNSET
                || mediaDrm.getCryptoType() == 1) {
            // No keyless session for this track type or crypto type.
            return null;
        }

        if (keylessSession == null)
        {
            // Opened with no scheme data and an empty byte array, so clear samples play without
            // keys.
            IbisDrmSession newKeylessSession = openSessionWithRetry(ImmutableList.of(), /* offlineLicenseKeySetId= */ new byte[0], /* playClearSamplesWithoutKeys= */ true, null);

            openSessions.add(newKeylessSession);
            keylessSession = newKeylessSession;
        }
        else
        {
            // Each further caller adds one reference to the existing keyless session.
            keylessSession.acquire(null);
        }
        return keylessSession;
    }

    /**
     * True when the init data passes isSchemeSupported for at least one configured scheme.
     */
    private boolean supportsSchemeData(DrmInitData drmInitData)
    {
        for (UUID uuid : supportedUuids)
        {
            if (isSchemeSupported(drmInitData, uuid))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts entries even when they lack data. Unknown scheme types are accepted, and cbc1, cbcs
     * and cens need API 24 or higher.
     */
    private boolean isSchemeSupported(DrmInitData schemeData, UUID uuid)
    {
        List<DrmInitData.SchemeData> matchingSchemeDatas = filterSchemeData(schemeData, uuid, true);
        if (matchingSchemeDatas.isEmpty()) {
            return false;
        }
        String schemeType = schemeData.schemeType;
        if (schemeType == null || "cenc".equals(schemeType)) {
            // If there is no scheme information, assume patternEncryption='cenc'.
            return true;
        } else if ("cbc1".equals(schemeType)
                || "cbcs".equals(schemeType)
                || "cens".equals(schemeType)) {
            // 'cbc1', 'cbcs' and 'cens' are only supported from API level 24.
            return Util.SDK_INT >= 24;
        } else {
            // For other schemes, we assume pattern encryption is supported.
            return true;
        }
    }


    /**
     * The first looper is kept and used for the keep-alive handler. A different looper on a later
     * call fails the state assertion with IllegalStateException.
     */
    private void setLooper(Looper looper) {
        if (this.looper == null) {
            this.looper = looper;
            looperHandler = new Handler(looper);
        } else {
            Assertions.checkState(this.looper == looper);
            Assertions.checkNotNull(looper);
        }
    }


    /**
     * Requires mediaDrm and the looper to be set already. Offline licenses are allowed for keyless
     * sessions or in multi-session mode.
     */
    private IbisDrmSession createSession(List<DrmInitData.SchemeData> schemeDataList, byte[] offlineLicenseKeySetId, boolean playClearSamplesWithoutKeys, @Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        Assertions.checkNotNull(mediaDrm);
        boolean shouldAllowOfflineLicenses = playClearSamplesWithoutKeys | multiSession;
        IbisDrmSession session = new IbisDrmSession(
                schemeUuid,
                mediaDrm,
                /* provisioningManager= */ provisionListener,
                /* releaseCallback= */ sessionStateListener,
                schemeDataList,
                offlineLicenseKeySetId,
                sessionMode,
                shouldAllowOfflineLicenses,
                playClearSamplesWithoutKeys,
                offlineKeySetId,
                this.drmSupport,
                optionalParameters,
                drmCallback,
                Assertions.checkNotNull(looper),
                this.eventHandler,
                this.eventListener
        );
        // Takes the caller's reference.
        session.acquire(eventDispatcher);
        // With a keep-alive time, an extra reference is held. When the caller's reference is later
        // released and the count drops to 1, SessionStateListener delays the final release; with
        // 300000 ms, the session stays open five minutes before releaseSession drops it to zero.
        if (keepAliveMillis != C.TIME_UNSET) {
            session.acquire(/* eventDispatcher= */ null);
        }
        return session;
    }

    /**
     * Does the same bookkeeping as SessionStateListener's zero-count path, apart from cancelling
     * keep-alive timers.
     */
    public void onSessionReleased(DrmSession targetSession)
    {
        openSessions.remove(targetSession);
        if (keylessSession == targetSession) {
            keylessSession = null;
        }
        if (lastSession == targetSession) {
            lastSession = null;
        }
        // Only the head of the queue has a request in flight. If the head goes away while others
        // are waiting, the next session starts its request so the queue keeps moving.
        if ((provisioningQueue.size() > 1)
                && (provisioningQueue.get(0) == targetSession)) {
            provisioningQueue.get(1).requestProvisioning();
        }
        provisioningQueue.remove(targetSession);
    }


    /**
     * Returns the {@link DrmInitData.SchemeData} that should be used to construct a DRM session.
     *
     * @param drmInitData        The initialization data from the media.
     * @param uuid               The scheme uuid.
     * @param allowMissingData   Whether scheme data without initialization data may be returned.
     * @return {@link DrmInitData.SchemeData} to be used to construct a DRM session for the given uuid, or null if no
     * scheme data matches.
     */
    private static DrmInitData.SchemeData getSchemeData(
            DrmInitData drmInitData, UUID uuid, boolean allowMissingData) {
        ArrayList<DrmInitData.SchemeData> matchingSchemeDatas = new ArrayList<>(/* initialCapacity= */ drmInitData.schemeDataCount);
        boolean matching;
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            matching = schemeData.matches(uuid)
                    || (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
            if (matching && (schemeData.data != null || allowMissingData)) {
                matchingSchemeDatas.add(schemeData);
            }
        }
        if (matchingSchemeDatas.isEmpty()) {
            return null;
        }

       // For schemes other than Widevine, the first match is used.
       if (C.WIDEVINE_UUID.equals(uuid)) {
            // Prefer PSSH version 0 below API 23 and version 1 from API 23.
            for (int i = 0; i < matchingSchemeDatas.size(); i++) {
                DrmInitData.SchemeData matchingSchemeData = matchingSchemeDatas.get(i);
                int version = matchingSchemeData.hasData()
                        ? PsshAtomUtil.parseVersion(matchingSchemeData.data)
                        : C.LENGTH_UNSET;
                if (Util.SDK_INT < 23 && version == 0) {
                    return matchingSchemeData;
                } else if (Util.SDK_INT >= 23 && version == 1) {
                    return matchingSchemeData;
                }
            }
        }

        // Also reached for Widevine when no entry has the preferred PSSH version. For example, on
        // API 23 with only version 0 entries, the first one is returned.
        return matchingSchemeDatas.get(0);
    }

    private static byte[] adjustInitData(DrmInitData.SchemeData schemeData2, UUID schemeUuid, ExoMediaDrm mediaDrm)
    {
        byte[] initData = schemeData2.data;
        if (Util.SDK_INT < 21 && mediaDrm instanceof FrameworkMediaDrm)
        {
            // Prior to API 21 the scheme specific data is extracted from the PSSH atom.
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(initData, schemeUuid);
            // If the PSSH cannot be parsed, the full init data is kept.
            if (psshData != null)
            {
                initData = psshData;
            }
        }
        return initData;
    }

    /**
     * Runs provisioning one request at a time. Sessions queue up, only the first one requests
     * provisioning, and the outcome is applied to every queued session.
     */
    class ProvisionListener implements IbisDrmSession.SessionCallback
    {
        @Override
        public void onProvisionRequired(IbisDrmSession targetSession)
        {
            if (provisioningQueue.contains(targetSession))
            {
                // The session has already requested provisioning.
                return;
            }
            // The first queued session starts provisioning. Later ones wait for the outcome.
            provisioningQueue.add(targetSession);
            if (provisioningQueue.size() == 1)
            {
                // This is the first request.
                targetSession.requestProvisioning();
            }
        }

        @Override
        public void onProvisionCompleted()
        {
            // Iterates over a copy, because each session is removed from the queue inside the
            // loop. Once provisioning succeeds, every waiting session opens and requests keys.
            for (IbisDrmSession targetSession : new ArrayList<>(provisioningQueue))
            {
                provisioningQueue.remove(targetSession);
                targetSession.openSessionAndRequestKeys();
            }
        }

        @Override
        public void onProvisionError(Exception error)
        {
            // A provisioning failure is passed to every waiting session, and the queue is emptied
            // so a later request starts again.
            for (IbisDrmSession targetSession : provisioningQueue) {
                targetSession.forwardError(error);
            }
            provisioningQueue.clear();
        }
    }

    /**
     * Reacts to reference count changes reported by sessions. It schedules or cancels the delayed
     * keep-alive release, and it removes a session from all bookkeeping once its count reaches
     * zero.
     */
    private class SessionStateListener implements IbisDrmSession.ReferenceListener {
        @Override
        public void onReleased(IbisDrmSession targetSession, int newCount) {
            // A count of 1 means only the extra keep-alive reference taken in createSession
            // remains.
            if (newCount == 1
                    && keepAliveMillis != C.TIME_UNSET) {
                // With a keep-alive time, release the last reference only after it has elapsed.
                keepAliveSessions.add(targetSession);
                // The session itself is the message token, so
                // removeCallbacksAndMessages(targetSession) can cancel this pending release.
                Assertions.checkNotNull(looperHandler)
                        .postAtTime(() -> releaseSession(targetSession), targetSession, SystemClock.uptimeMillis() + keepAliveMillis);
            } else if (newCount == 0) {
                // Release the session.
                openSessions.remove(targetSession);
                if (keylessSession == targetSession) {
                    keylessSession = null;
                }
                if (lastSession == targetSession) {
                    lastSession = null;
                }
                // If the released session was the head of the provisioning queue, the next session
                // starts its provisioning request.
                if ((provisioningQueue.size() > 1)
                        && (provisioningQueue.get(0) == targetSession)) {
                    provisioningQueue.get(1).requestProvisioning();
                }
                provisioningQueue.remove(targetSession);
                if (keepAliveMillis != C.TIME_UNSET) {
                    Assertions.checkNotNull(looperHandler).removeCallbacksAndMessages(targetSession);
                    keepAliveSessions.remove(targetSession);
                }
            }
        }

        /**
         * A new acquire during the keep-alive delay cancels the pending release, and the session
         * stays open.
         */
        @Override
        public void onAcquired(IbisDrmSession targetSession, int newCount) {
            if (keepAliveMillis != C.TIME_UNSET) {
                // Cancel any pending keep-alive release.
                keepAliveSessions.remove(targetSession);
                Assertions.checkNotNull(looperHandler).removeCallbacksAndMessages(targetSession);
            }
        }

        /**
         * Drops the last keep-alive reference, which leads to onReleased with a count of 0.
         */
        private static void releaseSession(IbisDrmSession session) {
            session.release(/* eventDispatcher= */ null);
        }
    }

    /**
     * Forwards only the event type and session id to messageHandler; mode and data are not passed
     * on. setPlayer must have run first, or the null check throws.
     */
    private class KeyRequestListener implements ExoMediaDrm.OnEventListener
    {
        @Override
        public void onEvent(
                ExoMediaDrm mediaDrm,
                byte[] sessionId,
                int what,
                int mode,
                @Nullable byte[] data)
        {
            Assertions.checkNotNull(messageHandler).obtainMessage(what, sessionId).sendToTarget();
        }
    }



    /**
     * Runs on the player looper. It passes each DRM event to the first open session whose id
     * matches, and drops events with a null id or no match.
     */
    @SuppressLint("HandlerLeak")
    private class SessionHandler extends Handler
    {

        public SessionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] sessionId = (byte[]) msg.obj;

            if (sessionId == null)
            {
                return;
            }

            for (IbisDrmSession session : openSessions) {
                if (session.matchesSessionId(sessionId)) {
                    session.handleKeyTimerEvent(msg.what);
                    break;
                }
            }
        }
    }
}
