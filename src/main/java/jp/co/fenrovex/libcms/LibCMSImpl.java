/*
 * Implements the CMS client. initialize stores the query parameters, starts a dedicated
 * HandlerThread and fetches a main list whose "content_list" entries describe each list type. The
 * list requests and the download requests first check that the main list is loaded and that no
 * task is running. They then post their work to that thread's looper, so the work runs one request
 * at a time in posting order. currentTask is shared between the caller thread and the worker
 * thread: it is set when a task is created, cleared on success or through callbackError, and read
 * by cancel(). Results come to callbacks on the worker thread, while precondition errors come back
 * synchronously on the caller's thread.
 */
package jp.co.fenrovex.libcms;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ライブラリ実装クラス.
 */
public class LibCMSImpl extends LibCMS {

    /** CMS URL */
    private String cmsUrl;
    /** Main List */
    private Map mainList;
    /** 接続設定 */
    private ConnectSettings connectSettings;
    /** User Agent（CMS用） */
    private String userAgent;
    /** アプリバージョン */
    private String appVersion;
    /** OSバージョン */
    private String osVersion;
    /** 機能 */
    private String func;
    /** リージョン */
    private String region;
    /** エリア */
    private String area;
    /** 言語 */
    private String lang;
    /** 通信タスク */
    private volatile AbstractTask currentTask;
    /** 実行キュー用スレッド */
    private HandlerThread runQueueThread;

    /**
     * コンストラクタ
     */
    public LibCMSImpl() {
    }

    /**
     * User Agentを取得
     *
     * @return User Agent
     */
    String getUserAgent() {
        return userAgent;
    }

    /**
     * 接続設定を取得
     *
     * @return 接続設定
     */
    ConnectSettings getConnectSettings() {
        // Returns the settings stored by initialize, which is never null after initialize because
        // a default ConnectSettings is substituted. LogUtil.init reads the log level and log path
        // from here.
        return connectSettings;
    }

