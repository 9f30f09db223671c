package jp.co.fenrovex.oip.android.opal.ccsatp.logger;

import android.util.Log;

import jp.co.fenrovex.oip.android.opal.ccsatp.config.ATPConfig;

/**
 * A-ATP log output to logcat, gated by ATPConfig.CONFIG_LOGLEVEL (ATPLogConstants levels; -1
 * writes nothing).
 */
public final class ATPLogger {

    private static final String TAG = "ATP";

    private ATPLogger() {
    }

    /**
     * Debug-level message.
     *
     * @param androidLogLevel android.util.Log priority
     * @param message message
     */
    public static void print(int androidLogLevel, String message) {
        if (ATPConfig.CONFIG_LOGLEVEL >= ATPLogConstants.LOG_LEVEL_DEBUG) {
            Log.println(androidLogLevel, TAG, message);
        }
    }

    /**
     * Error-level record of an ATPException.
     *
     * @param status ATP status
     * @param exception the exception
     */
    public static void printException(int status, Throwable exception) {
        printException(status, exception, null);
    }

    /**
     * Error-level record of an ATPException and its cause.
     *
     * @param status ATP status
     * @param exception the exception
     * @param cause its cause, or null
     */
    public static void printException(int status, Throwable exception, Throwable cause) {
        if (ATPConfig.CONFIG_LOGLEVEL >= ATPLogConstants.LOG_LEVEL_ERROR) {
            Log.e(TAG, "status " + status + ": " + exception, cause);
        }
    }
}
