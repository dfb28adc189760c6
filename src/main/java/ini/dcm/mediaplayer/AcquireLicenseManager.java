/*
 * Acquires and stores offline DRM licenses for a content URL, for PlayReady or Widevine, one
 * license per PSSH entry found in the content's metadata or manifest. Starting the thread runs
 * run(), which loads the PSSH list and opens a DRM session. Each key or provisioning request is
 * then posted as a message to LicenseHandler, which does the HTTP exchange on its own
 * HandlerThread and feeds the response back into the session. After each stored license the next
 * PSSH entry gets a fresh session; after the last one, or on the first terminal error, the
 * listener is told, the global DRM scheme setting is restored, QoE data is reported and
 * releaseResources is posted to the caller's handler. The fields sessionId, drmSession, psshIndex
 * and the retry flags are shared across these steps and threads.
 */
package ini.dcm.mediaplayer;

import app.playready.PlayReadyDrm;
import crypto.Decryptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest;
import com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.AmazonQuirks;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaPlayer.OnLicenseAcquiredListener;
import ini.dcm.mediaplayer.MediaPlayer.OnLicenseAcquiredListener.HttpResponse;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.LicenseHttpClient;
import ini.dcm.mediaplayer.ibis.QoEData;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.PlayerOptions;
import mediaplayer.ibis.drm.Config;
import mediaplayer.ibis.drm.DrmMetricsUtil;
import mediaplayer.ibis.drm.DrmUtil;
import mediaplayer.ibis.drm.IbisDrmSession;
import mediaplayer.ibis.drm.IbisDrmSessionManager;
import mediaplayer.ibis.drm.OfflineLicenseUtil;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginAdapter;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends Thread so the caller begins acquisition with start(). Only the metadata load and the
 * first session setup run on that thread; later steps run on drmThread through LicenseHandler.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AcquireLicenseManager extends Thread {

    private final PlayerConfiguration playerConfig;
    /**
     * Builds the ExoMediaDrm instances; prepareRequest asks it for a new one each time a session
     * is started.
     */
    private final IbisDrmSessionManager.DrmFactory<Decryptor> sessionFactory;
    /**
     * Optional assertion. For PlayReady it is sent as the PRCustomData key request parameter, and
     * for both schemes it is sent as the AcquireLicenseAssertion HTTP header when non-empty.
     */
    private String licenseAssertion;
    private UUID drmUuid;
    private Context context;
    private String contentUrl;
    /**
     * License server URL. It may be null, in which case executeLicenseRequest fills it in from the
     * key request or from LA_URL, and later PSSH entries reuse that value.
     */
    private String licenseUrl;
    private OnLicenseAcquiredListener licenseListener;
    /**
     * Thread on which releaseResources is posted after the final result; set to null once used.
     */
    private Handler callbackHandler;
    /**
     * Multi-valued headers sent with every license POST: User-Agent, headers parsed from the
     * constructor string, and scheme-specific ones added by prepareRequest.
     */
    private Map<String, List<String>> requestHeaders;
    /**
     * Message codes handled by LicenseHandler. PR_KEY_REQUEST marks a PlayReady challenge whose
     * response goes through processLicenseResponse instead of provideKeyResponse, and the two
     * ERROR codes carry an exception to rethrow on the handler thread.
     */
    private static final int KEY_REQUEST = 2;
    private static final int PROVISION_REQUEST = 1;
    private static final int KEY_ERROR_REQUEST = 4;
    private static final int PROVISION_ERROR_REQUEST = 5;
    private static final int PR_KEY_REQUEST = 3;
    private HandlerThread drmThread;
    private Handler drmHandler;
    /**
     * True while a provisioning request is queued or in flight; requestProvision ignores new calls
     * until provideProvisionResponse clears it.
     */
    private boolean requestPending;
    /**
     * Optional parameters passed to getKeyRequest; only created when PlayReady has a license
     * assertion.
     */
    private HashMap<String, String> keyRequestHeaders = null;
    /**
     * Current DRM instance; prepareRequest replaces it on every startSession and releaseResources
     * releases it.
     */
    private ExoMediaDrm drmSession = null;
    /**
     * Id of the open DRM session; closed and nulled before reprovisioning and before moving to the
     * next PSSH entry.
     */
    private byte[] sessionId;
    /**
     * Decoded init data for the current PSSH entry, used in key requests and as part of the stored
     * license key.
     */
    private byte[] psshData = null;
    /**
     * Base64 PSSH entries to license in order; psshIndex points at the entry being handled.
     */
    private String[] psshList = null;
    private int psshIndex = 0;
    private MetaDataParser metaDataParser;
    /**
     * Set when the device reports a systemId of Integer.MAX_VALUE, letting startSession(false)
     * survive one more NotProvisionedException.
     */
    private boolean provisionRetried;
    /**
     * Limits the 401 INVALID_LICENSE_CHALLENGE reprovisioning in LicenseHandler to one attempt per
     * manager.
     */
    private boolean invalidChallengeRetried;
    /**
     * Captured at construction, before the constructor overwrites the setting, so onLicenseError
     * and onLicenseAcquired can put the previous value back.
     */
    private String savedDrmScheme = AppConfig.getInstance().get("player.supportedMediaDrmScheme");
    private final String userAgent;
    /**
     * Persists each key set id under the content URL and PSSH data.
     */
    private OfflineLicenseUtil licenseStore;
    private QoEManager qoeManager;
    private Plugin plugin;
    @NonNull
    private PlayerOptions playerOptions;


    /**
     * Validates inputs, records the requested scheme in the global AppConfig, starts the DRM
     * HandlerThread and builds the base request headers. It throws IllegalArgumentException for a
     * null context, contentUrl or handler, or an unsupported UUID. With a native plugin it also
     * opens a plugin session and a QoE session seeded with the player configuration; a
     * PluginException there is only logged, and acquisition proceeds without QoE.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected AcquireLicenseManager(Context context, UUID drmUuid, String contentUrl,
                                    String licenseUrl, String httpRequestHeader,
                                    String licenseAssertion,
                                    OnLicenseAcquiredListener listener, Handler handler,
                                    @NonNull PlayerConfiguration playerConfig, @NonNull NativePlugin nativePlugin) {
        this.context = context;
        this.playerConfig = playerConfig;
        this.drmUuid = drmUuid;
        this.licenseAssertion = licenseAssertion;
        this.sessionFactory = IbisPlayer.createDrmAgent(this.context, playerConfig.getPlayerOptions());
        Config.init(context);
        this.userAgent = Config.getUserAgent();

        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        this.licenseStore = new OfflineLicenseUtil(context);

        this.contentUrl = contentUrl;
        if (contentUrl == null) {
            throw new IllegalArgumentException("ContentUrl is null");
        }
        this.licenseUrl = licenseUrl;
        this.licenseListener = listener;
        this.callbackHandler = handler;
        if (handler == null) {
            throw new IllegalArgumentException("Handler is null");
        }

        // Only PlayReady and Widevine are accepted. The global scheme setting changes here and is
        // restored from savedDrmScheme at the end.
        if (drmUuid.equals(C.PLAYREADY_UUID)) {
            AppConfig.getInstance().set("player.supportedMediaDrmScheme", "playready");
        } else if (drmUuid.equals(C.WIDEVINE_UUID)) {
            AppConfig.getInstance().set("player.supportedMediaDrmScheme", "widevine");
        } else {
            throw new IllegalArgumentException("UnSupport Drm System :" + drmUuid);
        }

        // All network work and later DRM steps run on this thread's looper through LicenseHandler;
        // releaseResources quits it.
        drmThread = new HandlerThread("DrmRequestHandler");
        drmThread.start();
        drmHandler = new LicenseHandler(drmThread.getLooper());
        requestPending = false;
        requestHeaders = new HashMap<>();
        // User-Agent is added before the caller's header string is parsed into the same map.
        DrmUtil.putHeaderIfAbsent(requestHeaders, "User-Agent", userAgent);
        this.playerOptions = playerConfig.getPlayerOptions();
        if (!TextUtils.isEmpty(httpRequestHeader)) {
            DrmUtil.parseHeaders(requestHeaders, httpRequestHeader);
        }

        if (nativePlugin != null) {
            try {
                this.plugin = new PluginAdapter(nativePlugin);
                ((PluginAdapter) plugin).getNativePlugin().openSession();

                String userAgent = QoEManager.QoEUtils.getUserAgent("1276e1a17f3a82be15fb2cc76a0a1c435de24a93 Fri, 27 Oct 2023 15:55:09 +0900");
                this.qoeManager = new QoEManager(this.context, this.plugin, userAgent, this.callbackHandler, null, this.playerOptions);
                QoEData qoeData = qoeManager.getQoEData();

                qoeData.startLoadTimer();
                qoeData.setTitle(contentUrl);
                ((PluginAdapter) plugin).getNativePlugin().registerQoeManager(qoeManager);
                qoeManager.initializeSession();

                qoeData.stopSeekTimer();
                // Every configuration entry is copied into the QoE properties. A false
                // ABR_ENABLED, or the presence of either bandwidth bound, marks the session as
                // constant bitrate; for example, ABR_ENABLED=true together with MAX_BANDWIDTH
                // still marks it through the bandwidth key.
                for (String key : playerConfig.keySet()) {
                    qoeData.putProperty(key, playerConfig.getAsString(key));
                    if (key.equals("ABR_ENABLED") && !playerConfig.getBoolean("ABR_ENABLED")) {
                        qoeData.markConstantBitrate();
                    }
                    if (key.equals("MAX_BANDWIDTH") || key.equals("MIN_BANDWIDTH")) {
                        qoeData.markConstantBitrate();
                    }
                }
            } catch (PluginException e) {
                MediaLog.e("AcquireLicenseManager", "jsPlugin openSession failed: " + e);
            }
        }
    }

    /**
     * Terminal failure path. It restores the scheme setting, passes the error code and exception
     * to the listener, posts releaseResources, reports the failure and license URL to QoE, and
     * closes the plugin session. Because the fields are nulled afterwards, the release and QoE
     * steps happen at most once.
     */
    private void onLicenseError(int errorCode, Exception exception, HttpResponse httpResponse) {
        MediaLog.i("AcquireLicenseManager", "AcquireLicense error: " + errorCode + " " + exception.toString());

        // restore the DRM scheme that was set before this request
        if (savedDrmScheme == null) savedDrmScheme = "";
        AppConfig.getInstance().set("player.supportedMediaDrmScheme", savedDrmScheme);
        if (licenseListener != null) {
            licenseListener.onLicenseAcquired(errorCode, httpResponse, exception);
        }
        if (callbackHandler != null) {
            // releaseResources runs on the caller's handler rather than here because this method
            // is usually reached on drmThread, which releaseResources quits.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            });
        }
        callbackHandler = null;
        if (qoeManager != null) {
            qoeManager.getQoEData().setHttpStatus(errorCode, exception.toString());
            if (httpResponse != null) {
                qoeManager.getQoEData().setKeyResponseBase64(httpResponse.body);
            }
            qoeManager.getQoEData().setDrm(drmUuid, licenseUrl, true);
            qoeManager.requestLicenseAcquired();
            qoeManager.release();
        }
        qoeManager = null;
        if (plugin != null) {
            try {
                ((PluginAdapter) plugin).getNativePlugin().closeSession();
                plugin = null;
            } catch (PluginException e) {
                MediaLog.e("AcquireLicenseManager", "on error jsPlugin closeSession failed: " + e);
            }
        }
    }

    private void configurePlayReadySession(@NonNull ExoMediaDrm mediaDrm) {}

    /**
     * Builds the license challenge for psshList[psshIndex] and queues it on drmHandler. PlayReady
     * through FrameworkMediaDrm uses the two-step postPlayReadyKeyRequest; every other case asks
     * for a standard key request and sends it as KEY_REQUEST. NotProvisionedException leads to
     * reprovisioning through onRequestError, and other failures end acquisition with -2023. On API
     * 28 and later the exception is first enriched with the session's DRM metrics.
     */
    private void postKeyRequest() {
        try {
            if ((psshData = loadPssh()) == null) {
                reportError(-1007, new IOException("PSSH Data Load Fail : " + psshIndex));
            }
            MediaLog.d("AcquireLicenseManager", "postKeyRequest : " + psshIndex + "/" + psshList.length);

            if (drmUuid.equals(C.PLAYREADY_UUID) && drmSession instanceof FrameworkMediaDrm) {
                postPlayReadyKeyRequest();
            } else {
                List<SchemeData> schemeDatas = Collections.singletonList(
                        new SchemeData(drmUuid, MimeTypes.VIDEO_MP4, psshData)
                );
                // key type 2: offline license
                KeyRequest request = drmSession.getKeyRequest(sessionId, schemeDatas, 2, keyRequestHeaders);
                drmHandler.obtainMessage(KEY_REQUEST, request).sendToTarget();
                if (qoeManager != null) {
                    // The outgoing challenge bytes are handed to QoE.
                    qoeManager.getQoEData().setKeyResponseBytes(request.getData());
                }
            }
        } catch (NotProvisionedException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onRequestError(-100871, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                onRequestError(-100871, e);
            }
        } catch (IllegalArgumentException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onRequestError(-2023, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                onRequestError(-2023, e);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                reportError(-2023, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                reportError(-2023, e);
            }
        }
    }

    /**
     * Posted to callbackHandler by the two terminal paths. Queued drm messages are dropped and
     * drmThread is quit before the session is closed and the ExoMediaDrm released, so no queued
     * message reaches a released drmSession. The session is closed while the DRM instance is still
     * alive.
     */
    private void releaseResources() {
        requestPending = false;
        drmHandler.removeCallbacksAndMessages(null);
        drmHandler = null;
        drmThread.quit();
        drmThread = null;
        if (sessionId != null) {
            if (drmSession != null) {
                drmSession.closeSession(sessionId);
            }
            sessionId = null;
        }
        if (drmSession != null) {
            drmSession.release();
            drmSession = null;
        }
        if (metaDataParser != null) {
            metaDataParser.release();
            metaDataParser = null;
        }
        context = null;
    }

    @Override
    public void run() {
        // If no PSSH data is found, it stops after releasing the parser, since loadPsshList has
        // already reported the error; otherwise it starts the first session with restart set.
        if (!loadPsshList()) {
            if (metaDataParser != null) {
                metaDataParser.release();
                metaDataParser = null;
            }
            return;
        }
        startSession(true);
    }

    /**
     * Creates a fresh ExoMediaDrm and adds scheme-specific setup. PlayReady gets the PRCustomData
     * key parameter when an assertion exists, SOAPAction and XML Content-Type headers unless
     * already given, and the assertion header when non-empty. Widevine is rejected when
     * AmazonQuirks.isFireTvDevice() is true, and the framework DRM gets an origin property.
     * Exceptions propagate to startSession and become error -2000.
     */
    private void prepareRequest() {
        drmSession = sessionFactory.createMediaDrm(context, drmUuid);
        if (drmUuid.equals(C.PLAYREADY_UUID)) {
            if (drmSession instanceof FrameworkMediaDrm) {
                configureWidevineSession(drmSession);
            } else if (drmSession instanceof PlayReadyDrm) {
                configurePlayReadySession(drmSession);
            }
            if (licenseAssertion != null) {
                if (keyRequestHeaders == null) {
                    keyRequestHeaders = new HashMap<>();
                }
                keyRequestHeaders.put("PRCustomData", licenseAssertion);
            }
            AppConfig.getInstance().set("player.supportedMediaDrmScheme", "playready");
            DrmUtil.putHeaderIfAbsent(requestHeaders, "SOAPAction", "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"");
            DrmUtil.putHeaderIfAbsent(requestHeaders, "Content-Type", "text/xml; charset=utf-8");
            if (!TextUtils.isEmpty(licenseAssertion)) {
                DrmUtil.addHeaderValue(requestHeaders, "AcquireLicenseAssertion", licenseAssertion);
            }
            DrmUtil.putHeaderIfAbsent(requestHeaders, "User-Agent", userAgent);
        } else if (drmUuid.equals(C.WIDEVINE_UUID)) {
            if (AmazonQuirks.isFireTvDevice()) {
                throw new IllegalArgumentException("FireStick does not support widevine system");
            }
            AppConfig.getInstance().set("player.supportedMediaDrmScheme", "widevine");
            if (drmSession instanceof FrameworkMediaDrm) {
                putOriginHeader(drmSession);
            }
            if (!TextUtils.isEmpty(licenseAssertion)) {
                DrmUtil.addHeaderValue(requestHeaders, "AcquireLicenseAssertion", licenseAssertion);
            }
        } else {
            throw new IllegalArgumentException("UnSupport Drm System :" + drmUuid);
        }
    }

    /**
     * Generates a PlayReady challenge by passing Action=GenerateLicChallenge and the WRM header
     * text as optional parameters to getKeyRequest. The header is looked up in this order: a
     * type-1 PlayReady record in the raw data; if the data is a PSSH box, the same lookup followed
     * by a WRMHEADER prefix match on its scheme-specific payload; otherwise a WRMHEADER prefix
     * match on the raw data. The request is queued as PR_KEY_REQUEST so the server reply is fed
     * back through processLicenseResponse.
     */
    private void postPlayReadyKeyRequest() {
        try {
            // Reuses the session opened by startSession and opens one only if none exists.
            if (sessionId == null) sessionId = drmSession.openSession();

            HashMap optionalKeyRequestParameters = new HashMap<>();
            if (keyRequestHeaders != null) {
                optionalKeyRequestParameters.putAll(keyRequestHeaders);
            }
            byte[] initData = psshData;
            String wrmHeader = extractPlayReadyUrl(initData);
            if (wrmHeader == null) {
                UUID drmSchemeUuid = PsshAtomUtil.parseUuid(initData);
                if (drmSchemeUuid != null) {
                    initData = PsshAtomUtil.parseSchemeSpecificData(initData, drmSchemeUuid);
                    wrmHeader = extractPlayReadyUrl(initData);
                    if (wrmHeader == null) {
                        wrmHeader = parseWrmHeader(initData);
                    }
                } else {
                    wrmHeader = parseWrmHeader(initData);
                }
            }
            optionalKeyRequestParameters.put("Header", wrmHeader);
            optionalKeyRequestParameters.put("Action", "GenerateLicChallenge");

            // When the PSSH box was unwrapped, the unwrapped payload is what goes into the scheme
            // data.
            List<SchemeData> schemeDatas = Collections.singletonList(
                    new SchemeData(drmUuid, MimeTypes.VIDEO_MP4, initData)
            );

            KeyRequest request = drmSession.getKeyRequest(sessionId,schemeDatas,2, optionalKeyRequestParameters);
            drmHandler.obtainMessage(PR_KEY_REQUEST, request).sendToTarget();
            if (qoeManager != null) {
                qoeManager.getQoEData().setKeyResponseBytes(request.getData());
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onRequestError(-2023, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                onRequestError(-2023, e);
            }
        }
    }

    /**
     * Fills psshList from the parser's "psshList" metadata entry when present; otherwise it uses
     * the manifest's DRM init data, keeping only values whose key equals this manager's UUID
     * string. For example, a map {widevine-uuid: A, playready-uuid: B} with the PlayReady UUID
     * yields [B]. It reports -1004 when no parser can be created and -1007 when the map is empty
     * or nothing matches. On success psshIndex restarts at 0.
     */
    private boolean loadPsshList() {
        metaDataParser = MetaDataParserFactory.create(context, contentUrl, playerConfig);
        if (metaDataParser == null) {
            reportError(-1004, new IOException("MetaDataParser Fail"));
            return false;
        }

        MetaData metaData = metaDataParser.getMetaData();
        if (metaData != null && metaData.containsKey("psshList")) {
            psshList = metaData.getStringArray("psshList");
        } else {
            Map<String,String> psshDataMap = metaDataParser.getManifestDrmInitData();
            if (psshDataMap == null || psshDataMap.size() <= 0) {
                reportError(-1007, new IOException("MetaDataParser Fail"));
                return false;
            }

            ArrayList<String> psshList = new ArrayList<>();
            for (String drmSchemeUuid : psshDataMap.keySet()) {
                if (drmUuid.toString().equals(drmSchemeUuid)) {
                    psshList.add(psshDataMap.get(drmSchemeUuid));
                }
            }

            this.psshList = psshList.toArray(new String[0]);
        }

        if (psshList != null && psshList.length > 0) {
            psshIndex = 0;
            psshData = null;
            return true;
        }

        reportError(-1007, new IOException("PSSH Data Load Fail"));
        return false;
    }

    /**
     * Sets the MediaDrm "origin" property to DRM_ORIGIN from the player config. It falls back to
     * the app package name when that value is empty or reading it throws IllegalStateException. An
     * IllegalStateException from the package name or from setPropertyString makes it return
     * without setting the property.
     */
    private void putOriginHeader(@NonNull ExoMediaDrm mediaDrm) {
        String origin;
        try {
            origin = playerConfig.getString("DRM_ORIGIN");
            if(TextUtils.isEmpty(origin)) origin = context.getPackageName();
        } catch (IllegalStateException e) {
            try {
                origin = context.getPackageName();
            } catch(IllegalStateException f) {
                return;
            }
        }
        try {
            mediaDrm.setPropertyString("origin", origin);
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Accepts the data only if it starts with "<WRMHEADER" encoded as UTF-16LE (20 bytes), then
     * decodes the whole array as UTF-16LE. Data shorter than the prefix, or with any mismatching
     * byte, gives null.
     */
    private String parseWrmHeader(byte[] wrmHeader) throws UnsupportedEncodingException {
        byte[] wrmHeaderPrefix = "<WRMHEADER".getBytes("UTF-16LE");
        if (wrmHeaderPrefix.length > wrmHeader.length) return null;
        for (int i=0;i<wrmHeaderPrefix.length;i++) {
            if (wrmHeaderPrefix[i] != wrmHeader[i]) return null;
        }

        String wrm = new String(wrmHeader, "UTF-16LE");
        return wrm;
    }

    /**
     * A NotProvisionedException closes the current session and provisions with restart, so a later
     * startSession(false) reopens one; any other exception ends acquisition through reportError.
     */
    private void onRequestError(int errorCode, Exception e) {
        boolean provisioningError = e instanceof NotProvisionedException;
        if (provisioningError) {
            if (sessionId != null) {
                if (drmSession != null) {
                    drmSession.closeSession(sessionId);
                }
                sessionId = null;
            }
            requestProvision(true);
        } else {
            reportError(errorCode, e);
        }
    }

    /**
     * Queues the device provisioning request on drmHandler, carrying restart as arg1 (1 or 0). The
     * pending flag stops a second round from being queued while one is outstanding. If the DRM
     * cannot build the request, the IllegalStateException is sent as PROVISION_ERROR_REQUEST, so
     * it is rethrown on the handler thread and reported there as -2025.
     */
    private void requestProvision(boolean restart) {
        if (requestPending) return;
        try {
            requestPending = true;
            ProvisionRequest request = drmSession.getProvisionRequest();
            drmHandler.obtainMessage(PROVISION_REQUEST, restart ? 1 : 0, 0, request)
                    .sendToTarget();
        } catch (IllegalStateException e) {
            requestPending = false;
            drmHandler.obtainMessage(PROVISION_ERROR_REQUEST, e).sendToTarget();
        }
    }

    private void configureWidevineSession(@NonNull ExoMediaDrm mediaDrm) {
    }

    /**
     * Feeds the server response to the DRM session; a null body, a failure or a missing key set id
     * ends acquisition with -2024. On success the key set id is stored with the content URL and
     * the current PSSH data, and onLicenseAcquired moves on to the next entry or finishes.
     */
    private void provideKeyResponse(Object request, HttpResponse httpResponse) {
        if (request == null) {
            onLicenseError(-2024, new IOException("License Download Fail"), httpResponse);
            return;
        }

        byte[] keySetId;
        try {
            keySetId = drmSession.provideKeyResponse(sessionId, (byte[]) request);
        } catch (Exception e) {
            IbisDrmSession.KeyResponseException keyResponseException = new IbisDrmSession.KeyResponseException(e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onLicenseError(-2024, DrmMetricsUtil.convertException(drmSession.getMetrics(), keyResponseException), httpResponse);
            } else {
                onLicenseError(-2024, keyResponseException, httpResponse);
            }
            return;
        }
        if (keySetId == null) {
            onLicenseError(-2024, new MediaDrmException("KeySetId get Fail"), httpResponse);
            return;
        }
        licenseStore.storeLicense(contentUrl, psshData, keySetId);
        onLicenseAcquired(httpResponse);
    }

    /**
     * Creates and opens a DRM session, then posts the key request. restart is true when called
     * from run or onLicenseAcquired and false after a provisioning round. A
     * NotProvisionedException with restart true triggers provisioning; with restart false it does
     * so only under the provisionRetried rule, otherwise acquisition fails with -2000. Other
     * failures also end with -2000.
     */
    private void startSession(boolean restart) {
        try {
            prepareRequest();
            sessionId = drmSession.openSession();
        } catch (NotProvisionedException e) {
            if (!restart && !provisionRetried) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    onLicenseError(-2000, DrmMetricsUtil.convertException(drmSession.getMetrics(), e), null);
                } else {
                    onLicenseError(-2000, e, null);
                }
                return;
            }
            if (provisionRetried) {
                provisionRetried = false;
            } else {
                // allow one more provisioning round when the reported system id is Integer.MAX_VALUE
                String systemId = drmSession.getPropertyString("systemId");
                // Trace for a systemId of "2147483647": the first failure sets provisionRetried
                // and provisions. The next startSession(false) failure clears the flag and
                // provisions again, and a third failure has restart false and the flag clear, so
                // it ends with -2000. A non-numeric systemId leaves the flag as it was.
                Pattern pattern = Pattern.compile("([+-]?\\d+)");
                if (systemId != null && pattern.matcher(systemId).matches()) {
                    provisionRetried = Integer.parseInt(systemId) == Integer.MAX_VALUE;
                }
            }
            requestProvision(true);
            return;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onLicenseError(-2000, DrmMetricsUtil.convertException(drmSession.getMetrics(), e), null);
            } else {
                onLicenseError(-2000, e, null);
            }
            return;
        } catch (Throwable e) {
            onLicenseError(-2000, new Exception(e), null);
        }
        postKeyRequest();
    }

    /**
     * Extracts the license URL from PlayReady init data when neither the caller nor the key
     * request supplies one. Any PSSH box is unwrapped, the XML is parsed as UTF-16LE starting 10
     * bytes in, and the text of the first LA_URL element is returned. Parse or IO errors are
     * logged and give null, as does a document without LA_URL.
     */
    private String parseLaUrl() {
        try {
            byte[] initData = psshData;
            UUID drmSchemeUuid = PsshAtomUtil.parseUuid(initData);
            if (drmSchemeUuid != null) {
                initData = PsshAtomUtil.parseSchemeSpecificData(psshData, drmSchemeUuid);
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(initData, 10, initData.length - 10), "UTF-16LE");
            boolean inPlayReadyHeader = false;
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equals("LA_URL")) {
                            inPlayReadyHeader = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (inPlayReadyHeader) {
                            return parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            MediaLog.w("AcquireLicenseManager", "XML format error during parsing pssh: " + e, e);
        } catch (IOException e) {
            MediaLog.w("AcquireLicenseManager", "IO error during parsing pssh: " + e, e);
        }
        return null;
    }

    /**
     * Base64-decodes the entry at psshIndex, or returns null past the end of the list. Below API
     * 21 with Widevine, and on devices AmazonQuirks reports as Amazon with PlayReady, the PSSH box
     * is reduced to its scheme-specific payload; if that parse yields null, the full box is kept.
     */
    private byte[] loadPssh() {
        byte[] initData;
        if (psshList.length <= psshIndex) return null;
        initData = Base64.decode(psshList[psshIndex], Base64.DEFAULT);

        boolean bMp4IsoFormat = false;
        if (Util.SDK_INT < 21 && drmUuid.equals(C.WIDEVINE_UUID)) {
            bMp4IsoFormat = true;
        }
        if (AmazonQuirks.isAmazonDevice() && drmUuid.equals(C.PLAYREADY_UUID)) {
            bMp4IsoFormat = true;
        }
        if (bMp4IsoFormat) {
            byte[] initDataNew = PsshAtomUtil.parseSchemeSpecificData(initData, drmUuid);
            if (initDataNew != null) {
                initData = initDataNew;
            }
        }
        return initData;
    }

    /**
     * Reads two bytes as an unsigned little-endian value; bytes {0x34, 0x12} at index give 0x1234
     * = 4660.
     */
    private int readLittleEndianShort(byte[] source, int index) {
        return (source[index+1]&0xff)<<8 | (source[index] & 0xff);
    }

    /**
     * Scans the data after its 6-byte header as records of a 2-byte type, a 2-byte length and a
     * payload of that length, all little-endian. The first type-1 record whose payload fits in the
     * array is returned decoded as UTF-16LE; a length below 4 or running out of records gives
     * null. Example: bytes 01 00 08 00 at offset 6, followed by 8 payload bytes, give a
     * 4-character string from offsets 10 to 17.
     */
    private String extractPlayReadyUrl(byte[] wrm) {
        String sLAURL = null;
        if (wrm != null) {
            long rightsManagementHeaderLength = 6;

            int maxPlayReadyRecords = 0;

            int playReadyRecordLength = 0;
            int playReadyRecordType = 0;
            long wrmParsePos = rightsManagementHeaderLength;

            // Scan the PlayReady records for record type 1
            while (wrmParsePos <= wrm.length - 4) {
                playReadyRecordType = readLittleEndianShort(wrm, (int)wrmParsePos);
                playReadyRecordLength = readLittleEndianShort(wrm,(int)wrmParsePos+2);
                if (playReadyRecordLength < 4) {
                    MediaLog.e("AcquireLicenseManager", "PlayReady record is too small");
                    return sLAURL;
                }
                wrmParsePos += 4;
                if (playReadyRecordType == 1 && wrmParsePos + playReadyRecordLength <= wrm.length) {
                    try {
                        String LAURL = new String(wrm, (int) wrmParsePos, playReadyRecordLength, "UTF-16LE");
                        return LAURL;
                    } catch (UnsupportedEncodingException e) {
                        return sLAURL;
                    }
                }
                wrmParsePos += playReadyRecordLength;
                maxPlayReadyRecords--;
                if (maxPlayReadyRecords == 0) {
                    MediaLog.d("AcquireLicenseManager", "No more playready records");
                    return sLAURL;
                }
            }
        }
        return sLAURL;
    }

    private void reportError(int errorCode, Exception e) {
        onLicenseError(errorCode, e, null);
    }

    /**
     * While entries remain, it closes the session, advances psshIndex and starts a new session, so
     * each PSSH entry gets its own session and stored license; with three entries, startSession
     * runs twice more before the final branch. The final branch mirrors onLicenseError with code 0
     * and no exception: restore the scheme, notify the listener, post releaseResources, and close
     * out QoE and the plugin session.
     */
    private void onLicenseAcquired(HttpResponse httpResponse) {
        if ((psshIndex + 1) < psshList.length) {
            if (sessionId != null) {
                if (drmSession != null) {
                    drmSession.closeSession(sessionId);
                }
                sessionId = null;
            }
            psshIndex++;
            startSession(true);
            return;
        }

        // restore the DRM scheme that was set before this request
        if (savedDrmScheme == null) savedDrmScheme = "";
        AppConfig.getInstance().set("player.supportedMediaDrmScheme", savedDrmScheme);
        if (licenseListener != null) {
            licenseListener.onLicenseAcquired(0, httpResponse, null);
        }
        if (callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            });
        }
        callbackHandler = null;
        if (qoeManager != null) {
            qoeManager.getQoEData().setHttpStatus(0, (String) null);
            if (httpResponse != null) {
                qoeManager.getQoEData().setKeyResponseBase64(httpResponse.body);
            }
            qoeManager.getQoEData().setDrm(drmUuid, licenseUrl, true);
            qoeManager.requestLicenseAcquired();
            qoeManager.release();
        }
        qoeManager = null;
        if (plugin != null) {
            try {
                ((PluginAdapter) plugin).getNativePlugin().closeSession();
                plugin = null;
            } catch (PluginException e) {
                MediaLog.e("AcquireLicenseManager", "on error jsPlugin closeSession failed: " + e);
            }
        }
    }

    /**
     * Second PlayReady step: the server response is decoded as UTF-8 and handed back through
     * getKeyRequest with Action=ProcessLicResponse and the response in Data. The returned request
     * is not used, and no key set id is stored here. NotProvisionedException goes through
     * onRequestError; other failures and a null body end with -2024.
     */
    private void processLicenseResponse(Object request, HttpResponse httpResponse) {
        if (request == null) {
            onLicenseError(-2024, new IOException("License Download Fail"), httpResponse);
            return;
        }

        try {
            HashMap optionalKeyRequestParameters = new HashMap<>();
            if (keyRequestHeaders != null) {
                optionalKeyRequestParameters.putAll(keyRequestHeaders);
            }
            optionalKeyRequestParameters.put("Action", "ProcessLicResponse");

            String sRequestData = new String((byte[]) request, Charset.forName("UTF-8"));
            optionalKeyRequestParameters.put("Data", sRequestData);
            List<SchemeData> schemeDatas = Collections.singletonList(
                    new SchemeData(drmUuid, MimeTypes.VIDEO_MP4, psshData)
            );

            drmSession.getKeyRequest(sessionId, schemeDatas, 2, optionalKeyRequestParameters);
            onLicenseAcquired(httpResponse);
        } catch (NotProvisionedException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onRequestError(-100871, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                onRequestError(-100871, e);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onLicenseError(-2024, DrmMetricsUtil.convertException(drmSession.getMetrics(), e), httpResponse);
            } else {
                onLicenseError(-2024, e, httpResponse);
            }
        }
    }

    /**
     * For Widevine, the request bytes as a string are appended to the default URL as the
     * signedRequest parameter and the POST body is empty. Other schemes POST the request data to
     * the default URL unchanged.
     */
    private byte[] executeProvisionRequest(UUID uuid, ProvisionRequest request)
            throws IOException {
        String url = request.getDefaultUrl();
        byte[] data = request.getData();
        // The provisioning request carries no headers of its own.
        Map<String, String> properties = null;
        if (uuid.equals(C.WIDEVINE_UUID)) {
            String SIGNED_REQUEST = new String(request.getData());
            url = request.getDefaultUrl() + "&signedRequest=" + SIGNED_REQUEST;
            data = new byte[0];
        }
        return executeHttpPost(url, data, properties);
    }

    /**
     * Wraps each single-valued property as a one-element list and POSTs through LicenseHttpClient.
     * An unsuccessful response is raised as InvalidResponseCodeException carrying status, headers,
     * body and a DataSpec describing the request; LicenseHandler then ends acquisition with -2024.
     */
    private byte[] executeHttpPost(String url, byte[] data, Map<String, String> requestProperties)
            throws IOException {
        HashMap postRequestProperties = new HashMap<String, List<String>>(){{
            if (requestProperties != null) {
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    put(entry.getKey(), Collections.singletonList(entry.getValue()));
                }
            }
        }};

        LicenseHttpClient drmCallback = new LicenseHttpClient();
        LicenseHttpClient.Response drmCallbackResponse = drmCallback.post(
                url, postRequestProperties, data);
        if (!drmCallbackResponse.isSuccessful()) {
            // POST request, position 0, unset length, gzip allowed
            DataSpec dataSpec = new DataSpec(Uri.parse(url)).buildUpon()
                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .setHttpBody(data)
                    .setUriPositionOffset(0L)
                    .setPosition(0L)
                    .setLength(-1L)
                    .setHttpRequestHeaders(postRequestProperties)
                    .setKey(null)
                    .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                    .build();
            throw new HttpDataSource.InvalidResponseCodeException(drmCallbackResponse.status, null, null, drmCallbackResponse.headers, dataSpec, drmCallbackResponse.body);
        }
        return drmCallbackResponse.body;
    }

    /**
     * Copies the shared headers and resolves the license URL: the caller's value, then the key
     * request's server URL, then for PlayReady the LA_URL in the PSSH data. It throws IOException
     * when none is found, and keeps the resolved URL in licenseUrl for later entries. Content-Type
     * defaults to application/octet-stream only when unset, so PlayReady keeps its XML type. The
     * response is returned whatever its status, and LicenseHandler checks it.
     */
    private HttpResponse executeLicenseRequest(UUID uuid, KeyRequest request)
            throws IOException {
        HashMap<String, List<String>> headers = new HashMap<>();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        if (licenseUrl == null) {
            licenseUrl = request.getLicenseServerUrl();
        }

        if (TextUtils.isEmpty(licenseUrl) && drmUuid.equals(C.PLAYREADY_UUID)) {
            licenseUrl = parseLaUrl();
        }

        if (TextUtils.isEmpty(licenseUrl)) {
            throw new IOException("License server URL is null");
        }

        if (!headers.containsKey("Content-Type")) {
            LicenseHttpClient.addHeader(headers, "Content-Type", "application/octet-stream");
        }
        LicenseHttpClient drmCallback = new LicenseHttpClient(1);
        LicenseHttpClient.Response drmCallbackResponse = drmCallback.post(licenseUrl, headers, request.getData());
        HttpResponse httpResponse = new HttpResponse(drmCallbackResponse.status, drmCallbackResponse.headers, drmCallbackResponse.body);
        return httpResponse;
    }

    /**
     * Installs the provisioning response, then either restarts the whole session with
     * startSession(false) or, when restart is false, only re-posts the key request.
     * DeniedByServerException ends acquisition with -2026; other exceptions propagate to
     * LicenseHandler.
     */
    private void provideProvisionResponse(boolean restart, Object request) {
        requestPending = false;
        try {
            drmSession.provideProvisionResponse((byte[]) request);
            if (restart) {
                startSession(false);
            } else {
                postKeyRequest();
            }
        } catch (DeniedByServerException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                reportError(-2026, DrmMetricsUtil.convertException(drmSession.getMetrics(), e));
            } else {
                reportError(-2026, e);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class LicenseHandler extends Handler {
        public LicenseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HttpResponse httpResponse = null;

            try {
                switch (msg.what) {
                    case PROVISION_REQUEST:
                        MediaLog.i("AcquireLicenseManager", "provision request");
                        byte[] response = executeProvisionRequest(drmUuid, (ProvisionRequest) msg.obj);
                        provideProvisionResponse(msg.arg1 == 1, response);
                        break;

                    case KEY_REQUEST:
                    case PR_KEY_REQUEST:
                        MediaLog.i("AcquireLicenseManager", "key request");
                        httpResponse = executeLicenseRequest(drmUuid, (KeyRequest) msg.obj);
                        // Integer division by 100 picks the status class: 200 and 204 give 2 and
                        // pass, while 302 gives 3 and 401 gives 4.
                        if ((httpResponse.statusCode / 100) != 2) {
                            boolean renewalLogic = false;
                            if(httpResponse.body != null) {
                                String bodyText = new String(httpResponse.body);
                                if (httpResponse.statusCode == 401 && bodyText.contains("106")) {
                                    if (bodyText.contains("INVALID_LICENSE_CHALLENGE")) {
                                        renewalLogic = true;
                                    }
                                }
                            }
                            if (renewalLogic && !invalidChallengeRetried) {
                                invalidChallengeRetried = true;
                                // The session is closed so that provisioning with restart reopens
                                // one before a fresh challenge is built.
                                if (sessionId != null) {
                                    if (drmSession != null) {
                                        drmSession.closeSession(sessionId);
                                    }
                                    sessionId = null;
                                }
                                requestProvision(true);
                            } else {
                                throw new IOException("HTTP " + httpResponse.statusCode);
                            }
                        } else {
                            if (msg.what == KEY_REQUEST) {
                                provideKeyResponse(httpResponse.body, httpResponse);
                            } else {
                                processLicenseResponse(httpResponse.body, httpResponse);
                            }
                        }
                        break;

                    // These codes carry an exception created elsewhere, so it is reported through
                    // the same catch blocks on this thread.
                    case KEY_ERROR_REQUEST:
                        throw (Exception) msg.obj;

                    case PROVISION_ERROR_REQUEST:
                        throw (IllegalStateException) msg.obj;

                    default:
                        throw new RuntimeException();
                }
            } catch (IllegalStateException e) {
                MediaLog.i("AcquireLicenseManager", "exception in handling drm message (" + msg.what + "), " + e, e);
                onLicenseError(-2025, e, httpResponse);
            } catch (Exception e) {
                MediaLog.i("AcquireLicenseManager", "exception in handling drm message (" + msg.what + "), " + e, e);
                onLicenseError(-2024, e, httpResponse);
            }
        }
    }
}
