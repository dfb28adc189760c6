/*
 * Wraps a PlayReadyMediaDrm instance behind typed methods for the DRM session flow: open a
 * session, build key or provision requests, feed responses back, restore keys, read or delete
 * licenses, get and set properties, and close. isAvailable is a static probe whose class check is
 * cached after its first run. The constructor resolves every Method and Field handle and only then
 * creates the DRM instance, so every instance method depends on that constructor having completed.
 * Results are converted into ExoMediaDrm request objects or a MediaLicenseWrapper. Events reach a
 * DrmEventListener through a dynamic proxy.
 */
package app.playready;

import android.annotation.TargetApi;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.lantalia.playready.android.PlayReadyMediaDrm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/*
 * Bridge to com.lantalia.playready.android.PlayReadyMediaDrm whose methods are called through reflection.
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
@TargetApi(Build.VERSION_CODES.KITKAT)
final class PlayReadyDrmBridge {

    /**
     * Tri-state value: null until isAvailable first runs, then true or false for the rest of the
     * process. It is guarded by the class lock, because isAvailable is static synchronized.
     */
    private static Boolean availableFlag;

    /**
     * Only the class-presence result is cached. PlayReadyCryptoProxy.isSupported() is asked on
     * every call, so the result can be false even when availableFlag is true.
     */
    public static synchronized boolean isAvailable() {
        if (null == availableFlag) {
            try {
                // lets the compiler accept the ClassNotFoundException handler below
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // Reading a member of PlayReadyMediaDrm is the probe. Reaching the next line
                // records the class as present.
                int reqTypeInitial = PlayReadyMediaDrm.REQUEST_TYPE_INITIAL;
                availableFlag = true;
            } catch (ClassNotFoundException e) {
                // Recorded as false, so later calls return false without probing again.
                availableFlag = false;
            }
        }

        return availableFlag && PlayReadyCryptoProxy.isSupported();
    }

    /**
     * Order matters here: all lookups run first and the instance is created last. A missing method
     * or field therefore throws before any PlayReadyMediaDrm object exists.
     */
    PlayReadyDrmBridge()
            throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        drmClass = PlayReadyMediaDrm.class;

        drmConstructor = drmClass.getConstructor();

        eventListenerClass = PlayReadyMediaDrm.OnEventListener.class;
        setEventListenerMethod = drmClass.getMethod("setOnEventListener", PlayReadyMediaDrm.OnEventListener.class);

        // The key-status and expiration listener setters are required only on API 23 and later. On
        // older devices their absence does not fail construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            expirationListenerClass = PlayReadyMediaDrm.OnExpirationUpdateListener.class;
            drmClass.getMethod("setOnKeyStatusChangeListener", PlayReadyMediaDrm.OnKeyStatusChangeListener.class, Handler.class);
            drmClass.getMethod("setOnExpirationUpdateListener", expirationListenerClass, Handler.class);
        }

        // release is only checked for presence. close() below invokes the close handle instead.
        drmClass.getMethod("release");
        closeMethod = drmClass.getMethod("close");

        setPropertyStringMethod = drmClass.getMethod("setPropertyString", String.class, String.class);
        setPropertyByteArrayMethod = drmClass.getMethod("setPropertyByteArray", String.class, byte[].class);
        getPropertyStringMethod = drmClass.getMethod("getPropertyString", String.class);
        getPropertyByteArrayMethod = drmClass.getMethod("getPropertyByteArray", String.class);

        openSessionMethod = drmClass.getMethod("openSession");
        closeSessionMethod = drmClass.getMethod("closeSession", byte[].class);

        getProvisionRequestMethod = drmClass.getMethod("getProvisionRequest");
        provideProvisionResponseMethod = drmClass.getMethod("provideProvisionResponse", byte[].class);

        // These parameter types must match getKeyRequest exactly. createKeyRequest passes its
        // arguments in the same order: scope, init, mimeType, keyType, optional parameters.
        getKeyRequestMethod = drmClass.getMethod("getKeyRequest", byte[].class, byte[].class, String.class, int.class, Map.class);
        provideKeyResponseMethod = drmClass.getMethod("provideKeyResponse", byte[].class, byte[].class);
        restoreKeysMethod = drmClass.getMethod("restoreKeys", byte[].class, byte[].class);

        getLicenseMethod = drmClass.getMethod("getLicense", byte[].class, byte[].class);
        deleteLicenseMethod = drmClass.getMethod("deleteLicense", byte[].class, byte[].class);

        cleanupMethod = drmClass.getMethod("cleanup");
        deleteStorageFileMethod = drmClass.getMethod("deleteStorageFile", int.class);

        // These are public fields of the library's request classes. They are read with Field.get
        // on the objects returned by getKeyRequest and getProvisionRequest.
        requestTypeField = PlayReadyMediaDrm.KeyRequest.class.getField("requestType");
        keyRequestDataField = PlayReadyMediaDrm.KeyRequest.class.getField("data");
        keyRequestDefaultUrlField = PlayReadyMediaDrm.KeyRequest.class.getField("defaultUrl");

        provisionDataField = PlayReadyMediaDrm.ProvisionRequest.class.getField("data");
        provisionDefaultUrlField = PlayReadyMediaDrm.ProvisionRequest.class.getField("defaultUrl");
        requestPropertiesField = PlayReadyMediaDrm.ProvisionRequest.class.getField("requestProperties");

        // If the PlayReadyMediaDrm constructor throws, newInstance reports it as
        // InvocationTargetException, which propagates to the caller as declared.
        drmInstance = drmConstructor.newInstance();
    }

    /**
     * Builds a key request through the library and copies its data and defaultUrl into an
     * ExoMediaDrm.KeyRequest. NotProvisionedException is the one checked cause this method lets
     * through with its own type.
     */
    public final ExoMediaDrm.KeyRequest createKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, Map<String, String>  optionalParameters)
            throws NotProvisionedException {
        try {
            Object keyRequest =
                    getKeyRequestMethod.invoke(drmInstance, scope, init, mimeType, keyType, optionalParameters);
            // Field.get on a null request throws NullPointerException, which the first catch turns
            // into IllegalStateException.
            byte[] data = (byte[]) keyRequestDataField.get(keyRequest);
            requestTypeField.getInt(keyRequest);
            String defaultUrl = (String) keyRequestDefaultUrlField.get(keyRequest);
            // Only data and defaultUrl go into the result; the request type is not carried over.
            return new ExoMediaDrm.KeyRequest(data, defaultUrl);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            // The exception thrown inside getKeyRequest itself, unwrapped from the reflection
            // wrapper.
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            } else if (cause instanceof NotProvisionedException) {
                // Rethrown with its own type because this method declares it. Any other cause is
                // wrapped below.
                throw (NotProvisionedException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * Invokes the library's no-argument cleanup on the same instance that every other method uses.
     */
    public final void cleanup() {
        try {
            cleanupMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * Implements the library's OnEventListener with a java.lang.reflect.Proxy whose handler
     * forwards matching onEvent calls to listener. Each call builds and registers a new proxy.
     */
    public final void setEventListener(final DrmEventListener listener) {
        try {

            // The proxy uses the listener interface's own class loader so the generated class can
            // see that interface.
            Object eventListenerProxy =
                    Proxy.newProxyInstance(
                            eventListenerClass.getClassLoader(),
                            new Class[]{eventListenerClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    // Only a method named onEvent is forwarded. Any other method
                                    // invoked on the proxy goes straight to return null.
                                    if (method.getName().equals("onEvent")) {
                                        boolean validParameters = true;
                                        Class<?>[] paramTypes = method.getParameterTypes();

                                        // The expected signature is (PlayReadyMediaDrm, byte[]
                                        // sessionId, int event, int extra, byte[] data), with the
                                        // first type taken from drmClass.
                                        Class<?>[] expectedTypes = new Class[5];
                                        expectedTypes[0] = drmClass;
                                        expectedTypes[1] = byte[].class;
                                        expectedTypes[2] = int.class;
                                        expectedTypes[3] = int.class;
                                        expectedTypes[4] = byte[].class;

                                        // Parameter types come from the interface method, so a
                                        // mismatch means the callback's shape differs from the one
                                        // above. The event is then logged and dropped rather than
                                        // cast blindly from args.
                                        if (paramTypes == null || paramTypes.length != expectedTypes.length) {
                                            validParameters = false;
                                        } else {
                                            for (int i = 0; i < paramTypes.length; i++) {
                                                if (!paramTypes[i].equals(expectedTypes[i])) {
                                                    validParameters = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if (validParameters) {
                                            // args[0], the DRM instance, is not passed on. The two
                                            // ints arrive boxed as Integer and are unboxed for the
                                            // listener.
                                            byte[] sessionId = (byte[]) args[1];
                                            // The listener runs on whatever thread the library
                                            // calls onEvent from.
                                            listener.onEvent(sessionId, (Integer) args[2], (Integer) args[3], (byte[]) args[4]);
                                        } else {
                                            MediaLog.logWarning("DrmProxy", "invalid callback parameters");
                                        }
                                    }
                                    // For a void method such as onEvent, the proxy handler's
                                    // return value is ignored, so null is what it returns.
                                    return null;
                                }
                            });

            // Registration happens only after the proxy is fully built. If the setter throws, the
            // exception is mapped as in the other methods.
            setEventListenerMethod.invoke(drmInstance, eventListenerProxy);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void setPropertyString(String propertyName, String value) {
        try {
            // Name and value are forwarded unchanged; the library decides what a property name
            // means.
            setPropertyStringMethod.invoke(drmInstance, propertyName, value);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void setPropertyByteArray(String propertyName, byte[] value) {
        try {
            setPropertyByteArrayMethod.invoke(drmInstance, propertyName, value);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void closeSession(byte[] sessionId) {
        try {
            // The cast makes sessionId the single argument of closeSession. A null id is forwarded
            // to the library as it is.
            closeSessionMethod.invoke(drmInstance, (Object) sessionId);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final byte[] getPropertyByteArray(String propertyName) {
        try {
            // The returned array is handed back as it is.
            return (byte[]) getPropertyByteArrayMethod.invoke(drmInstance, propertyName);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void deleteStorageFile() {
        try {
            // The argument 1 goes to deleteStorageFile(int) unchanged. This method offers no way
            // to pass any other value.
            deleteStorageFileMethod.invoke(drmInstance, 1);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void deleteLicense(final byte[] sessionId) {
        try {
            // The first byte[] argument is passed as null and only the session id is supplied;
            // getLicense calls its method the same way.
            deleteLicenseMethod.invoke(drmInstance, null, sessionId);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * Wraps the returned license, so each call repeats MediaLicenseWrapper's method lookups. The
     * catch order matters: InvocationTargetException is itself a ReflectiveOperationException, so
     * it must come first to get its own handling. The later catch also covers
     * NoSuchMethodException thrown by the wrapper's constructor.
     */
    @NonNull
    public final MediaLicenseWrapper getLicense(final byte[] sessionId) {
        Object mediaLicense;
        try {
            mediaLicense = getLicenseMethod.invoke(drmInstance, null, sessionId);
            return new MediaLicenseWrapper(mediaLicense);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        } catch (NullPointerException | ReflectiveOperationException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        }
    }

    /**
     * The result is cast to String and returned as it is.
     */
    public final String getPropertyString(String propertyName) {
        try {
            return (String) getPropertyStringMethod.invoke(drmInstance, propertyName);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void close() {
        try {
            // Invokes close on the single drmInstance; the bridge does not create a replacement
            // afterwards.
            closeMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * Counterpart of getProvisionRequest: the server response passed here is forwarded unchanged
     * to the library's provideProvisionResponse.
     */
    public final void provideProvisionResponse(final byte[] response) {
        try {
            provideProvisionResponseMethod.invoke(drmInstance, (Object) response);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        Object provisionRequestObject;
        try {
            // Reads data and defaultUrl from the returned object's public fields. A null return
            // makes Field.get throw NullPointerException, which becomes IllegalStateException.
            provisionRequestObject = getProvisionRequestMethod.invoke(drmInstance);

            byte[] data = (byte[]) provisionDataField.get(provisionRequestObject);
            String defaultUrl = (String) provisionDefaultUrlField.get(provisionRequestObject);
            // The cast is checked only against Map at run time, because generic types are erased.
            Map<String, String> requestProperties = (Map<String, String>) requestPropertiesField.get(provisionRequestObject);

            // Stock ProvisionRequest has no request properties, so they are read but not passed on.
            return new ExoMediaDrm.ProvisionRequest(data, defaultUrl);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * The scope and the response bytes go to the library in that order, and its byte[] result is
     * returned unchanged.
     */
    public final byte[] provideKeyResponse(final byte[] scope, final byte[] response) {
        try {
            return (byte[]) provideKeyResponseMethod.invoke(drmInstance, scope, response);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    public final void restoreKeys(final byte[] sessionId, final byte[] keySetId) {
        try {
            // sessionId and keySetId are passed in the order of the signature resolved in the
            // constructor.
            restoreKeysMethod.invoke(drmInstance, sessionId, keySetId);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * This is the only method that lets ResourceBusyException through. It and
     * NotProvisionedException keep their own types, and any other cause becomes
     * IllegalStateException.
     */
    public final byte[] openSession() throws NotProvisionedException, ResourceBusyException {
        try {
            return (byte[]) openSessionMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            } else if (cause instanceof NotProvisionedException) {
                throw (NotProvisionedException) cause;
            } else if (cause instanceof ResourceBusyException) {
                throw (ResourceBusyException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    /**
     * Handles are resolved once in the constructor and reused on every call against drmInstance.
     */
    private Method getPropertyStringMethod;
    private Method getPropertyByteArrayMethod;
    private Method setPropertyStringMethod;
    private Method setPropertyByteArrayMethod;
    private Method openSessionMethod;
    private Method closeSessionMethod;
    private Method getProvisionRequestMethod;
    private Method provideProvisionResponseMethod;
    private Method getKeyRequestMethod;
    private Method provideKeyResponseMethod;
    private Method restoreKeysMethod;
    private Method getLicenseMethod;
    private Method deleteLicenseMethod;
    private Method cleanupMethod;
    private Method deleteStorageFileMethod;
    private Method setEventListenerMethod;
    private Method closeMethod;

    /**
     * drmClass also serves as the expected type of the first onEvent parameter in
     * setEventListener.
     */
    private Class drmClass;
    private Constructor drmConstructor;
    /**
     * The single DRM object behind every call, created last in the constructor.
     */
    private Object drmInstance;
    private Class eventListenerClass;
    /**
     * Assigned only on API 23 and later, so it stays null on older devices.
     */
    private Class expirationListenerClass;

    /**
     * Field handles on the library's KeyRequest and ProvisionRequest classes, read in
     * createKeyRequest and getProvisionRequest.
     */
    private Field requestTypeField;
    private Field keyRequestDataField;
    private Field keyRequestDefaultUrlField;
    private Field provisionDataField;
    private Field provisionDefaultUrlField;
    private Field requestPropertiesField;

    /**
     * Receives DRM events with the session id, event code, extra value and data taken from
     * onEvent, after the signature check in setEventListener passes.
     */
    public interface DrmEventListener {

        void onEvent(byte[] sessionId, int event, int extra, byte[] data);
    }
}
