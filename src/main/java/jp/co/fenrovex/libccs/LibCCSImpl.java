/*
 * Runs the client library's operations against a content-connection server, each as a task on one
 * private HandlerThread, and sends results to the caller's callback objects. initialize stores the
 * server settings, connection settings and CCB parameters, starts that thread, and there fetches a
 * CCB access token, registering the device first when the initial token request fails. Each
 * request operation checks that initialize accepted a server URL and that no task is recorded in
 * currentTask. It then posts a runnable that creates a DataTask, DownloadTask, UploadTask or
 * RedirectTask, records it in currentTask, and clears that field before the runnable's success or
 * error callback. currentTask is read on the caller's thread and written on the worker thread, and
 * any CCBAuthRequired leads to a token refresh and a fresh call of the same operation.
 */
package jp.co.fenrovex.libccs;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;

import jp.co.fenrovex.oip.android.opal.ccsatp.ATPCAMSConnectSetting;
import jp.co.fenrovex.oip.android.opal.ccsatp.ATPMobileATP;
import jp.co.fenrovex.oip.android.opal.ccsatp.ATPProxySetting;
import jp.co.fenrovex.oip.android.opal.ccsatp.ATPResult;
import jp.co.fenrovex.oip.android.opal.ccsatp.deviceregistration.ATPDeviceRegistrationRequest;
import jp.co.fenrovex.oip.android.opal.ccsatp.token.ATPResultAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接続サービス向けクライアントライブラリImpl内部クラス
 */
class LibCCSImpl extends LibCCS {

    /**
     * Kept from initialize so the retry paths inside posted runnables can pass it to getCCBToken
     * again after the initialize call has returned.
     */
    private Context context;

    // サーバー設定
    private ServerConfig serverConfig;

    // 接続設定
    private ConnectSettings connectSettings;

    // CCB用パラメータ
    private String clientType;
    /**
     * Copied into the CAMS connection settings for every token and registration request made by
     * getCCBToken.
     */
    private String userAgent;
    /**
     * Appended unencoded as the lang query parameter of the service-list and authorize URLs.
     */
    private String lang;
    /**
     * Result of the latest getCCBToken run; set to null when device registration or the token
     * request after it fails, and left unchanged by a failed first token request.
     */
    private String ccbToken;

    /**
     * Package-private accessors return the user agent, connection settings and token stored by
     * initialize and getCCBToken.
     */
    String getUserAgent() {
        return userAgent;
    }

    ConnectSettings getConnectSettings() {
        return connectSettings;
    }

    String getCCBToken() {
        return ccbToken;
    }

    // ライブラリ専用スレッド
    private HandlerThread runQueueThread;

    // 実行中のタスク
    private AbstractTask currentTask;

    /**
     * 連携アプリ用登録名①
     */
    private final String CCB_CLIENT_NAME = "libccs";

    /**
     * 連携アプリ用登録名②
     */
    private final String CCB_CLIENT_DESC = "libccs";

    /**
     * CCBから認証を受けるために必要なスコープ（ijpが固定値）
     */
    private final String[] CCB_SCOPE = { "ijp.sse.ccs" };

