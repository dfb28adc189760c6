/*
 * Downloads, caches and activates plugin scripts. prepare fetches the init message, reuses cached
 * scripts whose version is current and downloads the rest. Once the last loader finishes,
 * finishPreparation merges both sets into activeScripts, hands them to the PluginUpdateListener,
 * caches the downloads and reports to the PreparationListener. updateScripts later fetches newer
 * versions of active scripts plus a fresh init message, and onScriptUpdated applies them one by
 * one when all have arrived. The loaders map, keyed by script name, shows which downloads are
 * still running. downloadState tells onScriptError whether to fall back to the cached generation
 * or only reject an update.
 */
package ini.dcm.mediaplayer.plugin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * スクリプト更新を実行する
 */
class PluginUpdateManager implements Logger {
    private static final String TAG = "UpdateManager";
    /**
     * When false, every listed plugin is downloaded and the init message is always stored,
     * ignoring the cache; when true, cached records that are not outdated are reused and an
     * unchanged init message is not rewritten.
     */
    private static boolean useVersionCheck = true;

    /**
     * スクリプトのローカルストレージとして使われるキャッシュ
     */
    @NonNull
    private final VersionedStore pluginCache;
    @NonNull
    private final PluginUpdateListener listener;
    @NonNull
    private final PreparationListener preparationListener;
    /**
     * 実行中のダウンロードタスク
     */
    private Map<String, Loader> loaders;
    /**
     * スクリプトのダウンロード状態
     */
    private DownloadState downloadState;
    /**
     * init.jsonのURL
     */
    private String initScript;
    /**
     * Scratch state for one prepare run: created by prepare, filled as downloads complete, and
     * nulled by finishPreparation after it calls onPrepared.
     */
    private PluginState pluginState;
    /**
     * Init message of the last successful preparation; updateScripts reads its platform and
     * onScriptUpdated its plugin list, so both need a completed prepare.
     */
    private PluginInitializationMessage initMessage;
    /**
     * Scripts currently in use, keyed by name; the url kept here is the unexpanded template, which
     * updateScripts fills again with the new version.
     */
    private final Map<String, ScriptEntry> activeScripts;
    @NonNull
    private final Handler handler;
    // DownloadState.UserScriptUpdateの時に使う。更新対象のスクリプト情報を保存
    private Map<String, NativePlugin.PluginUpdateInfo.Item> updatedScripts;
    /**
     * Collects the downloads of one update round until its last loader finishes; created lazily
     * and nulled after the round is applied or fails.
     */
    private ScriptStore scriptStore;

    public PluginUpdateManager(VersionedStore cache, PluginUpdateListener listener, PreparationListener preparationListener, Looper looper) {
        this.pluginCache = cache;
        this.listener = listener;
        this.preparationListener = preparationListener;
        loaders = new HashMap<>(5);
        downloadState = PluginUpdateManager.DownloadState.None;
        activeScripts = new HashMap<>();
        handler = new Handler(looper);
    }

    /**
     * True when there is no cached init record or no cached content; otherwise true only when the
     * new text differs from the cached text.
     */
    private boolean isInitScriptChanged(@NonNull String content) {
        VersionedStore.Record prevInitRecord = pluginCache.load("init");
        String prevInit;
        if ((prevInitRecord == null) || ((prevInit = prevInitRecord.content) == null)) {
            return true;
        } else {
            return (!content.equals(prevInit));
        }
    }

    /**
     * prepareかupdateScriptsを実行している場合に、処理のキャンセルを試みる
     */
    public void cancel() {
        // Only the loaders are released; downloadState and any partly filled pluginState or
        // scriptStore are left as they are.
        MediaLog.logInfo(TAG, "=== PUM:cancel");
        cancelLoaders();
    }

