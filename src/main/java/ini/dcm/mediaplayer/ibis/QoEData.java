/*
 * Records one playback session as timers, event lists, counters and a free-form properties map.
 * The notify* methods are the entry points and turn each player notification into the lower-level
 * recorders. Paired calls drive the timers: notifyBufferingStart and notifyBufferingEnd make a
 * StallEvent, and notifySeek followed by notifySeekEnd makes a SeekEvent. notifyAdStarted followed
 * by notifyAdCompleted or notifyAdSkipped makes a stall that covers the ad. initialize starts the
 * load timer that notifyPrepared stops to get the startup delay. Synchronized methods call each
 * other freely, which works because Java monitors are reentrant.
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects the quality-of-experience metrics of one playback. Most mutators lock on this instance,
 * but addChunk takes no lock.
 */
public class QoEData {

  /**
   * Holds the values that have no field of their own; a later put under the same name replaces the
   * earlier value, and notifyDrmLoaded may store null.
   */
  final Map<String,String> properties = new HashMap<String, String>();
  String qoeCoefficient;
  SessionInfo deviceInfo;
  final ContentInfo applicationInfo = new ContentInfo();
  final ClientInfo serviceInfo = new ClientInfo();
  ContainerType containerType = ContainerType.unknown;
  final Stopwatch bufferTimer = new Stopwatch();
  final Stopwatch seekTimer = new Stopwatch();
  final PauseTimer pauseTimer = new PauseTimer();
  final Stopwatch loadTimer = new Stopwatch();
  /**
   * These three stay null until set, which keeps "never reported" apart from a value of zero.
   */
  Long startupDelay = null;
  Long firstFrameTime = null;
  Long endTime = null;
  private final Stopwatch adTimer = new Stopwatch();
  final List<StallEvent> stallEvents = new LinkedList<StallEvent>();
  final List<ChunkEvent> chunkEvents = new LinkedList<ChunkEvent>();
  final List<QualityEvent> qualityEvents = new LinkedList<QualityEvent>();
  final List<BandwidthEvent> bandwidthEvents = new LinkedList<BandwidthEvent>();
  /**
   * Running totals fed only by addChunkBytes; maxChunkTime keeps the largest single time seen.
   */
  long totalBytes = 0;
  int totalChunks = 0;
  long maxChunkTime = 0;
  final List<TransactionInfo> transactions = new LinkedList<TransactionInfo>();
  int switchCount = 0;
  Interval pendingInterval;
  /**
   * Hold the range given to setSeek until finishSeek records it; seekTimerActive measures from
   * setSeek to finishSeek and runs apart from seekTimer.
   */
  private long seekFrom = 0;
  private long seekTo = 0;
  private final Stopwatch seekTimerActive = new Stopwatch();
  final List<SeekEvent> seekEvents = new ArrayList<SeekEvent>();
  private final Stopwatch networkTimer = new Stopwatch();
  final List<NetworkEvent> networkEvents = new LinkedList<NetworkEvent>();
  final List<UserAction> userActions = new LinkedList<UserAction>();
  /**
   * Stays "ABR" unless markConstantBitrate switches it to "CBR"; nothing here switches it back.
   */
  String abrMode = "ABR";
  /**
   * Start as empty strings rather than null, and a null response leaves the current value in
   * place.
   */
  String keyResponse = "";
  String keyResponseBase64 = "";
  String userInfo;
  final List<AdAction> adActions = new LinkedList<AdAction>();
  int cellId;
  final long sessionId;
  String cdnName;
  /**
   * Once true, setError records no later error.
   */
  boolean failed;
  int errorCode;
  String errorTrace;
  int httpStatus;
  String httpMessage;
  TrackList trackList;
  UUID drmUuid;
  String drmSystemName;
  boolean drmSecure;
  NetworkState networkInfo;
  Long startTime;
  String title;
  ElapsedTimer elapsedTimer;
  int loadErrors;

