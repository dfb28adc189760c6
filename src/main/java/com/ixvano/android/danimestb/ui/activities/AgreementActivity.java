/*
 * Terms-of-use screen that returns RESULT_OK to its caller only when the agree button is pressed;
 * cancel finishes without a result. The static isShowing flag is true from onCreate until
 * onDestroy, and MainActivity reads it before launching the splash flow again. The agreement text
 * lives in a fragment. A link inside that text swaps the fragment for a WebView fragment showing
 * the privacy policy, pushed on the back stack so that back returns to the text. Creating the
 * screen also starts StartupTasks.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvano.android.danimestb.R;

import app.base.BaseFragmentActivity;
import app.config.StringResources;
import app.text.Labeled;
import startup.StartupTasks;
import app.tracking.ScreenTracker;
import app.ui.support.UserAgentProvider;

/**
 * 利用規約画面表示。
 */
public class AgreementActivity extends BaseFragmentActivity implements Labeled {
    /**
     * Activityを表示中か
     */
    public static boolean isShowing;

    /**
     * Fixed label reported through Labeled; ApplicationPrivacyPolicyActivity reports a different
     * one for the same policy content.
     */
    @Override
    public final String getLabel() {
        return "PrivacyPolicy_Init";
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558432);
        // Set here and cleared in onDestroy, so the flag covers the whole time this screen exists,
        // including while another screen covers it.
        isShowing = true;
        findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                // LoadingActivity checks for RESULT_OK to store the agreement preference; any
                // other result makes it clear the account on its next resume.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                // Finishing without setResult leaves the default RESULT_CANCELED, which
                // LoadingActivity treats as a refusal.
                finish();
            }
        });
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        final AgreementTextFragment fragment = new AgreementTextFragment();
        // This first transaction is not added to the back stack, so back from the agreement text
        // leaves the activity rather than emptying the container.
        transaction.replace(R.id.content, fragment);
        transaction.commit();

        // StartupTasks is started on each creation of this screen, while the user is still reading
        // the terms.
        new StartupTasks().start();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        isShowing = false;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        ScreenTracker.trackScreen(this); // スクリーンの計測
    }

    /**
     * A long back press is reported as not handled, which skips the default long-press handling
     * for that key; every other key goes to the base class.
     */
    @Override
    public final boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Returning true without starting anything disables the search key on this screen.
     */
    @Override
    public final boolean onSearchRequested() {
        return true;
    }

    /**
     * 利用規約文。
     */
    public static class AgreementTextFragment extends Fragment {
        /**
         * リンクの表示と操作に対応するTextView。
         */
        TextView linkView;

        /** 親要素のView */
        View rootView;

        /**
         * Inflates the text layout, fills two text views from HTML string resources, and wraps a
         * third string in an anchor with an empty href so it renders as a link; the click is
         * handled by the listener below, not by the href.
         */
        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            rootView = inflater.inflate(2131558457, container, false);
            final TextView firstTextView = rootView.findViewById(2131362223);
            final TextView secondTextView = rootView.findViewById(2131362243);

            linkView = rootView.findViewById(R.id.txt_link);

            // テキスト設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and above the overload that takes a flag is used; the else branch sets
                // the same three texts with the older overload.
                firstTextView.setText(Html.fromHtml(getString(2131689720), Html.FROM_HTML_MODE_LEGACY));
                secondTextView.setText(Html.fromHtml(getString(2131689723), Html.FROM_HTML_MODE_LEGACY));

                final String link = getString(2131689648);
                final String linkSpanned = "<a href=\"\">" + link + "</a>";
                linkView.setText(Html.fromHtml(linkSpanned, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation -> SDKバージョンで保護されているので、下位バージョン向けに使用を許可
                firstTextView.setText(Html.fromHtml(getString(2131689720)));

                //noinspection deprecation -> SDKバージョンで保護されているので、下位バージョン向けに使用を許可
                secondTextView.setText(Html.fromHtml(getString(2131689723)));

                final String link = getString(2131689648);
                final String linkSpanned = "<a href=\"\">" + link + "</a>";
                //noinspection deprecation -> SDKバージョンで保護されているので、下位バージョン向けに使用を許可
                linkView.setText(Html.fromHtml(linkSpanned));
            }

            // 押下時、プライバシーポリシー画面へ遷移させる
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click can arrive after the fragment has been detached, so the swap only
                    // runs while it is still added and has an activity.
                    final Fragment self = AgreementTextFragment.this;
                    if (self.isAdded() && self.getActivity() != null) {
                        final FragmentManager fm = self.getParentFragmentManager();
                        final ClassLoader loader = self.getActivity().getClassLoader();
                        if (loader != null) {
                            // Built by class name through the manager's FragmentFactory with the
                            // activity's class loader, so a null loader skips the swap entirely.
                            final Fragment fragment = fm.getFragmentFactory()
                                    .instantiate(loader, PrivacyPolicyFragment.class.getName());
                            final FragmentTransaction transaction = fm.beginTransaction();
                            transaction.replace(R.id.content, fragment);
                            // Replacing the same container and adding the transaction to the back
                            // stack lets back restore the agreement text instead of closing the
                            // screen.
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                }
            });
            return rootView;
        }

        /**
         * Posting the scroll defers it until the view has been laid out, so each return to this
         * fragment, including back from the privacy policy, shows the text from the top.
         */
        @Override
        public final void onResume(){
            super.onResume();
            // スクロール位置を初期位置に戻す
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    rootView.scrollTo(0, 0);
                }
            });
        }
    }

    /**
     * プライバシーポリシーの表示。
     */
    public static class PrivacyPolicyFragment extends Fragment {
        /**
         * Loads the privacy-policy URL from string resources into a WebView, with a user agent
         * built for that URL; a plain WebViewClient keeps link navigation inside the WebView
         * instead of handing it to another app.
         */
        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View rootView = inflater.inflate(2131558448, container, false);
            final WebView webview = rootView.findViewById(R.id.web_view_main);
            final String privacyPolicyUrl = StringResources.get(2131362267);
            final String userAgent = UserAgentProvider.getUserAgent(getActivity(), privacyPolicyUrl);
            webview.getSettings().setUserAgentString(userAgent);
            webview.loadUrl(privacyPolicyUrl);
            webview.setWebViewClient(new WebViewClient());
            return rootView;
        }
    }
}
