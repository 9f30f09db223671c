/*
 * Serves as the library's public entry point: an abstract singleton whose static getInstance
 * lazily creates a LibCCSImpl. It also declares the settings, server-address, log-level, callback
 * and error types that its operations use. Callers fill ConnectSettings and ServerConfig through
 * public setters and hand them to initialize, and library code reads them back through
 * package-private getters, as DataTask and DownloadTask do. Each operation takes a callback that
 * extends both ProgressCallback and ErrorCallback, so it can report progress percentages, a
 * success variant, or an ErrorInfo.
 */
package jp.co.fenrovex.libccs;

import android.content.Context;

import java.util.Map;

public abstract class LibCCS {

    /**
     * This holds the single instance and stays null until the first getInstance call.
     */
    private static LibCCS libccs = null;

    /** サーバーとの通信のタイムアウトを設定 */
    public static class ConnectSettings {
        /**
         * The default is 3 attempts; the setter stores any value unchecked, including zero or a
         * negative number.
         */
        private int retryCount = 3;
        /**
         * This interval, 1000 ms by default, is the sleep DataTask.get uses between rounds while
         * the server keeps answering 202.
         */
        private int retryInterval = 1000;
        /**
         * This connect timeout, 5000 ms by default, is read only when the static clients in
         * DataTask and DownloadTask are first built, so changing it afterwards does not affect
         * those clients.
         */
        private int connectionTimeout = 5000;
        private LogLevel logLevel = LogLevel.LogLevelInfo;
        /**
         * The value stays null unless setLogPath is called.
         */
        private String logPath = null;
        /**
         * This interval has no setter, so it remains 5000 ms; DataTask.poolingStatus sleeps this
         * long between "processing" replies.
         */
        private int pollingInterval = 5000;

