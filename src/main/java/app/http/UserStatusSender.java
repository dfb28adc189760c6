/*
 * Sends a JSON array to a user-status URL built from a service ID and level, and on success saves
 * a returned status of 0, 1 or 2 through the content resolver. sendUserStatus records the caller's
 * callback and service ID, then runs the request asynchronously with this object as the HTTP
 * callback. onStart and onComplete forward to the recorded callback, so a send must happen before
 * either fires. The recorded service ID is the state that onComplete reads back to tag the saved
 * row.
 */
package app.http;

import android.content.ContentValues;
import android.content.Context;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.providers.ProviderContract;

import org.json.JSONArray;

import app.config.StringResources;

/**
 * ユーザーステータス送信処理
 * 
 */
public final class UserStatusSender extends HttpClient implements HttpClient.Callback {

    /**
     * Assigned only in sendUserStatus, so it is null before the first send, and a later send
     * replaces it.
     */
    private Callback callback;
    private int serviceId;

    /**
     * コンストラクタ
     */
    public UserStatusSender() {
    }

    /**
     * 呼び出し元コールバックへ通知する。
     */
    @Override
    public final void onStart() {
        callback.onStart();
    }

    /**
     * 通信完了時の処理。 成功レスポンスのユーザーステータスが有効値(0, 1, 2)であれば保存し、呼び出し元コールバックへ通知する。
     *
     * @param client 通信クライアント
     * @param response レスポンスオブジェクト
     */
    @Override
    public final void onComplete(final HttpClient client, final Response response) {
        if (response.isSuccess()) {
            final String status = response.getUserStatus();
            if (status != null) {
                Context applicationContext = MyApplication.getInstance().getApplicationContext();
                int service = this.serviceId;
                if (applicationContext != null) {
                    boolean isValid = false;
                    try {
                        // Whitespace is trimmed only for the check, and the untrimmed string is
                        // what gets stored: " 1 " passes and is saved as " 1 ", "3" fails, and "a"
                        // throws NumberFormatException, which is caught and leaves isValid false.
                        int intValue = Integer.parseInt(status.trim());
                        isValid = (intValue == 0 || intValue == 1 || intValue == 2);
                    } catch (Exception e) {
                        // 数値でない場合は無効
                    }
                    if (isValid) {
                        ContentValues values = new ContentValues();
                        values.put("service", service);
                        values.put("user_status", status);
                        applicationContext.getContentResolver().insert(ProviderContract.UserStatusContract.CONTENT_URI,
                                values);
                    }
                }
            }
        }
        // The caller is told in every case: on failure, on a missing or invalid status, or after
        // the insert.
        this.callback.onComplete(client, response);
    }

    /**
     * ユーザーステータス送信リクエストを実行する
     * 
     * @param service サービスID
     * @param level URL生成に用いる値
     * @param observerIds リクエストボディとなるJSON配列
     * @param callback コールバック
     */
    public final void sendUserStatus(final int service, final int level, final JSONArray observerIds,
        final Callback callback) {

        // ボディ作成
        String body = observerIds.toString();

        Request2 req;

        this.callback = callback;
        this.serviceId = service;

        Context context = MyApplication.getInstance().getApplicationContext();
        String urlString = StringResources.getUserStatusUrl(service, level);
        req = new HttpClient.Request2(urlString, 2, body,
            "application/json; charset=utf-8", true);

        // 通信を実行
        executeAsync(req, this);
    }
}
