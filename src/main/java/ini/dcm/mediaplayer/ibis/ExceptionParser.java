/*
 * Classifies a throwable into a type, severity and code. The registered parsers are asked in
 * registration order under a shared lock and the first non-null result wins; otherwise the
 * built-in clauses below classify common Java exceptions. The throwable's cause chain is then
 * classified recursively, and a cause with a higher type replaces the outer result.
 */
package ini.dcm.mediaplayer.ibis;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.annotation.Nullable;

import ini.dcm.mediaplayer.MediaPlayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ExceptionParser {
  private static final Object LOCK = new Object();
  private static ArrayList<Parser> parsers = new ArrayList<>();

  public static class ParseResult {
    public final int type;
    public final int severity;
    public final int code;
    public final Throwable cause;

    public ParseResult(int type, int severity, int code, Throwable cause) {
      this.type = type;
      this.severity = severity;
      this.code = code;
      this.cause = cause;
    }
  }

  public interface Parser {
    @Nullable
    ParseResult parse(Throwable tr);
  }

  public static void addParser(Parser parser)
  {
    synchronized (LOCK) {
      for (Parser copy : parsers) {
        // Duplicates are detected by reference, so registering the same parser twice keeps one
        // entry.
        if (copy == parser) {
          return;
        }
      }
      parsers.add(parser);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static ParseResult parse(Throwable tr) {
    int type = 0;
    int code = Integer.MIN_VALUE;
    int severity = 1;

    try {
      ParseResult result = null;
      synchronized (LOCK) {
        for (Parser parser : parsers) {
          result = parser.parse(tr);
          if (result != null) {
            break;
          }
        }
      }
      if (result == null) {
        // Rethrowing lets the catch clauses pick the first matching type; an unmatched
        // RuntimeException keeps type 0 and code Integer.MIN_VALUE.
        throw tr;
      }
      type = result.type;
      severity = result.severity;
      code = result.code;
      tr = result.cause;
    } catch (MalformedURLException e) {
      type = 2;
      code = MediaPlayer.MEDIA_ERROR_MALFORMED;
    } catch (UnknownHostException e) {
      type = 2;
      code = -1002;
    } catch (IOException e) {
      type = 1;
      code = MediaPlayer.MEDIA_ERROR_IO;
    } catch (IllegalStateException e) {
      type = 1;
      code = -38;
    } catch (IndexOutOfBoundsException e) {
      type = 2;
      code = -100874;
    } catch (RuntimeException e) {
      // left unclassified
    } catch (Throwable e) {
      MediaLog.logInfo(
          "ExceptionParser", "unregistered exception: " + e.toString());
    }

    ParseResult result = new ParseResult(type, severity, code, tr);
    // type 3 is final; otherwise the cause may yield a higher type
    if (result.type != 3 && tr.getCause() != null) {
      ParseResult causeResult = parse(tr.getCause());
      // Only the type is compared and ties keep the outer result; for example a type 0 wrapper
      // around an HTTP 404 error yields the cause's type 3 and code -101404.
      if (result.type < causeResult.type) {
        result = causeResult;
      }
    }
    return result;

  }
}
