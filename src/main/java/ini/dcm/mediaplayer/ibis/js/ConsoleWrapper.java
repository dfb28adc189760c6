package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.ibis.MediaLog;

/**
 * The scripts' console: console.log writes to the media log.
 */
public class ConsoleWrapper {
    public void log(String message) {
        MediaLog.logInfo("Neo.JSConsole", message);
    }
}