        public void setRetryCount(int count) { this.retryCount = count; }
        public void setRetryInterval(int interval) { this.retryInterval = interval; }
        public void setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }
        public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }
        public void setLogPath(String logPath) { this.logPath = logPath; }

        /**
         * The getters are package-private, so only library code can read the settings back.
         */
        int getRetryCount() { return retryCount; }
        int getRetryInterval() { return retryInterval; }
        int getConnectionTimeout() { return connectionTimeout; }
        LogLevel getLogLevel() { return logLevel; }
        String getLogPath() { return logPath; }
        int getPollingInterval() { return pollingInterval; }
    }

    /** サーバーのアドレスを設定 */
    public static class ServerConfig {
        /**
         * Unlike the two URLs below, this field has no explicit default, but as an object field it
         * also starts as null until it is set.
         */
        private String ccsServerUrl;
        private String ccbAuthRegistrationServerUrl = null;
        private String ccbAuthTokenServerUrl = null;

        public void setCcsServerUrl(String ccsServerUrl) {
            this.ccsServerUrl = ccsServerUrl;
        }
        public void setCcbAuthRegistrationServerUrl(String ccbAuthRegistrationServerUrl) {
            this.ccbAuthRegistrationServerUrl = ccbAuthRegistrationServerUrl;
        }
        public void setCcbAuthTokenServerUrl(String ccbAuthTokenServerUrl) {
            this.ccbAuthTokenServerUrl = ccbAuthTokenServerUrl;
        }

        String getCcsServerUrl() { return ccsServerUrl; }
        String getCcbAuthRegistrationServerUrl() { return ccbAuthRegistrationServerUrl; }
        String getCcbAuthTokenServerUrl() { return ccbAuthTokenServerUrl; }
    }

    /** ログレベル */
    public enum LogLevel {
        LogLevelError,
        LogLevelInfo,
        LogLevelDebug,
        LogLevelNone
    }

    /** Callback interface with progress update. */
    public interface ProgressCallback {
        /**
         * @param percent progress
         */
        public void progress(int percent);
    }

    /** Callback interface with error notification. */
    public interface ErrorCallback {
        /**
         * @param error error info.
         */
        public void error(ErrorInfo error);
    }

    /** initialize Callback interface. */
    public interface InitializeCallback extends ProgressCallback, ErrorCallback {
        /** Notification of success. */
        public void success();
    }

    /** getServiceList Callback interface. */
    public interface GetServiceListCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param info service information.
         */
        public void success(Map info);
    }

    /** authorize Callback interface. */
    public interface AuthorizeCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param url url for CCB login and authentication.
         */
        public void success(String url);
    }

    /** getUserId Callback interface. */
    public interface GetUserIdCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param userInfo user information.
         */
        public void success(Map userInfo);
    }

    /** logout Callback interface. */
    public interface LogoutCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param info information of deleted tokens
         */
        public void success(Map info);
    }

    /** getContentsList Callback interface. */
    public interface GetContentsListCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param response contents list.
         */
        public void success(Map response);
    }

    /** getContent Callback interface. */
    public interface GetContentCallback extends ProgressCallback, ErrorCallback {
        /** Notification of success. */
        public void success();
    }

    /** postContent Callback interface. */
    public interface PostContentCallback extends ProgressCallback, ErrorCallback {
        /** Notification of success. */
        public void success();
    }

    /** makeFolder Callback interface. */
    public interface MakFolderCallback extends ProgressCallback, ErrorCallback {
        /** Notification of success. */
        public void success();
    }

    /** getFilePicker Callback interface. */
    public interface getFilePickerCallback extends ProgressCallback, ErrorCallback {
        /**
         * Notification of success.
         *
         * @param response file picker response.
         */
        public void success(String response);
    }
    /** Information about error occurred in LibCCS. */
    public static class ErrorInfo {

        /**  libCCS internal error */
        public static final int LIBCCS_ERROR_INVALID_PARAM = 1000;
        public static final int LIBCCS_ERROR_NOT_INITIALIZED = 1001;
        public static final int LIBCCS_ERROR_RUNNING = 1002;
        /**
         * Every task uses this code when a request or download is canceled.
         */
        public static final int LIBCCS_ERROR_CANCELED = 1003;
        public static final int LIBCCS_ERROR_CONNECT_TIMEOUT = 1004;
        public static final int LIBCCS_ERROR_ALREADY_AUTHORIZED = 1005;
        public static final int LIBCCS_ERROR_INVALID_PICKERAPIURL = 1006;
        /**
         * DataTask.poolingStatus reports this code when the server's status field reads "error".
         */
        public static final int LIBCCS_ERROR_FAILED_UPLOAD_CONTENT = 1010;
        /**
         * This code is used for an empty 200 body, an unknown polling status, or a download whose
         * bytes could not be read.
         */
        public static final int LIBCCS_ERROR_NETWORK_ERROR = 1099;
        public static final int LIBCCS_ERROR_AUTHORIZE_REQUIRED = 1401;
        /**
         * Unlike the other constants, this value equals an HTTP status; DownloadTask passes raw
         * HTTP statuses such as 404 as error codes.
         */
        public static final int LIBCCS_ERROR_NOT_FOUND = 404;
        public static final int LIBCCS_ERROR_RESOURCE_PERMISSION_DENIED = 1402;

        /**
         * Both fields are package-private with no setters, so outside the package they can only be
         * read through the getters below.
         */
        int errorCode;
        String errorDescription;

        /**
         * The constructor is package-private, so only library code can create an ErrorInfo.
         */
        ErrorInfo(int errorCode, String errorDescription){
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        public int getErrorCode() {
            return errorCode;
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
     * Get LibCCS instance.
     * @return LibCCS instance.
     */
    public static LibCCS getInstance() {
        // The first call creates a LibCCSImpl, and later calls return that same object; the tasks
        // cast it to LibCCSImpl to reach internal getters such as getUserAgent and
        // getConnectSettings.
        if (libccs == null) {
            libccs = new LibCCSImpl();
        }

        return libccs;
    }

    /** 初期化処理 */
    abstract public void initialize(Context context, String appId, String appSecret,String publickKeyHash, ServerConfig serverConfig, ConnectSettings connectSettings,
                             InitializeCallback callback);

    /** 全ての通信処理を停止する */
    abstract public void cancel();

    /** サービス情報の取得を行う */
    abstract public void getServiceList(GetServiceListCallback callback);

    /** CCB認証処理を実行 */
    abstract public void authorize(String url, String pickerApiUrl, AuthorizeCallback callback);

    /** コンテントライブラリからCCSサービスへのGUIDの問い合わせ */
    abstract public void getUserId(String sToken, GetUserIdCallback callback);

    /** CCSサービスのログアウト処理 */
    abstract public void logout(String userId, LogoutCallback callback);

    /** コンテンツリストの取得処理 */
    abstract public void getContentsList(String userId, String uri, int type,
                                  int pageSize,  GetContentsListCallback callback);

    /** CCSサービスよりファイルをダウンロードする */
    abstract public void getContent(String userId, String uri, String destination,
                             GetContentCallback callback);

    /** CCSサービスへファイルをアップロードする */
    abstract public void postContent(String userId, String fromPath, String destination,
                              String filename, PostContentCallback callback);

    /** CCSサービス内にフォルダを作成する */
    abstract public void makeFolder(String userId, String uri, String folderName,
                             MakFolderCallback callback);

    /**
     * filePickerのURLを取得する
     * @param userGUID user id
     * @param mode mode
     */
    abstract public void getFilePicker(String userGUID, int mode, getFilePickerCallback callback);

}