    /**
     * 【LibCCSAPI】ライブラリの初期化処理（CCB CAMS ライブラリ初期化処理）
     *
     * @param context コンテキスト
     * @param clientType クライアントタイプ（CCB機器登録のApplication Id）
     * @param userAgent ユーザーエージェント
     * @param lang 言語
     * @param serverConfig サーバー設定
     * @param connectSettings 接続設定
     * @param callback コールバック
     */
    @Override
    public void initialize(Context context, String clientType, String userAgent, String lang, ServerConfig serverConfig,
            ConnectSettings connectSettings, InitializeCallback callback) {

        // サーバー設定保存
        this.serverConfig = serverConfig;

        // 接続設定保存
        if (connectSettings == null) {
            // Replacing a missing settings object with defaults means connectSettings is non-null
            // after initialize, so getCCBToken can read a connection timeout.
            this.connectSettings = new ConnectSettings();
        } else {
            this.connectSettings = connectSettings;
        }

        // CCB用パラメータ保存
        this.clientType = clientType;
        this.userAgent = userAgent;
        this.lang = lang;

        this.context = context;

        // サーバーURLチェック
        if (this.serverConfig.getCcsServerUrl() == null) {
            // Clearing serverConfig makes every later request operation answer 1001 instead of
            // building URLs from this configuration; the worker thread and token fetch are skipped
            // on this path.
            this.serverConfig = null;
            callback.error(new ErrorInfo(1000, "Invaid Server URL."));
            return;
        }

        // ログを初期化
        LogUtil.init();
        LogUtil.i("initialize called");

        // タスクを実行するライブラリ専用スレッドの生成
        if (runQueueThread != null) {
            // Re-initializing replaces the worker; quitSafely lets messages already due on the old
            // looper finish before it stops, while new tasks go to the new thread.
            runQueueThread.quitSafely();
        }
        // Every posted task runs on this one thread, one after another, so blocking network calls
        // stay off the caller's thread.
        runQueueThread = new HandlerThread("libcms_run_queue");
        runQueueThread.start();

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        // The token fetch makes blocking network calls, so it is posted; both the success and the
        // error callback are therefore invoked on the worker thread.
        handler.post(new Runnable() {
            public void run() {
                // CCBからAccessToken取得
                getCCBToken(context);

                // init完了
                if (ccbToken == null) {
                    // getCCBToken leaves ccbToken null when registration or the token request
                    // after it fails, which is reported here as 1099.
                    callbackError(1099, "get ccb token failed.", callback);
                } else {
                    callback.success();
                }
            }
        });
    }

    /**
     * CCB CAMSトークン取得処理
     *
     * @param context コンテキスト
     */
    private void getCCBToken(Context context) {
        // A default proxy settings object is created here and passed to all three ATP calls below.
        ATPProxySetting ccbProxySetting = new ATPProxySetting();
        ATPCAMSConnectSetting ccbCamsSetting = new ATPCAMSConnectSetting();

        // 認証登録サーバー（デフォルトValue）
        if (serverConfig.getCcbAuthRegistrationServerUrl() != null && serverConfig.getCcbAuthRegistrationServerUrl().length() > 0) {
            ccbCamsSetting.setRegistrationServerName(serverConfig.getCcbAuthRegistrationServerUrl());
        }
        // CCBに渡すトークンサーバー
        if (serverConfig.getCcbAuthTokenServerUrl() != null && serverConfig.getCcbAuthTokenServerUrl().length() > 0) {
            ccbCamsSetting.setTokenServerName(serverConfig.getCcbAuthTokenServerUrl());
        }

        //Connection Timeout
        ccbCamsSetting.setConTimeout(connectSettings.getConnectionTimeout());

        //UserAgent
        ccbCamsSetting.setUserAgent(getUserAgent());

        // 既にトークンがあるときはそれを取得して終わり
        ATPMobileATP ccbMobileAtp = new ATPMobileATP(ccbCamsSetting);
        // A zero result code means a token came back without a new device registration, so the
        // method stores it and skips registration.
        ATPResultAccessToken ccbAtpResponse = ccbMobileAtp.getAccessToken(CCB_SCOPE, context, null, ccbProxySetting);
        if (ccbAtpResponse.getResultCode() == 0) {
            ccbToken = ccbAtpResponse.getAccessToken();
            return;
        }

        // 機器登録開始（デフォルトValue）
        ccbMobileAtp = new ATPMobileATP(ccbCamsSetting);
        ATPDeviceRegistrationRequest request = new ATPDeviceRegistrationRequest();
        // The application id is the clientType passed to initialize; name, description and scopes
        // are the fixed constants above.
        request.setApplicationId(clientType);    // 連携の設定 の Application Idを設定
        request.setClientName(CCB_CLIENT_NAME);          // クライアント名（連携アプリ側で固定値を設定）
        request.setClientDescription(CCB_CLIENT_DESC);   // クライアント説明（連携アプリ側で固定値を設定）
        request.setScopes(CCB_SCOPE);                    // scopes（固定）
        request.setDefaultScopes(new String[]{""});

        // 機器登録
        ATPResult atpResponse = ccbMobileAtp.registerDevice(request, context, ccbProxySetting);
        // A non-zero registration result ends the method with ccbToken null, and the second token
        // request is not attempted.
        if (atpResponse.getResultCode() != 0) {
            LogUtil.d("registerDevice error" + atpResponse.getErrorCode() + "," + atpResponse.getErrorDescription());
            ccbToken = null;
            return;
        }

        // 機器登録成功後にトークン取得
        ccbMobileAtp = new ATPMobileATP(ccbCamsSetting);
        ccbAtpResponse = ccbMobileAtp.getAccessToken(CCB_SCOPE, context, null, ccbProxySetting);
        if (ccbAtpResponse.getResultCode() != 0) {
            LogUtil.d("getAccessToken error" + ccbAtpResponse.getErrorCode() + "," + ccbAtpResponse.getErrorDescription());
            ccbToken = null;
            return;
        }

        // トークンを取得
        ccbToken = ccbAtpResponse.getAccessToken();
    }

