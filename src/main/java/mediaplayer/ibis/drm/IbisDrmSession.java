/*
 * Manages one media DRM session: it opens the session, runs provisioning when the device needs it,
 * and loads, restores or releases license keys. The caller's thread calls acquire, which starts a
 * private request thread. Blocking work (provisioning, fetching key-request properties, license
 * requests) runs there on RequestHandler through licenseCallback. Each reply comes back through
 * ResponseHandler on the supplied looper, keyed by the same what codes 0, 1 and 2. The state field
 * holds the DrmSession constants (0 released, 1 error, 2 opening, 3 opened, 4 opened with keys),
 * and errors go through dispatchSessionError, which also posts listener events on eventHandler.
 * SessionCallback hears provisioning needs and outcomes, and ReferenceListener hears every
 * reference-count change.
 */
package mediaplayer.ibis.drm;

import android.annotation.SuppressLint;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.WidevineUtil;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import app.playready.PlayReadyDrm;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.ibis.DrmLogUtils;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.plugin.UserPluginException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A {@link DrmSession} that opens a media DRM session, handles provisioning, and requests,
 * restores or releases keys through a license callback.
 */
@RequiresApi(19)
public class IbisDrmSession implements DrmSession {
    /**
     * Byte array used as the provisioning response in onProvisionResponse, when a PlayReady
     * provisioning request fails but the PlayReadyDrm reports a parseable ReferenceTime property.
     */
    static final byte[] defaultKeyData = {
            (byte)0x75, (byte)0x73, (byte)0x65, (byte)0x2d, (byte)0x72, 
            (byte)0x65, (byte)0x66, (byte)0x65, (byte)0x72, (byte)0x65, 
            (byte)0x6e, (byte)0x63, (byte)0x65, (byte)0x2d, (byte)0x63, 
            (byte)0x6c, (byte)0x6f, (byte)0x63, (byte)0x6b, (byte)0x0
    };
    /**
     * DRM scheme of this session; it selects the Widevine duration checks, the PlayReady fallbacks
     * and the short tag printed by toString.
     */
    final UUID schemeUuid;
    /**
     * Decides in tryRestoreKeys whether offline licenses are supported and performs the restore
     * itself.
     */
    private final OfflineLicenseUtil keyPlugin;
    /**
     * Does every network exchange (provisioning, key-request properties, license) on the request
     * thread, and also receives success or failure reports through reportProvisionResult.
     */
    final MediaDrmCallback licenseCallback;
    final ResponseHandler responseHandler;
    /**
     * Copied into requestHeaders before the fetched properties, so a fetched value overrides an
     * optional parameter with the same key.
     */
    @Nullable
    private final HashMap<String, String> optionalParameters;
    private final ExoMediaDrm mediaDrm;
    private final int licenseType;
    private final boolean clearSamplesAllowed;
    /**
     * When true, loadOrRestoreKeys does nothing, so after opening the session stays in state 3
     * with no key request.
     */
    private final boolean keysDisabled;
    private final SessionCallback callback;
    private final ReferenceListener referenceListener;
    @Nullable
    public final List<DrmInitData.SchemeData> schemeDataList;
    /**
     * Null when an offline key set id is supplied; it is sent with license requests and used by
     * generateLicenseChallenge.
     */
    private final byte[] initData;
    private final DrmEventListener eventListener;
    private final Handler eventHandler;
    /**
     * Set in openSession when the systemId property parses to Integer.MAX_VALUE; the next
     * NotProvisionedException clears it and still asks for provisioning, even from a non-retry
     * open.
     */
    private boolean provisionRetried;
    /**
     * Set on the first 401 whose body or plugin message has both "106" and
     * INVALID_LICENSE_CHALLENGE; that first match becomes a NotProvisionedException, and later
     * matches go the HTTP error path.
     */
    private boolean invalidChallengeRetried;
    

    /**
     * One of the DrmSession state constants; it is changed only on the ResponseHandler looper or
     * in calls made on the caller's thread.
     */
    private int state;
    /**
     * Number of acquire calls not yet matched by release; the first acquire starts the request
     * thread and the last release tears it down.
     */
    private int referenceCount;
    @Nullable
    private HandlerThread requestThread;
    @Nullable
    private RequestHandler requestHandler;
    @Nullable
    private CryptoConfig mediaCrypto;
    @Nullable
    private DrmSessionException sessionError;
    @Nullable
    private byte[] sessionId;
    /**
     * Key set id used for restoring, and for release requests under license type 3; onKeyResponse
     * can replace it with the id returned by provideKeyResponse.
     */
    private byte[] offlineKeySetId;
    @Nullable
    private ExoMediaDrm.ProvisionRequest pendingProvisionRequest;
    @Nullable
    private ExoMediaDrm.KeyRequest pendingKeyRequest;
    /**
     * Extra parameters for getKeyRequest; onKeysFetched rebuilds them, and
     * generateLicenseChallenge adds the Header and Action entries.
     */
    private HashMap<String, String> requestHeaders;
    /**
     * Key type that tryRestoreKeys passes to requestKeys: 1 by default, switched to 2 when a
     * stored license for license type 0 has 60 seconds or less left.
     */
    private int keyRequestType;