    /**
     * 初期化処理。 CMSから情報を取得する。
     *
     * @param url CMS URL
     * @param userAgent User Agent（CMS用）
     * @param appVersion アプリバージョン
     * @param func 機能
     * @param region リージョン
     * @param area エリア
     * @param lang 言語
     * @param connectSettings 接続設定
     * @param callback コールバック
     * @see ConnectSettings
     * @see InitializeCallback
     */
    public void initialize(
            final String url, final String userAgent,
            final String appVersion, final String func,
            final String region, final String area,
            final String lang, final ConnectSettings connectSettings,
            final InitializeCallback callback) {

        cmsUrl = url;
        // Substituting defaults lets LogUtil.init and later readers call getters on the settings
        // without a null check.
        this.connectSettings = (connectSettings != null) ? connectSettings : new ConnectSettings();

        this.userAgent = userAgent;
        this.appVersion = appVersion;
        this.region = region;
        this.area = area;
        this.lang = lang;
        this.func = func;

        // Computed once per initialize; for example, a release of "13" gives "A13" for the OSV
        // query parameter.
        osVersion = getOSVersion();

        // LogUtil.init reads getConnectSettings() from the LibCMS.getInstance() object, so it must
        // run after connectSettings is assigned above for the new log level and path to apply.
        LogUtil.init();
        LogUtil.i("initialize called");

        // クエリ実行用スレッドを起動
        if (runQueueThread != null) {
            // A repeated initialize replaces the worker thread; quitSafely lets the old looper
            // finish messages already due before it stops.
            runQueueThread.quitSafely();
        }
        runQueueThread = new HandlerThread("libcms_run_queue");
        runQueueThread.start();

        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to the new worker thread.
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Builds the request from the fields stored above; for example, osVersion "A13",
                // func "F" and lang "ja" give cmsUrl followed by "?OSV=A13&FNC=F&...&LNG=ja".
                String callUrl = cmsUrl +
                        "?OSV=" + osVersion +
                        "&FNC=" + LibCMSImpl.this.func +
                        "&SFV=" + LibCMSImpl.this.appVersion +
                        "&RES=" + LibCMSImpl.this.region +
                        "&ARA=" + LibCMSImpl.this.area +
                        "&LNG=" + LibCMSImpl.this.lang;
                JSONObject jsonobj;
                DataTask task = new DataTask();
                // Set on the worker thread so cancel() can reach the main list fetch while it
                // runs.
                currentTask = task;
                // The callback also receives the task's progress reports.
                task.setProgressCallback(callback);
                try {
                    jsonobj = task.get(callUrl); // 通信＆データ変換
                    LogUtil.i("initialize success");
                    LogUtil.response("initialize.log", jsonobj);
                } catch (TaskFailed e) {
                    LogUtil.i("initialize failed");
                    LogUtil.e("error=", e);
                    // Returning here skips the mainList assignment, so after a failed first
                    // initialize the other methods keep answering 1001.
                    callbackError(e, callback);
                    return;
                }
                currentTask = null;

                // mainList becomes non-null only after a successful fetch; every other public
                // entry point tests it to detect initialization.
                mainList = LibCMSUtil.convertToMap(jsonobj);

                callback.success();
            }
        });
    }

    /**
     * 指定リストのコンテンツ情報一覧を取得。
     *
     * @param listtype リスト種別
     * @param uptime 更新日時
     * @param callback コールバック
     * @see GetContentsListCallback
     */
    public void getContentsList(
            final String listtype, final Date uptime,
            final GetContentsListCallback callback) {
        LogUtil.i("getContentsList called");

        // Code 1001 means initialize has not yet completed successfully.
        if (mainList == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }
        // A null list type falls back to the "common" entry of the main list.
        String contentslist = listtype;
        if (contentslist == null) {
            contentslist = "common";
        }
        // Looks up the main list entry whose list_type matches; its list_url and update_time drive
        // the rest of the request.
        Map contentsinfo = getContentsInfo(contentslist);
        if (contentsinfo == null) {
            callback.error(new ErrorInfo(1000, "Invalid List Type."));
            return;
        }

        final String url = (String)contentsinfo.get("list_url");
        // convertDate returns the current time when update_time is missing or unparsable, so the
        // comparison below then uses "now" as the list's update time.
        final Date updateTime = LibCMSUtil.convertDate((String)contentsinfo.get("update_time"));

        // Returns 304 when the list is not newer than the caller's time; for example, update_time
        // 10:00 with uptime 10:00 gives 304, while uptime 09:59 proceeds to the fetch.
        if (updateTime.getTime() <= uptime.getTime()) {
            callback.error(new ErrorInfo(304, "Not Modified"));
            return;
        }
        // Only one task may be pending or running at a time; the validation errors above are
        // reported before this busy check.
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Other Task Running."));
            return;
        }

        // クエリ実行用スレッドで、情報取得とフィルタリング。
        final DataTask task = new DataTask();
        // Set on the caller thread before posting, so a second request made right after this one
        // gets 1002, and cancel() can reach a task that is still queued.
        currentTask = task;
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonobj;
                task.setProgressCallback(callback);
                try {
                    jsonobj = task.get(url); // 通信＆データ変換
                    LogUtil.i("getContentsList success");
                    LogUtil.response("getContentsList.log", jsonobj);
                } catch (TaskFailed e) {
                    LogUtil.i("getContentsList failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }
                currentTask = null;

                Map srcmap = LibCMSUtil.convertToMap(jsonobj);
                // Keeps only entries that match this instance's area, language and region; see
                // filterContentsList.
                Map outputlist = filterContentsList(srcmap);

                // The list's update_time from the main list is passed along, not the time of the
                // fetch.
                callback.success(outputlist, updateTime);
            }
        });
    }

    /**
     * メインリストのコンテンツ一覧を取得
     *
     * @return コンテンツ一覧
     */
    public List<Map> getContentsMainList() {
        // Precondition: initialize must have succeeded, because mainList is null until then.
        return (List<Map>)mainList.get("content_list");
    }

    /**
     * 登録コンテンツ総サイズを計算。
     *
     * @return サイズ
     */
    public int totalSizeContentDownload() {
        // Sums the download sizes of every main list entry except the common, pickup and info
        // lists.
        int totalsize = 0;
        List<Map> list = (List<Map>)mainList.get("content_list");
        for (Map content : list) {
            String ltype = (String)content.get("list_type");
            if (ltype.equals("common") ||
                    ltype.equals("pickup") ||
                    ltype.equals("info")) {
                continue;
            }
            // Sizes are stored as strings and parsed here; with area "JP", two entries with
            // size_jp "100" and "250" give 350, while any other area adds size_other instead.
            totalsize +=(area.equals("JP")) ?
                    Integer.parseInt((String)content.get("size_jp")) :
                    Integer.parseInt((String)content.get("size_other"));
        }

        return totalsize;
    }

    /**
     * Download Thumbnail.
     *
     * @param url ダウンロードURL
     * @param localpath ダウンロード先パス
     * @param callback コールバック
     * @see GetThumbnailCallback
     */
    public void getThumbnail(final String url, final String localpath,
                             final GetThumbnailCallback callback) {
        LogUtil.i("getThumbnail called");

        if (mainList == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }
        // The busy check applies to downloads as well, since they share currentTask and the worker
        // thread with the list requests.
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Other Task Running."));
            return;
        }

        // スレッドでダウンロードコンテンツを設定。
        final DownloadTask task = new DownloadTask();
        currentTask = task;
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                task.setProgressCallback(callback);
                try {
                    // Writes the file at url to localpath; the callback gets progress reports
                    // during the download and success() only after it completes.
                    task.download(url, localpath);
                    LogUtil.i("getThumbnail success");
                } catch (TaskFailed e) {
                    LogUtil.i("getThumbnail failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }
                currentTask = null;

                callback.success();
            }
        });
    }

    /**
     * コンテンツのダウンロード
     *
     * @param url ダウンロードURL
     * @param localpath ダウンロード先パス
     * @param callback コールバック
     * @see GetContentCallback
     */
    public void getContent(final String url, final String localpath,
                           final GetContentCallback callback) {
        LogUtil.i("getContent called");

        if (mainList == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Other Task Running."));
            return;
        }

        // スレッドでダウンロードコンテンツを設定。
        final DownloadTask task = new DownloadTask();
        currentTask = task;
        Handler handler = new Handler(runQueueThread.getLooper());
        // Same flow as getThumbnail; only the callback type and the log text differ.
        handler.post(new Runnable() {

            @Override
            public void run() {
                task.setProgressCallback(callback);
                try {
                    task.download(url, localpath);
                    LogUtil.i("getContent success");
                } catch (TaskFailed e) {
                    LogUtil.i("getContent failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }
                currentTask = null;

                callback.success();
            }
        });
    }

    /**
     * 追加コンテンツ一覧取得
     *
     * @param listtype リスト種別
     * @param uptime 更新日時
     * @param callback コールバック
     * @see GetContentsAdditionalListCallback
     */
    public void getContentsAdditionalList(
            final String listtype, final Date uptime,
            final GetContentsAdditionalListCallback callback) {
        LogUtil.i("getContentsAdditionalList called");

        if (mainList == null) {
            callback.error(new ErrorInfo(1001, "Not Initialized."));
            return;
        }
        // Unlike getContentsList, a null listtype is not defaulted; equals(null) matches no entry,
        // so it ends in error 1000.
        Map contentsinfo = getContentsInfo(listtype);
        if (contentsinfo == null) {
            callback.error(new ErrorInfo(1000, "Invalid List Type. " + listtype));
            return;
        }

        final String setlisturl = (String)contentsinfo.get("list_url");
        final Date updateTime = LibCMSUtil.convertDate((String)contentsinfo.get("update_time"));
        // Same not-modified rule as getContentsList: an update_time not later than uptime gives
        // 304.
        if (updateTime.getTime() <= uptime.getTime()) {
            callback.error(new ErrorInfo(304, "Not Modified"));
            return;
        }
        if (currentTask != null) {
            callback.error(new ErrorInfo(1002, "Other Task Running."));
            return;
        }

        // スレッドでダウンロードコンテンツを設定。
        final DataTask task = new DataTask();
        currentTask = task;
        Handler handler = new Handler(runQueueThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {

                JSONObject jsonobj;
                task.setProgressCallback(callback);
                try {
                    jsonobj = task.get(setlisturl); // 通信＆データ変換=情報取得。
                    LogUtil.i("getContentsAdditionalList success");
                    LogUtil.response("getContentsAdditionalList.log", jsonobj);
                } catch (TaskFailed e) {
                    LogUtil.i("getContentsAdditionalList failed");
                    LogUtil.e("error=", e);
                    callbackError(e, callback);
                    return;
                }
                currentTask = null;

                Map srcmap = LibCMSUtil.convertToMap(jsonobj);
                // Uses the same area, language and region filter as getContentsList.
                Map outputlist = filterContentsList(srcmap);

                callback.success(outputlist, updateTime);
            }
        });
    }

    /**
     * 現在実行中のタスクを中断する
     */
    public void cancel() {
        LogUtil.i("cancel called");

        // タスクのキャンセル
        AbstractTask task = currentTask;
        // Reads the volatile field once into a local, because the worker thread may set it to null
        // between the check and the call.
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * タスクのエラー処理。
     * @param e タスクの例外情報。
     * @param callback コールバック
     */
    private void callbackError(TaskFailed e, ErrorCallback callback) {
        // currentTask is cleared before the error callback runs, so a request started from inside
        // the callback is not rejected with 1002.
        currentTask = null;
        callback.error(e.getErrorinfo());
    }

    /**
     * ContentListをフィルタリング
     *
     * @param list フィルタリングするリスト
     * @return フィルタリング済み一覧
     */
    private Map filterContentsList(Map list) {

        // The result holds only a "content_list" key; any other keys in the fetched map are
        // dropped.
        Map outmap = new HashMap();
        List<Map> slist = new ArrayList<Map>();
        outmap.put("content_list", slist);

        List<Map> clist = (List<Map>)list.get("content_list");
        for (Map content : clist) {
            String contentarea = (String)content.get("area_id");
            String contentlang = (String)content.get("lang_id");
            String contentres = (String)content.get("res_id");
            // An entry with no area, language or region attribute gets this instance's value, so
            // the missing attribute matches.
            if (contentarea == null) {
                contentarea = area;
            }
            if (contentlang == null) {
                contentlang = lang;
            }
            if (contentres == null) {
                contentres = region;
            }

            // Matching is by substring, so "JP,US" matches area "JP", and "ALL" matches any value;
            // for example, area_id "ALL", no lang_id and res_id "EU" with region "EU" keep the
            // entry.
            if ((contentarea.contains(area) || contentarea.contains("ALL")) &&
                    (contentlang.contains(lang) || contentlang.contains("ALL")) &&
                    (contentres.contains(region) || contentres.contains("ALL"))) {
                slist.add(content);
            }
        }

        return outmap;
    }

    /**
     * 指定したリスト種別からコンテンツリストの情報を取得
     *
     * @param listtype リスト種別
     * @return コンテンツ一覧
     */
    private Map getContentsInfo(String listtype) {
        List<Map> clist = (List<Map>)mainList.get("content_list");
        for (Map content : clist) {
            // The first entry with the given list type wins; later entries with the same type are
            // never returned.
            if (content.get("list_type").equals(listtype)) {
                return content;
            }
        }
        return null;
    }

    /**
     * OSバージョンを取得。
     *
     * @return OSバージョン
     */
    private String getOSVersion() {
        // Prefixes the Android release string with "A", for example "A13".
        return "A" + Build.VERSION.RELEASE;
    }

}
