/*
 * Binds to a fixed component in the ID manager package, with an optional action. It turns the raw
 * IBinder into a typed interface by calling the binder class's static asInterface through
 * reflection. The connected interface is cached, so a later bind on a live connection calls the
 * listener at once; otherwise bindService is requested and the listener waits for
 * onServiceConnected. Only the listener from the latest bind is kept, and each listener is cast to
 * ServiceCallTask.
 */
package app.idservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Objects;

public final class ServiceConnector {
    private ConnectionListener listener;
    private IInterface service;
    private final Application app;
    private final Class<? extends Binder> binderClass;
    private final ComponentName component;
    private final String action;
    private final ServiceConnection connection;
    /**
     * True from a bind request until unbind, including when bindService returned false; unbind
     * uses it to decide whether to release anything.
     */
    private boolean bound;

    public interface ConnectionListener {
    }

    public ServiceConnector(Application app, String action, Class binderClass) {
        this.connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    Object invoke;
                    Objects.toString(name);
                    // invoke takes null as its target because asInterface is static; if it throws,
                    // onBound gets -1 and whatever interface was cached before.
                    invoke = binderClass.getMethod("asInterface", IBinder.class).invoke(null, binder);
                    service = (IInterface) invoke;
                    ((ServiceCallTask)listener).onBound(0, service);
                } catch (Exception e) {
                    ((ServiceCallTask)listener).onBound(-1, service);
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                Objects.toString(name);
                // Clearing the cache makes the next bind call bindService again instead of reusing
                // a dead interface; bound stays true.
                service = null;
            }
        };
        this.app = app;
        this.component = new ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        this.action = action;
        this.binderClass = binderClass;
    }

    public final void bind(ConnectionListener connectionListener) {
        this.listener = connectionListener;
        if (this.service != null) {
           ((ServiceCallTask)connectionListener).onBound(0, this.service);
        } else {
            Intent intent = new Intent();
            intent.setComponent(this.component);
            Objects.toString(this.component);
            if (this.action != null) {
                intent.setAction(this.action);
            }
            // Set before bindService so that an unbind while the connection is still pending still
            // releases it.
            this.bound = true;
            if (!this.app.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
                ((ServiceCallTask)this.listener).onBound(-2, null);
            }
        }
    }

    public final void unbind() {
        // This does nothing unless bind has asked for a connection since the last unbind; a
        // pending or disconnected connection is released too.
        if (this.bound) {
            this.bound = false;
            Objects.toString(this.component);
            this.service = null;
            try {
                this.app.unbindService(this.connection);
                Objects.toString(this.connection);
            } catch (IllegalArgumentException ignored) {
                // 未バインドの場合は無視する
            }
        }
    }
}
