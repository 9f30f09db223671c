package jp.co.fenrovex.oip.android.opal.ccsatp.logger;

/**
 * A-ATP:ログ共通 固定情報 Definition Class.
 */
public final class ATPLogConstants {

    /**
     * ATP Log Level : システムエラー.
     */
    public static final int LOG_LEVEL_SYSTEM = 0;

    /**
     * ATP Log Level : エラー（アプリ）
     */
    public static final int LOG_LEVEL_ERROR = 1;

    /**
     * ATP Log Level : 情報
     */
    public static final int LOG_LEVEL_INFO = 2;

    /**
     * ATP Log Level : デバッグ.
     */
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * ATP Log Level : ログ出力無し（ログ収集APIにて使用）
     */
    public static final int LOG_LEVEL_NONE = -1;

    /**
     * ATP Log ID固定値（保留）.
     */
    public static final int ID_DEFAULT = 0;

    /**
     * ATP Log ID最小値（連番）.
     */
    public static final int ID_NUM_MIN = 0;

    /**
     * ATP Log ID最大値（連番）.
     */
    public static final int ID_NUM_MAX = 8;

    /**
     * コンストラクタ.
     */
    private ATPLogConstants() {
        // Holds constants only and is never instantiated. Levels run from 0 (system error) to 3
        // (debug), and -1 means no log output.
        super();
    }
}
