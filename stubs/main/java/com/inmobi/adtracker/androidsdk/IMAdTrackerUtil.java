// Stand-in for InMobi's ad tracker SDK (not served by any registry): the log level it keeps.
package com.inmobi.adtracker.androidsdk;

public class IMAdTrackerUtil {
    public enum LOG_LEVEL { NONE, DEBUG, VERBOSE }

    static LOG_LEVEL logLevel = LOG_LEVEL.NONE;

    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
    }
}