    /**
     *
     * @return 有効なスクリプトのリスト
     */
    public List<BaseNativePlugin.ScriptInfo> getActiveScripts() {
        // Builds a fresh ScriptInfo for each active script, all flagged as user scripts, and wraps
        // the list read-only; the order follows the HashMap and is unspecified.
        List<BaseNativePlugin.ScriptInfo> scripts = new ArrayList<>();
        for (String name : activeScripts.keySet()) {
            ScriptEntry scriptEntry = activeScripts.get(name);
            BaseNativePlugin.ScriptInfo scriptInfo = new BaseNativePlugin.ScriptInfo(name, scriptEntry.version, true, scriptEntry.value);
            scripts.add(scriptInfo);
        }
        return Collections.unmodifiableList(scripts);
    }

    /**
     * スクリプトのダウンロード状態
     */
    static enum DownloadState {
        /**
         * 待機中
         */
        None,
        /**
         * initMessageをダウンロード中
         *
         */
        InitMessage,
        /**
         * 登録済みのスクリプトをダウンロード中
         */
        UserScriptLoad,
        /**
         * 更新されたスクリプトをダウンロード中
         */
        UserScriptUpdate,
    }

    /**
     * Starts a new preparation: a fresh pluginState, state InitMessage, then the init message
     * download, whose result arrives in onInitScriptLoaded.
     */
    public void prepare(String initScript) {
        this.initScript = initScript;
        pluginState = new PluginState();
        this.downloadState = DownloadState.InitMessage;
        InitScriptLoadCallback callback = new InitScriptLoadCallback(this, "init");
        loadScript("init", this.initScript, callback);
    }

    /**
     * 新しいバージョンのスクリプトをロードする
     */
    public void updateScripts(NativePlugin.PluginUpdateInfo updateInfo) {
        // スクリプトのロード中は新しいダウンロード要求は無視
        if (!loaders.isEmpty()) {
            return;
        }

        // Stays null unless at least one item qualifies, which lets the method end without
        // downloading anything; only names already in activeScripts can qualify.
        HashMap<String, NativePlugin.PluginUpdateInfo.Item> updates = null;

        for (NativePlugin.PluginUpdateInfo.Item item : updateInfo.items) {
            if (activeScripts.containsKey(item.name)) {
                ScriptEntry script = activeScripts.get(item.name);
                // 指定した新しいバージョンがスクリプトの元バージョンより大きい場合は更新対象とする
                if (NativePlugin.Util.compareVersions(script.version, item.version) > 0) {
                    if (updates == null) {
                        updates = new HashMap<>();
                    }
                    updates.put(item.name, item);
                }
            }
        }

        if (updates != null) {
            for (String name : updates.keySet()) {
                MediaLog.logInfo(TAG, "plugin update: " + name + ": " + activeScripts.get(name).version + " -> " + updates.get(name).version);
            }
            this.updatedScripts = updates;

            Map<String, String> scripts = new HashMap<>();
            for (String name : updates.keySet()) {
                NativePlugin.PluginUpdateInfo.Item item = updates.get(name);
                // The stored url is still a template, so the new version and the platform of the
                // last init message are filled in here.
                String scriptUrl = fillTemplate(activeScripts.get(item.name).url, name, item.version, initMessage.platform);
                scripts.put(name, scriptUrl);
            }
            // The init message is downloaded again in every update round, which adds one more
            // loader, so onScriptUpdated waits for it as well.
            scripts.put("init", initScript);

            for (String name : scripts.keySet()) {
                downloadState = DownloadState.UserScriptUpdate;
                loadScript(name, scripts.get(name), new ScriptUpdateLoadCallback(this, name));
            }
        }
    }

    /**
     * Per-run results: message is the parsed init message, scripts holds cache records reused as
     * they are, and sources holds freshly downloaded text by name, including init.
     */
    private class PluginState {
        PluginInitializationMessage message;
        final Map<String, VersionedStore.Record> scripts;
        final Map<String, String> sources;

        PluginState() {
            scripts = new HashMap<>(5);
            sources = new HashMap<>(5);
        }
    }

