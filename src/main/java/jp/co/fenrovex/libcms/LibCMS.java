package jp.co.fenrovex.libcms;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Public entry point of the library. Other APIs expect initialize to have succeeded first.
 */
public abstract class LibCMS {

    private static LibCMS libcms = null;

    /**
     * LibCMSのインスタンスを取得します.
     *
     * @return LibCMSインスタンス
     */
    public static LibCMS getInstance() {
        // The single LibCMSImpl is created on first call. Later calls return that same object.
        if (null == libcms) {
            libcms = new LibCMSImpl();
        }
        return libcms;
    }

    /**
     * LibCMS初期化処理.
     *
     * 他のAPIを実行する前にまず呼び出して下さい。
     *
     * @param serviceUrl サービスURL。
     * @param appId  AppID。
     * @param keyId  KeyID。
     * @param deviceId デバイスID(DeviceIDは、端末に該当する固有値を設定して下さい。)。
     * @param userId ユーザID(ユーザのどのような値でもOKですが、ユーザ毎の固有値を設定して下さい)。
     * @param password パスワード。
     * @param locale ロケール情報。
     * @param connectSettings 接続設定情報。
     * @param callback 処理完了コールバック。
     */
    public abstract void initialize(String serviceUrl,
                                    String appId,
                                    String keyId,
                                    String deviceId,
                                    String userId,
                                    String password,
                                    String locale,
                                    ConnectSettings connectSettings,
                                    InitializeCallback callback);

    /**
     * キャンセル処理.
     *
     * <p>実行中のリクエストをキャンセルします。</p>
     */
    public abstract void cancel();

    /**
     * コンテンツメイン一覧取得処理.
     *
     * <p>前提&nbsp;:&nbsp;{@link LibCMS#initialize(String, String, String, String, String, String, String, ConnectSettings, InitializeCallback)}成功後に実行して下さい。
     *
     * @return メイン一覧
     */
    public abstract List<Map> getContentsMainList();


    /**
     * 全コンテンツのファイルサイズを取得します
     *
     * @return 全コンテンツのファイルサイズ
     */
    public abstract int totalSizeContentDownload();

    /**
     * コンテンツ一覧(カテゴリ追加)取得処理.
     *
     * <p>前提&nbsp;:&nbsp;{@link LibCMS#initialize(String, String, String, String, String, String, String, ConnectSettings, InitializeCallback)}成功後に実行して下さい。
     *
     * @param contentsId コンテンツIDもしくはカテゴリID
     * @param lastUpdated 前回取得時刻。
     * @param callback 処理完了コールバック。
     */
    public abstract void getContentsAdditionalList(
            final String contentsId,
            final Date lastUpdated,
            final GetContentsAdditionalListCallback callback);

    /**
     * コンテンツ一覧(カテゴリ内容)取得処理.
     *
     * <p>コンテンツ一覧を取得します。</p>
     *
     * @param contentsId コンテンツIDもしくはカテゴリID
     * @param lastUpdated 前回取得時刻。
     * @param callback 処理完了コールバック。
     *
     */
    public abstract void getContentsList(
            final String contentsId,
            final Date lastUpdated,
            final GetContentsListCallback callback);

    /**
     * コンテンツサムネイル取得処理.
     *
     * <p>コンテンツのサムネイルデータ取得を行います</p>
     *
     * <p>前提&nbsp;:&nbsp;{@link LibCMS#initialize(String, String, String, String, String, String, String, ConnectSettings, InitializeCallback)}成功後に実行して下さい。
     *
     * @param contentsId コンテンツID
     * @param toDir サムネイルを格納するディレクトリ名
     * @param callback 処理完了コールバック
     */
    public abstract void getThumbnail(
            final String contentsId,
            final String toDir,
            final GetThumbnailCallback callback);

    /**
     * コンテンツダウンロード処理.
     *
     * <p>コンテンツの各ファイルの取得を行います
     *
     * <p>前提&nbsp;:&nbsp;{@link LibCMS#initialize(String, String, String, String, String, String, String, ConnectSettings, InitializeCallback)}成功後に実行して下さい</p>
     *
     * @param jsonPath コンテンツのJSONファイルがあるディレクトリ名
     * @param downloadDir ファイルをダウンロードするディレクトリ名
     * @param callback 処理完了コールバック。
     */

    public abstract void getContent(
            final String jsonPath,
            final String downloadDir,
            final GetContentCallback callback);


    /**
     * ログレベル列挙型.
     */
    public enum LogLevel {
        /** エラーレベル */
        LogLevelError,
        /** 情報レベル */
        LogLevelInfo,
        /** デバッグレベル */
        LogLevelDebug,
        /** ログを出力しない */
        LogLevelNone,
    }