  public QoEData(long sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Empties the event lists, totals and pending interval, but keeps properties, networkEvents,
   * timers, switchCount, the error state and the DRM fields; unlike most methods it takes no lock.
   */
  void reset() {
    stallEvents.clear();
    chunkEvents.clear();
    qualityEvents.clear();
    totalBytes = 0;
    totalChunks = 0;
    maxChunkTime = 0;
    transactions.clear();
    seekEvents.clear();
    bandwidthEvents.clear();
    userActions.clear();
    adActions.clear();
    pendingInterval = null;
  }

  public synchronized void setTitle(String title) {
    this.title = title;
  }

  public synchronized void startAdTimer() {
    adTimer.start();
  }

  public synchronized void stopSeekTimer() {
    seekTimer.stop();
  }

  public synchronized void startLoadTimer() {
    loadTimer.start();
  }

  /**
   * Only the first call counts, so a second initialize keeps the original start time.
   */
  public synchronized void setStartTime(long millis) {
    if (startTime == null) {
      startTime = millis;
    }
  }

  public synchronized void stopBufferTimer() {
    bufferTimer.stop();
  }

  /**
   * Both timers start here, but notifySeekEnd stops only seekTimer; bufferTimer runs on until
   * stopBufferTimer or notifyBufferingEnd.
   */
  public synchronized void startSeekTimers() {
    seekTimer.start();
    bufferTimer.start();
  }

  /**
   * Records a SeekEvent only if setSeek started seekTimerActive; otherwise it logs a warning.
   * Either way the timer and range are cleared, ready for the next seek.
   */
  public synchronized void finishSeek() {
    seekTimerActive.stop();
    if (seekTimerActive.hasStarted()) {
      long time = seekTimerActive.getElapsedMillis();
      seekEvents.add(new SeekEvent(seekFrom, seekTo, time));
    }
    else {
      MediaLog.logWarning("QoEData", "Seeking doesn't have started.");
    }
    seekTimerActive.reset();
    seekFrom = 0;
    seekTo = 0;
  }

  /**
   * The first call creates the timer; later calls restart the same instance.
   */
  public synchronized void startElapsedTimer() {
    if (elapsedTimer == null) {
      elapsedTimer = new ElapsedTimer();
    }
    else {
      elapsedTimer.restart();
    }
  }

  public synchronized void markConstantBitrate() {
    abrMode = "CBR";
  }

  public synchronized void incrementSwitchCount() {
    switchCount++;
  }

  /**
   * An ad becomes a stall: its timestamp is the start reading divided by 1000, e.g. 125400 gives
   * 125, and its duration is the elapsed milliseconds. A finish without a start records nothing.
   */
  public synchronized void finishAdTimer() {
    adTimer.stop();
    if (!adTimer.hasStarted()) {
      return;
    }
    int position = (int)(adTimer.getStartMillis() / 1000);
    long elapsedTime = adTimer.getElapsedMillis();
    addStall(position, elapsedTime);
    adTimer.reset();
  }

  /**
   * Stops the pause timer that addPause started, then logs the resume with the given position.
   */
  public synchronized void addResume(long position) {
    pauseTimer.stop();
    userActions.add(new QoEData.UserAction(QoEData.UserAction.Type.resume, position));
  }

  public synchronized void addSeek(long position) {
    userActions.add(new QoEData.UserAction(QoEData.UserAction.Type.seek, position));
  }

  public synchronized void setEndTime(long time) {
    endTime = time;
  }

  public synchronized void setStartupDelay(long value) {
    startupDelay = value;
  }

  public synchronized void addAdStarted(String id, int position) {
    adActions.add(new QoEData.AdAction(QoEData.AdAction.Type.started, id, position));
  }

  public synchronized void setFailed() {
    failed = true;
  }

  public synchronized void setFirstFrameTime(long time) {
    firstFrameTime = time;
  }

  public synchronized void addAdSkipped(String id, int position) {
    adActions.add(new QoEData.AdAction(QoEData.AdAction.Type.skipped, id, position));
  }

  public synchronized void addQuality(long position) {
    userActions.add(new QoEData.UserAction(QoEData.UserAction.Type.quality, position));
  }

  /**
   * Same encoding as setKeyResponseBytes, single-line Base64, but into keyResponseBase64 instead
   * of keyResponse.
   */
  public synchronized void setKeyResponseBase64(byte[] response) {
    if (response != null) {
      keyResponseBase64 = Base64.encodeToString(response, Base64.NO_WRAP);
    }
  }

  public synchronized void addAdCompleted(String id, int position) {
    adActions.add(new QoEData.AdAction(QoEData.AdAction.Type.completed, id, position));
  }

  public synchronized void setNetworkInfo(QoEData.NetworkState state) {
    networkInfo = state;
  }

  public synchronized void putProperty(String name, String value) {
    properties.put(name, value);
  }

  public synchronized void setCdnName(String name) {
    cdnName = name;
  }

  public synchronized void setContainerType(ContainerType type) {
    containerType = type;
  }

  /**
   * The first track list wins and later ones are ignored; a null passed while none is set leaves
   * the slot open.
   */
  public synchronized void setTrackList(TrackList tracks) {
    if (trackList != null) {
      return;
    }
    trackList = tracks;
  }

  public void setError(int status, Throwable err) {
    // The stack trace is printed before taking the lock, and only the first error (while failed is
    // false) keeps its code and trace.
    StringWriter s = new StringWriter();
    err.printStackTrace(new PrintWriter(s));
    String str = s.toString();
    synchronized (this) {
      if (!failed) {
        failed = true;
        errorCode = status;
        errorTrace = str;
      }
    }
  }

  public synchronized void setHttpStatus(int status, String message) {
    httpStatus = status;
    httpMessage = message;
  }

  /**
   * Also stops the load timer, so DRM setup ends the load measurement just as notifyPrepared does.
   */
  public synchronized void setDrm(UUID uuid, String systemName, boolean secure) {
    loadTimer.stop();
    drmUuid = uuid;
    drmSystemName = systemName;
    drmSecure = secure;
  }

  /**
   * Callers in this class already hold the monitor; the nested lock is reentrant.
   */
  private void addStall(int position, long elapsedTime) {
    synchronized (this) {
      stallEvents.add(new QoEData.StallEvent(position, elapsedTime));
    }
  }

  /**
   * Starts seekTimerActive; finishSeek later turns the elapsed time and this range into a
   * SeekEvent.
   */
  public synchronized void setSeek(long from, long to) {
    seekFrom = from;
    seekTo = to;
    seekTimerActive.start();
  }

  public void addChunk(int bytes, long duration, long[] times) {
    chunkEvents.add(new QoEData.ChunkEvent(bytes, duration, times));
  }

  public synchronized void addQualityChange(long time, int bitrate) {
    // Skips a bitrate equal to the last recorded one, e.g. 800000, 800000, 1200000 gives two
    // events; the timestamp is the current second and time goes into elapsed.
    if (!qualityEvents.isEmpty() && qualityEvents.get(qualityEvents.size()-1).bitrate == bitrate) {
      return;
    }
    qualityEvents.add(new QoEData.QualityEvent(QoEManager.QoEUtils.currentTimeSeconds(), time, bitrate));
  }

  public synchronized void addBandwidth(int bitrate, int size) {
    bandwidthEvents.add(new QoEData.BandwidthEvent(bitrate, size, QoEManager.QoEUtils.currentTimeSeconds()));
  }

  /**
   * Sums bytes and chunk counts, e.g. (1000, 1, 40) then (500, 2, 90) gives 1500 bytes, 3 chunks
   * and maxChunkTime 90.
   */
  public synchronized void addChunkBytes(long bytes, int chunkCount, long time) {
    totalBytes += bytes;
    totalChunks += chunkCount;
    if (time > maxChunkTime) {
      maxChunkTime = time;
    }
  }

  synchronized void addTransaction(TransactionInfo t) {
    transactions.add(t);
  }

  /**
   * A disconnect starts the outage timer only if it is idle, so repeated disconnects do not
   * restart it. A reconnect while it runs records one NetworkEvent with the reconnect's network
   * type. A reconnect with no running timer records nothing.
   */
  public synchronized void setNetworkState(boolean connected, QoEManager.NetworkType type) {
    if (!connected && !networkTimer.isRunning()) {
      networkTimer.start();
    }
    if (connected && networkTimer.isRunning()) {
      networkTimer.stop();
      long time = networkTimer.getElapsedMillis();
      networkEvents.add(new QoEData.NetworkEvent((int)(QoEManager.QoEUtils.currentTimeMillis() / 1000), type, time));
    }
  }

  /**
   * Starts the pause timer that addResume stops and logs the pause with its position.
   */
  public synchronized void addPause(long position) {
    pauseTimer.start();
    userActions.add(new QoEData.UserAction(QoEData.UserAction.Type.pause, position));
  }

  public synchronized void setKeyResponseBytes(byte[] response) {
    if (response != null) {
      keyResponse = Base64.encodeToString(response, Base64.NO_WRAP);
    }
  }

  /**
   * Replaces any pending interval; only reset clears it.
   */
  public synchronized void startInterval(int interval) {
    pendingInterval = new QoEData.Interval(interval);
  }

  public synchronized void addAdClicked(String id, int position) {
    adActions.add(new QoEData.AdAction(QoEData.AdAction.Type.clicked, id, position));
  }

  // The player's notifications (IbisPlayer), recorded with the methods above; values that have no
  // field of their own go into the properties, which every start event carries.

  public synchronized void initialize() {
    // Records the start time (first call only), starts or restarts the elapsed timer, and begins
    // the load measurement that notifyPrepared or setDrm ends.
    setStartTime(QoEManager.QoEUtils.currentTimeMillis());
    startElapsedTimer();
    startLoadTimer();
  }

  public synchronized void putOption(String name, String value) {
    properties.put(name, value);
  }

  public synchronized void setContentUri(String uri) {
    properties.put("contentUri", uri);
  }

  /**
   * A null stream description leaves any earlier one in place.
   */
  public synchronized void setStreamInfo(@Nullable String info) {
    if (info != null) {
      properties.put("streamInfo", info);
    }
  }

  public synchronized void notifyAbrRestricted() {
    markConstantBitrate();
  }

  public synchronized void notifyPlay(long position) {
    addResume(position);
  }

  public synchronized void notifyPause(long position) {
    addPause(position);
  }

  /**
   * The position is not recorded; only the seek and buffer timers start.
   */
  public synchronized void notifySeekStart(long position) {
    startSeekTimers();
  }

  /**
   * Arms seekTimerActive with the range and logs a seek user action at the target position.
   */
  public synchronized void notifySeek(long from, long to) {
    setSeek(from, to);
    addSeek(to);
  }

  public synchronized void notifySeekEnd() {
    stopSeekTimer();
    finishSeek();
  }

  /**
   * Resets before starting, so the stall measures only this buffering period.
   */
  public synchronized void notifyBufferingStart() {
    bufferTimer.reset();
    bufferTimer.start();
  }

  /** A stall is recorded at the current time (s) with the time spent buffering. */
  public synchronized void notifyBufferingEnd() {
    bufferTimer.stop();
    // An end without a matching start records no stall; the reset leaves the timer idle for the
    // next period.
    if (bufferTimer.hasStarted()) {
      addStall(QoEManager.QoEUtils.currentTimeSeconds(), bufferTimer.getElapsedMillis());
    }
    bufferTimer.reset();
  }

  public synchronized void notifyTrackChange(long position) {
    addQuality(position);
    incrementSwitchCount();
  }

  public synchronized void notifyBitrate(long time, int bitrate) {
    addQualityChange(time, bitrate);
  }

  public synchronized void notifyAdStarted(String id, int position) {
    startAdTimer();
    addAdStarted(id, position);
  }

  public synchronized void notifyAdCompleted(String id, int position) {
    finishAdTimer();
    addAdCompleted(id, position);
  }

  public synchronized void notifyAdSkipped(String id, int position) {
    finishAdTimer();
    addAdSkipped(id, position);
  }

  public synchronized void notifyAdClicked(String id, int position) {
    addAdClicked(id, position);
  }

  public synchronized void notifyAdError(int code) {
    properties.put("adError", Integer.toString(code));
  }

  /**
   * Not synchronized itself, because setError takes the lock only after building the trace.
   */
  public void notifyError(int code, Throwable error) {
    setError(code, error);
  }

  /**
   * Stored as epoch-style milliseconds from currentTimeMillis, overwritten on each DRM start.
   */
  public synchronized void notifyDrmStart() {
    properties.put("drmStart", Long.toString(QoEManager.QoEUtils.currentTimeMillis()));
  }

  /**
   * Passes the current system name and secure flag back into setDrm, so only the UUID changes;
   * this also stops the load timer.
   */
  public synchronized void notifyDrmLoaded(UUID uuid, @Nullable String licenseUrl, boolean restored) {
    setDrm(uuid, drmSystemName, drmSecure);
    properties.put("licenseUrl", licenseUrl);
    properties.put("licenseRestored", Boolean.toString(restored));
  }

  public synchronized void setLicenseInfo(@Nullable byte[] license) {
    setKeyResponseBytes(license);
  }

  public synchronized void setDrmKeyRequest(@Nullable byte[] request) {
    if (request != null) {
      properties.put("keyRequest", Base64.encodeToString(request, Base64.NO_WRAP));
    }
  }

  /**
   * The startup delay is the load timer's elapsed milliseconds since initialize started it.
   */
  public synchronized void notifyPrepared() {
    loadTimer.stop();
    setStartupDelay(loadTimer.getElapsedMillis());
  }

  public synchronized void notifyFirstFrame() {
    setFirstFrameTime(QoEManager.QoEUtils.currentTimeMillis());
  }

  public synchronized void notifyCompleted() {
    setEndTime(QoEManager.QoEUtils.currentTimeMillis());
  }

  /**
   * The counter is kept as a field and copied into properties each time, as a decimal string.
   */
  public synchronized void notifyLoadError() {
    loadErrors++;
    properties.put("loadErrors", Integer.toString(loadErrors));
  }

  public synchronized void notifyConsecutiveDrops(int timestamp, long count, long[] times) {
    // The three arguments go into ChunkEvent's index, duration and bytes fields in that order;
    // addChunk takes no lock of its own, but here the caller holds it.
    addChunk(timestamp, count, times);
  }

  public synchronized void notifyDecodingTimes(long processingMs, int frames, long interval) {
    // Stored as one "processing/frames/interval" string, e.g. 120, 30, 1000 gives "120/30/1000".
    properties.put("decodingTimes", processingMs + "/" + frames + "/" + interval);
  }

  public synchronized void setDuration(long durationMs) {
    properties.put("duration", Long.toString(durationMs));
  }

  public synchronized void setVideoSize(int width, int height) {
    // Stored as "widthxheight", e.g. 1920 and 1080 give "1920x1080".
    properties.put("videoSize", width + "x" + height);
  }

  public synchronized void setPosition(long positionMs) {
    properties.put("position", Long.toString(positionMs));
  }

  public synchronized void setBufferLength(long bufferMs) {
    properties.put("bufferLength", Long.toString(bufferMs));
  }

  public synchronized void setBandwidth(long bitrate) {
    properties.put("bandwidth", Long.toString(bitrate));
  }

  public enum ContainerType {
    MpegDash,
    SmoothStreaming,
    HttpLiveStreaming,
    unknown
  }

  /**
   * The timestamp is the whole second at construction, truncated to int.
   */
  static class AdAction {
    final int timestamp;
    final QoEData.AdAction.Type type;
    final String adId;
    final int position;
    enum Type { started, completed, skipped, clicked }
    AdAction(QoEData.AdAction.Type type, String id, int position) {
      timestamp = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);
      this.type = type;
      adId = id;
      this.position = position;
    }
  }