    /**
     * Contents received during one update round: the init text separately, and plugin texts by
     * name.
     */
    private class ScriptStore {
        Map<String, String> scripts;
        String initScript;

        ScriptStore() {
            this.scripts = new HashMap<>();
            this.initScript = null;
        }
    }

    /**
     * ローカルキャッシュにあるデータを使って、スクリプトの選択状態を復元する
     * @return 復元に成功したかどうか
     */
    private boolean restoreCachedState() {
        // All-or-nothing fallback to the previous generation: the cached init message must exist
        // and every plugin it lists must be cached, otherwise nothing in pluginState changes.
        VersionedStore.Record initRecord = pluginCache.load("init");
        if (initRecord == null) {
            MediaLog.logInfo(TAG, "no init script");
            return false;
        }
        PluginInitializationMessage message = PluginInitializationMessage.create(initRecord.content);

        Map<String, VersionedStore.Record> scripts = collectCachedScripts(message.plugins.keySet());
        if (scripts == null) {
            return false;
        }

        pluginState.message = message;
        pluginState.scripts.clear();
        pluginState.scripts.putAll(scripts);
        // Sources are emptied so a following finishPreparation neither activates nor caches the
        // downloads that led to this fallback.
        pluginState.sources.clear();
        return true;
    }

    private void cancelLoaders() {
        // Iterates over a copy of the names so the loop stays valid even if releasing a loader
        // leads to a removal from the map.
        for (String name : new ArrayList<>(loaders.keySet())) {
            loaders.get(name).release();
        }
        loaders.clear();
    }

    /**
     * Tolerates names with no loader, so completion paths can call it unconditionally.
     */
    private void releaseLoader(String name) {
        Loader loader = loaders.remove(name);
        if (loader != null) {
            loader.release();
        }
    }

    /**
     * init.jsonの内容を処理する
     */
    @Override
    public void onInitScriptLoaded(String content) {
        // Stays None unless plugin downloads get started. The finally block stores it only after
        // the try or the catch, so the catch still sees InitMessage and onScriptError takes the
        // cache fallback.
        DownloadState downloadNextState = DownloadState.None;
        releaseLoader("init");

        try {
            PluginInitializationMessage message = PluginInitializationMessage.create(content);

            if (useVersionCheck) {
                // init.jsonを変数に取っておく
                if (isInitScriptChanged(content)) {
                    // Only a changed init message goes into sources, because finishPreparation
                    // writes every source to the cache.
                    pluginState.sources.put("init", content);
                }
            } else {
                pluginState.sources.put("init", content);
            }

            Map<String, String> scriptsToLoad = new HashMap<>();

            if (useVersionCheck) {
                for (String name : message.plugins.keySet()) {
                    PluginInitializationMessage.Plugin plugin = message.plugins.get(name);
                    // キャッシュにある同名スクリプトのバージョン番号を調べて、古い場合は読み込み対象に追加する
                    VersionedStore.Record cacheRecord = pluginCache.load(name);

                    // A cached record is reused when compareVersions of the cached and listed
                    // versions is zero or below; a positive result, or no record at all, schedules
                    // a download.
                    if ((cacheRecord != null) && (NativePlugin.Util.compareVersions(cacheRecord.version, plugin.version) <= 0)) {
                        MediaLog.logDebug(TAG, "no need to update " + plugin.name);
                        pluginState.scripts.put(name, cacheRecord);
                    } else {
                        MediaLog.logDebug(TAG, "need to update " + plugin.name);
                        String scriptUrl = fillTemplate(plugin.url, name, plugin.version, message.platform);

                        scriptsToLoad.put(name, scriptUrl);
                    }
                }
            } else {
                for (String name : message.plugins.keySet()) {
                    PluginInitializationMessage.Plugin plugin = message.plugins.get(name);
                    String scriptUrl = fillTemplate(plugin.url, name, plugin.version, message.platform);

                    scriptsToLoad.put(name, scriptUrl);
                }
            }

            // Stored before any download starts, because finishPreparation reads plugin versions
            // and urls from it.
            pluginState.message = message;

            if (!scriptsToLoad.isEmpty()) {
                downloadNextState = DownloadState.UserScriptLoad;
                // 特定バージョン以上のものがキャッシュに無かった時は読み込む

                for (String name : scriptsToLoad.keySet()) {
                    loadScript(name, scriptsToLoad.get(name), new ScriptLoadCallback(this, name));
                }
            } else {
                // 特定バージョン以上のものがキャッシュに有った時は読み込まず、すぐに準備完了とする
                finishPreparation(true);
            }

            // 認証用のサービス名とURLをリスナーに伝える
            String service = message.service;
            String tokenUrl = message.tokenUrl;
            // Authentication info is reported independently of the script outcome, after loads
            // have been started or preparation has already finished.
            if ((service == null) || (tokenUrl == null)) {
                MediaLog.logWarning(TAG, "auth unavailable: no service or tokenUrl in the init message");
                listener.onAuthenticationInfoFailure(new PluginException("no service or token URL in the init.json", 2));
            } else {
                listener.onAuthenticationInfo(service, tokenUrl);
            }
        } catch (Exception error) {
            onScriptError("init", error);
        } finally {
            downloadState = downloadNextState;
        }
    }

