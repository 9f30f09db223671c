/*
 * Level-gated logging over android.util.Log that can also append each message with a timestamp to
 * a UTF-8 file. initialize sets the level from an integer resource and, when a boolean resource
 * enables it, the file path. Before initialize, level is null, so d logs nothing while i and e
 * still reach logcat, and the file is skipped because the path is null. Each public method returns
 * 0 when suppressed, otherwise the value from Log.
 */
package canon.easyphotoprinteditor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class EPPLog {

    public enum LogLevel {
        // 出力なし
        LogLevelNone,

        // Errorのみ出力
        LogLevelError,

        // Error, Informationのみ出力
        LogLevelInfo,

        // Error, Information, Debuglogを出力（開発検証用）
        LogLevelDebug
    }

    /**
     * 0 means errors only, 1 adds info, 2 adds debug, and any other value, including negatives,
     * turns logging off.
     */
    private static LogLevel getLogLevel(int level) {
        LogLevel r;
        switch(level) {
        case 0:
            r = LogLevel.LogLevelError;
            break;
        case 1:
            r = LogLevel.LogLevelInfo;
            break;
        case 2:
            r = LogLevel.LogLevelDebug;
            break;
        default:
            r = LogLevel.LogLevelNone;
            break;
        }
        return r;
    }

    /**
     * This stays null until initialize runs.
     */
    private static LogLevel level;

    /**
     * A null path disables file output. It is set only when the resource flag is on.
     */
    private static String logFilePath;

    static final String TAG = "EPPEditor";

    public static void initialize(Context context) {
        level = getLogLevel(context.getResources().getInteger(R.integer.logLevel));
        if( context.getResources().getBoolean(R.bool.logOutputFile)) {
            String path = null;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                // On Q and later, the log goes to an app-specific "Logs" folder, created if
                // missing. If mkdirs fails, later writes fail and are caught in outputLogToFile.
                path = context.getExternalFilesDir(null).getPath()
                        + File.separator + "Logs";
                File dir = new File(path);
                if(!dir.exists()) {
                    dir.mkdirs();
                }

            } else {
                //noinspection deprecation
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
            // Both branches use the same file name under the chosen folder.
            logFilePath = path + "/epp.log";
        }
    }

    public static int d(String msg) {
        // Debug output happens only at LogLevelDebug.
        if (level != LogLevel.LogLevelDebug) return 0;
        outputLogToFile(msg, null);
        return Log.d(TAG, msg);
    }

    public static int d(String msg, Throwable tr) {
        if (level != LogLevel.LogLevelDebug) return 0;
        // The file line is written without tr, so the stack trace reaches logcat only.
        outputLogToFile(msg, null);
        return Log.d(TAG, msg, tr);
    }

    public static int i(String msg) {
        // Info output happens at LogLevelInfo or LogLevelDebug.
        if (level == LogLevel.LogLevelNone) return 0;
        else if (level == LogLevel.LogLevelError) return 0;
        outputLogToFile(msg, null);
        return Log.i(TAG, msg);
    }

    public static int e(String msg) {
        // Error output happens at every level except LogLevelNone.
        if (level == LogLevel.LogLevelNone) return 0;
        outputLogToFile(msg, null);
        return Log.e(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        if (level == LogLevel.LogLevelNone) return 0;
        outputLogToFile(msg, tr);
        return Log.e(TAG, msg, tr);
    }

    /**
     * Each call opens the file in append mode, writes one entry and closes it, so no writer is
     * kept between calls.
     */
    private static void outputLogToFile(String msg, Throwable tr) {
        if(logFilePath == null)
            return;

        StringBuilder sb = new StringBuilder();
        long nCurrentTime = System.currentTimeMillis();
        // Timestamps have one-second resolution.
        String currentTime = formatDate("yyyy/MM/dd HH:mm:ss", nCurrentTime);
        sb.append(currentTime).append(" ").append(msg).append("\n");

        if (tr != null) {
            // The exception's toString comes first, then each stack frame on its own line.
            sb.append(tr.toString()).append("\n");

            StackTraceElement[] elements = tr.getStackTrace();
            for(StackTraceElement e : elements) {
                sb.append(e.toString()).append("\n");
            }
        }


        File logFile = new File(logFilePath);

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
            writer.write(sb.toString());
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                // クローズ時の例外は無視する
            }
        }
    }
    private static String formatDate(String dateFormat, long aDate) {
        // A new formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.JAPANESE);
        return formatter.format(new Date(aDate));
    }
}
