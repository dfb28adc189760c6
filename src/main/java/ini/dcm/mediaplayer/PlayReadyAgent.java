package ini.dcm.mediaplayer;

import app.playready.PlayReadyDrm;
import app.playready.MediaLicenseWrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.io.IOException;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PlayReadyAgent {
  /**
   * Read-only view over a MediaLicenseWrapper; every getter reads through to it on each call.
   */
  public static final class License {
    private final MediaLicenseWrapper license;

    License(MediaLicenseWrapper license) {
      this.license = license;
    }

    /** @return {@link MediaLicenseWrapper#getExpirationBeginDate()}. */
    public @Nullable Date getExpirationBeginDate() {
      return license.getExpirationBeginDate();
    }

    /** @return {@link MediaLicenseWrapper#getExpirationEndDate()}. */
    public @Nullable Date getExpirationEndDate() {
      return license.getExpirationEndDate();
    }


    /** @return 0 when there is no first play expiration, {@link MediaLicenseWrapper#getFirstPlayExpirationSeconds()} otherwise. */
    public int getFirstPlayExpiration() {
      // Zero and negative raw values are both reported as 0.
      return hasFirstPlayExpiration() ? license.getFirstPlayExpirationSeconds() : 0;
    }

    /**
     * Checks if this instance has license begin time or license end time.
     *
     * @return true when there is license begin time or license end time
     */
    public boolean hasExpiration() {
      // Either bound alone is enough; a begin date needs no end date.
      return (license.getExpirationBeginDate() != null) || (license.getExpirationEndDate() != null);
    }

    /**
     * Checks if this instance has time limit after initial start to play.
     *
     * @return true when there is first play expiration
     */
    public boolean hasFirstPlayExpiration() {
      return license.getFirstPlayExpirationSeconds() > 0;
    }

    /** @return the license status, persistence and expiration. */
    @Override
    public String toString() {
      return "License("
          + " status=" + license.getStatus() + " "
          + (license.isPersistent() ? "persist" : "non-persist")
          + (hasExpiration()
              ? " exp(" + getExpirationBeginDate() + " ~ " + getExpirationEndDate() + ")"
              : "")
          + (hasFirstPlayExpiration()
              ? " fpe(seconds=" + getFirstPlayExpiration() + ")"
              : "")
          + ")";
    }
  }

  /**
   * Gets a PlayReadyAgent instance and creates necessary store files.
   *
   * @param context A {@link Context}.
   * @return The instance, or null when it could not be created.
   */
  public static @Nullable PlayReadyAgent getInstance(final @NonNull Context context) throws IOException {
    // The agent is created once and cached, and later calls return it without rechecking support.
    // While it is still null, every call tries to create it again.
    if ((instance == null) && PlayReadyDrm.isSupported()) {
      final String drmPath = getDrmPath(context);
      final String storagePath = getDrmStoragePath(context);

      // The store file sits inside drmPath, so that directory is prepared before the agent is
      // pointed at the store.
      PlayReadyDrm.prepareDrmPath(context, drmPath);
      
      try {
        instance = new PlayReadyAgent(storagePath);
      } catch (final UnsupportedDrmException ex) {
        MediaLog.e("PRAgent", "Failed to get a SWPR instance: " + ex);
        // instance stays null here, so the next call tries again.
        return null;
      }
    }

    return instance;
  }

  /** Gets the path to {@link PlayReadyAgent} root directory. */
  public static @NonNull String getDrmPath(@NonNull final Context context) {
    // For example <filesDir>/.drm, with the store at <filesDir>/.drm/playready.hds.
    return context.getFilesDir().getAbsolutePath() + "/.drm";
  }

  /** Gets the path to {@link PlayReadyAgent} store. */
  public static @NonNull String getDrmStoragePath(@NonNull final Context context) {
    return getDrmPath(context) + "/playready.hds";
  }

  /** Checks if SW PlayReady is available. */
  public static boolean isAvailable() {
    return PlayReadyDrm.isSupported();
  }

  public void cleanup() {
    agent.cleanup();
  }

  /** Deletes a PlayReady license. */
  public void deleteLicense(@NonNull final byte[] keyId) {
    agent.deleteLicense(keyId);
  }

  /** Deletes the store file used by this agent. */
  public void deleteStorageFile() {
    agent.deleteStorageFile();
  }

  /** Gets a license. */
  public @Nullable License getLicense(@NonNull final byte[] keyId) {
    MediaLicenseWrapper license = agent.getLicense(keyId);
    // A status of 0 is reported as no license, so callers get null rather than a License.
    return (license.getStatus() == 0) ? null : new License(license);
  }

  /** Gets a property in byte[] type. */
  public byte[] getPropertyByteArray(final String name) {
    return agent.getPropertyByteArray(name);
  }

  /** Gets a property in String type. */
  public String getPropertyString(final String name) {
    return agent.getPropertyString(name);
  }

  /** Gets the time property. */
  public String getTime() {
    return agent.getPropertyString("Time");
  }

  public void release() {
  }

  private final @NonNull PlayReadyDrm agent;

  private static PlayReadyAgent instance;

  private PlayReadyAgent(final String storagePath) throws UnsupportedDrmException {
    agent = PlayReadyDrm.newInstance(C.PLAYREADY_UUID);
    // Set right after creation, before any other call, so every later operation uses this store.
    agent.setPropertyString("DeviceStoreName", storagePath);
  }
}