    /**
     * スクリプトの取得に成功した時のイベントを処理する
     */
    @Override
    public void onScriptUpdated(String name, final String content) {
        releaseLoader(name);

        if (scriptStore == null) {
            scriptStore = new ScriptStore();
        }

        MediaLog.logDebug(TAG, "script [" + name + "] updated");

        if (TextUtils.equals(name, "init")) {
            scriptStore.initScript = content;
        } else {
            scriptStore.scripts.put(name, content);
        }

        // Nothing is applied until the last loader of the round, init included, has delivered its
        // content.
        if (loaders.isEmpty()) {
            Map<String, VersionedStore.Record> scripts = new HashMap<>();
            Map<String, ScriptEntry> updatedEntries = new HashMap<>();

            String timeStamp = new Date().toString();

            if (scriptStore.initScript != null) {
                // The init message is cached with the fixed version 0.0.0, the same marker
                // finishPreparation uses, since version checks apply only to plugins.
                scripts.put("init", new VersionedStore.Record("0.0.0", timeStamp, scriptStore.initScript));
            }

            for (Map.Entry<String, String> entry : scriptStore.scripts.entrySet()) {
                String scriptName = entry.getKey();
                String scriptContent = entry.getValue();

                String version = this.updatedScripts.get(scriptName).version;
                // Scripts no longer listed in the last init message are skipped and are neither
                // activated nor cached.
                if (this.initMessage.plugins.get(scriptName) == null) {
                    continue;
                }
                updatedEntries.put(scriptName, new ScriptEntry(scriptName, version, initMessage.plugins.get(scriptName).url, scriptContent));
                scripts.put(scriptName, new VersionedStore.Record(version, timeStamp, scriptContent));
            }
            updatedScripts = null;

            // 読み込みが成功したスクリプトのみがscriptsに入っているので、入っているもののみ適用
            try {
                MediaLog.logInfo(TAG, "applying user scripts");
                // Each record is offered to the listener separately, so one rejected script does
                // not stop the others from being activated and cached.
                for (Map.Entry<String, VersionedStore.Record> entry : scripts.entrySet()) {
                    boolean success = false;
                    try {
                        // スクリプトを有効にする
                        success = listener.onUpdatedScript(entry.getKey(), entry.getValue().content);
                        // The listener never accepts init.json, which is no plugin; it is cached anyway
                        if (success || TextUtils.equals(entry.getKey(), "init")) {
                            if (updatedEntries.containsKey(entry.getKey())) {
                                activeScripts.put(entry.getKey(), updatedEntries.get(entry.getKey()));
                            }
                            // キャッシュを更新する
                            pluginCache.save(entry.getKey(), entry.getValue());
                        }
                    } catch (PluginException error) {
                        MediaLog.logWarningWithThrowable(TAG, "script update error: " + error, error);
                        success = false;
                    } finally {
                        // Runs for every record, so the preparation listener hears one result per
                        // downloaded script, whether it succeeded or failed.
                        preparationListener.onScriptUpdateResult(entry.getKey(), success);
                    }
                }

                // インターフェースコードを更新する
                listener.onScriptUpdateDone(scripts.keySet());
            } catch (PluginException error) {
                // PluginExceptions from single scripts are caught inside the loop, so this catch
                // sees the one thrown by onScriptUpdateDone.
                MediaLog.logWarningWithThrowable(TAG, "opUpdateScript error " + error, error);
            }

            scriptStore = null;
        }
    }