  /**
   * value is the playback position given to the recording method.
   */
  static class UserAction {

    final int timestamp;
    final QoEData.UserAction.Type type;
    final long value;

    enum Type {
      seek,
      pause,
      resume,
      quality,
      seekend
    }

    UserAction(QoEData.UserAction.Type type, long value) {
      timestamp = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);
      this.type = type;
      this.value = value;
    }

  }

  /**
   * Both times are whole seconds cast to int; restart only moves startTime.
   */
  static class ElapsedTimer {
    int startValue;
    int startTime = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);

    public void restart() {
      startTime = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);
    }
  }

  static class SessionInfo {
    final String osName;
    final String osVersion;
    final String userAgent;
    final String model;
    final String deviceId;
    final String deviceType;
    final int screenWidth;
    final int screenHeight;

    SessionInfo(String osName, String osVersion, String userAgent, String model,
        String deviceId, String deviceType, int screenWidth, int screenHeight) {
      this.osName = osName;
      this.osVersion = osVersion;
      this.userAgent = userAgent;
      this.model = model;
      this.deviceId = deviceId;
      this.deviceType = deviceType;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
    }

  }

  static class ContentInfo {
    @Nullable String name;
    @Nullable String value;
  }

  static class ClientInfo {
    @Nullable String name;
    @Nullable String value;
  }

  /**
   * Keeps the requested value and the second at which startInterval created it.
   */
  static class Interval {
    int value;
    int timestamp;
    Interval(int interval) {
      this.value = interval;
      this.timestamp = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);
    }
  }

  static class StallEvent {
    final int timestamp;
    final long duration;
    StallEvent(int timestamp, long duration) {
      this.timestamp = timestamp;
      this.duration = duration;
    }
  }

  static class QualityEvent {
    final int timestamp;
    final long elapsed;
    final int bitrate;
    QualityEvent(int timestamp, long elapsed, int bitrate) {
      this.timestamp = timestamp;
      this.elapsed = elapsed;
      this.bitrate = bitrate;
    }
  }

  static class NetworkEvent {
    final int timestamp;
    final QoEManager.NetworkType type;
    final long duration;
    NetworkEvent(int timestamp, QoEManager.NetworkType type, long duration) {
      this.timestamp = timestamp;
      this.type = type;
      this.duration = duration;
    }
  }

  /**
   * The timestamp is taken when finishSeek builds the event, not when the seek began.
   */
  static class SeekEvent {
    final int timestamp;
    final long from;
    final long to;
    final long duration;
    SeekEvent(long from, long to, long duration) {
      timestamp = (int)(QoEManager.QoEUtils.currentTimeMillis() / 1000);
      this.from = from;
      this.to = to;
      this.duration = duration;
    }
  }

  /**
   * addBandwidth puts the bitrate in value and the size in extra.
   */
  static class BandwidthEvent {
    final int value;
    final int extra;
    final int timestamp;
    BandwidthEvent(int value, int extra, int timestamp) {
      this.value = value;
      this.extra = extra;
      this.timestamp = timestamp;
    }
  }

  static class TrackList {

    final QoEData.PeriodInfo[] tracks;

    TrackList(QoEData.PeriodInfo[] tracks) {
      this.tracks = tracks;
    }

  }

  static class TrackInfo {

    final int id;
    final Integer bitrate;
    final Format format;

    TrackInfo(int id, Integer bitrate, Format format) {
      this.id = id;
      this.bitrate = bitrate;
      this.format = format;
    }

  }

  static class PeriodInfo {

    final int index;
    final String id;
    final int trackType;
    final String language;
    final QoEData.TrackInfo[] tracks;

    PeriodInfo(int index, String id, int trackType, String language, QoEData.TrackInfo[] tracks) {
      this.index = index;
      this.id = id;
      this.trackType = trackType;
      this.language = language;
      this.tracks = tracks;
    }

  }

  static class NetworkState {

    final QoEManager.NetworkType type;

    NetworkState(QoEManager.NetworkType type) {
      this.type = type;
    }

  }

  /**
   * Adds three connection strings to the network type kept by NetworkState.
   */
  static class ConnectionInfo extends QoEData.NetworkState {

    final String primary;
    final String secondary;
    final String tertiary;

    ConnectionInfo(QoEManager.NetworkType type, String primary, String secondary, String tertiary) {
      super(type);
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
    }

  }

  static class ChunkEvent {

    final int index;
    final long duration;
    @NonNull
    final long[] bytes;

    ChunkEvent(int index, long duration, @NonNull long[] bytes) {
      this.index = index;
      this.duration = duration;
      this.bytes = bytes;
    }

  }

  public static class TransactionInfo {

    final Format format;
    final String name;
    final int type;
    final int tid;
    final int rid;
    final int bitrate;
    final long index;
    final String url;
    final long timeOffset;
    final long duration;
    final int size;
    final long timestamp;
    final int error;
    final long responseTime;

    TransactionInfo(Format format, String name, int type, int tid, int rid,
        int bitrate, long index, String url, long timeOffset, long duration, int size,
        long timestamp, int error, long responseTime) {
      this.format = format;
      this.name = name;
      this.type = type;
      this.tid = tid;
      this.rid = rid;
      this.bitrate = bitrate;
      this.index = index;
      this.url = url;
      this.timeOffset = timeOffset;
      this.duration = duration;
      this.size = size;
      this.timestamp = timestamp;
      this.error = error;
      this.responseTime = responseTime;
    }

    @Override
    public String toString() {
      // The timestamp is printed divided by 1000, e.g. 1500 gives 1.5. "time" appears twice: first
      // as offset+duration, then as responseTime.
      return "TransactionInfo" +
          "(" +
          "name=" + name +
          ",type=" + type +
          ",tid=" + tid +
          ",rid=" + rid +
          ",bitrate=" + bitrate +
          ",index=" + index +
          ",time=(" + timeOffset + "+" + duration + ")" +
          ",size=" + size +
          ",timestamp=" + ((float)timestamp / 1000f) +
          ",error=" + error +
          ",time=" + responseTime +
          ")";
    }

  }

}