    /**
     * 接続設定情報クラス.
     */
    public static class ConnectSettings {
        /**
         * The number of retries after the first attempt, so 5 allows 6 attempts in all. A negative
         * value makes callWithRetry reach its IllegalStateException.
         */
        private int retryCount = 5;
        /**
         * The wait between attempts, in milliseconds: 1 * 1000 = 1 s.
         */
        private int retryInterval = 1 * 1000;
        /**
         * The connect timeout in milliseconds: 5 * 1000 = 5 s. It is read only when each task's
         * shared client is first built.
         */
        private int connectionTimeout = 5 * 1000;
        private LogLevel logLevel = LogLevel.LogLevelInfo;
        private String logPath = null;

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public void setRetryInterval(int retryInterval) {
            this.retryInterval = retryInterval;
        }

        public void setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        public void setLogPath(String logPath) {
            this.logPath = logPath;
        }

        int getRetryCount() {
            return this.retryCount;
        }

        int getRetryInterval() {
            return this.retryInterval;
        }

        int getConnectionTimeout() {
            return this.connectionTimeout;
        }

        LogLevel getLogLevel() {
            return this.logLevel;
        }

        String getLogPath() {
            return this.logPath;
        }
    }

    /**
     * エラー情報クラス.
     */
    public static class ErrorInfo {
        /** network error */
        public static final int LIBCMS_ERROR_NETWORK_ERROR = 1099;
        /** 対象が見つからない場合 */
        public static final int LIBCMS_ERROR_NOT_FOUND = 404;
        /** 更新データがない場合 */
        public static final int LIBCMS_ERROR_NOT_MODIFIED = 304;
        /** provided argument is invalid */
        public static final int LIBCMS_ERROR_INVALID_PARAM = 1000;
        /** LibCMS not initialized */
        public static final int LIBCMS_ERROR_NOT_INITIALIZED = 1001;
        /** operation already running */
        public static final int LIBCMS_ERROR_RUNNING = 1002;
        /** operation was canceled */
        public static final int LIBCMS_ERROR_CANCELED = 1003;
        /** API実行時にタイムアウトした場合 */
        public static final int LIBCMS_ERROR_CONNECT_TIMEOUT = 1004;

        /**
         * Library codes start at 1000, outside the three-digit HTTP status range, so they cannot
         * clash with status codes passed through as errorCode. 304 and 404 are the HTTP statuses
         * themselves.
         */
        int errorCode;
        String errorDescription;

        ErrorInfo(int errorCode, String errorDescription) {
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        @Override
        public String toString() {
            return "ErrorInfo{" +
                    "errorCode=" + errorCode +
                    ", errorDescription='" + errorDescription + '\'' +
                    '}';
        }
    }

    /**
     * エラートレースコールバック.
     */
    public interface ErrorCallback {
        void error(ErrorInfo errorInfo);
    }

    /**
     * 進捗通知コールバック.
     */
    public interface ProgressCallback {
        /**
         * 進捗通知.
         *
         * @param percentage 進捗率(0-100)
         */
        void progress(int percentage);
    }

    /**
     * 初期化処理完了コールバック.
     */
    public interface InitializeCallback extends ProgressCallback, ErrorCallback {
        /**
         * 初期化成功時に呼び出されます.
         */
        void success();
    }

    /**
     * コンテンツ一覧(カテゴリ追加)取得処理コールバック.
     */
    public interface GetContentsAdditionalListCallback extends ProgressCallback, ErrorCallback {
        /**
         * コンテンツ一覧(カテゴリ追加)取得処理成功時に呼び出されます.
         *
         * @param contents 一覧データ。
         * @param lastUpdated 最終更新日時情報。
         */
        void success(Map contents, Date lastUpdated);
    }

    /**
     * コンテンツ一覧(カテゴリ内容)取得処理コールバック.
     */
    public interface GetContentsListCallback extends ProgressCallback, ErrorCallback {
        /**
         * コンテンツ一覧(コンテンツ項目)取得処理成功時に呼び出されます.
         *
         * @param contents 一覧データ。
         * @param lastUpdated 最終更新日時情報。
         */
        void success(Map contents, Date lastUpdated);
    }

    /**
     * コンテンツサムネイル取得処理コールバック.
     */
    public interface GetThumbnailCallback extends ProgressCallback, ErrorCallback {
        /**
         * 正常時に呼び出されます.
         */
        void success();
    }

    /**
     * コンテンツ各ファイルダウンロード処理コールバック.
     */
    public interface GetContentCallback extends ProgressCallback, ErrorCallback {
        /**
         * 正常時に呼び出されます.
         */
        void success();
    }

}