    /**
     * スクリプトの取得に成功した時のイベントを処理する
     */
    @Override
    public void onScriptLoaded(String name, String content) {
        // Downloaded text is only kept in pluginState.sources; activation and caching wait for
        // finishPreparation once every loader has finished.
        releaseLoader(name);
        pluginState.sources.put(name, content);

        MediaLog.logDebug(TAG, "script [" + name + "] loaded");
        // 全スクリプトが読み込まれて、まだエラーも発しなかった場合
        if (loaders.isEmpty()) {
            finishPreparation(true);
        }
    }

    @Override
    public void onScriptCancel(String name) {
        MediaLog.logInfo(TAG, "onScriptCancel");
        // Only forgets the loader; no listener is told and the download state stays unchanged.
        loaders.remove(name);
    }

    /**
     * スクリプトの読み込みで発生したエラーを処理する
     */
    @Override
    public void onScriptError(String name, Exception error) {
        loaders.remove(name);
        MediaLog.logWarning(TAG, "onScriptError: " + name + " state=" + downloadState + " exception:" + error);

        // During preparation, any failure stops all remaining downloads and falls back to the
        // cached generation; preparation fails only when that fallback is incomplete.
        if ((downloadState == DownloadState.InitMessage) || (downloadState == DownloadState.UserScriptLoad)) {
            // ロード中のタスクを中止する
            cancelLoaders();

            // プラグインの読み込みの失敗には2つのパターンがある
            // ・初回の読み込みで失敗。復旧手段が無いので準備処理の失敗として扱う
            // ・キャッシュを使ったプラグインの状態の再構築の途中で失敗。復旧をしてから、改めて準備処理の成功を通知する
            if (!restoreCachedState()) {
                preparationListener.onPreparationFailed(error);
                return;
            }

            // 1つ前の世代のデータを使ってプラグインの状態を復元できた場合、準備処理は成功とする
            if (downloadState == DownloadState.InitMessage) {
                // After a failed init download no service name or token URL is known, so
                // authentication is reported as unavailable even though the cached plugins are
                // restored.
                MediaLog.logWarning(TAG, "auth unavailable: failed to download init script");
                listener.onAuthenticationInfoFailure(new PluginException("failed to download init.json", 2, error));
            }

            MediaLog.logDebug(TAG, "successfully recovered the previous plugins");
            finishPreparation(false);
        } else if (downloadState == DownloadState.UserScriptUpdate) {
            // A failed update round discards everything received so far and reports failure only
            // for the script that failed; the active scripts stay as they were.
            cancelLoaders();
            scriptStore = null;
            MediaLog.logInfoWithThrowable(TAG, "script update error: " + error.toString(), error);
            // 更新中に発生したエラーは、結果通知により呼びだし元で処理を決めさせる
            preparationListener.onScriptUpdateResult(name, false);
        } else {
            MediaLog.logWarning(TAG, "exception " + error.toString() + " has not been handled. state=" + downloadState);
        }

        // Resets to None once no downloads remain, which both branches that reach here after
        // cancelLoaders guarantee.
        if (loaders.isEmpty()) {
            this.downloadState = DownloadState.None;
        }
    }