    /**
     * Starts no thread and opens no DRM session; the work begins with the first acquire. When
     * offlineKeySetId is given, schemeDataList and initData are dropped.
     */
    public IbisDrmSession(UUID uuid, ExoMediaDrm mediaDrm, SessionCallback callback, ReferenceListener referenceListener, @Nullable List<DrmInitData.SchemeData> schemeDataList, byte[] initData, int licenseType, boolean clearSamplesAllowed, boolean keysDisabled, @Nullable byte[] offlineKeySetId, OfflineLicenseUtil keyPlugin, @Nullable HashMap<String, String> optionalParameters, MediaDrmCallback licenseCallback, Looper looper, Handler eventHandler, DrmEventListener eventListener) {
        this.keyRequestType = 1;
        // License types 1 and 3 work from a stored key set, so checkNotNull throws if none is
        // given.
        if (licenseType == 1 || licenseType == 3) {
            Assertions.checkNotNull(offlineKeySetId);
        }

        this.schemeUuid = uuid;
        this.callback = callback;
        this.referenceListener = referenceListener;
        this.mediaDrm = mediaDrm;
        this.licenseType = licenseType;
        this.clearSamplesAllowed = clearSamplesAllowed;
        this.keysDisabled = keysDisabled;
        if (offlineKeySetId != null) {
            this.offlineKeySetId = offlineKeySetId;
            this.schemeDataList = null;
            this.initData = null;
        } else {
            this.initData = initData;
            // Throws if neither an offline key set id nor scheme data is supplied.
            this.schemeDataList = Collections.unmodifiableList((List) Assertions.checkNotNull(schemeDataList));
        }

        this.keyPlugin = keyPlugin;
        this.optionalParameters = optionalParameters;
        this.licenseCallback = licenseCallback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        // Starts in the opening state, which acquire requires for the first reference.
        this.state = 2;
        // Responses are handled on the given looper, so state changes made by replies happen on
        // that thread.
        this.responseHandler = this.new ResponseHandler(looper);
    }

    /**
     * Reads the drm.keytype app property as the key type for generateLicenseChallenge; a missing
     * or empty value gives 1, "2" gives 2, and a non-numeric value is logged and gives 1.
     */
    private int readKeyTypeConfig() {
        int keyType = 1;

        try {
            String configValue = AppConfig.getInstance().getProperty("drm.keytype");
            if(TextUtils.isEmpty(configValue)) return keyType;
            keyType = Integer.parseInt(configValue);
        } catch (NumberFormatException e) {
            MediaLog.logWarning("IbisDrmSession", "invalid DRM key type: " + e);
        }

        return keyType;
    }

    /**
     * Seconds of license validity left; any scheme other than Widevine returns Long.MAX_VALUE, so
     * it never counts as expired. For Widevine it takes the smaller of the two durations
     * WidevineUtil reports, for example 3600 and 120 give 120, and a null pair throws.
     */
    private long getRemainingLicenseDuration() {
        if (!C.WIDEVINE_UUID.equals(this.schemeUuid)) {
            return Long.MAX_VALUE;
        } else {
            Pair drmInitData = Assertions.checkNotNull(WidevineUtil.getLicenseDurationRemainingSec(this));
            return Math.min((Long) drmInitData.first, (Long) drmInitData.second);
        }
    }

    /**
     * True in state 3 (session open) as well as state 4 (keys loaded); the callers use it as "a
     * session is open".
     */
    private boolean isKeysLoaded() {
        return this.state == 3 || this.state == 4;
    }

    /**
     * Only license type 0 in state 4 reacts: the state drops to 3 first, so notifyError then moves
     * it to the error state instead of leaving the keys usable.
     */
    private void onKeysExpired() {
        if (licenseType == 0 && state == 4) {
            this.state = 3;
            this.notifyError(new KeysExpiredException());
        }
    }

    /**
     * For license type 0 with keys loaded, this reruns loadOrRestoreKeys without retry;
     * castNonNull only asserts the session id.
     */
    private void releaseOfflineLicense() {
        if (licenseType == 0
                && this.state == 4) {
            Util.castNonNull(this.sessionId);
            this.loadOrRestoreKeys(false);
        }
    }

