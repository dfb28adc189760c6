/*
 * Shows a single web page, given by the "url" argument, in a JavaScript-enabled WebView. Before
 * that page is loaded, a background task checks the page's certificate with OCSP. The page loads
 * only when the check returns 0 or the network is unavailable; otherwise an error dialog is shown.
 * Navigation to URLs that UrlPolicy rejects is blocked with a dialog. History from before the
 * first finished page is cleared. Scripts can call the "apl" bridge to run or abort the current
 * Command, close the activity, start playback or open a title's details.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.http.HttpClient;
import app.model.ContentItem2;
import app.ocsp.OcspUtil;
import app.ui.support.AsyncBackgroundTask;
import app.ui.support.ContinueWatchManager;
import app.ui.support.ErrorDialogs;
import app.ui.support.NonCancelableAlertBuilder;
import support.UrlPolicy;
import app.ui.support.UserAgentProvider;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.ui.activities.TitleDetailActivity;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.lang.ref.WeakReference;

public class WebFragment extends Fragment {

    /** trueの間は、ページのロード完了時にヒストリをクリアする（最初のページのみ）。 */
    private boolean pendingHistoryClear;

    /** 画面内のWebView */
    private WebView webView;

    /** 進捗表示 */
    private ProgressBar progressBar;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // webView is assigned here and later used by the callbacks and the OCSP task, which all
        // check it for null because onDestroy clears it.
        final View view = inflater.inflate(2131558458, container, false);
        webView = view.findViewById(R.id.web_view);
        // Page scripts reach JavaKicker's @JavascriptInterface methods under the name "apl".
        webView.addJavascriptInterface(new JavaKicker(), "apl");
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        progressBar = view.findViewById(R.id.progress_bar);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // UserAgentを設定
        final String url = (getArguments() == null)
                ? null : getArguments().getString("url");
        // The user agent may depend on the target URL, so it is set before anything loads.
        String ua = UserAgentProvider.getUserAgent(getActivity(), url);
        webSettings.setUserAgentString(ua);

        // Set on every view creation, so the next page that finishes loading clears the history,
        // and goBackIfPossible cannot return to an earlier page.
        pendingHistoryClear = true;

        // 表示するURLの証明書をOCSPで確認してから読み込む
        if (webView != null && url != null) {
            // Nothing loads here; OcspCheckTask.onPostExecute decides whether to load the URL, and
            // without a "url" argument the WebView stays blank.
            new OcspCheckTask(this, url).execute();
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // The clients are detached before destroy so that no further callbacks reach this
            // fragment, and the null reference makes a late OCSP result skip loading.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    /**
     * 前のページに戻れる場合は戻る
     * （最初に開いたURLを表示している場合は戻らない）
     * @return 戻った場合はtrue
     */
    public final boolean goBackIfPossible() {
        // Going back is refused while the current page is the one from the arguments, which is the
        // bottom of the history once pendingHistoryClear has run.
        if (webView != null && webView.canGoBack()
                && !TextUtils.equals(webView.getUrl(),
                        getArguments() == null ? null : getArguments().getString("url"))) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * ウェブクライアント
     */
    private final class WebClient extends WebViewClient {
        @Override
        public final void onPageFinished(final WebView webView, final String newUrl) {
            super.onPageFinished(webView, newUrl);
            // Clears history only once, after the first finished page, so earlier entries cannot
            // be reached with back.
            if (pendingHistoryClear) {
                pendingHistoryClear = false;
                WebFragment.this.webView.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public final void onReceivedError(
                WebView webView,
                WebResourceRequest request,
                WebResourceError error) {
            // Only a cache miss on the main frame is retried, by loading the failed request's URL
            // again; errors on subresources are left to the default handling.
            super.onReceivedError(webView, request, error);
            // メインフレームのキャッシュミスの場合はURLを読み込み直す
            if (TextUtils.equals(error.getDescription(), "net::ERR_CACHE_MISS")
                    && request.isForMainFrame()) {
                WebFragment.this.webView.loadUrl(request.getUrl().toString());
            }
        }

        @Override
        public final void onReceivedError(
                WebView view,
                int errorCode,
                String description,
                String failingUrl) {
            // Legacy error callback: it retries any cache-miss URL, without a main-frame check.
            super.onReceivedError(view, errorCode, description, failingUrl);

            // キャッシュミスの場合はURLを読み込み直す
            if (TextUtils.equals(description, "net::ERR_CACHE_MISS")) {
                WebFragment.this.webView.loadUrl(failingUrl);
            }
        }

        @Override
        public final void onReceivedSslError(
                WebView webView,
                SslErrorHandler sslErrorHandler,
                SslError sslError) {
            // Uses the default WebViewClient handling, which cancels the load on an SSL error.
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(
                final WebView webView, final WebResourceRequest request) {
            // A URL that UrlPolicy allows gets the default handling; any other URL is blocked by
            // returning true after the dialog is shown and the current load is stopped.
            if (UrlPolicy.isAllowedUrl(request.getUrl().toString())) {
                return super.shouldOverrideUrlLoading(webView, request);
            } else {
                showErrorDialog(WebFragment.this);
                WebFragment.this.webView.stopLoading();
                return true;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // String-URL variant of the same UrlPolicy check, for platforms that call this older
            // overload.
            if (UrlPolicy.isAllowedUrl(url)) {
                return super.shouldOverrideUrlLoading(webView, url);
            } else {
                showErrorDialog(WebFragment.this);
                WebFragment.this.webView.stopLoading();
                return true;
            }
        }
    }

    /**
     * Chromeクライアント
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onProgressChanged(WebView webView, int newProgress) {
            // The bar follows the page's load progress and is hidden once progress reaches 100.
            WebFragment.this.progressBar.setProgress(newProgress);
            WebFragment.this.progressBar.setVisibility(
                    newProgress == 100 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * javascript からjava を呼び出すIFリスナのフォワラー
     */
    class JavaKicker {
        /**
         * 認証完了時の処理
         */
        @JavascriptInterface
        public final void completeAuth() {
            // The current Command runs before the activity is finished, so it starts while the
            // host activity is still alive.
            Command.runCurrent();
            closeWebView();
        }

        /**
         * 認証スキップ時の処理
         */
        @JavascriptInterface
        public final void skipAuth() {
            // Aborts the current Command instead of running it, then closes the screen the same
            // way.
            Command.abortCurrent();
            closeWebView();
        }

        /** webview を閉じる */
        @JavascriptInterface
        public void closeWebView() {
            // Does nothing when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        /**
         * 動画を開く
         */
        @JavascriptInterface
        public void openVideo(String contentsId, String quality, boolean canDownload) {
            // Hands playback to ContinueWatchManager with a fixed 2, the script's contents id,
            // quality and download flag, and the current time in milliseconds.
            new ContinueWatchManager(getActivity())
                    .startPlayback(
                            2,
                            contentsId,
                            quality,
                            canDownload,
                            System.currentTimeMillis());
        }

        /**
         * タイトル詳細画面を開く
         */
        @JavascriptInterface
        public void openTitleDetail(String titleId) {
            Intent in = null;
            ContentItem2 item = new ContentItem2();
            // The detail screen gets a ContentItem2 with only its service id and title id set.
            item.serviceId = 2;
            item.titleId = titleId;
            in = new Intent(getContext(), TitleDetailActivity.class);
            in.putExtra("title", item);

            if (getActivity() != null) {
                getActivity().startActivity(in);
            }
        }
    }

    /**
     * URLの証明書の失効状態をOCSPで確認するタスク
     */
    private static final class OcspCheckTask extends AsyncBackgroundTask<Void, Void, Integer> {
        /**
         * A weak reference, so the background check does not keep a destroyed fragment alive.
         */
        private final WeakReference<WebFragment> fragmentRef;
        private final String url;

        OcspCheckTask(final WebFragment fragment, final String url) {
            fragmentRef = new WeakReference<>(fragment);
            this.url = url;
        }

        @Override
        protected final Integer doInBackground(final Void[] args) {
            final WebFragment fragment = fragmentRef.get();
            // Returns null when the fragment is already gone, and onPostExecute then does nothing.
            if (fragment == null) {
                return null;
            }

            // Each OCSP exception type becomes its own result code: a parameter error gives 91, a
            // request error gives 0, and a response error gives 93.
            try {
                OcspUtil.init(fragment.getActivity());
                return OcspUtil.checkCertificateStatus(url);
            } catch (OcspParameterException e) {
                return 91;
            } catch (OcspRequestException e) {
                return 0;
            } catch (OcspResponseException e) {
                return 93;
            }
        }

        @Override
        protected final void onPostExecute(final Integer result) {
            final WebFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // A result of 0 loads the page, and with no network available the page loads whatever
            // the result was.
            if (result == null) {
                return;
            } else if (result == 0
                    || !HttpClient.isNetworkAvailable()) {
                // 画面破棄後はWebViewが無いため読み込まない
                if (fragment.webView != null) {
                    fragment.webView.loadUrl(url);
                }
            } else {
                // Result 1 and result 2 each get their own message, and every other non-zero code
                // (for example 91 or 93) gets a shared one; the raw code and URL are passed to the
                // dialog as well.
                final int msgId;
                if (result == 1) {
                    msgId = 2131689671;
                } else if (result == 2) {
                    msgId = 2131689672;
                } else {
                    msgId = 2131689670;
                }
                // No dialog is shown when the fragment has already been detached from its
                // activity.
                if (fragment.getActivity() != null) {
                    ErrorDialogs.showDialogForCode(fragment.getActivity(), null, msgId, result, url);
                }
            }
        }
    }

    /**
     * エラーダイアログ表示
     */
    static void showErrorDialog(final WebFragment fragment) {
        // The dialog cannot be cancelled and has only a negative button with no listener, so
        // tapping it just dismisses the dialog.
        new NonCancelableAlertBuilder(fragment.getActivity())
                .setMessage(2131689675)
                .setNegativeButton(2131689517, null)
                .show();
    }
}