    /**
     * 準備処理の完了を通知する
     */
    private void finishPreparation(boolean pluginUpdated) {
        // pluginUpdated is true when downloads from this run are to be used, and false when
        // pluginState came from restoreCachedState.
        MediaLog.logInfo(TAG, "onScriptLoadFinish: plugin updated=" + pluginUpdated);

        downloadState = DownloadState.None;

        // Cache records reused in this run go in first; when pluginUpdated is true, downloaded
        // sources then replace them by name. Names not in this run keep any entry activeScripts
        // already had.
        for (Map.Entry<String, VersionedStore.Record> entry : pluginState.scripts.entrySet()) {
            String name = entry.getKey();

            String version = pluginState.message.plugins.get(name).version;
            String url = pluginState.message.plugins.get(name).url;
            String value = entry.getValue().content;

            activeScripts.put(name, new ScriptEntry(name, version, url, value));
        }

        if (pluginUpdated) {
            for (Map.Entry<String, String> entry : pluginState.sources.entrySet()) {
                String name = entry.getKey();
                if (name.equals("init")) {
                    continue;
                }

                String content = entry.getValue();

                String version = pluginState.message.plugins.get(name).version;
                String url = pluginState.message.plugins.get(name).url;

                activeScripts.put(name, new ScriptEntry(name, version, url, content));
            }
        }

        MediaLog.logDebug(TAG, "user script: ");
        for (Map.Entry<String, ScriptEntry> scriptFile : activeScripts.entrySet()) {
            MediaLog.logDebug(TAG, "  " + scriptFile.getKey() + ": " + scriptFile.getValue().version);
        }

        // When the listener rejects downloaded scripts, the cached generation is restored and this
        // method runs again with false; a rejection in that second run fails preparation, so there
        // is at most one retry.
        try {
            listener.onScripts(getActiveScripts());
        } catch (PluginException e) {
            if (pluginUpdated) {
                boolean result = restoreCachedState();
                MediaLog.logInfo(TAG, "script recovery: " + result);
                if (!result) {
                    preparationListener.onPreparationFailed(e);
                } else {
                    // 復帰に成功した訳なので、失敗にする
                    MediaLog.logInfo(TAG, "call finishPreparation: " + pluginUpdated);
                    finishPreparation(false);
                }
            } else {
                // 復帰に失敗した
                preparationListener.onPreparationFailed(e);
                pluginState = null;
            }

            return;
        }

        // 準備成功をリスナーに通知する
        initMessage = pluginState.message;
        MediaLog.logInfo(TAG, "initMessage: " + initMessage);
        String timeStamp = new Date().toString();
        // Only sources reach the cache, so records reused from it and an unchanged init message
        // are not rewritten; all entries of one run share one timestamp.
        for (Map.Entry<String, String> entry : pluginState.sources.entrySet()) {
            String name = entry.getKey();
            String content = entry.getValue();
            String version;
            // initは特別扱い
            if (name.equals("init")) {
                version = "0.0.0";
            } else {
                version = pluginState.message.plugins.get(name).version;
            }

            MediaLog.logInfo(TAG, " store script: " + name + " " + version);
            // キャッシュにバージョン付きでスクリプトを保存
            pluginCache.save(name, new VersionedStore.Record(version, timeStamp, content));
        }

        // onPrepared tells the caller whether new downloads were used; pluginState is then
        // dropped, so a new prepare is needed before another run.
        preparationListener.onPrepared(pluginUpdated, initMessage);
        pluginState = null;
    }

    /**
     * キャッシュにプラグインが揃っている場合のみ、プラグインの状態を復元する
     * @param scriptNames 復元対象のプラグインのリスト
     * @return 復元したキャッシュデータ
     */
    private Map<String, VersionedStore.Record> collectCachedScripts(Set<String> scriptNames) {
        // Returns null at the first plugin missing from the cache; an empty name set yields an
        // empty map, which counts as success.
        Map<String, VersionedStore.Record> records = new HashMap<>();
        for (String name : scriptNames) {
            VersionedStore.Record cache = pluginCache.load(name);
            if (cache != null) {
                records.put(name, cache);
            } else {
                MediaLog.logInfo(TAG, "no script: " + name);
                return null;
            }
        }
        return records;
    }