    /**
     * Requires requestHandler, so it must run between the first acquire and the last release.
     */
    private void postPreparedMessage() {


        MediaLog.logDebug("IbisDrmSession", "=== " + DrmLogUtils.logPrefix() + " === postPreparation");

        // Code 1 calls licenseCallback.getKeyRequestProperties on the request thread; its reply goes to onKeysFetched
        // and then tryRestoreKeys.
        this.requestHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * Runs after the key-request properties arrive. A support result of 0 goes straight to a
     * network key request. Any other result first tries the plugin restore; on success the keys
     * count as loaded without a network call. If the restore fails, a result of 1 falls back to a
     * key request and any other value reports a CryptoException.
     */
    private void tryRestoreKeys() {
        int supportType = this.keyPlugin.checkOfflineSupport(this.schemeUuid, this.mediaDrm);

        if (supportType == 0) {
            this.requestKeys(this.sessionId, this.keyRequestType, true);
        } else if (this.keyPlugin.restoreLicense(this.schemeUuid, this.mediaDrm, this.sessionId, this.initData)) {
            this.state = 4;
            if (this.eventHandler != null && this.eventListener != null) {
                this.eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IbisDrmSession.this.eventListener.onDrmKeysLoadStarted(IbisDrmSession.this.schemeUuid);
                    }
                });
                // Synthetic response info with code 0 and no headers, data or URL; its last flag
                // is true, while responses built from the network use false.
                final KeyResponseInfo responseInfo = new KeyResponseInfo(0, null, null, null, true);
                this.eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IbisDrmSession.this.eventListener.onDrmKeysLoaded(IbisDrmSession.this.schemeUuid, responseInfo);
                    }
                });
            }

            // A null throwable reports success; exceptions from the callback are swallowed so that
            // they cannot undo the loaded state.
            try {
                this.licenseCallback.reportProvisionResult(this.schemeUuid, (Throwable) null);
            } catch (Exception ignored) {
            }
        } else if (supportType == 1) {
            this.requestKeys(this.sessionId, this.keyRequestType, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.notifyError(new MediaCodec.CryptoException(1, "restoreKey fail"));
        } else {
            this.notifyError(new MediaCodec.CryptoException(1, "restoreKey fail"));
        }

    }

    /**
     * Returns false only after reporting a RestoreKeyException, so callers just stop on false.
     */
    private boolean restoreKeys() {
        try {
            this.mediaDrm.restoreKeys(this.sessionId, this.offlineKeySetId);
            return true;
        } catch (Exception e) {
            MediaLog.logErrorWithThrowable("IbisDrmSession", "Error while trying to restore keys.", e);
            this.notifyError(new RestoreKeyException(e));
            return false;
        }
    }

    @Override
    public @Nullable Map<String, String> queryKeyStatus() {
        // Null before a session is opened and after the last release.
        return this.sessionId == null ? null : this.mediaDrm.queryKeyStatus(this.sessionId);
    }

    /**
     * Returns the same UUID as getSchemeUuid.
     */
    public UUID f() {
        return this.schemeUuid;
    }

    @Override
    @Nullable
    public final DrmSessionException getError() {
        return this.state == 1 ? this.sessionError : null;
    }

    /**
     * Null in the error state, where stock renderers ask first and then report getError(). The
     * crypto object is created lazily once keys are loaded (state 4); before that this returns
     * null. A creation failure is reported and also returns null.
     */
    @Override
    public @Nullable CryptoConfig getCryptoConfig() {
        // In the error state no crypto object is offered, so renderers fall back to getError.
        if (this.state == 1) {
            return null;
        } else {
            if (this.mediaCrypto == null && this.state == 4) {
                try {
                    this.mediaCrypto = this.mediaDrm.createCryptoConfig(this.sessionId);
                } catch (MediaCryptoException e) {
                    MediaLog.logInfo("IbisDrmSession", e.toString());
                    this.notifyError(e);
                }
            }

            return this.mediaCrypto;
        }
    }

    /**
     * Opens without the retry flag, so a NotProvisionedException here becomes an error unless
     * provisionRetried is set.
     */
    public void openSessionAndRequestKeys() {
        if (openSession(false)) {
            loadOrRestoreKeys(true);
        }
    }

    /**
     * Fetches a provisioning request and sends it as code 0 on the request thread. A failure is
     * delivered through responseHandler under the same code, so onProvisionResponse handles both
     * paths. The pair carries pendingProvisionRequest itself, so the identity check there still
     * matches.
     */
    public void requestProvisioning() {

        try {
            this.pendingProvisionRequest = this.mediaDrm.getProvisionRequest();
            Util.castNonNull(this.requestHandler).sendRequest(0, this.pendingProvisionRequest, true);
        } catch (Exception e) {
            MediaLog.logWarning("IbisDrmSession", "provisioning error " + e);
            // On API 28 and later, the exception is converted using the DRM metrics before it is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                e = DrmMetricsUtil.convertException(this.mediaDrm.getMetrics(), e);
            }

            this.responseHandler.obtainMessage(0, Pair.create(this.pendingProvisionRequest, e)).sendToTarget();
        }

    }

    @Override
    public String toString() {
        // Prints "pr" or "wv" for the two known schemes, and otherwise the full UUID.
        UUID uuid = this.schemeUuid;
        return "DrmSession(ibis " + (uuid == null ? "null" : (this.schemeUuid.equals(C.PLAYREADY_UUID) ? "pr" : (this.schemeUuid.equals(C.WIDEVINE_UUID) ? "wv" : this.schemeUuid.toString()))) + " ref=" + this.referenceCount + ", sid=" + describeSessionId(this.sessionId) + ", init=" + describeSession(this.schemeUuid, this.initData) + ")";
    }

    /**
     * Lets outside code put this session through the normal error path, including listener and
     * license-callback reports.
     */
    public void forwardError(Exception error) {
        this.notifyError(error);
    }

    @Override
    public final int getState() {
        return this.state;
    }

    /**
     * PlayReady fallback used when getKeyRequest rejects its arguments. It opens a session if none
     * exists, strips any PSSH box down to its scheme-specific data, adds the parsed PlayReady text
     * as the Header parameter, and sends the key request as code 2. Failures go through
     * reportProvisionError, so a NotProvisionedException leads to provisioning instead of an
     * error.
     */
    private void generateLicenseChallenge(boolean retry) {
        try {
            if(this.sessionId == null) this.sessionId = this.mediaDrm.openSession();

            byte[] prepareInitData = prepareInitData(this.schemeUuid, this.initData);
            UUID psshUuid = PsshAtomUtil.parseUuid(prepareInitData);
            // parseUuid returns null when the data is not a PSSH box, and then the data is used as
            // it is.
            if (psshUuid != null) prepareInitData = PsshAtomUtil.parseSchemeSpecificData(prepareInitData, psshUuid);

            int keyType = readKeyTypeConfig();
            if(this.requestHeaders == null) this.requestHeaders = new HashMap<>();

            // parsePlayReadyUrl can return null; HashMap accepts a null value.
            this.requestHeaders.put("Header", parsePlayReadyUrl(prepareInitData));
            this.requestHeaders.put("Action", "GenerateLicChallenge");
            ExoMediaDrm.KeyRequest keyRequest = this.pendingKeyRequest = this.mediaDrm.getKeyRequest(this.sessionId, schemeDataList, keyType, this.requestHeaders);
            this.requestHandler.sendRequest(2, keyRequest, retry);
        } catch (Exception exception) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                reportProvisionError(DrmMetricsUtil.convertException(this.mediaDrm.getMetrics(), exception));
            } else {
                reportProvisionError(exception);
            }
        }
    }

    /**
     * Arrays.equals treats two null arrays as equal, so a closed session matches a null argument.
     */
    public boolean matchesSessionId(byte[] sessionId) {
        return Arrays.equals(this.sessionId, sessionId);
    }

    @Override
    public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // The last release moves to state 0, drops queued replies, and cancels the request handler
        // before quitting its thread, so a request that is still running cannot post a reply. It
        // then closes the DRM session. The reference listener hears every release with the new
        // count.
        Assertions.checkState(this.referenceCount > 0);
        int referenceCount = this.referenceCount - 1;
        this.referenceCount = referenceCount;
        if (referenceCount == 0) {
            this.state = 0;
            Util.castNonNull(this.responseHandler).removeCallbacksAndMessages((Object)null);
            // cancel takes the handler's lock, so once it returns, an in-flight handleMessage can
            // no longer post its reply.
            Util.castNonNull(this.requestHandler).cancel();
            this.requestHandler = null;
            Util.castNonNull(this.requestThread).quit();
            this.requestThread = null;
            if(this.mediaCrypto != null) {
                this.mediaCrypto = null;
            }

            this.sessionError = null;
            this.pendingKeyRequest = null;
            this.pendingProvisionRequest = null;
            if(this.sessionId != null) {
                this.mediaDrm.closeSession(this.sessionId);
                this.sessionId = null;
            }
        }

        this.referenceListener.onReleased(this, this.referenceCount);
    }

    /**
     * Code 2 reruns key loading for an offline license and code 3 marks keys expired; other codes
     * are ignored.
     */
    public void handleKeyTimerEvent(int msg) {
        if (msg != 2) {
            if (msg == 3) {
                onKeysExpired();
            }
        } else {
            releaseOfflineLicense();
        }
    }

    @Override
    public boolean playClearSamplesWithoutKeys() {
        return this.clearSamplesAllowed;
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        // Throws IllegalStateException when no session is open.
        return this.mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(this.sessionId), mimeType);
    }

    @Override
    public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // The first reference requires state 2, so a session whose count returned to zero (state
        // 0) cannot be acquired again; checkState throws. The request thread starts before
        // openSession because key loading posts to requestHandler.
        Assertions.checkState(this.referenceCount >= 0);
        int referenceCount = this.referenceCount + 1;
        this.referenceCount = referenceCount;
        if (referenceCount == 1) {
            Assertions.checkState(this.state == 2);
            this.requestThread = new HandlerThread("DrmRequestHandler");
            this.requestThread.start();
            this.requestHandler = this.new RequestHandler(this.requestThread.getLooper());
            // The retry flag makes a NotProvisionedException start provisioning instead of
            // reporting an error.
            if (openSession(true)) {
                loadOrRestoreKeys(true);
            }
        }

        this.referenceListener.onAcquired(this, this.referenceCount);
    }

    /**
     * Chooses how keys are obtained for each license type; nothing happens when keys are disabled.
     */
    private void loadOrRestoreKeys(boolean retry) {
        if (!keysDisabled) {
            byte[] currentSessionId = Util.castNonNull(this.sessionId);
            switch (licenseType) {
                // Without a stored key set, this fetches properties and then requests streaming
                // keys. With one, it restores unless already in state 4, then checks the remaining
                // time. For license type 0, 45 seconds left leads to a new request with key type
                // 2. For type 1, 45 seconds gives state 4, and 0 seconds gives
                // KeysExpiredException.
                case 0:
                case 1:
                    if(this.offlineKeySetId == null) {
                        this.keyRequestType = 1;
                        this.postPreparedMessage();
                    } else if (this.state != 4 && !this.restoreKeys()) {
                        // Restoring failed; the error has already been reported.
                    } else {
                        long remainingSeconds = this.getRemainingLicenseDuration();
                        if (licenseType != 0 || remainingSeconds > 60L) {
                            if (remainingSeconds <= 0L) {
                                this.notifyError(new KeysExpiredException());
                            } else {
                                this.state = 4;
                                if (this.eventHandler != null && this.eventListener != null) {
                                    this.eventHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            IbisDrmSession.this.eventListener.onDrmKeysRestored();
                                        }
                                    });
                                }
                            }
                        } else {
                            MediaLog.logInfo("IbisDrmSession", "Offline license has expired or will expire soon. Remaining seconds: " + remainingSeconds);
                            this.keyRequestType = 2;
                            this.postPreparedMessage();
                        }
                    }
                    break;
                // Restores the stored key set first when there is one, then always requests key
                // type 2 on the session id.
                case 2:
                    if (this.offlineKeySetId != null && !this.restoreKeys()) {
                        // Restoring failed; the error has already been reported.
                    } else {
                        this.requestKeys(currentSessionId, 2, retry);
                    }
                    break;
                // Restores the stored set, then sends a type 3 request scoped to the key set id
                // instead of the session id.
                case 3:
                    Assertions.checkNotNull(this.offlineKeySetId);
                    Assertions.checkNotNull(this.sessionId);
                    if (this.restoreKeys()) {
                        this.requestKeys(this.offlineKeySetId, 3, retry);
                    }
            }
        }

    }

    @Override
    public UUID getSchemeUuid() {
        return this.schemeUuid;
    }

    @Override
    @Nullable
    public byte[] getOfflineLicenseKeySetId() {
        return this.offlineKeySetId;
    }

    /**
     * Shows the session id as text when all of it is printable, and otherwise as hex in brackets.
     */
    private static String describeSessionId(byte[] sessionId) {
        if (sessionId == null) {
            return "(null)";
        } else {
            return DrmLogUtils.isPrintable(sessionId) ? DrmLogUtils.toText(sessionId) : "[" + DrmLogUtils.toHex(sessionId) + "]";
        }
    }

    /**
     * Returns true without reopening when a session is already open (state 3 or 4), and on success
     * moves to state 3. A NotProvisionedException triggers onProvisionRequired only with isRetry
     * or a pending provisionRetried; otherwise it is reported as an error. Other Exceptions are
     * reported (before API 28 as a NotProvisionedException carrying only the message), and any
     * other Throwable is wrapped in DrmOpenSessionException.
     */
    private boolean openSession(boolean isRetry) {
        if(isKeysLoaded()) {
            return true;
        }

        try {
            this.sessionId = this.mediaDrm.openSession();
            this.state = 3;
            Assertions.checkNotNull(sessionId);
        } catch (NotProvisionedException e) {
            if (isRetry || provisionRetried) {
                if (provisionRetried) {
                    provisionRetried = false;
                } else {
                    String systemId = mediaDrm.getPropertyString("systemId");
                    // The pattern has to match the whole string: "-12" matches, "12a" does not;
                    // 2147483647 sets the flag.
                    Pattern numberPattern = Pattern.compile("([+-]?\\d+)");
                    if (systemId != null && numberPattern.matcher(systemId).matches()) {
                        provisionRetried = Integer.parseInt(systemId) == Integer.MAX_VALUE ? true: false;
                    }
                }
                this.callback.onProvisionRequired(this);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    notifyError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
                } else {
                    notifyError(new NotProvisionedException(e.getMessage()));
                }
            }
            return false;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                notifyError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
            } else {
                notifyError(new NotProvisionedException(e.getMessage()));
            }
            return false;
        } catch (Throwable e) {
            notifyError(new DrmOpenSessionException(e));
            return false;
        }
        return true;
    }

    /**
     * Acts only on the reply to the current request while the state is 2, 3 or 4. A byte array is
     * given to the DRM, then onProvisionCompleted is called. An exception, unless the PlayReady
     * fallback applies, is passed to onProvisionError, with an IllegalStateException wrapped
     * first.
     */
    private void onProvisionResponse(Object request, Object response) {
        if (request == pendingProvisionRequest
                && (state == 2 || isKeysLoaded())) {
            pendingProvisionRequest = null;
            if (response instanceof Exception) {
                if (schemeUuid.equals(C.PLAYREADY_UUID)) {
                    // A PlayReady DRM that reports a reference time is provisioned with defaultKeyData.
                    if (mediaDrm instanceof PlayReadyDrm) {
                        long reftime = -1L;
                        try {
                            // A missing or unparseable property leaves -1, which skips the
                            // fallback.
                            reftime = Long.parseLong(mediaDrm.getPropertyString("ReferenceTime"));
                        } catch (NullPointerException | NumberFormatException e) {
                        }
                        if (reftime != -1L) {
                            // pendingProvisionRequest is already null, so passing it makes the
                            // identity check in the recursive call pass and defaultKeyData takes
                            // the success path.
                            onProvisionResponse(pendingProvisionRequest, defaultKeyData);
                            return;
                        }
                    }
                }

                if (response instanceof IllegalStateException) {
                    DrmProvisionRequestIllegalStateException e =
                            new DrmProvisionRequestIllegalStateException((IllegalStateException) response);
                    callback.onProvisionError(e);
                } else {
                    callback.onProvisionError((Exception) response);
                }
                return;
            }

            try {
                mediaDrm.provideProvisionResponse((byte[]) response);
            } catch (DeniedByServerException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callback.onProvisionError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
                } else {
                    callback.onProvisionError(e);
                }
                return;
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callback.onProvisionError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
                } else {
                    callback.onProvisionError(e);
                }
                return;
            }
            callback.onProvisionCompleted();
        }
    }

    /**
     * Ignored unless a session is open. Headers are rebuilt from the optional parameters and then
     * the fetched map, so later keys win, and an empty result becomes null before tryRestoreKeys
     * runs.
     */
    private void onKeysFetched(Object response) {
        if (state == 3 ||
                state == 4) {
            if (response instanceof Exception) {
                notifyError((Exception) response);
            } else {
                // Code 1 replies carry the map returned by getKeyRequestProperties.
                Map<String, String> responseExtra = (Map<String, String>) response;
                requestHeaders = new HashMap<>();
                if (optionalParameters != null) {
                    requestHeaders.putAll(optionalParameters);
                }
                if (responseExtra != null) {
                    requestHeaders.putAll(responseExtra);
                }

                if (requestHeaders.isEmpty()) {
                    requestHeaders = null;
                }

                tryRestoreKeys();
            }
        }
    }

    /**
     * Posts the load-started event before building the request, so even a failed request has a
     * start event posted. The request data is posted to the listener and the request is sent as
     * code 2. A rejected argument under PlayReady switches to generateLicenseChallenge. Other
     * failures go to reportProvisionError, where a NotProvisionedException starts provisioning
     * again.
     */
    private void requestKeys(byte[] keyData, int requestType, boolean retry) {
        try {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeysLoadStarted(schemeUuid);
                    }
                });
            }
            pendingKeyRequest = mediaDrm.getKeyRequest(keyData, schemeDataList, requestType, requestHeaders);
            if (eventHandler != null && eventListener != null) {
                final byte[] keyRequestData = pendingKeyRequest.getData();
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeyRequest(keyRequestData);
                    }
                });
            }
            Util.castNonNull(requestHandler).sendRequest(2, pendingKeyRequest, retry);
        } catch (IllegalArgumentException e) {
            if (schemeUuid.equals(C.PLAYREADY_UUID)) {
                generateLicenseChallenge(false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    reportProvisionError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
                } else {
                    reportProvisionError(new DrmKeyRequestIllegalArgumentException(e));
                }
            }
        } catch (NotProvisionedException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                reportProvisionError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
            } else {
                reportProvisionError(e);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                reportProvisionError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e));
            } else {
                reportProvisionError(new DrmKeyRequestException(e));
            }
        }
    }

    /**
     * Routes a NotProvisionedException to the provisioning path through handleKeyResponseError and
     * reports anything else as a session error.
     */
    private void reportProvisionError(Exception e) {
        if (e instanceof NotProvisionedException) {
            handleKeyResponseError(e, null);
        } else {
            notifyError(e);
        }
    }

    /**
     * True when the remaining license time is zero or less; for schemes other than Widevine the
     * duration is Long.MAX_VALUE, so this is false.
     */
    public boolean b() {
        return this.getRemainingLicenseDuration() <= 0L;
    }

    /**
     * Prints the abbreviated init data, with the key id in parentheses when DrmUtil finds one.
     */
    private static String describeSession(UUID keySystemUuid, byte[] initData) {
        if (initData == null) {
            return "(null)";
        } else {
            UUID keyId = DrmUtil.getKeyId(keySystemUuid, initData);
            return (keyId == null) ? DrmLogUtils.abbreviate(initData, 4) : DrmLogUtils.abbreviate(initData, 4) + "(" + keyId + ")";
        }
    }

    /**
     * Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234. The caller keeps offset + 1 inside
     * the array.
     */
    private int  readLittleEndianShort(byte[] data, int offset) {
        return (data[offset + 1] & 0xff)<<8 | (data[offset] & 0xff);
    }

    // Returns the UTF-16LE text of the first record of type 1 in a PlayReady object.
    public String parsePlayReadyUrl(byte[] data) {
        String result = null;
        if (data != null) {
            int length = data.length;
            // Records start after a 6-byte header; each has a 2-byte type, a 2-byte length, then
            // the value.
            int offset = 6;
            int remainingRecords = 0;

            // The loop bound keeps the 4 bytes read for the type and length inside the array.
            while(offset <= (length - 4)) {
                int recordType = this.readLittleEndianShort(data, offset);
                int recordLength = this.readLittleEndianShort(data, offset + 2);
                // A length below 4 ends the walk instead of looping on a corrupt record.
                if (recordLength < 4) {
                    MediaLog.logError("IbisDrmSession", "PlayReady record is too small");
                    break;
                }

                int valueOffset = offset + 4;
                // A type 1 record is decoded only if its value fits; for example, type 1 with
                // length 8 at offset 6 decodes bytes 10 to 17 as four UTF-16LE characters.
                if (recordType == 1 && recordLength + valueOffset <= data.length) {
                    try {
                        return new String(data, valueOffset, recordLength, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        break;
                    }
                }

                --remainingRecords;
                if (remainingRecords == 0) {
                    MediaLog.logInfo("IbisDrmSession", "No more playready records");
                    break;
                }

                // Moves past the value to the next record header.
                offset = valueOffset + recordLength;
            }
        }
        return result;
    }

    /**
     * For PlayReady on devices flagged by the quirk check, the PSSH box is unwrapped to its scheme
     * data; otherwise the init data is returned unchanged.
     */
    private static byte[] prepareInitData(UUID schemeUuid, byte[] initData) {
        if (schemeUuid.equals(C.PLAYREADY_UUID)) {
            if (com.google.android.exoplayer2.util.AmazonQuirks.isAmazonDevice()) {
                return PsshAtomUtil.parseSchemeSpecificData(initData, C.PLAYREADY_UUID);
            }
        }
        return initData;
    }

    /**
     * Acts only on the reply to the current key request while a session is open. License type 3
     * feeds the response under the stored key set id and reports removal without changing the
     * state. Other types store the response on the session, move to state 4 and report success.
     * Errors inside keep the response info, so HTTP details reach handleKeyResponseError.
     */
    private void onKeyResponse(Object request, Object response) {
        if (request == pendingKeyRequest && isKeysLoaded()) {
            pendingKeyRequest = null;

            if (response instanceof Exception) {
                handleKeyResponseError((Exception) response, null);
            } else {
                KeyResponseInfo kri = null;

                try {
                    kri = (KeyResponseInfo) response;
                    byte[] responseData = kri.data;
                    if (responseData == null) {
                        notifyError(new KeyResponseIOException(new IOException("License Download Fail")));
                    } else {

                        if (licenseType == 3) {
                            mediaDrm.provideKeyResponse(Util.castNonNull(offlineKeySetId), responseData);
                            if (eventHandler != null && eventListener != null) {
                                eventHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventListener.onDrmKeysRemoved();
                                    }
                                });
                            }
                        } else {
                            byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, responseData);
                            if (keySetId == null) {
                                notifyError(new MediaDrmException("KeySetId get Fail"));
                            } else {
                                // For example, type 2 with a 16-byte id stores it; type 1 never
                                // does, and an empty id is never stored.
                                if ((licenseType == 0
                                        && offlineKeySetId != null
                                        || licenseType == 2)
                                        && keySetId.length != 0) {
                                    offlineKeySetId = keySetId;
                                }

                                state = 4;
                                if (eventHandler != null && eventListener != null) {
                                    final KeyResponseInfo respInfo = kri;

                                    eventHandler.post( () -> {
                                        if (null != respInfo.url && respInfo.url.startsWith("bypass:")) {
                                            // Responses marked "bypass:" are not reported.
                                        } else { eventListener.onDrmKeysLoaded(schemeUuid, respInfo);}
                                    });
                                }

                                licenseCallback.reportProvisionResult(schemeUuid, (Throwable) null);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        handleKeyResponseError(DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e), kri);
                    } else {
                        handleKeyResponseError(e, kri);
                    }
                }
            }
        }
    }

    /**
     * A NotProvisionedException closes the session and goes back to state 2, which
     * onProvisionResponse accepts, before asking for provisioning. Other errors are wrapped, HTTP
     * failures with their response code and redirect location, and reported as errors.
     */
    private void handleKeyResponseError(Exception e, KeyResponseInfo respInfo) {
        if (e instanceof NotProvisionedException) {
            // Close any  open session before getting a new one
            byte[] sessionId = this.sessionId;
            if (sessionId != null) {
                if (mediaDrm != null) {
                    mediaDrm.closeSession(sessionId);
                }
                this.sessionId = null;
            }
            state = 2;
            callback.onProvisionRequired(this);
        } else {
            Exception exception = e;
            if (e instanceof KeyResponseHttpException) {
                // The info carried by the exception replaces the argument, so the redirect lookup
                // uses the failed response.
                respInfo = ((KeyResponseHttpException) e).keyResponseInfo;
                String location = getRedirectLocation(respInfo);
                exception = new KeyResponseHttpResponseException("Network Error", e, respInfo.responseCode, location);
            } else {
                exception = new KeyResponseException(e);
            }
            dispatchSessionError(exception, respInfo, true);
        }
    }

    private void notifyError(final Exception e) {
        dispatchSessionError(e, null, true);
    }

    /**
     * Reports the error to the license callback (its exceptions are swallowed) and posts it to the
     * listener with forceChange as the third-party flag.
     */
    private void dispatchSessionError(Exception e, final KeyResponseInfo respInfo, boolean forceChange) {

        sessionError = new DrmSessionException(e, 1000);

        try {
            licenseCallback.reportProvisionResult(schemeUuid, e);
        } catch (Exception ex) {
            // NO-OP
        }

        if (eventHandler != null && eventListener != null) {
            final Exception error = e;
            final boolean is3rdPartyError = forceChange;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(error, respInfo, is3rdPartyError);
                }
            });
        }

        // An error in state 4 leaves the state alone, so the loaded keys stay usable and getError() keeps
        // returning null. Any other state becomes 1, and getError() then exposes sessionError.
        if (state != 4) {
            state = 1;
        }
    }

    /**
     * Only a 500 response yields a location: first the first Location header, then the RedirectUrl
     * entry of the body parsed as XML. A 500 with neither returns null, and so does a parse
     * failure. The 500 info built from a plugin exception carries the message bytes, so that
     * message is parsed here.
     */
    private String getRedirectLocation(KeyResponseInfo respInfo) {
        if (respInfo.responseCode != 500) {
            return null;
        }
        int index = 0;
        String redirectUrl = getHeaderValue(respInfo.headers, "Location", index);
        if (redirectUrl == null) {
            final byte[] bytes = respInfo.data;
            if (!(bytes == null)) {
                try {
                    HashMap<String, String> msgMap = DrmXmlParser.parseToMap(bytes);
                    if (msgMap != null) {
                        String nonSilentUrl = msgMap.get("RedirectUrl");
                        MediaLog.logInfo("IbisDrmSession", "non-silent URL: " + nonSilentUrl);
                        return nonSilentUrl;
                    }
                } catch (Exception e) {
                    MediaLog.logDebug("IbisDrmSession", "no non-silent URL in the error response: " + e.toString());
                }
            }
        }
        return redirectUrl;
    }

    /**
     * Returns null when the map is null, the key is absent or the index is past the end of the
     * list.
     */
    private String getHeaderValue(final Map<String,List<String>> map, final String key, int index) {
        final List<String> vals = map != null ? map.get(key) : null;

        if(vals == null) {
            return null;
        }
        else if(index < vals.size()) {
            return vals.get(index);
        }

        return null;
    }


    /**
     * Receives provisioning needs from openSession and handleKeyResponseError, and provisioning
     * outcomes from onProvisionResponse.
     */
    public interface SessionCallback {
        void onProvisionCompleted();

        void onProvisionRequired(IbisDrmSession session);

        void onProvisionError(Exception error);
    }

    /**
     * Called after every acquire and release with the count that results.
     */
    public interface ReferenceListener {
        void onReleased(IbisDrmSession session, int referenceCount);

        void onAcquired(IbisDrmSession session, int referenceCount);
    }

    /**
     * Runs on the looper given to the constructor, so every reply and the state change it causes
     * happen on that thread.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {
        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both senders in this class post a Pair of the request payload and the response or
            // exception.
            Pair<Object, Object> resp = (Pair<Object, Object>) msg.obj;
            Object requestMsg = resp.first;
            Object response = resp.second;
            // These what codes match the ones RequestHandler receives: 0 is provisioning, 1 is the
            // fetch through licenseCallback.getKeyRequestProperties, 2 is a key request. Both handlers must keep them
            // aligned.
            switch (msg.what) {
                case 0:
                    onProvisionResponse((Object) requestMsg, (Object) response);
                    break;
                case 1:
                    onKeysFetched(response);
                    break;
                case 2:
                    onKeyResponse((Object) requestMsg, (Object) response);
            }

        }
    }

    /**
     * Runs on requestThread and makes blocking calls to licenseCallback; each message posts
     * exactly one reply unless cancelled.
     */
    @SuppressLint("HandlerLeak")
    private class RequestHandler extends Handler {
        /**
         * Written by cancel on the releasing thread and read under the same lock before a reply is
         * posted.
         */
        @GuardedBy("this")
        private boolean cancelled;

        public RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Wraps the payload with a new load id, the retry flag and the start time; the message
         * code decides which licenseCallback call handles it.
         */
        void sendRequest(int type, Object data, boolean allowRetry) {
            RequestMessage requestMsg = new RequestMessage(LoadEventInfo.getNewId(), allowRetry, SystemClock.elapsedRealtime(), data);
            this.obtainMessage(type, requestMsg).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            Object response = null;
            RequestMessage requestMessage = (RequestMessage)msg.obj;
            Object requestPayload = null;

            try {
                switch(msg.what) {
                    case 0:
                        response = IbisDrmSession.this.licenseCallback.executeProvisionRequest(IbisDrmSession.this.schemeUuid, (ExoMediaDrm.ProvisionRequest) requestMessage.payload);
                        break;
                    case 1:
                        response = IbisDrmSession.this.licenseCallback.getKeyRequestProperties(IbisDrmSession.this.schemeUuid);
                        break;
                    case 2:
                        MediaDrmCallback.Response res = IbisDrmSession.this.licenseCallback.executeLicenseRequest(IbisDrmSession.this.schemeUuid, (ExoMediaDrm.KeyRequest) requestMessage.payload, IbisDrmSession.this.initData);
                        KeyResponseInfo info = new KeyResponseInfo(res.responseCode, res.headers, res.data, res.url, false);
                        response = info;
                        if (!res.isSuccessful()) {
                            byte[] responseBody = res.data;

                            if (responseBody != null) {
                                // Decodes with the platform default charset, which is enough for
                                // the substring checks below.
                                String body = new String(responseBody);

                                // The first 401 with both markers becomes a
                                // NotProvisionedException, which onKeyResponse sends to
                                // reprovisioning; a repeat becomes an HTTP error.
                                if(res.responseCode == 401 && (body.contains("106") && body.contains("INVALID_LICENSE_CHALLENGE")) && !IbisDrmSession.this.invalidChallengeRetried) {
                                    IbisDrmSession.this.invalidChallengeRetried = true;

                                    throw new NotProvisionedException("HTTP error: " + res.responseCode + body);
                                }
                            }
                            throw new KeyResponseHttpException("HTTP error: " + res.responseCode, info);
                        }
                        break;
                    default:
                        // An unknown code throws here and is caught below, so it still gets a
                        // reply carrying the exception.
                        throw new RuntimeException();
                }
            } catch (UserPluginException e) {
                response = e;
                MediaLog.logDebug("IbisDrmSession", "user plugin exception in handling drm message (" + msg.what + "), " + response);
                // For license requests the plugin failure is shaped like an HTTP 500 response
                // whose body is the message, so getRedirectLocation can parse it.
                if(msg.what == 2) {
                    requestMessage = (RequestMessage) msg.obj;
                    KeyResponseInfo info = new KeyResponseInfo(500, null,
                            e.getMessage() != null ? e.getMessage().getBytes(Charset.forName("UTF-8")) : null,
                            ((ExoMediaDrm.KeyRequest) requestMessage.payload).getLicenseServerUrl(), false);

                    if (e.getMessage() != null) {
                        if ((e.getMessage().contains("106") && e.getMessage().contains("INVALID_LICENSE_CHALLENGE"))&& !IbisDrmSession.this.invalidChallengeRetried) {

                            IbisDrmSession.this.invalidChallengeRetried = true;
                            response = new NotProvisionedException(e.getMessage());
                        } else {
                            response = new KeyResponseHttpException("HTTP error: " + e.getErrorCode(), info);
                        }
                    } else {
                        response = new KeyResponseHttpException("HTTP error: " + e.getErrorCode(), info);
                    }
                } else {
                    MediaLog.logDebug("IbisDrmSession", "exception in handling drm message (" + msg.what + "), " + response);
                }
            } catch (Exception exception) {
                response = exception;
                MediaLog.logErrorWithThrowable("IbisDrmSession", "Key/provisioning request produced an unexpected exception. Not retrying.", exception);
            }

            // Sharing the lock with cancel ensures that no reply is posted after release has
            // cancelled this handler.
            synchronized(this) {
                if (!this.cancelled) {
                    if (requestMessage != null) {
                        requestPayload = requestMessage.payload;
                    }

                    IbisDrmSession.this.responseHandler.obtainMessage(msg.what, Pair.create(requestPayload, response)).sendToTarget();
                }

            }
        }

        /**
         * Removes queued requests and sets the flag; a request already running finishes, but its
         * reply is dropped.
         */
        public synchronized void cancel() {
            this.removeCallbacksAndMessages((Object)null);
            this.cancelled = true;
        }
    }
    public static final class UnexpectedDrmSessionException extends IOException {
        public UnexpectedDrmSessionException(@Nullable Throwable cause) {
            super(cause);
        }
    }

    /**
     * Request payload plus a new load id, retry flag and start time; the handlers read back the
     * payload.
     */
    private static final class RequestMessage {
        public final long requestId;
        public final boolean allowRetry;
        public final long elapsedRealtimeMs;
        public final Object payload;

        public RequestMessage(long loadTaskId, boolean allowRetry, long startTimeMs, Object payload) {
            this.requestId = loadTaskId;
            this.allowRetry = allowRetry;
            this.elapsedRealtimeMs = startTimeMs;
            this.payload = payload;
        }
    }

    /**
     * Carries the failed response info so handleKeyResponseError can read the response code,
     * headers and body.
     */
    private static class KeyResponseHttpException extends Exception {
        final KeyResponseInfo keyResponseInfo;

        public KeyResponseHttpException(String message, KeyResponseInfo keyResponseInfo) {
            super(message);
            this.keyResponseInfo = keyResponseInfo;
        }
    }

    /**
     * The Throwable constructor wraps its cause in a new Exception, so getThrowable always returns
     * an Exception; openSession uses that overload.
     */
    public static class DrmOpenSessionException extends Exception {
        private Exception exception;

        public DrmOpenSessionException(Exception e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }

        public DrmOpenSessionException(Throwable tr) {
            super(tr);
            exception = new Exception(tr);
        }
    }

    /**
     * Keeps a provisioning IllegalStateException, and as a subclass it is still an
     * IllegalStateException.
     */
    public static class DrmProvisionRequestIllegalStateException extends IllegalStateException {
        private IllegalStateException exception;

        public DrmProvisionRequestIllegalStateException(IllegalStateException e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }
    }

    /**
     * Wraps key-request failures other than rejected arguments and NotProvisionedException before
     * API 28.
     */
    public static class DrmKeyRequestException extends Exception {
        private Exception exception;

        public DrmKeyRequestException(Exception e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }
    }

    /**
     * Network error with a response code and redirect location; getThrowable returns an
     * IOException with the same message and cause.
     */
    public static class KeyResponseHttpResponseException extends DocomoServerException {
        private Exception exception;

        public KeyResponseHttpResponseException(String message, Throwable throwable, int responseCode, String location) {
            super(message, throwable, responseCode, location);
            exception = new IOException(message, throwable);
        }

        public Exception getThrowable() {
            return exception;
        }
    }

    /**
     * Wraps key-response errors that are neither HTTP failures nor NotProvisionedException.
     */
    public static class KeyResponseException extends Exception {
        public KeyResponseException(Exception e) {
            super(e);
        }
    }

    /**
     * Wraps a rejected key-request argument for schemes other than PlayReady before API 28.
     */
    public static class DrmKeyRequestIllegalArgumentException extends IllegalArgumentException {
        private IllegalArgumentException exception;

        public DrmKeyRequestIllegalArgumentException(IllegalArgumentException e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }
    }
    /**
     * Carries only a message; getThrowable returns a NotProvisionedException built from that
     * message.
     */
    public static class DrmNotProvisionedException extends MediaDrmException {
        private Exception exception;

        public DrmNotProvisionedException(String message) {
            super(message);
            exception = new NotProvisionedException(message);
        }

        public Exception getThrowable() {
            return exception;
        }
    }

    /**
     * Reported by restoreKeys when the DRM rejects the stored key set.
     */
    public static class RestoreKeyException extends Exception {
        private Exception exception;

        public RestoreKeyException(Exception e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }
    }

    /**
     * Reported when a license response comes back with no body.
     */
    public static class KeyResponseIOException extends IOException {
        private IOException exception;

        public KeyResponseIOException(IOException e) {
            super(e);
            exception = e;
        }

        public Exception getThrowable() {
            return exception;
        }
    }
}
