/*
 * Runs asynchronous requests to an external ID manager service over two connectors: one fetches
 * one-time passwords and the other, bound with a custom action, fetches local IDs. Each public
 * request registers its listener under a new integer ID. It then binds the matching connector with
 * a ServiceCallTask, which makes the remote call once connected. The remote service answers
 * through the callback stubs, which remove the listener by that ID and post the result to the main
 * thread. The pending-request map is the shared state, and every access holds this manager's
 * monitor.
 */
package app.idservice;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.support.UserAgentProvider;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppCallbacksCustomStb;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustomStb;

import java.util.HashMap;

public final class IdServiceManager {
    private static IdServiceManager instance;
    @SuppressLint("UseSparseArrays")
    private final HashMap pendingRequests = new HashMap();
    /**
     * Next request ID to hand out; register resets it to 0 once it reaches Integer.MAX_VALUE.
     */
    private int requestCounter;
    private final ServiceConnector service;
    private final ServiceConnector customService;
    
    final IDimServiceAppCallbacks callbacks = new IDimServiceAppCallbacks.Stub() {
        @Override
        public final void onCompleteCheckService(int requestId, int result, String name, String value) {
        }
        
        @Override
        public final void onCompleteGetAuthToken(int requestId, int result, String name, String value1, String value2) {
        }
        
        @Override
        public final void onCompleteGetIdStatus(int requestId, int result, String name, boolean value1, boolean value2, boolean value3) {
        }

        @Override
        public final void onCompleteGetOneTimePassword(int requestId, int result, String otp, String otpSerial, String name) {
            // The listener may be null if the ID is unknown, and OtpResultTask then does nothing;
            // posting to the main looper makes the listener run on the main thread rather than on
            // the thread that delivered this callback.
            ResultListener listener = removePending(IdServiceManager.this, requestId);
            new Handler(Looper.getMainLooper()).post(new OtpResultTask(listener, result, otp, otpSerial));
        }
        
        @Override
        public final void onCompleteRegistService(int requestId, int result) {
        }
        
        @Override
        public final void onCompleteResetDefaultUserSetting(int requestId, int result) {
        }
    };
    
    final IDimServiceAppCallbacksCustomStb customCallbacks = new IDimServiceAppCallbacksCustomStb.Stub() {
        @Override
        public final void onCompleteGetLocalId(int requestId, int result, String name, boolean value) {
            ResultListener removePending = removePending(IdServiceManager.this, requestId);
            new Handler(Looper.getMainLooper()).post(new LocalIdResultTask(removePending, result, value));
        }
    };
    
    private IdServiceManager(Context context) {
        // Both connectors use the application context; this one binds without an action, while the
        // custom one sets an action string on its intent.
        service = new ServiceConnector((Application) context.getApplicationContext(), null, IDimServiceAppService.Stub.class);
        customService = new ServiceConnector((Application) context.getApplicationContext(), "DimServiceAppServiceCustomStb", IDimServiceAppServiceCustomStb.Stub.class);
    }

    /**
     * Reads without removing, so the entry stays pending after ServiceCallTask reports a failure
     * through it.
     */
    static ResultListener getPending(IdServiceManager idServiceManager, int requestId) {
        synchronized (idServiceManager) {
            return (ResultListener) idServiceManager.pendingRequests.get(requestId);
        }
    }

    /**
     * Returns the listener, or null if none was registered, and leaves no entry for that ID.
     */
    static ResultListener removePending(IdServiceManager idServiceManager, int requestId) {
        ResultListener listener;
        synchronized (idServiceManager) {
            listener = (ResultListener) idServiceManager.pendingRequests.get(requestId);
            idServiceManager.pendingRequests.remove(Integer.valueOf(requestId));
            idServiceManager.pendingRequests.size();
        }
        return listener;
    }

    public static IdServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new IdServiceManager(context);
        }
        return instance;
    }
    
    public static boolean isReady() {
        return UserAgentProvider.isIdManagerEnabled();
    }

    /**
     * Synchronized on this instance, the same monitor as getPending and removePending. IDs run 0,
     * 1, … up to Integer.MAX_VALUE - 1: when the counter equals MAX_VALUE it is reset, so the next
     * ID is 0.
     */
    private synchronized int register(ResultListener listener) {
        if (requestCounter >= Integer.MAX_VALUE) {
            requestCounter = 0;
        }
        int requestId = requestCounter;
        pendingRequests.size();
        requestCounter++;
        pendingRequests.put(requestId, listener);
        return requestId;
    }
    
    public final void getLocalId(String session, ResultListener listener) {
        // Registering before binding puts the listener in the map before the task can look it up,
        // even when bind calls back at once on a cached connection.
        int requestId = register(listener);
        ServiceConnector serviceConnector = customService;
        // The caller's session is passed as the first argument, and the second argument is fixed.
        serviceConnector.bind(new ServiceCallTask(this, requestId, 1, new Object[] { session, "B3R02" }, serviceConnector));
    }
    
    public final void getOneTimePassword(ResultListener listener) {
        int requestId = register(listener);
        ServiceConnector serviceConnector = service;
        // Method code 0 makes ServiceCallTask call getOneTimePassword, with a null first argument.
        serviceConnector.bind(new ServiceCallTask(this, requestId, 0, new Object[] { null, "B3R02" }, serviceConnector));
    }
    
    /**
     * Each unbind acts only while that connector has a binding asked for, connected or not.
     */
    public final void release() {
        if (service != null) {
            service.unbind();
        }
        if (customService != null) {
            customService.unbind();
        }
    }
    
    public interface ResultListener {
        void onLocalId(int resultCode, boolean snsLinkageSucceeded);
        void onFailure();
        void onOneTimePassword(int resultCode, String otp, String otpSerial);
    }
}
