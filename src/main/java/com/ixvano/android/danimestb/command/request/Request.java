/*
 * Base for network requests run as Commands. perform either succeeds at once when a stored refresh
 * record is young enough, or calls the subclass's buildRequest, which sends the call with this
 * object as the HttpClient callback. onComplete sorts the reply. A successful response or a 304 is
 * parsed (a 304 succeeds directly) and then recorded in the cache provider. A relogin header hands
 * the response to an AuthCommand. Error codes 1 and 99 show a network dialog and abort, code 90
 * shows a maintenance dialog and aborts, and anything else completes without success.
 */
package com.ixvano.android.danimestb.command.request;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.AuthCommand;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.command.ServiceBindCommand;
import com.ixvano.android.danimestb.providers.ProviderContract;
import com.ixvano.android.danimestb.ui.fragments.MessageFragment;

import app.http.HttpClient;
import app.http.HttpClient.Response;
import app.http.SessionStore;
import app.http.UserStatusSender;
import app.model.RefreshRecord;
import app.ui.support.ErrorDialogs;
import app.ui.support.NonCancelableAlertBuilder;
import app.ui.support.UserAgentProvider;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public abstract class Request extends Command implements HttpClient.Callback {

    /**
     * Part of the cache key, the freshness lookup and toString.
     */
    protected final int serviceId;
    private final WeakReference<Context> context;

    /**
     * The network dialog's cancel action, also run after its settings button; may be null.
     */
    protected DialogInterface.OnClickListener negativeListener;
    /**
     * Both this and cacheTime are -1 until setCacheInfo sets them, which enables cache headers and
     * the freshness check.
     */
    private int requestType = -1;
    private long cacheTime = -1;
    /**
     * When true, perform always sends the request, however fresh the stored record is.
     */
    private boolean noCache;

    public static final class RequestResult extends Command.CommandResult {

        RequestResult(int resultCode) {
            super(resultCode);
        }

        @Override
        public final String describe() {
            // Gives "NW" plus the Response's status summary, or plain "NW" when argument 0 is
            // null, as after the argument-less succeed of a cache hit.
            Response response = (Response) arg(0);
            return null != response ? "NW" +
                    ((Response) arg(0)).getStatusSummary() : "NW";
        }
    }

    protected class RequestException extends Exception {

        boolean rpcError;

        public RequestException() {
            super("response is nothing by batch request.");
        }

        /**
         * Marks the exception as an RPC error; the int argument only selects this constructor.
         */
        public RequestException(int error) {
            super("jsonrpc error");
            this.rpcError = true;
        }
    }

    @Override
    public void onComplete(HttpClient client, Response response) {
        // A 304 counts as a good reply: it skips parsing but still succeeds and updates the cache
        // info.
        if (response.isSuccess() || response.getStatusCode() == 304) {
            String lastModString = response.getHeader("Last-Modified");
            // A relogin header diverts the response, so nothing is parsed or cached in this call.
            if (response.getHeader("X-Docomo-Relogin-OTT") != null) {
                Context context = getContext();
                // getContext may be null after collection; instanceof is then false and the
                // message is skipped.
                if (context instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) context;
                    if (!fragmentActivity.isDestroyed()) {
                        Fragment fragment = fragmentActivity.getSupportFragmentManager()
                                .findFragmentByTag("progress");
                        if (fragment != null) {
                            ((MessageFragment) fragment).showMessage(context.getResources().getString(
                                            R.string.relogin_dialog_messageformat));

                        }
                    }
                }
                // Built on the application context so it does not depend on the Activity.
                // ResponseCallback receives this request, the client and the original response
                // along with the login result.
                AuthCommand authCommand = new AuthCommand(
                        MyApplication.getInstance().getApplicationContext(),
                        new ResponseCallback(this, client, response));
                authCommand.execute();
                return;
            }
            try {
                if (response.getStatusCode() != 304) {
                    parseResponse(response);
                } else {
                    succeed(response);
                }
                // succeed sets isActive and fail, complete and abort clear it. Cache info is
                // therefore saved only when parsing succeeded or returned without reporting.
                if (isActive) {
                    saveCacheInfo(lastModString, requestType, System.currentTimeMillis());
                }
            } catch (QuitException e) {
                // A QuitException from parsing ends quietly, with no result and no cache update.
                toString();
            } catch (JSONException e) {
                response.getBodyText();
                // Parse errors fail with the Response as argument 0, so describe can still
                // summarise it.
                fail(e, response);
            } catch (Exception e) {
                response.getBodyText();
                fail(e, response);
            }
        } else if (response.getErrorCode() == 1
                || response.getErrorCode() == 99) {
            Context context = getContext();
            if (context instanceof Activity) {
                // The dialog needs an Activity context; without one only the abort below happens.
                new NonCancelableAlertBuilder(getContext())
                        .setTitle(R.string.dialog_network_title)
                        .setMessage(MyApplication.getInstance().getApplicationContext().getString(R.string.dialog_network_message,
                                "NW" + response.getStatusSummary()))
                        .setCancelable(false)
                        .setNegativeButton(R.string.dialog_button_cancel, negativeListener)
                        .setPositiveButton(R.string.dialog_button_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                Context context = getContext();
                                if (context instanceof Activity) {
                                    // fall back to the network settings screens of known TV platforms
                                    try {
                                        // The generic Wi-Fi settings action is tried first, then
                                        // three TV settings activities in turn. Each attempt runs
                                        // only when the one before throws
                                        // ActivityNotFoundException; if all four throw, nothing
                                        // opens.
                                        Intent intent = new Intent();
                                        intent.setAction("android.settings.WIFI_SETTINGS");
                                        context.startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ignored) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setClassName("com.android.tv.settings",
                                                    "com.android.tv.settings.connectivity.NetworkActivity");
                                            context.startActivity(intent);
                                        } catch (android.content.ActivityNotFoundException ignored2) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setClassName("com.amazon.tv.settings",
                                                        "com.amazon.tv.settings.wifi.BuellerNetworkSettingsActivity");
                                                context.startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ignored3) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setClassName("com.android.tv.settings",
                                                            "com.sony.dtv.settings.connectivity.NetworkActivity");
                                                    context.startActivity(intent);
                                                } catch (android.content.ActivityNotFoundException ignored4) {
                                                }
                                            }
                                        }
                                    }
                                }
                                // Running the cancel action here too means both buttons end in the
                                // same caller-supplied handling.
                                if (negativeListener != null) {
                                    negativeListener.onClick(dialog, i);
                                }
                            }
                        })
                        .show();
            }
            // abort runs at once, not after a button press, so the cancelled result arrives while
            // the dialog is still showing.
            abort(response);
        } else if (response.getErrorCode() == 90) {
            int errorDetail = response.getErrorDetail();
            int titleId = R.string.redstate_maintenance;
            // errorDetail picks the title: 1 gives termination, 2 gives contact, and any other
            // value keeps the plain maintenance title. The detail and the request URL go to the
            // dialog as well.
            if (1 == errorDetail) {
                titleId = R.string.redstate_maintenance_termination;
            } else if (2 == errorDetail) {
                titleId = R.string.redstate_maintenance_contact;
            }
            ErrorDialogs.showDialogForCode(getContext(), null, titleId, errorDetail,
                    response.getRequestUrl());
            abort(response);
        } else {
            // Any other error completes with code -1 and the Response as argument 0.
            complete(response);
        }
    }

    protected abstract void buildRequest() throws JSONException;

    protected abstract void parseResponse(Response response) throws QuitException, JSONException;

    @Override
    public final void onStart() {
        // Does nothing when the ID manager is off. Without a session string it gets a fresh one;
        // otherwise it binds and leaves the outcome to BindRetryCallback.
        if (UserAgentProvider.isIdManagerEnabled()) {
            if (TextUtils.isEmpty(SessionStore.getInstance().getString())) {
                refreshSession();
            } else {
                new ServiceBindCommand(MyApplication.getInstance().getApplicationContext(),
                        new BindRetryCallback(this)).execute();
            }
        }
    }

    static void refreshSession() {
        // Logs out, then asks AuthCommand for a new one-time password. On success, argument 0 (the
        // session string) is stored in SessionStore; other results write nothing.
        MyApplication.getInstance().logout();
        new AuthCommand(MyApplication.getInstance().getApplicationContext(),
                new CommandListener() {

                    @Override
                    public final void onResult(CommandResult result) {
                        if (result.isSuccess()) {
                            SessionStore.getInstance().setString(result.stringArg(0));
                        }
                    }
                }).execute();
    }

    /**
     * A bind that did not hold is retried with a fresh login.
     */
    final void retryBind() {
        refreshSession();
    }

    /**
     * Inserts one row keyed "serviceId:requestType", with Last-Modified when the server sent it
     * and the refresh time. For example, service 3 with an unset type gives "3:-1".
     */
    private void saveCacheInfo(String lastModString, int requestType, long refreshTime) {
        ContentResolver resolver =
                MyApplication.getInstance().getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("request_id",
                serviceId + ":" + requestType);
        if (null != lastModString) {
            values.put("last_modified_string", lastModString);
        }
        if (refreshTime > 0) {
            values.put("refresh_time", refreshTime);
        }
        if (values.size() > 0) {
            resolver.insert(ProviderContract.CacheContract.CONTENT_URI, values);
        }
    }

    protected final void setNoCache(boolean value) {
        if (value) {
            toString();
        }
        this.noCache = value;
    }

    protected final void setCacheInfo(int type, long cacheTime) {
        requestType = type;
        this.cacheTime = cacheTime;
    }

    @Override
    public final void perform() {
        try {
            boolean isAvailable = false;
            int requestType = getRequestType();
            // cacheTime is a maximum age in milliseconds, and consumedTime is the oldest refresh
            // time still counted as fresh. For example, now 1,000,000 and cacheTime 60,000 give
            // 940,000, so a record refreshed at 950,000 is fresh.
            if (cacheTime >= 0 && !noCache) {
                Context appContext = MyApplication.getInstance().getApplicationContext();
                RefreshRecord refreshRecord = RefreshRecord.find(appContext, serviceId, requestType);
                long consumedTime = System.currentTimeMillis() - cacheTime;
                if (refreshRecord != null && refreshRecord.refreshTime > consumedTime) {
                    isAvailable = true;
                }
            }
            if (isAvailable) {
                toString();
                // A cache hit succeeds with no arguments, so arg(0) is null and nothing is sent or
                // saved.
                succeed();
                return;
            }
            // Sends the call; the result arrives later through onComplete.
            buildRequest();
        } catch (JSONException e) {
            // Build failures fail with the exception only, with no Response argument.
            fail(e);
        } catch (Exception e) {
            fail(e);
        }
    }

    protected Request(Context context, int serviceId) {
        // No listener yet; start, as used by CommandQueue, supplies it.
        super(null);
        this.context = new WeakReference<>(context);
        this.serviceId = serviceId;
    }

    @NonNull
    @Override
    public final String toString() {
        return getClass().getSimpleName() + " serviceId=" + serviceId;
    }

    @Override
    protected final CommandResult newResult(int resultCode) {
        return new RequestResult(resultCode);
    }

    public final UserStatusSender createHeaders() {
        UserStatusSender headers = new UserStatusSender();
        // Cache headers are sent only once a request type is set: If-Modified-Since from the
        // stored Last-Modified, plus the type itself.
        if (requestType >= 0) {
            RefreshRecord refreshRecord = RefreshRecord.find(
                    MyApplication.getInstance().getApplicationContext(), serviceId, requestType);
            if (refreshRecord != null && refreshRecord.lastModified != null) {
                headers.addHeader("If-Modified-Since", refreshRecord.lastModified);
            }
            headers.addHeader("X-Request-Type", Integer.toString(requestType));
            return headers;
        }
        return headers;
    }

    /**
     * Uses the application context, so toasts still show after the Activity is gone.
     */
    protected static void showToast(int reasonId) {
        Toast.makeText(MyApplication.getInstance().getApplicationContext(), reasonId,
                Toast.LENGTH_SHORT).show();
    }

    protected final int getRequestType() {
        return this.requestType;
    }

    protected final Context getContext() {
        return context.get();
    }

}
