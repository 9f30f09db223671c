/*
 * Writes library log messages to Logcat under the "LibCMS" tag, filtered by a static level; at
 * debug level it also appends them to files in the configured log directory. init copies the level
 * and directory from the connection settings. The state is static and shared by every caller.
 * Before init the level is null: d and response then do nothing, while i and e still write to
 * Logcat. File output happens only at the debug level and only when a log path is set.
 */
package jp.co.fenrovex.libcms;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ログ管理クラス
 */
public class LogUtil {

    /** ログのTAG */
    static final String TAG = "LibCMS";
    /** ログのレベル。 */
    private static LibCMS.LogLevel level;
    /** ログパス ログファイルの出力先ディレクトリ */
    private static String logDirPath;
    /** ログファイルの出力先目的ファイルパス */
    private static String logFilePath;

    /**
     * 接続設定からログレベルとログ出力先を初期化する
     */
    public static void init() {
        // The cast requires LibCMS.getInstance() to return a LibCMSImpl, and its settings must
        // already be assigned; LibCMSImpl.initialize assigns them just before calling this.
        LibCMS.ConnectSettings settings = ((LibCMSImpl)LibCMS.getInstance()).getConnectSettings();
        level = settings.getLogLevel();
        logDirPath = settings.getLogPath();
        if (logDirPath != null) {
            // A directory d gives the running log file d/libcms.log, which every message appends
            // to.
            logFilePath = logDirPath + "/libcms.log";
        }
    }

    /**
     * デバッグログ出力
     *
     * @param msg ログ文字列
     * @return 出力結果, LogLevelDebug以外の場合は0
     */
    public static int d(String msg) {

        // Only LogLevelDebug lets debug messages through.
        if (level != LibCMS.LogLevel.LogLevelDebug) {
            return 0;
        }

        // ファイルログ出力
        outputLogToFile(msg, null);

        return Log.d(TAG, msg);
    }

    /**
     * インフォログ出力
     *
     * @param msg ログ文字列
     * @return 出力結果, LogLevelNone、LogLevelErrorの場合は0
     */
    public static int i(String msg) {

        // Info is suppressed only at None and Error; any other level, including null before init,
        // still logs.
        if (level == LibCMS.LogLevel.LogLevelNone) {
            return 0;
        }
        if (level == LibCMS.LogLevel.LogLevelError) {
            return 0;
        }

        // ファイルログ出力
        outputLogToFile(msg, null);

        return Log.i(TAG, msg);
    }

    /**
     * エラーログ出力
     *
     * @param msg ログ文字列
     * @return 出力結果, LogLevelNoneの場合は0
     */
    public static int e(String msg) {

        // Errors are dropped only at LogLevelNone.
        if (level == LibCMS.LogLevel.LogLevelNone) {
            return 0;
        }

        // ファイルログ出力
        outputLogToFile(msg, null);

        return Log.e(TAG, msg);
    }

    /**
     * エラーログ出力（例外）
     *
     * @param msg ログ文字列
     * @param ex 例外
     * @return 出力結果, LogLevelNoneの場合は0
     */
    public static int e(String msg, Throwable ex) {

        if (level == LibCMS.LogLevel.LogLevelNone) {
            return 0;
        }

        // ファイルログ出力
        outputLogToFile(msg, ex);

        // Passing the throwable makes Logcat include its stack trace as well.
        return Log.e(TAG, msg, ex);
    }

    /**
     * 取得したJSONの出力。
     * @param filename 出力ファイル
     * @param jsonobj JSONオブジェクト
     */
    public static void response(final String filename, final JSONObject jsonobj) {

        // Response dumps are written only at debug level and only when a log directory is set.
        if (level != LibCMS.LogLevel.LogLevelDebug) {
            return;
        }
        if (logDirPath == null) {
            return;
        }

        StringBuilder line = new StringBuilder(formatDate("yyyy-MM-dd-HH-mm-ss", new Date().getTime()));
        // Each dump goes to a separate file named with a per-second timestamp, e.g.
        // "<timestamp>-initialize.log". Two dumps with the same name in the same second are
        // appended to one file.
        final String outFilePath = logDirPath + "/" + line + "-" + filename;

        File file_obj = new File(outFilePath);
        BufferedWriter bufferedwriter = null;
        try {
            // Opened in append mode with UTF-8; failures while writing or closing are swallowed,
            // so logging never throws to the caller.
            bufferedwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_obj, true), "UTF-8"));
            bufferedwriter.write(jsonobj.toString());
            bufferedwriter.flush();
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (bufferedwriter != null)
                    bufferedwriter.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * ログファイルに出力する
     *
     * @param msg ログ文字列
     * @param ex 例外
     */
    private static void outputLogToFile(final String msg, final Throwable ex) {

        // File logging depends on the debug level regardless of which method called, so info and
        // error lines reach the file only at debug level.
        if (level != LibCMS.LogLevel.LogLevelDebug) {
            return;
        }
        if (logFilePath == null) {
            return;
        }

        // Each entry is a timestamped line; when an exception is present, its toString and each
        // stack frame follow, one per line.
        StringBuilder line = new StringBuilder(formatDate("yyyy/MM/dd HH:mm:ss", new Date().getTime()));
        line.append(" ").append(msg).append("\n");
        if (ex != null) {
            line.append(ex.toString()).append("\n");
            for (StackTraceElement el : ex.getStackTrace()) {
                line.append(el.toString()).append("\n");
            }
        }

        File file_obj = new File(logFilePath);
        BufferedWriter bufferedwriter = null;
        try {
            // The file is opened and closed for each message, appending UTF-8 text; write and
            // close errors are ignored.
            bufferedwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_obj, true), "UTF-8"));
            bufferedwriter.write(line.toString());
            bufferedwriter.flush();
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (bufferedwriter != null)
                    bufferedwriter.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * 日付を指定フォーマットで文字列にして返します
     *
     * @param format フォーマット
     * @param time エポックミリ秒
     * @return フォーマット文字列
     */
    private static String formatDate(String format, long time) {
        // A new formatter per call keeps concurrent log calls from sharing a SimpleDateFormat.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPANESE);
        return sdf.format(new Date(time));
    }
}
