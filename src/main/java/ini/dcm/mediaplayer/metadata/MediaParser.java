/*
 * Opens a media source in an IbisPlayer on a private handler thread and blocks the constructing
 * thread until preparation succeeds, fails, completes or is released. It then exposes session
 * metadata, per-track metadata and Base64 DRM init data read from a DASH or SmoothStreaming
 * manifest. The constructor posts message 10000 through MessageAwaiter, and EventHandler starts
 * the player and keeps the awaiter's reply handler. Player events arrive on the same thread as
 * messages 1 and 100, and onPrepared, onError, onCompletion and release each post 10001, which
 * releases the player and answers the waiting constructor. The getters give null or zero until
 * onPrepared has run.
 */
package ini.dcm.mediaplayer.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.MetaDataParser;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.ibis.IbisPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaParser implements MetaDataParser, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "MediaParser";
    private IbisPlayer player = null;
    private EventHandler handler;
    private HandlerThread playerThread;

    @Nullable
    private PlayerConfiguration configuration;

    private ArrayList<MetaData> tracks = null;
    private MetaData metaData = null;

    private MessageAwaiter messageAwaiter;

    private enum MediaParserState {Idle, Preparing, Prepared, Error, Complete, Release}

    private MediaParserState state;
    private Context context;
    private String source;

    /**
     * Guards EventHandler.pendingReply, which is stored, read and cleared under this lock.
     */
    final Object lock = new Object();

    public MediaParser(Context context, String source, PlayerConfiguration configuration) {

        this.configuration = configuration;
        this.state = MediaParserState.Idle;
        this.context = context;
        this.source = source;

        // The player and its callbacks run on this thread rather than the caller's, so the caller
        // can block below without stalling player events.
        playerThread = new HandlerThread("MediaParser");
        playerThread.start();

        handler = new EventHandler(playerThread.getLooper());

        messageAwaiter = new MessageAwaiter();
        // Message 10000 asks EventHandler to start the player; sendAndAwait fills msg.obj with the
        // reply handler that a later 10001 answers.
        Message msg = handler.obtainMessage(10000);
        // blocks until preparation has ended or the parser is released
        messageAwaiter.sendAndAwait(msg);
    }

    class EventHandler extends Handler {
        /**
         * Reply target taken from the obj of message 10000; it is set while the constructor waits
         * and cleared once it is answered.
         */
        private Handler pendingReply;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onPrepared(null);
                    break;
                case 100:
                    onError(null, msg.arg1, msg.arg2, (Throwable) msg.obj);
                    break;
                // startPlayer runs before pendingReply is stored. The player's events come as
                // messages on this same looper, so they are handled only after this case returns,
                // by which time pendingReply is set.
                case 10000:
                    startPlayer();
                    synchronized (lock) {
                        pendingReply = (Handler) (msg.obj);
                    }
                    break;
                case 10001:
                    if (player != null) {
                        player.release();
                    }
                    player = null;
                    synchronized (lock) {
                        if (pendingReply != null) {
                            Message reply = pendingReply.obtainMessage();
                            // The reply obj must be non-null, because MessageAwaiter keeps waiting
                            // while its response is null.
                            reply.obj = new Object();
                            reply.sendToTarget();
                        }
                        pendingReply = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps scheme UUID strings to Base64 init data; stays null when the player gives no manifest.
     */
    private Map<String, String> manifestDrmInitData;

    @Override
    public Map<String, String> getManifestDrmInitData() {
        return manifestDrmInitData;
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public int getTrackCount() {
        // A null track list and an empty one both count as zero.
        if (tracks == null || tracks.size() == 0)
            return 0;
        return tracks.size();
    }

    @Override
    public MetaData getTrackMetaData(int index) {
        // An index at or above the size gives null rather than an exception.
        if (tracks != null && tracks.size() > index)
            return tracks.get(index);
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = MediaParserState.Complete;
        if (handler != null) {
            handler.sendEmptyMessage(10001);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra, Throwable throwable) {
        state = MediaParserState.Error;
        if (handler != null)
            handler.sendEmptyMessage(10001);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called with a null mp from EventHandler case 1. Everything is read from the player here,
        // before the queued 10001 releases it on this same thread.
        metaData = player.getMetaData();
        tracks = player.getTrackMetaData();
        Object manifest = player.getManifest();
        collectDrmInitData(manifest);

        state = MediaParserState.Prepared;

        if (handler != null)
            handler.sendEmptyMessage(10001);
    }

    /**
     * May run on any thread while the constructor is still blocked. quit stops the looper and
     * drops queued messages, so the 10001 just sent may never run; the player is therefore also
     * released directly below. cancelAll wakes the waiting constructor, which returns with nothing
     * collected.
     */
    @Override
    public void release() {
        if (handler != null)
            handler.sendEmptyMessage(10001);

        state = MediaParserState.Release;

        if (playerThread != null) {
            playerThread.quit();
        }
        if (messageAwaiter != null) {
            messageAwaiter.cancelAll();
        }
        messageAwaiter = null;
        playerThread = null;
        handler = null;

        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * Runs on the handler thread; the player is given this thread's handler, whose cases 1 and 100
     * dispatch to onPrepared and onError.
     */
    private void startPlayer() {
        player = new IbisPlayer(handler, true);
        player.setDataSource(context, source, null);
        state = MediaParserState.Preparing;
        player.setConfiguration(configuration);
        // Not blocking: the player's events come on this thread, and the constructor waits for them.
        player.prepare(-1l, true);
    }


    /**
     * Walks every period, adaptation set and representation of a DASH manifest, or the single
     * protection element of a SmoothStreaming manifest, and stores each scheme's data as Base64
     * keyed by its UUID string. A UUID seen again in a later representation overwrites the earlier
     * value, and other manifest types leave the map empty.
     */
    private void collectDrmInitData(final Object manifest) {
        if (manifest == null)
            return;

        manifestDrmInitData = new HashMap<>();

        try {
            if (manifest instanceof DashManifest) {
                DashManifest dashManifest = (DashManifest) manifest;

                for (int i = 0; i < dashManifest.getPeriodCount(); i++) {

                    for (AdaptationSet adaptationSet : dashManifest.getPeriod(i).adaptationSets) {

                        for (Representation representation : adaptationSet.representations) {

                            if (representation.format.drmInitData != null) {

                                for (int j = 0; j < representation.format.drmInitData.schemeDataCount; j++) {

                                    DrmInitData.SchemeData dataEntry = representation.format.drmInitData.get(j);
                                    if (dataEntry.data != null) {
                                        String data = Base64.encodeToString(dataEntry.data, Base64.DEFAULT);
                                        manifestDrmInitData.put(dataEntry.uuid.toString(), data);
                                    }

                                }
                            }
                        }
                    }
                }
            } else if (manifest instanceof SsManifest) {
                SsManifest ssManifest = (SsManifest) manifest;
                if (ssManifest.protectionElement != null) {

                    String data = Base64.encodeToString(ssManifest.protectionElement.data, Base64.DEFAULT);
                    manifestDrmInitData.put(ssManifest.protectionElement.uuid.toString(), data);
                }
            }
        } catch (Throwable throwable) {
            // A failure part-way through is logged, and entries stored before it stay in the map.
            MediaLog.w(TAG, "Failed to get PSSH from manifest parsing result.", throwable);
        }

    }
}
