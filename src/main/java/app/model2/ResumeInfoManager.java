/*
 * Stores resume positions and per-content settings in a local database reached through two table
 * Uris, and reports playback progress to a remote service. startPlayback checks a MediaRequest and
 * takes one of two paths. On the first, it tells the callback at once that playback is available.
 * On the second, it sends a first request through sendResumeInfoRequest on a single-thread
 * executor and starts a keep-alive Timer. updateResumePoint then either passes the current
 * position to background task threads or, for items with no ids, writes the resumepoint table
 * directly, and stopPlayback resets the session fields. Every database helper returns a failure
 * value until initDatabase opens the file, and setCallback stores nothing before that, so
 * initDatabase, then setCallback, must come before startPlayback.
 */
package app.model2;

import app.database.ResumeDatabase;
import app.logging.Logger;
import app.network.EventListener;
import app.network.PostTask;
import app.network.ServiceRequestTask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ResumeInfoManager {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Supplies the internal and external files directories used to turn paths into relative ones,
     * and in stopPlayback also serves as the lock held while statusProvider is cleared.
     */
    Context context;
    /**
     * Built in the constructor but only usable after initDatabase opens it; every table read and
     * write below goes through it via the four record helpers.
     */
    private ResumeDatabase database;
    /**
     * Stays null unless setCallback runs after initialization; startPlayback throws when it is
     * null, and onSuccess/onError are called from the executor thread or from a fresh thread,
     * never from the caller's thread.
     */
    private DownloadCallback callback = null;
    /**
     * Set only by initDatabase from the result of opening the database; while false every record
     * helper returns its failure value and the public methods return early.
     */
    private boolean initialized;
    /**
     * True from the moment a playback session is accepted until stopPlayback clears it;
     * startPlayback refuses to start again while it is true, and updateResumePoint and
     * stopPlayback refuse to act while it is false.
     */
    private boolean playing;
    /**
     * Set by startPlayback and sent as the "type" field of each service request, including those
     * built by the background tasks from a copy taken in updateResumePoint.
     */
    String playbackType = "";
    /**
     * -1 means no session; startPlayback sets it to 0 and stopPlayback puts it back to -1.
     * updateResumePoint copies it into the task it starts.
     */
    private int sendMode = -1;
    /**
     * Only reset to -1 by stopPlayback in the code shown; its value is copied into the background
     * tasks that updateResumePoint starts.
     */
    private int resumeState;
    /**
     * -1 means no time recorded. startPlayback stamps it when multi-device state is off, and a
     * service response numbered "0" stamps it again. stopPlayback sets it back to -1.
     */
    private long lastUpdate = -1;
    /**
     * Source of the current playback position read in updateResumePoint; cleared under the context
     * lock by stopPlayback.
     */
    PlaybackStatusProvider statusProvider = null;
    /**
     * Non-null only while keep-alive requests are scheduled; both the response handler and
     * stopPlayback cancel and null it while holding this object's lock, so only one of them
     * cancels a given Timer.
     */
    Timer mTimerKeepAlive = null;
    /**
     * The request of the running session; stopPlayback, updateResumePoint and the response handler
     * compare incoming requests with it by service and content id, or by uri when there are no
     * ids.
     */
    MediaRequest currentInfo = null;
    HashMap<String, String> extraHeaders = null;
    /**
     * Eight-digit zero-padded counter sent as the request "number"; it starts at "00000000", is
     * reset when keep-alive starts, and is passed through Logger.nextNumber on every accepted
     * updateResumePoint call.
     */
    String sequenceId = String.format(Locale.US, "%08d", Integer.valueOf(0));
    /**
     * Set when a service response for the current item carries quit_send_flag 1; while set,
     * updateResumePoint returns before reading the position or starting a task, and stopPlayback
     * clears it.
     */
    private boolean mQuitFlag = false;
    /**
     * When non-null, the response handler calls seekTo on it for responses numbered "2" that match
     * the conditions checked there.
     */
    private PostTask mQuitSendReceiver = null;

    /**
     * Result of resolveMountInfo. mountType is 0 for streaming or empty uris, 1 for the internal
     * files directory, 2 for the external files directory and 3 for anything else. basePath is set
     * only for types 1 and 2, and relativePath is what the database stores in its uri column.
     */
    private final class MountedUri {
        public int mountType;
        public String relativePath;
        public String basePath;

        MountedUri() {
        }
    }

    /**
     * A single thread runs the service requests, so they go out one at a time in the order
     * sendResumeInfoRequest submits them.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Rejects a null activity. The database object is created here but not opened, so the manager
     * stays uninitialized until initDatabase succeeds.
     */
    public ResumeInfoManager(FragmentActivity context) {
        new ArrayList<>();
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        this.database = new ResumeDatabase(context);
        this.initialized = false;
    }

    /**
     * Keeps any timestamp of 0 or more and replaces a negative one with Logger.now(); for example
     * -1 becomes the current time, so a stored resume_point_lastupdate is never negative.
     */
    private static long ensureValidTimestamp(long val) {
        if (val > -1) {
            return val;
        }
        Logger.warn("resumePointLastupdate is invalid value");
        return Logger.now();
    }

    static void sendPlaybackInformation(ResumeInfoManager manager, int sendMode, PlaybackState2 playbackState, HashMap headers, long lastUpdate, long time, int resumeState) {
        if (sendMode == 0 && playbackState.playState == 0) {
            Logger.debug("h", "don't send playback information");
        }
    }

    /**
     * Builds one request map from resumeInfo and hands it, with the headers, to a
     * ServiceRequestTask on the executor, so the caller returns before any network work. The
     * arguments map to request fields as follows: tid to "number", multiDeviceState to "info_type"
     * and bodyPlaybackState to "playback_state". resumePoint is not sent; the response handler
     * uses it only for seekTo.
     */
    final void sendResumeInfoRequest(final MediaRequest resumeInfo, String type, String tid, final HashMap<String, String> headers, final int multiDeviceState, final int bodyPlaybackState, final long resumePoint) {
        int mountType;
        MountedUri mountInfo = resolveMountInfo(resumeInfo.uri);
        // Reduces the four mount types to two values for play_content_type: 0 for streaming or
        // empty uris and 1 for every other uri. For example an internal files path (type 1) and an
        // unmatched path (type 3) are both sent as 1.
        if (mountInfo.mountType == 0) {
            mountType = 0;
        } else {
            mountType = 1;
        }
        // The request list is built from a list holding only resumeInfo, so the loop below runs
        // once and the request carries tid as its number.
        ArrayList<HashMap<String, String>> requestlist = new ArrayList<>();
        ArrayList<MediaRequest> resumeInfolist = new ArrayList<>();
        resumeInfolist.add(resumeInfo);
        int loglevel = Logger.level;
        String number = tid;
        for (MediaRequest info : resumeInfolist) {
            HashMap<String, String> request = new HashMap<>();
            request.put("type", type);
            request.put("number", number);
            request.put("info_type", String.valueOf(multiDeviceState));
            request.put("version", "1.0.0");
            request.put("content_id", info.contentId);
            request.put("service_id", info.serviceId);
            request.put("play_content_type", String.valueOf(mountType));
            request.put("resume_point", String.valueOf(info.resumePoint));
            request.put("resume_point_lastupdate", String.valueOf(info.resumePointLastUpdate));
            request.put("playback_state", String.valueOf(bodyPlaybackState));
            request.put("resume_info_url", info.resumeInfoUrl);
            requestlist.add(request);
            number = Logger.nextNumber(number);
        }
        // The listener runs when the task reports back. It decides whether to notify the callback,
        // whether to stop keep-alive and what to write back to the database. Each of these depends
        // on the response's number and on its fields.
        executor.execute(new ServiceRequestTask(context, new EventListener() {
            @Override
            public final void onEvent(int type, ServiceStatus data, String number, long playtime) {
                // Checked before the connection result, so the seek can happen even when the
                // connection failed. It needs response number "2", body playback state 0, a
                // receiver and non-negative times on both sides. The first request from
                // startPlayback passes -1, so it never seeks.
                if (number.equals(String.valueOf(2)) && bodyPlaybackState == 0 && mQuitSendReceiver != null && resumePoint > -1 && playtime > -1) {
                    mQuitSendReceiver.seekTo(resumePoint, playtime);
                }
                // Any type other than 1 is treated as a failed connection, and the database is
                // left unchanged.
                if (type != 1) {
                    Logger.error("h", "Connection failed");
                    return;
                }
                // A response numbered "0" records the current time even when its status later
                // turns out to be a failure.
                if (number.equals(String.valueOf(0))) {
                    lastUpdate = Logger.now();
                }
                Logger.debug("h", String.format("response = %s", data != null ? data.toString() : null));
                // A null body or a non-zero status ends handling here, so the callback is not
                // notified and neither table is written.
                if (data == null || data.status != 0) {
                    Logger.error("h", "mResumeInfoResponse.status is failed");
                    return;
                }
                // Only a response numbered "0" with playbackAvailable 1 reports success.
                // playbackAvailable 0 with any number, or number "0" with any other value, reports
                // an error and stops keep-alive. For example, number "0" with value 2 gives
                // onError, and number "5" with value 1 gives neither.
                if (data.playbackAvailable == 1 && number.equals(String.valueOf(0))) {
                    Logger.debug("h", String.format("onPlaybackAvailable(%s)", currentInfo != null ? currentInfo.toString() : null));
                    ResumeInfoManager.this.callback.onSuccess();
                } else if (data.playbackAvailable == 0 || number.equals(String.valueOf(0))) {
                    Logger.debug("h", String.format("onPlaybackUnavailable(%s)", currentInfo != null ? currentInfo.toString() : null));
                    ResumeInfoManager.this.callback.onError();
                    // Takes the same lock as stopPlayback so the Timer is cancelled and cleared at
                    // most once.
                    synchronized (ResumeInfoManager.this) {
                        if (mTimerKeepAlive != null) {
                            Logger.debug("h", "Keep-Alive cancel");
                            mTimerKeepAlive.cancel();
                            mTimerKeepAlive = null;
                        }
                    }
                }
                // When the request said multi-device was on but the service says off, the stored
                // multidevice_state becomes 0. A later updateResumePoint reads that 0 through
                // getResumeInfo and starts MultiDeviceOffTask instead.
                if (resumeInfo.multiDeviceState == 1 && data.multiDeviceState == 0) {
                    Logger.warn("multidevice_state is OFF");
                    if (!ResumeInfoManager.this.updateColumn(3, 0, resumeInfo.serviceId, resumeInfo.contentId, resumeInfo.uri)) {
                        Logger.error("h", "multidevice_state update failed");
                    }
                }
                // The quit flag is honoured only when the response is for the item still playing.
                // It blocks further updateResumePoint sends and stops keep-alive until
                // stopPlayback clears the flag.
                if (ResumeInfoManager.this.currentInfo.serviceId.equals(resumeInfo.serviceId) && ResumeInfoManager.this.currentInfo.contentId.equals(resumeInfo.contentId) && data.quitSendFlag == 1) {
                    Logger.warn("quit_send_flag is ON");
                    ResumeInfoManager.this.mQuitFlag = true;
                    synchronized (ResumeInfoManager.this) {
                        if (ResumeInfoManager.this.mTimerKeepAlive != null) {
                            Logger.debug("h", "Keep-Alive cancel");
                            ResumeInfoManager.this.mTimerKeepAlive.cancel();
                            ResumeInfoManager.this.mTimerKeepAlive = null;
                        }
                    }
                }
                // Every response that passes the status check writes the sent resume point back
                // through updateColumn code 5, which also sets resume_point_lastupdate to the
                // current time.
                if (!ResumeInfoManager.this.updateColumn(5, resumeInfo.resumePoint, resumeInfo.serviceId, resumeInfo.contentId, resumeInfo.uri)) {
                    Logger.error("h", "resume_point update failed");
                }
            }
        }, headers, requestlist));
    }

    /**
     * The order of the checks matters: streaming prefixes first, then the internal files
     * directory, then the external one. For example, with files directory "/x/files", the uri
     * "/x/files/v/a.mp4" gives type 1, base "/x/files" and relative path "v/a.mp4".
     */
    private MountedUri resolveMountInfo(String uri) {
        MountedUri mountInfo = new MountedUri();
        // An empty or null uri is stored as an empty relative path with type 0. loadResumeInfo
        // looks for exactly that pair to find a record saved without a file.
        if (TextUtils.isEmpty(uri)) {
            Logger.error("h", "uri is null or empty");
            mountInfo.basePath = null;
            mountInfo.mountType = 0;
            mountInfo.relativePath = "";
            return mountInfo;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            mountInfo.basePath = null;
            mountInfo.mountType = 0;
        } else if (uri.startsWith(context.getFilesDir().getPath())) {
            mountInfo.basePath = context.getFilesDir().getPath();
            mountInfo.mountType = 1;
        } else if (uri.startsWith(String.valueOf(context.getExternalFilesDir(null)))) {
            mountInfo.basePath = String.valueOf(context.getExternalFilesDir(null));
            mountInfo.mountType = 2;
        } else {
            mountInfo.basePath = null;
            mountInfo.mountType = 3;
        }
        if (mountInfo.basePath != null) {
            // Splitting on the base path plus separator leaves an empty first element and the rest
            // of the path second; for example "/x/files/v/a.mp4" splits into "" and "v/a.mp4".
            mountInfo.relativePath = uri.split(mountInfo.basePath + File.separator)[1];
        } else {
            mountInfo.relativePath = uri;
        }
        return mountInfo;
    }

    /**
     * Reverses resolveMountInfo for stored rows. For types 1 and 2 it joins the directory and the
     * stored path, for example (1, "v/a.mp4") gives "/x/files/v/a.mp4". Types 0 and 3 already hold
     * the whole uri, and any other type returns null.
     */
    private String buildFullUri(int mountInfo, String uri) {
        String fullUri;
        if (uri == null) {
            Logger.error("h", "uri is null");
            return null;
        }
        switch (mountInfo) {
            case 0:
                fullUri = uri;
                break;
            case 1:
                fullUri = context.getFilesDir().getPath() + File.separator + uri;
                break;
            case 2:
                fullUri = context.getExternalFilesDir(null) + File.separator + uri;
                break;
            case 3:
                fullUri = uri;
                break;
            default:
                Logger.error("h", "mountInfo is invalid value");
                return null;
        }
        return fullUri;
    }

    /**
     * Starts a session for one item. The item has no keep-alive when it lacks ids, multi-device, a
     * usable resume_info_url or a positive keep-alive interval; otherwise it gets a first service
     * request and a repeating keep-alive Timer. In both cases currentInfo and playing end up set
     * when the method accepts the request.
     */
    public final void startPlayback(final MediaRequest resumeInfo, HashMap<String, String> extraHeader, final PlaybackStatusProvider playbackStatusProvider) {
        Locale locale = Locale.US;
        Object[] formatArgs = new Object[6];
        formatArgs[0] = resumeInfo.toString();
        formatArgs[1] = "MEDIAPLAYER_RESUMEINFO";
        formatArgs[2] = Integer.valueOf(0);
        formatArgs[3] = Boolean.TRUE;
        formatArgs[4] = extraHeader.toString();
        formatArgs[5] = playbackStatusProvider;
        Logger.logEntry("h", String.format(locale, "resumeInfo = %s, type = %s, sendMode = %d, playbackType = %s, extraHeader = %s, method = %s", formatArgs));
        boolean sendNow = true;
        // This check runs before any other and throws instead of returning, and startPlayback does
        // not check initialized itself, so setCallback after initDatabase is what makes a session
        // possible.
        if (this.callback == null) {
            throw new IllegalStateException("Do not have CallbackListener");
        } else if (this.playing) {
            Logger.error("h", "startPlayback is Running");
            Logger.logReturn("h", "false");
        } else if (TextUtils.isEmpty(resumeInfo.uri) && (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId))) {
            Logger.error("h", "resumeInfo.service_id and resumeInfo.content_id, resumeInfo.uri is null or empty");
            Logger.logReturn("h", "false");
        } else {
            // sendMode is set to 0 here, just before the switch below reads it, so case 0 is the
            // branch taken from this method.
            this.currentInfo = null;
            this.statusProvider = playbackStatusProvider;
            this.extraHeaders = extraHeader;
            this.playbackType = "MEDIAPLAYER_RESUMEINFO";
            this.sendMode = 0;
            // All three checks run before the decision, so every reason to stay local is logged;
            // any one of them sends the item down the local-only path with no request and no
            // Timer.
            if (!TextUtils.isEmpty(resumeInfo.serviceId) && !TextUtils.isEmpty(resumeInfo.contentId)) {
                if (resumeInfo.multiDeviceState == 0) {
                    this.lastUpdate = Logger.now();
                    Logger.error("h", "resumeInfo.multidevice_state is OFF");
                    sendNow = false;
                }
                if (TextUtils.isEmpty(resumeInfo.resumeInfoUrl)) {
                    Logger.error("h", "resumeInfo.resume_info_url is null or empty");
                    sendNow = false;
                }
                if (resumeInfo.isResumeUrlExpired()) {
                    Logger.error("h", "It has expired of resume_info_url");
                    sendNow = false;
                }
                if (!sendNow) {
                    notifyPlaybackAvailable(resumeInfo);
                    Logger.logReturn("h", "true");
                    return;
                }
                switch (this.sendMode) {
                    case 0:
                        // keep_alive_interval is in minutes; zero or less means no keep-alive, so
                        // the item is treated as local-only.
                        if (resumeInfo.keepAliveInterval <= 0) {
                            Logger.error("h", " Set keep_alive_interval is not yet");
                            notifyPlaybackAvailable(resumeInfo);
                            Logger.logReturn("h", "true");
                            return;
                        }
                        // currentInfo is set before the first request so the response handler can
                        // compare it. The first request uses info_type 0, playback_state 3 and
                        // resume point -1, with the sequence restarted at "00000000".
                        this.currentInfo = resumeInfo;
                        this.mTimerKeepAlive = new Timer();
                        this.sequenceId = String.format(Locale.US, "%08d", 0);
                        sendResumeInfoRequest(this.currentInfo, this.playbackType, this.sequenceId, this.extraHeaders, 0, 3, -1);
                        // The long cast comes before the multiplication so large minute values do
                        // not overflow int; for example 5 minutes gives 300000 ms, and the Timer
                        // first fires after one full interval, then repeats at that interval.
                        final long keepAliveResumePointInterval = ((long) resumeInfo.keepAliveInterval) * 60 * 1000;
                        Logger.debug("h", "Keep-Alive start");
                        this.mTimerKeepAlive.schedule(new KeepAliveTask(this), keepAliveResumePointInterval, keepAliveResumePointInterval);
                        this.playing = true;
                        Logger.logReturn("h", "true");
                        return;
                    case 1:
                        notifyPlaybackAvailable(resumeInfo);
                        Logger.logReturn("h", "true");
                        return;
                    default:
                        Logger.error("h", "sendMode is invalid value");
                        Logger.logReturn("h", "false");
                        return;
                }
            } else {
                // Uri-only items never contact the service and never start a Timer, so
                // stopPlayback has no Timer to cancel for them.
                notifyPlaybackAvailable(resumeInfo);
                Logger.logReturn("h", "true");
            }
        }
    }

    /**
     * The callback runs on a new thread, so onSuccess may run before or after currentInfo and
     * playing are assigned on the calling thread; the log inside reads whatever currentInfo holds
     * at that moment.
     */
    private void notifyPlaybackAvailable(final MediaRequest resumeInfo) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                Logger.debug("h", String.format("onPlaybackAvailable(%s)", currentInfo != null ? currentInfo.toString() : null));
                ResumeInfoManager.this.callback.onSuccess();
            }
        }).start();
        this.currentInfo = resumeInfo;
        this.playing = true;
    }

    /**
     * Ends the session only for the item currently playing, matched by ids when the request has
     * both, otherwise by uri. currentInfo is kept, but playing false makes updateResumePoint
     * refuse further updates.
     */
    public final void stopPlayback(MediaRequest resumeInfo) {
        Logger.logEntry("h", String.format("resumeInfo = %s", resumeInfo.toString()));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "false");
        } else if (TextUtils.isEmpty(resumeInfo.uri) && (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId))) {
            Logger.error("h", "resumeInfo.service_id and resumeInfo.content_id, resumeInfo.uri is null or empty");
            Logger.logReturn("h", "false");
        } else if (!this.playing) {
            Logger.error("h", "startPlayback is not yet run");
            Logger.logReturn("h", "false");
        } else if (!TextUtils.isEmpty(resumeInfo.serviceId) && !TextUtils.isEmpty(resumeInfo.contentId)) {
            if (!this.currentInfo.serviceId.equals(resumeInfo.serviceId) || !this.currentInfo.contentId.equals(resumeInfo.contentId)) {
                Logger.error("h", "resumeInfo is not playing now");
                Logger.logReturn("h", "false");
                return;
            }
            // Holds the same lock as the response handler so the Timer is cancelled and cleared
            // once.
            synchronized (this) {
                if (this.mTimerKeepAlive != null) {
                    this.mTimerKeepAlive.cancel();
                    this.mTimerKeepAlive = null;
                }
            }
            // statusProvider is cleared under the context lock; the keep-alive Timer is not
            // touched on this branch.
            synchronized (this.context) {
                this.statusProvider = null;
            }
            this.playing = false;
            this.mQuitFlag = false;
            this.sendMode = -1;
            this.resumeState = -1;
            this.lastUpdate = -1;
            Logger.logReturn("h", "true");
        } else if (this.currentInfo.uri.equals(resumeInfo.uri)) {
            synchronized (this.context) {
                this.statusProvider = null;
            }
            this.playing = false;
            this.mQuitFlag = false;
            this.sendMode = -1;
            this.resumeState = -1;
            this.lastUpdate = -1;
            Logger.logReturn("h", "true");
        } else {
            Logger.error("h", "resumeInfo is not playing now");
            Logger.logReturn("h", "false");
        }
    }

    /**
     * Reads the stored record without changing the database. With ids, the resumepoint row comes
     * first; the resumeinfo settings are added when exactly one row exists and are otherwise left
     * at their defaults. Without ids, only the uri-only row is read. Returns null on any missing
     * or ambiguous resumepoint record.
     */
    public final MediaRequest getResumeInfo(MediaRequest resumeInfo) {
        MediaRequest resumeInfoToCallback = null;
        Logger.logEntry("h", String.format("resumeInfo = %s", resumeInfo != null ? resumeInfo.toString() : null));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "null");
            return null;
        } else if (resumeInfo == null) {
            Logger.error("h", "resumeInfo is null");
            Logger.logReturn("h", "null");
            return null;
        } else if (TextUtils.isEmpty(resumeInfo.uri) && (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId))) {
            Logger.error("h", "resumeInfo.service_id and resumeInfo.content_id, resumeInfo.uri is null or empty");
            Logger.logReturn("h", "null");
            return null;
        } else {
            resumeInfoToCallback = new MediaRequest();
            if (!TextUtils.isEmpty(resumeInfo.serviceId) && !TextUtils.isEmpty(resumeInfo.contentId)) {
                Cursor resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId}, null);
                // No row for the ids means nothing was ever saved for this content, so null is
                // returned.
                if (resumePointCursor == null || resumePointCursor.getCount() < 1) {
                    Logger.error("h", "Fails to get the record of resumepoint table");
                    Logger.logReturn("h", "null");
                    return null;
                }
                // Several rows mean the same content is stored under more than one file; the
                // caller's uri is then needed to pick the one row matching its relative path and
                // mount type.
                if (resumePointCursor.getCount() > 1) {
                    if (resumeInfo.uri == null) {
                        Logger.error("h", "resumeInfo.uri is null");
                        Logger.logReturn("h", "null");
                        return null;
                    }
                    MountedUri fullUri = resolveMountInfo(resumeInfo.uri);
                    resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId, fullUri.relativePath, String.valueOf(fullUri.mountType)}, null);
                    if (resumePointCursor == null || resumePointCursor.getCount() != 1) {
                        Logger.error("h", "Fails to get the record of resumepoint table");
                        Logger.logReturn("h", "null");
                        return null;
                    }
                }
                resumePointCursor.moveToFirst();
                resumeInfoToCallback.serviceId = resumePointCursor.getString(resumePointCursor.getColumnIndex("service_id"));
                resumeInfoToCallback.contentId = resumePointCursor.getString(resumePointCursor.getColumnIndex("content_id"));
                // The stored relative path is turned back into a full path, so the returned uri
                // can be used as is.
                resumeInfoToCallback.uri = buildFullUri(resumePointCursor.getInt(resumePointCursor.getColumnIndex("mountinfo")), resumePointCursor.getString(resumePointCursor.getColumnIndex("uri")));
                resumeInfoToCallback.resumePoint = resumePointCursor.getInt(resumePointCursor.getColumnIndex("resume_point"));
                resumeInfoToCallback.resumePointLastUpdate = resumePointCursor.getLong(resumePointCursor.getColumnIndex("resume_point_lastupdate"));
                // A missing or duplicated settings row is only logged; the position data is still
                // returned.
                Cursor resumeInfoCursor = queryRecord(ResumeInfoTable.resumeInfoUri, "service_id=? AND content_id=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId}, null);
                if (resumeInfoCursor == null || resumeInfoCursor.getCount() != 1) {
                    Logger.error("h", "Fails to get the record of resumeinfo table");
                } else {
                    resumeInfoCursor.moveToFirst();
                    resumeInfoToCallback.resumeInfoUrl = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("resume_info_url"));
                    resumeInfoToCallback.resumeInfoUrlExpiration = resumeInfoCursor.getLong(resumeInfoCursor.getColumnIndex("resume_info_url_expiration"));
                    resumeInfoToCallback.multiDeviceState = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("multidevice_state"));
                    resumeInfoToCallback.keepAliveInterval = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("keep_alive_interval"));
                    resumeInfoToCallback.backgroundPlay = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("background_play"));
                    resumeInfoToCallback.recommendedUrl = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("recommended_url"));
                    resumeInfoToCallback.endrollSkipTime = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("endroll_skiptime"));
                }
            } else if (resumeInfo.uri != null) {
                // Uri-only rows have null ids, so the query uses IS NULL; the returned uri is the
                // caller's own text rather than one rebuilt from the row.
                MountedUri fullUri2 = resolveMountInfo(resumeInfo.uri);
                Cursor resumePointCursor2 = queryRecord(ResumePointTable.resumePointUri, "service_id IS NULL AND content_id IS NULL AND uri=? AND mountinfo=?", new String[]{fullUri2.relativePath, String.valueOf(fullUri2.mountType)}, null);
                if (resumePointCursor2 == null || resumePointCursor2.getCount() != 1) {
                    Logger.error("h", "Fails to get the record of resumepoint table");
                    Logger.logReturn("h", "null");
                    return null;
                }
                resumePointCursor2.moveToFirst();
                resumeInfoToCallback.uri = resumeInfo.uri;
                resumeInfoToCallback.serviceId = resumePointCursor2.getString(resumePointCursor2.getColumnIndex("service_id"));
                resumeInfoToCallback.contentId = resumePointCursor2.getString(resumePointCursor2.getColumnIndex("content_id"));
                resumeInfoToCallback.resumePoint = resumePointCursor2.getInt(resumePointCursor2.getColumnIndex("resume_point"));
                resumeInfoToCallback.resumePointLastUpdate = resumePointCursor2.getLong(resumePointCursor2.getColumnIndex("resume_point_lastupdate"));
            } else {
                Logger.error("h", "resumeInfo.uri is null or empty");
                Logger.logReturn("h", "null");
                return null;
            }
            Logger.logReturn("h", String.format("%s", resumeInfoToCallback));
            return resumeInfoToCallback;
        }
    }

    /**
     * Records the current position of the playing item. For items with ids, the position goes to a
     * background task on a new thread. For uri-only local files, it is written straight into the
     * resumepoint table, keeping one row per file.
     */
    public final void updateResumePoint(final MediaRequest resumeInfo) {
        int range;
        int lifetime;
        Locale locale = Locale.US;
        Object[] formatArgs = new Object[3];
        formatArgs[0] = resumeInfo.toString();
        formatArgs[1] = Integer.valueOf(0);
        formatArgs[2] = Boolean.TRUE;
        Logger.logEntry("h", String.format(locale, "resumeInfo = %s, playbackState = %d, playbackType = %s", formatArgs));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "false");
        } else if (TextUtils.isEmpty(resumeInfo.uri) && (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId))) {
            Logger.error("h", "resumeInfo.service_id and resumeInfo.content_id, resumeInfo.uri is null or empty");
            Logger.logReturn("h", "false");
        } else if (!this.playing || this.currentInfo == null) {
            Logger.error("h", "startPlayback is not yet run");
            Logger.logReturn("h", "false");
        } else if (this.mQuitFlag) {
            Logger.error("h", "quit_send_flag is ON");
            Logger.logReturn("h", "true");
        } else if (!TextUtils.isEmpty(resumeInfo.serviceId) && !TextUtils.isEmpty(resumeInfo.contentId)) {
            if (!this.currentInfo.serviceId.equals(resumeInfo.serviceId) || !this.currentInfo.contentId.equals(resumeInfo.contentId)) {
                Logger.error("h", "resumeInfo is not playing now");
                Logger.logReturn("h", "false");
            } else if (resumeInfo.isResumeUrlExpired()) {
                Logger.error("h", "It has expired of resume_info_url");
                Logger.logReturn("h", "true");
            } else {
                // The caller's MediaRequest is changed in place: its resume point becomes the
                // provider's position and its update time the current time.
                PlaybackState2 playback = this.statusProvider.getPlaybackState();
                resumeInfo.resumePoint = playback.position;
                resumeInfo.resumePointLastUpdate = Logger.now();
                // The sequence number is advanced before the task is built, so each update carries
                // a new number.
                this.sequenceId = Logger.nextNumber(this.sequenceId);
                // Session fields are read into locals here, so a stopPlayback that resets them
                // later does not change the primitive values the task receives.
                String playbackType2 = this.playbackType;
                long lastUpdate2 = this.lastUpdate;
                HashMap<String, String> extraHeader2 = this.extraHeaders;
                int sendMode2 = this.sendMode;
                int resumeState2 = this.resumeState;
                // The stored multidevice_state decides the task; the response handler may already
                // have set it to 0 after the service reported multi-device off.
                MediaRequest resumeInfoFromCallback = getResumeInfo(resumeInfo);
                if (resumeInfoFromCallback == null) {
                    Logger.warn("Resume info does not found in the database");
                    Logger.logReturn("h", "false");
                } else if (resumeInfoFromCallback.multiDeviceState == 0) {
                    Logger.error("h", "multidevice_state is OFF");
                    new Thread(new MultiDeviceOffTask(this, resumeInfo, sendMode2, playback, extraHeader2, lastUpdate2, resumeState2)).start();
                    Logger.logReturn("h", "true");
                } else {
                    new Thread(new MultiDeviceOnTask(this, resumeInfo, playbackType2, sequenceId, extraHeader2, lastUpdate2, sendMode2, playback, resumeState2)).start();
                    Logger.logReturn("h", "true");
                }
            }
        } else if (!this.currentInfo.uri.equals(resumeInfo.uri)) {
            Logger.error("h", "resumeInfo is not playing now");
            Logger.logReturn("h", "false");
        } else {
            // Uri-only path: the same row lookup and capacity rule as writeResumeInfo, but keyed
            // only on path and mount type.
            boolean writeResumePointTable = false;
            Logger.logEntry("h", String.format("resumePoint = %s", resumeInfo.toString()));
            if (!this.initialized) {
                Logger.error("h", "Not initialized");
                Logger.logReturn("h", "false");
            } else if (!TextUtils.isEmpty(resumeInfo.serviceId) && !TextUtils.isEmpty(resumeInfo.contentId)) {
                Logger.error("h", "resumePoint is CPcontents");
                Logger.logReturn("h", "false");
            } else if (TextUtils.isEmpty(resumeInfo.uri)) {
                Logger.error("h", "resumePoint.uri is null or empty");
                Logger.logReturn("h", "false");
            } else if (resumeInfo.uri.startsWith("http://") || resumeInfo.uri.startsWith("https://")) {
                Logger.error("h", "Failure for streaming content");
                Logger.logReturn("h", "false");
            } else {
                MountedUri fullUri = resolveMountInfo(resumeInfo.uri);
                // Rows come newest first, so the first row is the one kept and updated.
                Cursor resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id IS NULL AND content_id IS NULL AND uri=? AND mountinfo=?", new String[]{fullUri.relativePath, String.valueOf(fullUri.mountType)}, "resume_point_lastupdate DESC");
                if (resumePointCursor == null) {
                    Logger.error("h", "Fails to get the record of resumepoint table");
                    Logger.logReturn("h", "false");
                } else {
                    ContentValues values = new ContentValues();
                    // A negative position is stored as -1.
                    if (resumeInfo.resumePoint > -1) {
                        lifetime = resumeInfo.resumePoint;
                    } else {
                        Logger.warn("resumePoint is invalid value");
                        lifetime = -1;
                    }
                    values.put("resume_point", Integer.valueOf(lifetime));
                    values.put("resume_point_lastupdate", Long.valueOf(ensureValidTimestamp(resumeInfo.resumePointLastUpdate)));
                    int countRecord = resumePointCursor.getCount();
                    if (countRecord > 0) {
                        resumePointCursor.moveToFirst();
                        if (updateRecord(ResumePointTable.resumePointUri, values, "_id=?", new String[]{resumePointCursor.getString(resumePointCursor.getColumnIndex("_id"))}) > 0) {
                            writeResumePointTable = true;
                        } else {
                            Logger.error("h", "Failure to update of resumepoint table");
                            writeResumePointTable = false;
                        }
                        String where = null;
                        // Older duplicates for the same path are removed in one statement; for
                        // example rows with _id 7, 4 and 2 in that order update 7 and delete
                        // "_id=4 OR _id=2".
                        if (countRecord > 1) {
                            boolean isFirst = true;
                            while (resumePointCursor.moveToNext()) {
                                String whereTemp = "_id=" + resumePointCursor.getString(resumePointCursor.getColumnIndex("_id"));
                                if (isFirst) {
                                    where = whereTemp;
                                    isFirst = false;
                                } else {
                                    where = where + " OR " + whereTemp;
                                }
                            }
                            if (deleteRecord(ResumePointTable.resumePointUri, where, null) == 0) {
                                Logger.error("h", "Old record delete failed");
                            }
                        }
                        Logger.logReturn("h", String.format("%s", Boolean.valueOf(writeResumePointTable)));
                    } else {
                        Cursor recordCount = queryRecord(ResumePointTable.resumePointUri, null, null, null);
                        if (recordCount != null) {
                            range = recordCount.getCount();
                        } else {
                            Logger.error("h", "query failed");
                            range = -1;
                        }
                        if (range == -1) {
                            Logger.error("h", "getRecordCountForResumePoint() failed");
                            Logger.logReturn("h", "false");
                        } else if (range == 200 && !deleteOldestResumePoint()) {
                            Logger.error("h", "deleteOldestRecordForResumePoint() failed");
                            Logger.logReturn("h", "false");
                        } else {
                            values.put("uri", fullUri.relativePath);
                            values.put("mountinfo", Integer.valueOf(fullUri.mountType));
                            if (insertRecord(ResumePointTable.resumePointUri, values) != null) {
                                writeResumePointTable = true;
                            } else {
                                Logger.error("h", "Failure to insert of resumepoint table");
                                writeResumePointTable = false;
                            }
                            Logger.logReturn("h", String.format("%s", Boolean.valueOf(writeResumePointTable)));
                        }
                    }
                }
            }
            if (!writeResumePointTable) {
                Logger.error("h", "writeResumePointTable failed");
            }
            // The call logs success even when the table write failed; the failure itself is only
            // logged just above.
            Logger.logReturn("h", "true");
        }
    }

    /**
     * Merges an incoming MediaRequest with what is stored and returns the result. The newer of the
     * two resume_point_lastupdate values decides whether the incoming data is written and used, or
     * the stored record kept. A stored record without a file is first moved to the incoming local
     * path.
     */
    public final MediaRequest loadResumeInfo(MediaRequest resumeInfo) {
        MediaRequest resumeInfoToCallback = null;
        Logger.logEntry("h", String.format("resumeInfo = %s", resumeInfo.toString()));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "null");
            return null;
        } else if (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId)) {
            Logger.error("h", "service_id or content_id is null or empty");
            Logger.logReturn("h", "null");
            return null;
        } else {
            // A negative incoming timestamp cannot be compared with stored ones, so it is rejected
            // before any query.
            if (resumeInfo.resumePointLastUpdate <= -1) {
                Logger.error("h", "resume_point_lastupdate is invalid value");
                Logger.logReturn("h", "null");
                return null;
            }
            // Sorted newest first, so the cursor's first row is the one compared below.
            Cursor resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId}, "resume_point_lastupdate DESC");
            if (resumePointCursor == null) {
                Logger.error("h", "Fails to get the record of resumepoint table");
                Logger.logReturn("h", "null");
                return null;
            }
            String serviceId;
            String contentId;
            String uri;
            int mountInfo;
            boolean isChangedFile = false;
            MountedUri fullUri = resolveMountInfo(resumeInfo.uri);
            int countRecord = resumePointCursor.getCount();
            resumePointCursor.moveToFirst();
            // Nothing stored yet: the incoming request is written in full and its own key is used
            // to read the result back.
            if (countRecord == 0) {
                if (!writeResumeInfo(resumeInfo)) {
                    Logger.error("h", "writeResumeDB failed");
                    Logger.logReturn("h", "null");
                    return null;
                }
                serviceId = resumeInfo.serviceId;
                contentId = resumeInfo.contentId;
                uri = fullUri.relativePath;
                mountInfo = fullUri.mountType;
            } else {
                // This matches a single stored row with an empty path and mount type 0, meaning it
                // was saved without a file, when the incoming uri is a local or other
                // non-streaming path. The row is then moved to the new path rather than a second
                // row being added.
                if (countRecord == 1 && fullUri.mountType != 0 && resumePointCursor.getString(resumePointCursor.getColumnIndex("uri")).isEmpty() && resumePointCursor.getInt(resumePointCursor.getColumnIndex("mountinfo")) == 0) {
                    boolean columnWritten;
                    String storedServiceId = resumePointCursor.getString(resumePointCursor.getColumnIndex("service_id"));
                    String storedContentId = resumePointCursor.getString(resumePointCursor.getColumnIndex("content_id"));
                    String storedUri = resumePointCursor.getString(resumePointCursor.getColumnIndex("uri"));
                    String newUri = resumeInfo.uri;
                    Logger.logEntry("h", String.format(Locale.US, "service_id = %s, content_id = %s, uri = %s, column = %d, data = %s", storedServiceId, storedContentId, storedUri, Integer.valueOf(4), newUri));
                    if (!this.initialized) {
                        Logger.error("h", "Not initialized");
                        Logger.logReturn("h", "false");
                        columnWritten = false;
                    } else if (TextUtils.isEmpty(storedServiceId) || TextUtils.isEmpty(storedContentId)) {
                        Logger.error("h", "service_id or content_id is null or empty");
                        Logger.logReturn("h", "false");
                        columnWritten = false;
                    } else {
                        MountedUri oldFullUri = resolveMountInfo(storedUri);
                        // resolveMountInfo("") gives an empty path with type 0, which finds the
                        // same fileless row again; exactly one match is required before it is
                        // rewritten.
                        Cursor oldFullUriRecord = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{storedServiceId, storedContentId, oldFullUri.relativePath, String.valueOf(oldFullUri.mountType)}, null);
                        if (oldFullUriRecord == null || oldFullUriRecord.getCount() != 1) {
                            Logger.error("h", "Fails to get the record of resumepoint table");
                            Logger.logReturn("h", "false");
                            columnWritten = false;
                        } else {
                            MountedUri newFullUri = resolveMountInfo(newUri);
                            ContentValues values = new ContentValues();
                            values.put("uri", newFullUri.relativePath);
                            values.put("mountinfo", Integer.valueOf(newFullUri.mountType));
                            oldFullUriRecord.moveToFirst();
                            // The row's own column values form the where clause, so only that row
                            // gets the new path and mount type.
                            int count = updateRecord(ResumePointTable.resumePointUri, values, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{oldFullUriRecord.getString(oldFullUriRecord.getColumnIndex("service_id")), oldFullUriRecord.getString(oldFullUriRecord.getColumnIndex("content_id")), oldFullUriRecord.getString(oldFullUriRecord.getColumnIndex("uri")), oldFullUriRecord.getString(oldFullUriRecord.getColumnIndex("mountinfo"))});
                            if (count <= 0) {
                                Logger.error("h", "Failure to update of resumepoint table");
                            }
                            Logger.logReturn("h", String.format("%s", Boolean.valueOf(count > 0)));
                            columnWritten = count > 0;
                        }
                    }
                    if (!columnWritten) {
                        Logger.error("h", "writeColumnToString failed");
                        Logger.logReturn("h", "null");
                        return null;
                    }
                    isChangedFile = true;
                }
                // Only a strictly newer incoming timestamp wins; for example stored 1000 against
                // incoming 2000 writes the incoming data, while equal values keep the stored data.
                if (resumePointCursor.getLong(resumePointCursor.getColumnIndex("resume_point_lastupdate")) < resumeInfo.resumePointLastUpdate) {
                    if (!writeResumeInfo(resumeInfo)) {
                        Logger.error("h", "writeResumeDB failed");
                        Logger.logReturn("h", "null");
                        return null;
                    }
                    serviceId = resumeInfo.serviceId;
                    contentId = resumeInfo.contentId;
                    uri = fullUri.relativePath;
                    mountInfo = fullUri.mountType;
                } else {
                    String storedServiceId = resumePointCursor.getString(resumePointCursor.getColumnIndex("service_id"));
                    String storedContentId = resumePointCursor.getString(resumePointCursor.getColumnIndex("content_id"));
                    // After the fileless row was moved, it sits under the new path, so the new
                    // path is used for the read-back instead of the cursor's earlier values.
                    if (isChangedFile) {
                        contentId = storedContentId;
                        serviceId = storedServiceId;
                        uri = fullUri.relativePath;
                        mountInfo = fullUri.mountType;
                    } else {
                        contentId = storedContentId;
                        serviceId = storedServiceId;
                        uri = resumePointCursor.getString(resumePointCursor.getColumnIndex("uri"));
                        mountInfo = resumePointCursor.getInt(resumePointCursor.getColumnIndex("mountinfo"));
                    }
                }
            }
            // Reads the settings row and then the resumepoint row chosen above, so the result
            // combines both tables under one key.
            Cursor resumeInfoCursor = queryRecord(ResumeInfoTable.resumeInfoUri, "service_id=? AND content_id=?", new String[]{serviceId, contentId}, null);
            if (resumeInfoCursor == null) {
                Logger.error("h", "Fails to get the record of resumeinfo table");
                Logger.logReturn("h", "null");
                return null;
            }
            resumeInfoCursor.moveToFirst();
            resumeInfoToCallback = new MediaRequest();
            resumeInfoToCallback.serviceId = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("service_id"));
            resumeInfoToCallback.contentId = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("content_id"));
            resumeInfoToCallback.resumeInfoUrl = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("resume_info_url"));
            resumeInfoToCallback.resumeInfoUrlExpiration = resumeInfoCursor.getLong(resumeInfoCursor.getColumnIndex("resume_info_url_expiration"));
            resumeInfoToCallback.multiDeviceState = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("multidevice_state"));
            resumeInfoToCallback.keepAliveInterval = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("keep_alive_interval"));
            resumeInfoToCallback.backgroundPlay = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("background_play"));
            resumeInfoToCallback.recommendedUrl = resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("recommended_url"));
            resumeInfoToCallback.endrollSkipTime = resumeInfoCursor.getInt(resumeInfoCursor.getColumnIndex("endroll_skiptime"));
            Cursor resumePointCursor2 = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{serviceId, contentId, uri, String.valueOf(mountInfo)}, null);
            if (resumePointCursor2 == null) {
                Logger.error("h", "Fails to get the record of resumepoint table");
                Logger.logReturn("h", "null");
                return null;
            }
            resumePointCursor2.moveToFirst();
            String relativePathUri = resumePointCursor2.getString(resumePointCursor2.getColumnIndex("uri"));
            // The stored relative path is expanded to a full path for the caller.
            resumeInfoToCallback.uri = buildFullUri(resumePointCursor2.getInt(resumePointCursor2.getColumnIndex("mountinfo")), relativePathUri);
            resumeInfoToCallback.resumePoint = resumePointCursor2.getInt(resumePointCursor2.getColumnIndex("resume_point"));
            resumeInfoToCallback.resumePointLastUpdate = resumePointCursor2.getLong(resumePointCursor2.getColumnIndex("resume_point_lastupdate"));
            Logger.logReturn("h", String.format("%s", resumeInfoToCallback));
            return resumeInfoToCallback;
        }
    }

    /**
     * Writes both tables for one item in three steps. First it inserts or updates the settings row
     * for the ids. Then it inserts or updates the resumepoint row for the ids plus path, keeping
     * the 200-row cap. Last, it copies the position and time to every resumepoint row with the
     * same ids.
     */
    public final boolean writeResumeInfo(MediaRequest resumeInfo) {
        Logger.logEntry("h", String.format("resumeInfo = %s", resumeInfo.toString()));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "false");
            return false;
        } else if (TextUtils.isEmpty(resumeInfo.serviceId) || TextUtils.isEmpty(resumeInfo.contentId)) {
            Logger.error("h", "service_id or content_id is null or empty");
            Logger.logReturn("h", "false");
            return false;
        } else {
            Cursor resumeInfoCursor = queryRecord(ResumeInfoTable.resumeInfoUri, "service_id=? AND content_id=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId}, null);
            if (resumeInfoCursor == null) {
                Logger.error("h", "Fails to get the record of resumeinfo table");
                Logger.logReturn("h", "false");
                return false;
            }
            ContentValues values = new ContentValues();
            // Out-of-range values are replaced rather than rejected: a negative expiration or
            // keep-alive becomes -1, multi-device outside -1..1 becomes -1, background play
            // outside 0..1 becomes 1, and an endroll skip time of 0 or less becomes 0.
            values.put("resume_info_url", resumeInfo.resumeInfoUrl);
            long expiration = -1;
            if (resumeInfo.resumeInfoUrlExpiration > -1) {
                expiration = resumeInfo.resumeInfoUrlExpiration;
            } else {
                Logger.warn("resumeInfoUrlExpiration is invalid value");
            }
            values.put("resume_info_url_expiration", Long.valueOf(expiration));
            int multiDeviceState = -1;
            switch (resumeInfo.multiDeviceState) {
                case -1:
                case 0:
                case 1:
                    multiDeviceState = resumeInfo.multiDeviceState;
                    break;
                default:
                    Logger.warn("multiDeviceState is invalid value");
                    break;
            }
            values.put("multidevice_state", Integer.valueOf(multiDeviceState));
            int keepAliveInterval = -1;
            if (resumeInfo.keepAliveInterval > -1) {
                keepAliveInterval = resumeInfo.keepAliveInterval;
            } else {
                Logger.warn("keepAliveInterval is invalid value");
            }
            values.put("keep_alive_interval", Integer.valueOf(keepAliveInterval));
            int backgroundPlay = 1;
            switch (resumeInfo.backgroundPlay) {
                case 0:
                case 1:
                    backgroundPlay = resumeInfo.backgroundPlay;
                    break;
                default:
                    Logger.warn("backgroundPlay is invalid value");
                    break;
            }
            values.put("background_play", Integer.valueOf(backgroundPlay));
            values.put("recommended_url", resumeInfo.recommendedUrl);
            int endrollSkipTime = 0;
            if (resumeInfo.endrollSkipTime > 0) {
                endrollSkipTime = resumeInfo.endrollSkipTime;
            } else {
                Logger.warn("endrollSkiptime is invalid value");
            }
            values.put("endroll_skiptime", Integer.valueOf(endrollSkipTime));
            // Exactly one existing settings row is updated by _id; any other count, including
            // none, leads to an insert with the ids added.
            if (resumeInfoCursor.getCount() == 1) {
                resumeInfoCursor.moveToFirst();
                if (updateRecord(ResumeInfoTable.resumeInfoUri, values, "_id=?", new String[]{resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("_id"))}) <= 0) {
                    Logger.error("h", "Failure to update of resumepoint table");
                    Logger.logReturn("h", "false");
                    return false;
                }
            } else {
                values.put("service_id", resumeInfo.serviceId);
                values.put("content_id", resumeInfo.contentId);
                if (insertRecord(ResumeInfoTable.resumeInfoUri, values) == null) {
                    Logger.error("h", "Failure to insert of resumeinfo table");
                    Logger.logReturn("h", "false");
                    return false;
                }
            }
            ContentValues values2 = new ContentValues();
            MountedUri fullUri = resolveMountInfo(resumeInfo.uri);
            // The position row is keyed on ids plus the relative path and mount type, so one
            // content item can hold a row per file.
            Cursor resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId, fullUri.relativePath, String.valueOf(fullUri.mountType)}, null);
            if (resumePointCursor == null) {
                Logger.error("h", "Fails to get the record of resumepoint table");
                Logger.logReturn("h", "false");
                return false;
            }
            values2.put("uri", fullUri.relativePath);
            values2.put("mountinfo", Integer.valueOf(fullUri.mountType));
            int resumePoint = -1;
            if (resumeInfo.resumePoint > -1) {
                resumePoint = resumeInfo.resumePoint;
            } else {
                Logger.warn("resumePoint is invalid value");
            }
            values2.put("resume_point", Integer.valueOf(resumePoint));
            values2.put("resume_point_lastupdate", Long.valueOf(ensureValidTimestamp(resumeInfo.resumePointLastUpdate)));
            if (resumePointCursor.getCount() == 1) {
                resumePointCursor.moveToFirst();
                if (updateRecord(ResumePointTable.resumePointUri, values2, "_id=?", new String[]{resumePointCursor.getString(resumePointCursor.getColumnIndex("_id"))}) <= 0) {
                    Logger.error("h", "Failure to update of resumepoint table");
                    Logger.logReturn("h", "false");
                    return false;
                }
            } else {
                Cursor recordCount = queryRecord(ResumePointTable.resumePointUri, null, null, null);
                int range = -1;
                if (recordCount != null) {
                    range = recordCount.getCount();
                } else {
                    Logger.error("h", "query failed");
                }
                if (range == -1) {
                    Logger.error("h", "getRecordCountForResumePoint() failed");
                    Logger.logReturn("h", "false");
                    return false;
                } else if (range != 200 || deleteOldestResumePoint()) {
                    values2.put("service_id", resumeInfo.serviceId);
                    values2.put("content_id", resumeInfo.contentId);
                    if (insertRecord(ResumePointTable.resumePointUri, values2) == null) {
                        Logger.error("h", "Failure to insert of resumepoint table");
                        Logger.logReturn("h", "false");
                        return false;
                    }
                } else {
                    Logger.error("h", "deleteOldestRecordForResumePoint() failed");
                    Logger.logReturn("h", "false");
                    return false;
                }
            }
            // This query also returns the row just written, so the shared update below always
            // touches at least that row.
            Cursor resumePointCursor2 = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=?", new String[]{resumeInfo.serviceId, resumeInfo.contentId}, null);
            if (resumePointCursor2 == null) {
                Logger.error("h", "Fails to get the record of resumepoint table");
                Logger.logReturn("h", "false");
                return false;
            }
            ContentValues values3 = new ContentValues();
            int sharedResumePoint = -1;
            if (resumeInfo.resumePoint > -1) {
                sharedResumePoint = resumeInfo.resumePoint;
            } else {
                Logger.warn("resumePoint is invalid value");
            }
            values3.put("resume_point", Integer.valueOf(sharedResumePoint));
            values3.put("resume_point_lastupdate", Long.valueOf(ensureValidTimestamp(resumeInfo.resumePointLastUpdate)));
            if (resumePointCursor2.getCount() > 0) {
                resumePointCursor2.moveToFirst();
                String firstId = "_id=" + resumePointCursor2.getString(resumePointCursor2.getColumnIndex("_id"));
                StringBuilder where = new StringBuilder();
                // Builds one OR clause over all ids; for example rows 3 and 9 give "_id=3 OR
                // _id=9", so every file of the content gets the same position and time.
                while (resumePointCursor2.moveToNext()) {
                    where.append(" OR _id=" + resumePointCursor2.getString(resumePointCursor2.getColumnIndex("_id")));
                }
                String selection = firstId + where.toString();
                if (updateRecord(ResumePointTable.resumePointUri, values3, selection, null) <= 0) {
                    Logger.error("h", "Failure to update of resumepoint table");
                    Logger.logReturn("h", "false");
                    return false;
                }
            }
            Logger.logReturn("h", "true");
            return true;
        }
    }

    /**
     * Evicts the resumepoint row with the oldest resume_point_lastupdate. It then removes the
     * content's settings row when no other resumepoint rows remain for those ids, so a settings
     * row outlives its positions only when a delete fails.
     */
    private boolean deleteOldestResumePoint() {
        Cursor oldestRecord = queryRecord(ResumePointTable.resumePointUri, null, null, "resume_point_lastupdate");
        if (oldestRecord == null) {
            Logger.error("h", "Fails to get the record of resumepoint table");
            return false;
        }
        oldestRecord.moveToFirst();
        String serviceId = oldestRecord.getString(oldestRecord.getColumnIndex("service_id"));
        String contentId = oldestRecord.getString(oldestRecord.getColumnIndex("content_id"));
        // Exactly one row must be deleted; any other count is treated as failure.
        if (deleteRecord(ResumePointTable.resumePointUri, "_id=?", new String[]{oldestRecord.getString(oldestRecord.getColumnIndex("_id"))}) != 1) {
            Logger.error("h", "delete failed");
            return false;
        }
        // A uri-only row has null ids and no resumeinfo row to remove.
        if (serviceId == null || contentId == null) {
            return true;
        }
        Cursor oldestCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=?", new String[]{serviceId, contentId}, null);
        if (oldestCursor == null) {
            Logger.error("h", "Fails to get the record of resumepoint table");
            return false;
        } else if (oldestCursor.getCount() != 0 || deleteRecord(ResumeInfoTable.resumeInfoUri, "service_id=? AND content_id=?", new String[]{serviceId, contentId}) == 1) {
            return true;
        } else {
            Logger.error("h", "delete failed");
            return false;
        }
    }

    /**
     * A null callback throws even before initialization; a valid one given before initDatabase is
     * dropped with only a log, so startPlayback would later throw.
     */
    public final void setCallback(DownloadCallback callback) {
        Logger.logEntry("h", String.format("resumeInfoCallback = %s", callback));
        if (callback == null) {
            throw new IllegalArgumentException("resumeInfoCallback is null");
        }
        if (this.initialized) {
            this.callback = callback;
        } else {
            Logger.error("h", "Not initialized");
        }
        Logger.logReturn("h", "<void>");
    }

    /**
     * Changes one setting selected by code. Codes 1, 2 and 3 set keep_alive_interval,
     * background_play and multidevice_state in the settings row matched by ids. Code 5 sets
     * resume_point, plus the current time as resume_point_lastupdate, in the resumepoint row
     * matched by ids and path. Any other code returns false.
     */
    public final boolean updateColumn(int column, int update, String serviceId, String contentId, String uri) {
        Locale locale = Locale.US;
        Object[] formatArgs = new Object[5];
        formatArgs[0] = serviceId;
        formatArgs[1] = contentId;
        formatArgs[2] = uri;
        formatArgs[3] = Integer.valueOf(column);
        formatArgs[4] = Integer.valueOf(update);
        Logger.logEntry("h", String.format(locale, "service_id = %s, content_id = %s, uri = %s, column = %d, data = %d", formatArgs));
        int updated;
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            Logger.logReturn("h", "false");
            return false;
        } else if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(contentId)) {
            Logger.error("h", "service_id or content_id is null or empty");
            Logger.logReturn("h", "false");
            return false;
        } else {
            ContentValues values = new ContentValues();
            switch (column) {
                // Invalid values are replaced exactly as in writeResumeInfo, so both writers leave
                // the same ranges in the table.
                case 1:
                    int keepAliveInterval = -1;
                    if (update > -1) {
                        keepAliveInterval = update;
                    } else {
                        Logger.warn("keepAliveInterval is invalid value");
                    }
                    values.put("keep_alive_interval", Integer.valueOf(keepAliveInterval));
                    break;
                case 2:
                    int backgroundPlay = 1;
                    switch (update) {
                        case 0:
                        case 1:
                            backgroundPlay = update;
                            break;
                        default:
                            Logger.warn("backgroundPlay is invalid value");
                            break;
                    }
                    values.put("background_play", Integer.valueOf(backgroundPlay));
                    break;
                case 3:
                    int multiDeviceState = -1;
                    switch (update) {
                        case -1:
                        case 0:
                        case 1:
                            multiDeviceState = update;
                            break;
                        default:
                            Logger.warn("multiDeviceState is invalid value");
                            break;
                    }
                    values.put("multidevice_state", Integer.valueOf(multiDeviceState));
                    break;
                case 5:
                    int resumePoint = -1;
                    if (update > -1) {
                        resumePoint = update;
                    } else {
                        Logger.warn("resumePoint is invalid value");
                    }
                    values.put("resume_point", Integer.valueOf(resumePoint));
                    values.put("resume_point_lastupdate", Long.valueOf(Logger.now()));
                    break;
                default:
                    Logger.error("h", "column is illegal value");
                    Logger.logReturn("h", "false");
                    return false;
            }
            // The resumepoint row must be unique for the ids and path; the where clause is then
            // rebuilt from that row's own values.
            if (column == 5) {
                MountedUri mountInfo = resolveMountInfo(uri);
                Cursor resumePointCursor = queryRecord(ResumePointTable.resumePointUri, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{serviceId, contentId, mountInfo.relativePath, String.valueOf(mountInfo.mountType)}, null);
                if (resumePointCursor == null || resumePointCursor.getCount() != 1) {
                    Logger.error("h", "Fails to get the record of database");
                    Logger.logReturn("h", "false");
                    return false;
                }
                resumePointCursor.moveToFirst();
                updated = updateRecord(ResumePointTable.resumePointUri, values, "service_id=? AND content_id=? AND uri=? AND mountinfo=?", new String[]{resumePointCursor.getString(resumePointCursor.getColumnIndex("service_id")), resumePointCursor.getString(resumePointCursor.getColumnIndex("content_id")), resumePointCursor.getString(resumePointCursor.getColumnIndex("uri")), resumePointCursor.getString(resumePointCursor.getColumnIndex("mountinfo"))});
            } else {
                Cursor resumeInfoCursor = queryRecord(ResumeInfoTable.resumeInfoUri, "service_id=? AND content_id=?", new String[]{serviceId, contentId}, null);
                if (resumeInfoCursor == null || resumeInfoCursor.getCount() != 1) {
                    Logger.error("h", "Fails to get the record of database");
                    Logger.logReturn("h", "false");
                    return false;
                }
                resumeInfoCursor.moveToFirst();
                updated = updateRecord(ResumeInfoTable.resumeInfoUri, values, "service_id=? AND content_id=?", new String[]{resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("service_id")), resumeInfoCursor.getString(resumeInfoCursor.getColumnIndex("content_id"))});
            }
            // True only when at least one row changed; updateRecord returns -1 when not
            // initialized or when values is empty.
            if (updated <= 0) {
                Logger.error("h", "Fails to get the record of database");
            }
            Object[] objArr2 = new Object[1];
            objArr2[0] = Boolean.valueOf(updated > 0);
            Logger.logReturn("h", String.format("%s", objArr2));
            return updated > 0;
        }
    }

    /**
     * The initialized check comes before the null check, so an uninitialized manager returns -1
     * even for a null uri, while an initialized one throws. Empty values return -1 without
     * touching the database, and callers treat 0 or less as failure.
     */
    public final int updateRecord(Uri uri, ContentValues values, String where, String[] args) {
        Logger.logEntry("h", String.format("uri = %s, values = %s, selection = %s, selectionArgs = %s", uri, values.toString(), where, Arrays.toString(args)));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            return -1;
        } else if (uri == null) {
            throw new IllegalArgumentException("parameter is null");
        } else {
            int count = -1;
            if (values.size() > 0) {
                count = this.database.update(uri, values, where, args);
            } else {
                Logger.error("h", "values is empty");
            }
            Logger.logReturn("h", String.format(Locale.US, "%d", new Object[]{Integer.valueOf(count)}));
            return count;
        }
    }

    /**
     * Returns null when not initialized or when there are no values; otherwise it returns the
     * database's result, and callers treat null as failure.
     */
    public final Uri insertRecord(Uri uri, ContentValues initialValues) {
        Logger.logEntry("h", String.format("uri = %s, values = %s", uri, initialValues.toString()));
        Uri result = null;
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            return null;
        } else if (uri == null) {
            throw new IllegalArgumentException("parameter is null");
        } else {
            if (initialValues.size() > 0) {
                result = this.database.insert(uri, initialValues);
            } else {
                Logger.error("h", "values is empty");
            }
            Logger.logReturn("h", String.format("%s", result));
            return result;
        }
    }

    /**
     * Returns -1 when not initialized; otherwise it returns the database's delete count, which
     * deleteOldestResumePoint requires to be exactly 1.
     */
    public final int deleteRecord(Uri uri, String where, String[] args) {
        Logger.logEntry("h", String.format("uri = %s, selection = %s, selectionArgs = %s", uri, where, Arrays.toString(args)));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            return -1;
        } else if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        } else {
            int count = this.database.delete(uri, where, args);
            Logger.logReturn("h", String.format(Locale.US, "%d", new Object[]{Integer.valueOf(count)}));
            return count;
        }
    }

    /**
     * Callers pass a null selection to count the whole table for the 200-row limit, and pass key
     * as the sort order, for example "resume_point_lastupdate DESC" to get the newest row first.
     */
    public final MatrixCursor queryRecord(Uri uri, String where, String[] args, String key) {
        Logger.logEntry("h", String.format("uri = %s, projection = %s, selection = %s, selectionArgs = %s, sortOrder = %s, cancellationSignal = %s", uri, Arrays.toString((Object[]) null), where, Arrays.toString(args), key, null));
        if (!this.initialized) {
            Logger.error("h", "Not initialized");
            return null;
        } else if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        } else {
            MatrixCursor matrixCursor = this.database.query(uri, where, args, key);
            Logger.logReturn("h", String.format("%s", matrixCursor));
            return matrixCursor;
        }
    }

    /**
     * Opens the database file under the app's internal files directory and sets initialized from
     * the result; a later call that fails sets it back to false and disables every helper.
     */
    public final void initDatabase() {
        Logger.logEntry("h", String.format(Locale.US, "mode = %d", new Object[]{2}));
        boolean result = this.database.open(this.context.getFilesDir().getPath() + "/databases/ResumeInfoLibrary.db");
        if (result) {
            this.initialized = true;
        } else {
            this.initialized = false;
        }
        Logger.logReturn("h", String.format("%s", Boolean.valueOf(result)));
    }

    /**
     * Table of per-content settings, one row per service and content id pair, read together with
     * resumepoint rows.
     */
    public static final class ResumeInfoTable {
        public static final Uri resumeInfoUri = Uri.parse("content://com.ixvano.android.mediasdk.resumeInfolibrary/ResumeDB/resumeinfo/");
    }

    /**
     * Table of resume positions, keyed by ids plus relative path and mount type, or by path alone
     * with null ids; the insert paths keep it at 200 rows.
     */
    public static final class ResumePointTable {
        public static final Uri resumePointUri = Uri.parse("content://com.ixvano.android.mediasdk.resumeInfolibrary/ResumeDB/resumepoint/");
    }
}
