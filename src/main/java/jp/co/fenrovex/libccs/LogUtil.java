/*
 * Writes library log messages to Android logcat under one tag and, at debug level, also appends
 * them to a file. init must run first: it copies the log level and log directory from the
 * library's connection settings into static fields that every other method reads. d, i and e each
 * check the level, pass the message to outputLogToFile and then to android.util.Log, returning
 * logcat's result, or 0 when the level filters the message out. response writes a JSON body to its
 * own timestamped file in the same directory, also only at debug level.
 */
package jp.co.fenrovex.libccs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ログの制御を行う
 */
class LogUtil {

    /** ログのタグ */
    private static final String TAG = "LibCCS";

    /** ログ出力レベル */
    private static LibCCS.LogLevel level;

    /** ログの出力ディレクトリパス */
    private static String logDirPath;

    /** ログファイルのパス */
    private static String logFilePath;

    /*
     * 初期化を行う 外部変数を取得する
     */
    public static void init() {
        // Reads the settings from the singleton, which must be a LibCCSImpl; calling init again
        // replaces the level and directory with the current settings.
        LibCCS.ConnectSettings connectSettings = ((LibCCSImpl) LibCCS.getInstance()).getConnectSettings();
        level = connectSettings.getLogLevel();
        logDirPath = connectSettings.getLogPath();

        // A path is built only when a directory is configured; for example, a directory dir gives
        // dir/libccs.log.
        if (logDirPath != null) {
            logFilePath = logDirPath + "/" + "libccs.log";
        }
    }

    /**
     * デバッグレベルのログを出力する
     * 
     * @param message
     *            ログメッセージ
     * @return 成功ならログを出力した内容に応じて0より大きい値。エラーなら0
     */
    public static int d(String message) {
        // Debug messages pass only at LogLevelDebug; any other level, including the null level
        // before init, returns 0 without logging.
        if (level != LibCCS.LogLevel.LogLevelDebug) {
            return 0;
        }

        outputLogToFile(message, null);

        return android.util.Log.d(TAG, message);
    }

    /**
     * インフォレベルのログを出力する
     * 
     * @param message
     *            ログメッセージ
     * @return 成功ならログを出力した内容に応じて0より大きい値。エラーなら0
     */
    public static int i(String message) {
        // Info is dropped at LogLevelNone and LogLevelError and logged at every other level.
        if (level == LibCCS.LogLevel.LogLevelNone) {
            return 0;
        }

        if (level == LibCCS.LogLevel.LogLevelError) {
            return 0;
        }

        // outputLogToFile applies its own debug-level check, so at any other level info goes only
        // to logcat.
        outputLogToFile(message, null);

        return android.util.Log.i(TAG, message);
    }

    /**
     * エラーレベルのログを出力する
     * 
     * @param message
     *            ログメッセージ
     * @return 成功ならログを出力した内容に応じて0より大きい値。エラーなら0
     */
    public static int e(String message) {
        // Errors are dropped only at LogLevelNone.
        if (level == LibCCS.LogLevel.LogLevelNone) {
            return 0;
        }

        outputLogToFile(message, null);

        return android.util.Log.e(TAG, message);
    }

    /**
     * エラーレベルのログを出力する
     * 
     * @param message
     *            ログメッセージ
     * @param tr
     *            例外
     * @return 成功ならログを出力した内容に応じて0より大きい値。エラーなら0
     */
    public static int e(String message, Throwable tr) {
        if (level == LibCCS.LogLevel.LogLevelNone) {
            return 0;
        }

        outputLogToFile(message, tr);

        return android.util.Log.e(TAG, message, tr);
    }

    /**
     * デバッグレベルでログ出力されている場合に連携機関からのレスポンスをファイルに出力
     * 
     * @param fileName
     *            出力ファイル名
     * @param json
     *            JSONオブジェクト
     */
    public static void response(String fileName, JSONObject json) {
        // A response dump needs both debug level and a log directory; otherwise nothing is
        // written.
        if (level != LibCCS.LogLevel.LogLevelDebug) {
            return;
        }
        if (logDirPath == null) {
            return;
        }   

        // 日付部分の作成
        java.util.Date date = new java.util.Date();
        StringBuilder strPath = new StringBuilder(formatDate("yyyy-MM-dd-HH-mm-ss", date.getTime()));

        // ファイル作成
        String filePath = logDirPath + "/" + strPath + "-" + fileName;
        File file = new File(filePath);

        BufferedWriter bw = null;
        try {
            // 追記モード
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));

            bw.write(json.toString());
            bw.flush();
        } catch (Exception e) {
            return;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * レベルがデバッグレベルの場合のみログファイルに出力
     * 
     * @param message
     *            メッセージ
     * @param tr
     *            例外
     */
    private static void outputLogToFile(String message, Throwable tr) {
        if (level != LibCCS.LogLevel.LogLevelDebug) {
            return;
        }
        if (logFilePath == null) {
            return;
        }

        // メッセージ部分を作成
        java.util.Date date = new java.util.Date();
        // Each entry is one timestamped line plus, when a throwable is given, its toString and one
        // line per stack frame; causes are not followed.
        StringBuilder strLog = new StringBuilder(formatDate("yyyy/MM/dd HH:mm:ss", date.getTime()));

        strLog.append(" ");
        strLog.append(message);
        strLog.append("\n");

        // 例外がある場合の処理
        if (tr != null) {
            strLog.append(tr.toString());
            strLog.append("\n");

            StackTraceElement[] elemts = tr.getStackTrace();

            for (StackTraceElement elem : elemts) {
                strLog.append(elem.toString());
                strLog.append("\n");
            }
        }

        File file = new File(logFilePath);

        BufferedWriter bw = null;
        try {
            // 追記モード
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));

            bw.write(strLog.toString());
            bw.flush();
        } catch (Exception e) {
            return;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * 指定された書式に従って時間とタイムゾーンを文字列へ変換する
     * 
     * @param strFormat
     *            日時変換に使用する文字列書式を指定する
     * @param msec
     *            変換対象日時を1970年からのミリ秒指定で指定する
     * @return 指定日時を文字列に変換したもの
     */
    private static String formatDate(String strFormat, long msec) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // uses the device's default time zone.
        SimpleDateFormat formatDate = new SimpleDateFormat(strFormat, Locale.JAPANESE);
        return formatDate.format(new java.util.Date(msec));
    }
}
