/*
 * Maps ExoPlayer, platform media and plugin exceptions to a fixed type and code pair for
 * ExceptionParser, which asks its registered parsers in turn. parse rethrows the given throwable
 * so that Java's catch clauses select the first clause whose type matches. It then fills in type
 * and code and wraps them with severity 1 and the original throwable. Anything no clause names
 * returns null, leaving the caller to try another parser or its own fallback. Type 0 with
 * Integer.MIN_VALUE matches ExceptionParser's unclassified default, so those cases are settled by
 * the cause chain.
 */
package ini.dcm.mediaplayer.ibis;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.decoder.CryptoException;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

public class CoreExceptionParser implements ExceptionParser.Parser {
  /**
   * The class has no fields, so this one instance can be shared by every caller and registered
   * once; getInstance returns the same object.
   */
  public static final ExceptionParser.Parser INSTANCE = new CoreExceptionParser();

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Nullable
  public ExceptionParser.ParseResult parse(Throwable tr) {
    int type;
    int code;
    try {
      // Rethrowing turns the type dispatch into catch clauses; the compiler rejects a superclass
      // clause placed before one of its subclasses, so keep subclass clauses above their
      // superclasses' clauses, e.g. InvalidResponseCodeException above HttpDataSourceException.
      throw tr;
    } catch (BehindLiveWindowException e) {
      type = 2;
      code = -100553;
    } catch (
        AssetDataSource.AssetDataSourceException | ContentDataSource.ContentDataSourceException
            | FileDataSource.FileDataSourceException | RawResourceDataSource
            .RawResourceDataSourceException
            | UdpDataSource.UdpDataSourceException
            | BufferedRtpDataSource.BufferedRtpDataSourceException
            | BufferedUdpDataSource.BufferedUdpDataSourceException
            | Cache.CacheException e) {
      // Type 1 here can still be overtaken when ExceptionParser finds a cause classified with type
      // 2 or 3.
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_IO;
    } catch (HttpDataSource.InvalidContentTypeException e) {
      type = 2;
      code = MediaPlayer.MEDIA_ERROR_IO;
    } catch (HttpDataSource.InvalidResponseCodeException e) {
      type = 3;
      int responseCode = e.responseCode;
      // Status codes from 100 to 999 are folded into the code, e.g. 404 gives -101000 - 404 =
      // -101404; any other value, e.g. -1, gives -101001.
      if (responseCode >= 100 && responseCode < 1000) {
        code = -101000 - responseCode;
      } else {
        code = -101001;
      }
      // Logs the status and the requested URI besides returning type 3, which ExceptionParser
      // treats as final and never replaces with a cause's result.
      MediaLog.logInfo(
          "CoreExceptionParser", "HTTP " + responseCode + " " + e.dataSpec.uri);
    } catch (HttpDataSource.HttpDataSourceException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_IO;
    } catch (DataSourceException e) {
      type = 2;
      code = -1008;
    } catch (IllegalSeekPositionException
        | PriorityTaskManager.PriorityTooLowException
        | ClippingMediaSource.IllegalClippingException
        | MergingMediaSource.IllegalMergeException
        | Loader.UnexpectedLoaderException e) {
      type = 2;
      code = -38;
    } catch (UnrecognizedInputFormatException e) {
      type = 2;
      code = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
    } catch (ParserException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_MALFORMED;
    } catch (SubtitleDecoderException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_MALFORMED;
    } catch (DownloadException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_IO;
    } catch (AudioSink.InitializationException e) {
      type = 2;
      code = -100800;
    } catch (AudioSink.ConfigurationException e) {
      type = 2;
      code = -100801;
    } catch (AudioSink.WriteException e) {
      type = 2;
      int audioSinkErrorCode = e.errorCode;
      // The AudioTrack error reuses the codes of the sink clauses above: a bad value shares
      // -100801 with ConfigurationException, and a generic or invalid-operation error shares
      // -100800 with InitializationException; any other value stays Integer.MIN_VALUE.
      switch (audioSinkErrorCode)
      {
        case AudioTrack.ERROR_BAD_VALUE:
          code = -100801;
          break;
        case AudioTrack.ERROR:
        case AudioTrack.ERROR_INVALID_OPERATION:
          code = -100800;
          break;
        default:
          code = Integer.MIN_VALUE;
      }
    } catch (DefaultAudioSink.InvalidAudioTrackTimestampException e) {
      type = 2;
      code = -100801;
    } catch (AudioProcessor.UnhandledAudioFormatException e) {
      type = 2;
      code = -100801;
    } catch (DefaultDrmSessionManager.MissingSchemeDataException e) {
      type = 2;
      code = -100853;
    } catch (CryptoException e) {
      type = 2;
      code = -2000;
    } catch(UnsupportedDrmException e) {
      // Only an unsupported scheme or an instantiation error gets -100853, the code also used for
      // missing scheme data; other reasons are left at Integer.MIN_VALUE with type 2.
      switch(e.reason)
      {
        case UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME:
        case UnsupportedDrmException.REASON_INSTANTIATION_ERROR:
          type = 2;
          code = -100853;
          break;
        default:
            type = 2;
            code = Integer.MIN_VALUE;
            break;
      }
    } catch (KeysExpiredException e) {
      type = 2;
      code = -2002;
    } catch (DocomoServerException e) {
      // the licence server refused the key request
      type = 2;
      code = -2024;
    } catch (DrmSession.DrmSessionException e) {
      // Type 0 with Integer.MIN_VALUE leaves the classification to ExceptionParser's walk of the
      // cause chain, where any cause with a higher type wins.
      type = 0;
      code = Integer.MIN_VALUE;
    } catch (DecoderException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_MALFORMED;
    } catch (MediaCodec.CryptoException e) {
      type = 2;
      int drmCode = e.getErrorCode();
      MediaLog.logDebug("CoreExceptionParser", "DRM crypto exception: errorCode=" + drmCode + " message=" + e.getMessage());
      // Both branches map the same six DRM conditions to the same codes; they differ only in the
      // constant set compared against, MediaCodec.CryptoException below Android S and
      // MediaDrm.ErrorCodes from S on. An unknown code is logged and becomes -100870.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        if (drmCode == MediaCodec.CryptoException.ERROR_NO_KEY) {
          code = -2001;
        } else if (drmCode == MediaCodec.CryptoException.ERROR_KEY_EXPIRED) {
          code = -2002;
        } else if (drmCode == MediaCodec.CryptoException.ERROR_RESOURCE_BUSY) {
          code = -100872;
        } else if (drmCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
          code = -2005;
        } else if (drmCode == MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED) {
          code = -2003;
        } else if (drmCode == MediaCodec.CryptoException.ERROR_UNSUPPORTED_OPERATION) {
          code = -100859;
        } else {
          MediaLog.logInfo("CoreExceptionParser", "unrecognized crypto exception: errorCode=" + drmCode + " message=" + e.getMessage());
          code = -100870;
        }
      } else {
        switch (drmCode) {
          case MediaDrm.ErrorCodes.ERROR_NO_KEY:
            code = -2001;
            break;
          case MediaDrm.ErrorCodes.ERROR_KEY_EXPIRED:
            code = -2002;
            break;
          case MediaDrm.ErrorCodes.ERROR_RESOURCE_BUSY:
            code = -100872;
            break;
          case MediaDrm.ErrorCodes.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
            code = -2005;
            break;
          case MediaDrm.ErrorCodes.ERROR_SESSION_NOT_OPENED:
            code = -2003;
            break;
          case MediaDrm.ErrorCodes.ERROR_UNSUPPORTED_OPERATION:
            code = -100859;
            break;
          default:
            MediaLog.logInfo("CoreExceptionParser", "unrecognized crypto exception: errorCode=" + drmCode + " message=" + e.getMessage());
            code = -100870;
            break;
        }
      }
    } catch (MediaCodecRenderer.DecoderInitializationException e) {
      type = 2;
      code = -100702;
    } catch (MediaCodecUtil.DecoderQueryException e) {
      type = 2;
      code = -100722;
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is an Error, not an Exception, yet it is reachable here because tr is
      // rethrown as a Throwable.
      type = 2;
      code = -12;
    } catch (ExoPlaybackException e) {
      // An ExoPlaybackException gets the unclassified pair, so ExceptionParser takes the type and
      // code from its cause whenever the cause classifies higher.
      type = 0;
      code = Integer.MIN_VALUE;
    }
    catch (ExoTimeoutException e)
    {
      type = 2;
      int exoCode = e.timeoutOperation;
      // Release, foreground-mode and surface-detach timeouts get -4001, -4003 and -4002; any other
      // operation falls back to -4004.
      switch (exoCode)
      {
        case ExoTimeoutException.TIMEOUT_OPERATION_RELEASE:
          code = -4001;
          break;
        case ExoTimeoutException.TIMEOUT_OPERATION_SET_FOREGROUND_MODE:
          code = -4003;
          break;
        case ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE:
          code = -4002;
          break;
        default:
          code = -4004;
          break;
      }
    } catch (Plugin.UserException e) {
      type = 2;
      code = -100901;
    } catch (Plugin.Exception e) {
      type = 2;
      code = -100900;
    } catch (Throwable e) {
      // Returning null rather than a result signals that this parser does not recognise the
      // throwable, so ExceptionParser moves on to its next parser or its own clauses.
      return null;
    }

    // Severity is always 1 from this parser, and the recorded cause is the throwable passed in, so
    // ExceptionParser then walks that throwable's own cause chain.
    return new ExceptionParser.ParseResult(type, 1, code, tr);
  }

  public static ExceptionParser.Parser getInstance() {
    return INSTANCE;
  }
}
