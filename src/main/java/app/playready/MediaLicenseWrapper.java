/*
 * Exposes a DRM license object through typed getters. The constructor resolves a fixed set of
 * MediaLicense methods by name, so construction fails with NoSuchMethodException if any of the ten
 * is missing, and then stores the license object. Each getter invokes its stored handle on that
 * object and casts the result. Failures follow one scheme: invoke, null and cast failures are
 * wrapped in IllegalStateException, an IllegalStateException thrown by the license itself is
 * rethrown unchanged, and any other thrown cause is wrapped with its text in the message.
 */
package app.playready;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.annotation.Nullable;

import com.lantalia.playready.android.MediaLicense;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/*
 * Bridge to com.lantalia.playready.android.MediaLicense whose methods are called through reflection.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class MediaLicenseWrapper {

    /**
     * Package-private, so it is built by PlayReadyDrmBridge.getLicense. Every lookup runs before
     * the license is stored, so a missing method aborts construction. Lookups whose result is not
     * assigned serve only as that presence check.
     */
    MediaLicenseWrapper(Object mediaLicense) throws NoSuchMethodException {
        getStatusMethod = MediaLicense.class.getMethod("getStatus");
        MediaLicense.class.getMethod("isUsable");
        isPersistentMethod = MediaLicense.class.getMethod("isPersistent");
        MediaLicense.class.getMethod("getExpirationDate");
        getExpirationBeginDateMethod = MediaLicense.class.getMethod("getExpirationBeginDate");
        getExpirationEndDateMethod = MediaLicense.class.getMethod("getExpirationEndDate");
        getFirstPlayExpirationSecondsMethod = MediaLicense.class.getMethod("getFirstPlayExpirationSeconds");
        MediaLicense.class.getMethod("getFirstPlayExpirationEndDate");
        toStringMethod = MediaLicense.class.getMethod("toString");
        MediaLicense.class.getMethod("getErrorMessage");

        // No null check is made here. A null license reaches invoke in each getter, where calling
        // an instance method on null throws NullPointerException, which becomes
        // IllegalStateException.
        licenseObject = mediaLicense;
    }

    public final int getStatus() {
        try {
            // The cast unboxes to int, so a null return throws NullPointerException and a
            // non-Integer return throws ClassCastException. Both land in the first catch.
            return (Integer) getStatusMethod.invoke(licenseObject);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            // getTargetException is the exception thrown inside the license method itself, not by
            // reflection.
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalStateException) {
                // Rethrown as is so callers see the license's own message and type rather than a
                // wrapper.
                throw (IllegalStateException) cause;
            }
            throw new IllegalStateException("Unhandled exception " + cause, cause);
        }
    }

    @Nullable
    public final Date getExpirationBeginDate() {
        try {
            // A null return passes through the cast unchanged, which matches the @Nullable
            // contract of this getter.
            return (Date) getExpirationBeginDateMethod.invoke(licenseObject);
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

    @Nullable
    public final Date getExpirationEndDate() {
        try {
            return (Date) getExpirationEndDateMethod.invoke(licenseObject);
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

    public final int getFirstPlayExpirationSeconds() {
        try {
            // Same unboxing path as getStatus: a null or non-Integer result ends as
            // IllegalStateException.
            return (Integer) getFirstPlayExpirationSecondsMethod.invoke(licenseObject);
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

    public final boolean isPersistent() {
        try {
            // Unboxing a null Boolean throws NullPointerException, which is caught and wrapped
            // like a reflection failure.
            return (Boolean) isPersistentMethod.invoke(licenseObject);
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
     * Delegates to the license's toString, so a failure there surfaces as IllegalStateException
     * instead of falling back to Object's default text.
     */
    @Override
    public final String toString() {
        try {
            return (String) toStringMethod.invoke(licenseObject);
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
     * The object that every stored handle is invoked on; it is set once in the constructor.
     */
    private Object licenseObject;
    /**
     * Handles are resolved once against MediaLicense.class in the constructor and reused on every
     * call.
     */
    private Method getStatusMethod;
    private Method isPersistentMethod;
    private Method getExpirationBeginDateMethod;
    private Method getExpirationEndDateMethod;
    private Method getFirstPlayExpirationSecondsMethod;
    private Method toStringMethod;

}