    /**
     * 【LibCCSAPI】接続サービス一覧の取得処理
     *
     * @param callback コールバック
     */
    @Override
    public void getServiceList(final GetServiceListCallback callback) {
        LogUtil.i("getServiceList called");

        // 初期化されているかチェック
        if (serverConfig == null) {
            // A null serverConfig means initialize was never called or rejected the server URL;
            // returning here also avoids using runQueueThread before it exists.
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services?lang=" + lang;

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            // Only one operation may be in progress; while a task is recorded the caller gets 1002
            // and nothing is posted.
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        // The request runs on the library thread, so the callback is invoked from that thread and
        // not from the caller's.
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                DataTask task = new DataTask();
                // Recording the task lets cancel reach it and makes concurrent calls see the 1002
                // busy state.
                currentTask = task;
                // The caller's callback doubles as the task's progress listener.
                task.setProgressCallback(callback);

                // タスク実行
                JSONObject response;
                try {
                    response = task.get(url);
                    LogUtil.i("getServiceList success");
                    LogUtil.response("getServiceList.log", response);
                } catch (TaskFailed e) {
                    LogUtil.i("getServiceList failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    // currentTask must be cleared before calling the method again, or the busy
                    // check would reject the retry with 1002; the new call posts a runnable that
                    // runs after this one returns.
                    currentTask = null;
                    getServiceList(callback);
                    return;
                }

                // JSONをMapに変換
                Map<String, Object> map = LibCCSUtil.convertToMap(response);

                // 成功コールバック
                currentTask = null;
                // The response JSON has been converted by LibCCSUtil.convertToMap into nested Maps
                // and Lists, and the task slot was cleared just before so the callback may start
                // another operation.
                callback.success(map);
            }
        });
    }

    /**
     * 【LibCCSAPI】Content（ファイル）の取得処理
     *
     * @param serviceId サービスID（取得したいサービス ID　サービスID取得メソッドの結果を利用）
     * @param entryId エントリID（root の場合は "root"）
     * @param outputPath 保存するファイルパス
     * @param callback コールバック
     */
    @Override
    public void getContent(final String serviceId, final String entryId, final String outputPath,
            final GetContentCallback callback) {
        LogUtil.i("getContent called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // サーバーURLを取得するAPIを生成
        final String getContentUrl = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/file?entryId=" + entryId;

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // ダウンロードURL取得
                DataTask dataTask = new DataTask();
                currentTask = dataTask;
                // The URL lookup fills the first tenth of the overall progress: a task value of 50
                // is reported as 5, and 100 as 10.
                dataTask.setProgressCallback(new ProgressCallback() {
                    public void progress(int value) {
                        callback.progress((int)(value * 0.1));
                    }
                });

                // タスク実行
                JSONObject response;
                try {
                    response = dataTask.get(getContentUrl, true);
                    LogUtil.i("getContent. get download url success");
                    LogUtil.response("getContentUrl.log", response);
                } catch (TaskFailed e) {
                    LogUtil.i("getContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry runs the whole operation again, starting from the download-URL
                    // request with the same arguments.
                    getContent(serviceId, entryId, outputPath, callback);
                    return;
                }

                // ダウンロードURL取得
                String downloadUrl;
                try {
                    // getString throws when the response has no url field; that is reported as
                    // 1099 with the parser's message.
                    downloadUrl = response.getString("url");
                } catch (JSONException e) {
                    LogUtil.e("getContent json parse failed", e);
                    callbackError(1099, e.getMessage(), callback);
                    return;
                }

                // キャンセルされていないかチェック
                if (currentTask.isCanceled()) {
                    callbackError(1003, "Canceled.", callback);
                    return;
                }

                // ダウンロードURLを利用してファイルダウンロード
                DownloadTask downloadTask = new DownloadTask();
                // Switching currentTask to the download task makes later cancel calls reach the
                // download instead.
                currentTask = downloadTask;
                downloadTask.setProgressCallback(new ProgressCallback() {
                    public void progress(int value) {
                        // Download progress fills 10 to 100 percent: a value of 50 is reported as
                        // 55, and 100 as 100.
                        callback.progress((int)(value * 0.9) + 10);
                    }
                });
                try {
                    // Writes the file at downloadUrl to outputPath; only TaskFailed is handled on
                    // this step.
                    downloadTask.download(downloadUrl, outputPath);
                    LogUtil.i("getContent. download success");
                } catch (TaskFailed e) {
                    LogUtil.i("getContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }

                // 完了
                currentTask = null;
                callback.success();
            }
        });
    }

    /**
     * 【LibCCSAPI】Content（ファイル）のアップロード処理
     *
     * @param serviceId サービスID（アップロードしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param entryId エントリID（root の場合は "root"）
     * @param fileName 保存するファイル名
     * @param sourcePath アップロードするファイルパス
     * @param callback コールバック
     */
    @Override
    public void postContent(final String serviceId, final String entryId, final String fileName, final String sourcePath,
            final PostContentCallback callback) {
        LogUtil.i("postContent called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // mimeType
        String mimeType = LibCCSUtil.getMimeType(sourcePath);

        // サーバーURLを取得するAPIを生成
        final String getUploadUrl = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/uploadurl?entryId=" + entryId + "&fileName=" + Uri.encode(fileName) +
                "&mimeType=" + mimeType;

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // アップロードURL取得
                DataTask dataTask = new DataTask();
                currentTask = dataTask;
                dataTask.setProgressCallback(new ProgressCallback() {
                    public void progress(int value) {
                        // Requesting the upload URL fills 0 to 10 percent: a value of 50 is
                        // reported as 5.
                        callback.progress((int)(value * 0.1));
                    }
                });

                // タスク実行
                JSONObject response;
                try {
                    response = dataTask.get(getUploadUrl);
                    LogUtil.i("postContent. get upload url success");
                    LogUtil.response("postContentUrl.log", response);
                } catch (TaskFailed e) {
                    LogUtil.i("postContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry requests a new upload URL with the same arguments.
                    postContent(serviceId, entryId, fileName, sourcePath, callback);
                    return;
                }

                // アップロードURL取得
                String uploadUrl;
                String jobId;
                try {
                    // Both url and jobId must be present; a missing field throws JSONException,
                    // reported as 1099.
                    uploadUrl = response.getString("url");
                    jobId = response.getString("jobId");
                } catch (JSONException e) {
                    LogUtil.e("postContent json parse failed", e);
                    callbackError(1099, e.getMessage(), callback);
                    return;
                }

                // キャンセルされていないかチェック
                if (currentTask.isCanceled()) {
                    callbackError(1003, "Canceled.", callback);
                    return;
                }

                // アップロードURLを利用してファイルアップロード
                UploadTask uploadTask = new UploadTask();
                // Switching currentTask here lets cancel reach the upload.
                currentTask = uploadTask;
                uploadTask.setProgressCallback(new ProgressCallback() {
                    public void progress(int value) {
                        // Upload progress covers 10 to 90 percent: a value of 50 is reported as
                        // 50, and 100 as 90.
                        callback.progress((int)(value * 0.8) + 10);
                    }
                });
                try {
                    uploadTask.upload(uploadUrl, sourcePath);
                } catch (TaskFailed e) {
                    LogUtil.i("postContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }

                // キャンセルされていないかチェック
                if (currentTask.isCanceled()) {
                    callbackError(1003, "Canceled.", callback);
                    return;
                }

                // ジョブ完了待ち
                DataTask statusTask = new DataTask();
                currentTask = statusTask;
                // Status progress is reported in the 90–100 band.
                statusTask.setProgressCallback(new ProgressCallback() {
                    public void progress(int value) {
                        callback.progress((int)(value * 0.1) + 90);
                    }
                });
                // The jobId returned with the upload URL names the server-side job whose status is
                // requested.
                String getStatusUrl = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/status?jobId=" + jobId;
                try {
                    // Runs synchronously on the worker thread; success is reported only after this
                    // call returns without throwing.
                    statusTask.poolingStatus(getStatusUrl);
                    LogUtil.i("postContent. pooling status success");
                } catch (TaskFailed e) {
                    LogUtil.i("postContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    // An auth failure during polling restarts the whole sequence, so a new upload
                    // URL is requested and the file is uploaded again.
                    currentTask = null;
                    postContent(serviceId, entryId, fileName, sourcePath, callback);
                    return;
                }

                // 完了
                currentTask = null;
                callback.success();
            }
        });
    }

    /**
     * 【LibCCSAPI】フォルダの新規作成処理
     *
     * @param serviceId サービスID（アップロードしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param entryId エントリID（root の場合は "root"）
     * @param name 作成するフォルダ名
     * @param callback コールバック
     */
    @Override
    public void makeFolder(final String serviceId, final String entryId, final String name,
            final MakFolderCallback callback) {
        LogUtil.i("makeFolder called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/folder";

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {

                // HTTP Method生成
                JSONObject json;
                try {
                    // The request body holds the new folder's name and the entryId it belongs
                    // under; a JSONException while building it is reported as 1000.
                    json = new JSONObject();
                    json.put("name", name);
                    json.put("entryId", entryId);
                } catch (JSONException e) {
                    LogUtil.e("makeFolder json error", e);
                    callbackError(1000, e.getMessage(), callback);
                    return;
                }

                // posJSON
                DataTask task = new DataTask();
                currentTask = task;
                task.setProgressCallback(callback);
                try {
                    // The returned value of the post is not read; completing without an exception
                    // is treated as success.
                    task.post(url, json);
                    LogUtil.i("makeFolder success");
                } catch (TaskFailed e) {
                    LogUtil.i("makeFolder failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry rebuilds the JSON body from the same arguments.
                    makeFolder(serviceId, entryId, name, callback);
                    return;
                }

                // 成功コールバック
                currentTask = null;
                callback.success();
            }
        });
    }

    /**
     * 【LibCCSAPI】Content（ファイル）一覧取得処理
     *
     * @param serviceId サービスID（アップロードしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param entryId エントリID（root の場合は "root"）
     * @param page ページ
     * @param count １ページ表示数
     * @param callback コールバック
     */
    @Override
    public void getContentsList(final String serviceId, final String entryId, final int page, final int count,
            final GetContentsListCallback callback) {
        LogUtil.i("getContentsList called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/list?count=" + count + "&entryId=" + entryId + "&page=" + page;

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                DataTask task = new DataTask();
                currentTask = task;
                task.setProgressCallback(callback);

                // 通信
                JSONObject response;
                try {
                    response = task.get(url);
                    LogUtil.i("getContentsList success");
                    LogUtil.response("getContentsList.log", response);
                } catch (TaskFailed e) {
                    LogUtil.i("getContentsList failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry requests the same page and count again.
                    getContentsList(serviceId, entryId, page, count, callback);
                    return;
                }

                // JSONをMapに変換
                Map<String, Object> map = LibCCSUtil.convertToMap(response);


                // 成功コールバック
                currentTask = null;
                callback.success(map);
            }
        });
    }

    /**
     * 【LibCCSAPI】Serviceアカウントログアウト
     *
     * @param serviceId サービスID（ログアウトしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param callback コールバック
     */
    @Override
    public void logout(final String serviceId, final LogoutCallback callback) {
        LogUtil.i("logout called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized..."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/token";

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                DataTask task = new DataTask();
                currentTask = task;
                task.setProgressCallback(callback);

                // tokenを削除
                JSONObject response;
                try {
                    // The JSON returned by the delete request on the token endpoint is converted
                    // to a Map for the callback.
                    response = task.delete(url);
                    LogUtil.i("logout success");
                } catch (TaskFailed e) {
                    LogUtil.i("logout failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry sends the same delete request again after the token refresh.
                    logout(serviceId, callback);
                    return;
                }

                // JSONをパース
                Map<String, Object> map = LibCCSUtil.convertToMap(response);

                // 成功コールバック
                currentTask = null;
                callback.success(map);
            }
        });
    }

    /**
     * 【LibCCSAPI】 UserId取得処理
     *
     * @param serviceId サービスID（取得したいサービス ID サービスID取得メソッドの結果を利用）
     * @param callback コールバック
     */
    @Override
    public void getUserId(final String serviceId, final GetUserIdCallback callback) {
        LogUtil.i("getUserId called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized..."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/user";

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                DataTask task = new DataTask();
                currentTask = task;
                task.setProgressCallback(callback);

                JSONObject json;
                try {
                    // The user endpoint's JSON reply is passed to the callback as a Map.
                    json = task.get(url);
                    LogUtil.i("getUserId success");
                } catch (TaskFailed e) {
                    LogUtil.i("getUserId failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    getUserId(serviceId, callback);
                    return;
                }

                // JSONをMapに変換
                Map<String, Object> map = LibCCSUtil.convertToMap(json);

                // 成功コールバック
                currentTask = null;
                callback.success(map);
            }
        });
    }

    /**
     * 【LibCCSAPI】認可処理
     *
     * @param serviceId サービスID（ログインしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param appRedirectURL アプリが認可後にリダイレクトするURL
     * @param callback コールバック
     */
    @Override
    public void authorize(final String serviceId, final String appRedirectURL,
            final AuthorizeCallback callback) {
        LogUtil.i("authorize called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // サーバーURL生成
        final String url = serverConfig.getCcsServerUrl() + "/services/" + serviceId + "/authorize?lang=" + lang +
                "&callbackUrl=" + appRedirectURL;

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                RedirectTask task = new RedirectTask();
                currentTask = task;
                task.setProgressCallback(callback);
                String redirectedUrl;
                try {
                    // The redirect URL string from the task is passed to the callback unchanged.
                    redirectedUrl = task.getRedirectUrl(url, serviceId);
                    LogUtil.i("authorize success");
                } catch (TaskFailed e) {
                    LogUtil.i("authorize failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    // The retry rebuilds the authorize URL from the same serviceId and redirect
                    // URL.
                    authorize(serviceId, appRedirectURL, callback);
                    return;
                }

                // 成功コールバック
                currentTask = null;
                callback.success(redirectedUrl);
            }
        });
    }

    /**
     * 【LibCCSAPI】FilePicker（ファイル選択画面）取得処理
     *
     * @param serviceId サービスID（ログインしたいサービス ID　サービスID取得メソッドの結果を利用）
     * @param maxCount 最大ファイル選択数
     * @param callback コールバック
     */
    @Override
    public void getFilePicker(final String serviceId, final int maxCount,
            final getFilePickerCallback callback) {
        LogUtil.i("get file picker called");

        if (serverConfig == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }

        // 他のタスクが実行されていないかチェック
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Running..."));
            return;
        }

        // タスク実行
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                // データを取得して終わり
                RedirectTask task = new RedirectTask();
                currentTask = task;
                task.setProgressCallback(callback);
                String redirectUrl;
                try {
                    // maxCount is passed to the RedirectTask, whose returned URL goes to the
                    // callback as is.
                    redirectUrl = task.getPickerUrl(maxCount);
                    LogUtil.i("getFilePicker  success");
                } catch (TaskFailed e) {
                    LogUtil.i("getFilePicker failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                } catch (CCBAuthRequired e) {
                    // CCB 認証認可エラー発生時には、もう一度tokenを取得して自身を呼び出し。
                    getCCBToken(context);
                    currentTask = null;
                    getFilePicker(serviceId, maxCount, callback);
                    return;
                }

                // 成功コールバック
                currentTask = null;
                callback.success(redirectUrl);
            }
        });
    }

    /**
     * 【LibCCSAPI】処理のキャンセル
     */
    @Override
    public void cancel() {
        LogUtil.i("cancel called");
        // Reading the field once means the null check and the cancel call use the same task even
        // if the worker thread clears currentTask in between.
        AbstractTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * タスクエラー時のコールバック呼び出し
     *
     * @param error TaskFailed
     * @param callback callback
     */
    private void callbackError(TaskFailed error, ErrorCallback callback) {
        // Clearing currentTask before the callback lets the caller start a new operation from
        // inside the error handler without getting 1002.
        currentTask = null;
        callback.error(error.getErrorinfo());
    }

    /**
     * エラー時のコールバック呼び出し
     *
     * @param code error code
     * @param message error message
     * @param callback callback
     */
    private void callbackError(int code, String message, ErrorCallback callback) {
        // Used for errors raised in this class rather than by a task, such as JSON failures (1000
        // or 1099) and cancellation (1003).
        currentTask = null;
        callback.error(new ErrorInfo(code, message));
    }
}