    // テンプレートを展開する [version]-> version [platform] -> platform
    private static String fillTemplate(String url, String name, String version, String platform) {
        String result = url.replace("[version]", version).replace("[platform]", platform);
        MediaLog.logDebug(TAG, "user script [" + name + "] platform=" + platform + " version=" + version);
        return result;
    }

    private void loadScript(String name, String url, Loader.Callback<ParsingLoadable<String>> callback) {
        Uri uri = Uri.parse(url);
        // Each download gets its own HTTP data source with a fixed user-agent string, plus a
        // ScriptParser that turns the body into a String.
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource("exampleagent");
        ScriptParser parser = new ScriptParser();
        ParsingLoadable<String> loadable = new ParsingLoadable<>(dataSource, uri, C.DATA_TYPE_UNKNOWN, parser);

        Loader loader = new Loader("ScriptLoader[" + name + "]");
        // Registered before loading starts, so loaders is non-empty for as long as the download
        // runs; completion and error paths remove it again by name.
        loaders.put(name, loader);
        MediaLog.logDebug(TAG, "loading script [" + name + "]");
        // The last argument is the Loader's default minimum retry count for this download.
        loader.startLoading(loadable, callback, 2);
    }

    /**
     * Routes a finished download to onScriptUpdated and is used only in update rounds; the two
     * other callback classes route to the preparation handlers instead.
     */
    private class ScriptUpdateLoadCallback extends StringLoadCallback {
        private ScriptUpdateLoadCallback(Logger callback, String name) {
            super(callback, name);
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            this.callback.onScriptUpdated(this.key, loadable.getResult());
        }
    }

    private class ScriptLoadCallback extends StringLoadCallback {
        private ScriptLoadCallback(Logger callback, String name) {
            super(callback, name);
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            this.callback.onScriptLoaded(this.key, loadable.getResult());
        }
    }

    private class InitScriptLoadCallback extends StringLoadCallback {
        private InitScriptLoadCallback(Logger callback, String name) {
            super(callback, name);
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            this.callback.onInitScriptLoaded(loadable.getResult());
        }

        @Override
        public Loader.LoadErrorAction onLoadError(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            this.callback.onScriptError(this.key, error);
            // Init download errors go straight to onScriptError without any retry.
            return Loader.DONT_RETRY;
        }
    }

    /**
     * The url kept here is the unexpanded template from the init message, not the address that was
     * downloaded.
     */
    private static class ScriptEntry {
        @NonNull public final String name;
        @NonNull public final String version;
        @NonNull public final String url;
        @NonNull public final String value;

        ScriptEntry(@NonNull String name, @NonNull String version, @NonNull String url, @NonNull String value) {
            this.name = name;
            this.version = version;
            this.url = url;
            this.value = value;
        }
    }

    /**
     * Receives scripts as they become active: onScripts after preparation, onUpdatedScript for
     * each script and onScriptUpdateDone for each update round. A PluginException thrown by
     * onScripts makes the manager fall back to cached scripts.
     */
    interface PluginUpdateListener {
        void onScripts(List<BaseNativePlugin.ScriptInfo> scripts) throws PluginException;

        boolean onUpdatedScript(String name, String content) throws PluginException;

        void onScriptUpdateDone(Set<String> updatedScripts) throws PluginException;

        void onAuthenticationInfo(String serviceName, String tokenRequestUrl);

        void onAuthenticationInfoFailure(PluginException error);
    }

    /**
     * Reports whether preparation succeeded or failed, and gives a result for each script in an
     * update round.
     */
    interface PreparationListener {
        void onPrepared(boolean updated, PluginInitializationMessage initMessage);

        void onPreparationFailed(Exception error);

        void onScriptUpdateResult(String name, boolean success);
    }
}
