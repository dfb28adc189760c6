/*
 * Runs when a ServiceConnector reports a connection and makes the remote call chosen by the method
 * code (0 for one-time password, 1 for local ID). It passes the request ID, the two stored
 * arguments and the manager's matching callback stub for the reply. Success is reported later,
 * through that stub, not here.
 */
package app.idservice;

import android.os.IInterface;
import android.os.RemoteException;

import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustomStb;

import java.util.Objects;

final class ServiceCallTask implements ServiceConnector.ConnectionListener {
    final IdServiceManager manager;
    final Object[] args;
    final int method;
    /**
     * Holds the request ID from IdServiceManager.register, used both to find the listener and as
     * the remote call's request ID.
     */
    final int serviceId;
    final ServiceConnector callback;

    ServiceCallTask(IdServiceManager manager, int serviceId, int method, Object[] args, ServiceConnector callback) {
        this.manager = manager;
        this.serviceId = serviceId;
        this.method = method;
        this.args = args;
        this.callback = callback;
    }

    public final void onBound(int bindResult, IInterface iface) {
        IdServiceManager manager = this.manager;
        int requestId = this.serviceId;
        IdServiceManager.ResultListener listener = IdServiceManager.getPending(manager, requestId);
        // Any nonzero result reports failure: -1 when asInterface failed and -2 when bindService
        // returned false.
        if (bindResult != 0) {
            listener.onFailure();
            return;
        }
        int method = this.method;
        Object[] args = this.args;
        try {
            if (method != 0) {
                // Codes other than 0 and 1 return without a call or a notification.
                if (method != 1) {
                    return;
                }
                // 1: ローカルID取得
                try {
                    Objects.toString(args[0]);
                    Objects.toString(args[1]);
                    ((IDimServiceAppServiceCustomStb) iface).getLocalId(requestId, (String) args[0],
                            (String) args[1], manager.customCallbacks);
                    return;
                } catch (RuntimeException re) {
                    listener.onFailure();
                    return;
                }
            } else {
                // 0: ワンタイムパスワード取得
                try {
                    Objects.toString(args[0]);
                    Objects.toString(args[1]);
                    ((IDimServiceAppService) iface).getOneTimePassword(requestId, (String) args[0],
                            (String) args[1], 0, null, manager.callbacks);
                    return;
                } catch (RuntimeException re) {
                    listener.onFailure();
                    return;
                }
            }
        } catch (RemoteException e) {
            // 接続エラー時は失敗を通知してアンバインドする
        }
        // Reached only after a RemoteException; unbinding clears the cached interface so that the
        // next bind reconnects.
        listener.onFailure();
        callback.unbind();
    }
}
