/*
 * Bridges the web UI to native Android code as a Cordova plugin: execute maps each action name to
 * a handler, which parses the JSON message, usually calls the EppDataManager singleton, and
 * answers through the CallbackContext, with EppDataManager's error JSON on failure.
 * pluginInitialize starts a background startup that loads data, connects the CMS and cloud
 * libraries, loads presets and refreshes pickup and template lists; startApplication blocks on a
 * latch until the first part of that work is done. Category templates download one at a time
 * through a chain of AsyncTaskDownloadTemplate tasks, with countDownTemplate marking progress and
 * persisted so a later launch resumes. Handlers that need startup or download results go through
 * waitInitialize, which polls readiness flags every 100 ms before running their callbacks. Image
 * picker, work storage and permission results come back through onActivityResult and
 * onRequestPermissionResult to the single shared lastCallbackContext.
 */
package canon.easyphotoprinteditor;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import canon.easyphotoprinteditor.imagepicker.ImagePickerActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import welraria.Printer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import jp.co.fenrovex.libcms.LibCMS;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPPDesktop extends CordovaPlugin {
    /**
     * Query parameter read from the data URI of an incoming ACTION_SEND intent into
     * mRequiredVersion, which isNeedUpdate then compares with the running version.
     */
    static final String URL_VERSION                     = "version";
    /**
     * Preference key that holds countDownTemplate as a decimal string; it is written after each
     * category download finishes and read back during startup, although those calls pass the same
     * text as a literal rather than this constant.
     */
    public static final String KEY_COUNT_DOWLOADN_INFO = "key_count_dowloadn_info";
    /**
     * Preference key that holds the ordered category list written by saveListTypePre and parsed
     * back by getListTypePre; the download chain and every readiness check index into this stored
     * order.
     */
    public static final String KEY_LIST_TYPE_INFO = "key_list_type_info";
    /**
     * Values of the functionType extra sent to ImagePickerActivity, which selects between plain
     * image picking, choosing works to import, and choosing works to export.
     */
    private static final int FUNCTION_TYPE_IMAGE_PICKER = 1;
    private static final int FUNCTION_TYPE_WORK_STORAGE_IMPORT = 2;
    private static final int FUNCTION_TYPE_WORK_STORAGE_EXPORT = 3;
    /**
     * Request code for the logout custom tab; its result goes to continueLogout in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CHROME_CUSTOM_TAB_LOGOUT = 201;
    /**
     * The picker code and the import permission code share the value 2 but never meet, because one
     * arrives in onActivityResult and the other in onRequestPermissionResult.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER  = 2;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_IMPORT = 2;
    public static final int REQUEST_CODE_STORAGE_PERMISSION        = 1;
    private static final int REQUEST_CODE_WORK_STORAGE     = 3;
    /**
     * Request code for the location permission; a grant reports the real SSID, a denial the blank
     * placeholder SSID.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 5;
    /**
     * Set to true by the connectivity receiver whenever a connection comes up, and cleared only by
     * reInitalizeNetwork when it finds no connection.
     */
    private boolean mNetworkStatusChange = false;//ネットワーク接続状況が変化したか
    /**
     * Readiness flags polled by waitInitialize; startup sets them as notice, pickup and template
     * data become available, including on the failure paths, so waiting callers always get
     * released.
     */
    private boolean isInitNotice = false;
    private boolean isInitPickup = false;
    private boolean isInitTempalte = false;
    /**
     * Set by showEulaDialog as soon as the dialog is posted; the startup timer and the end of
     * background init both check it inside a synchronized block, so only one of them shows the
     * startup dialog.
     */
    private boolean isShownEulaDialog = false;
    /**
     * True while one AsyncTaskDownloadTemplate is fetching a category; waitInitialize holds back
     * the template key and any not yet downloaded category while it is set.
     */
    private boolean isDownloadingCategory = false;
    /**
     * True from downloadTemplate's request until its callback has answered; while set,
     * waitInitialize also holds back categories not yet downloaded, which pauses the category
     * chain.
     */
    private boolean isDownloadingThemeId = false;
    /**
     * Both start true and become false only after a successful refresh; reInitalizeNetwork uses
     * them to decide whether content still has to be updated.
     */
    private boolean needUpdatePickup = true;
    private boolean needUpdateTemplate = true;
    /**
     * Cleared by any failed category download or by going offline during the chain; while false,
     * waitInitialize releases allCategoryDownload callers at once instead of waiting for the rest.
     */
    private boolean completeDownloadTemplate = true;
    /**
     * Raised by setCancelInitalize when the EULA is declined; the background init checks it at
     * several checkpoints and stops through cancelInitalize.
     */
    private boolean isInitalizeCanceled = false;
    /**
     * True when the previous launch ended with the EULA declined; in that mode startApplication
     * shows the EULA straight away and the timed startup dialog is suppressed.
     */
    private boolean eulaDisagreeMode = false;
    /**
     * Set when the startup EULA dialog could not be shown; onResume then clears it and recreates
     * the activity to try again.
     */
    private boolean eulaShowErrorOnStarup = false;
    private Activity mActivity;
    private String mInvokeArg;
    /**
     * Results of the CMS and cloud library initialisation; both must be true for
     * networkInitialized to be reported as true.
     */
    private boolean mInitResultCms;
    private boolean mInitResultCcs;
    private BroadcastReceiver mNetworkStatusReceiver;
    /**
     * Picker parameters kept in fields so that a storage permission result can reopen the picker
     * with the same values it was first asked for.
     */
    private Integer mPhotoCount;
    private Integer mShowBulkImageCheck;
    private Integer mMaxCount;
    private boolean mIsFromWorkEdit;
    private boolean mIsReSelectImage;
    private static final String splitPNGDirString = "DecodedImages/splitPNGDir";
    /**
     * The one callback waiting for a picker, work storage or permission result; each
     * showImagePicker, showImportDialog or showExportDialog call replaces it, so only the latest
     * request gets an answer.
     */
    private CallbackContext lastCallbackContext;
    /**
     * Number of categories, in getListTypePre order, whose templates have been downloaded, and so
     * also the index of the next category to fetch; isDoneDownloadCategory compares list positions
     * against it.
     */
    private Integer countDownTemplate = 0;
    /**
     * Preference key under which getCID stores the generated client id that becomes the analytics
     * user id.
     */
    private static final String CID_KEY = "CID_KEY";

    /**
     * Latch with a count of one; the background init counts it down on the normal path or through
     * cancelInitalize, releasing startApplication's await.
     */
    private CountDownLatch initSignal;
    /**
     * RAM threshold in bytes that startApplication compares with getRAMSize when deciding whether
     * to report inputImageRestrict.
     */
    private static final float THRESHOLD_RAMSIZE_2G = 1.6106127E9f;

    /** CPIS Cooperation Data **/
    private boolean isInvokeFromCPIS = false;
    /**
     * Decoded printer data filled in by isNeedAddSharingPrinter and read by addSharingPrinter, so
     * the first must run before the second.
     */
    private DeliveryPrinterInfo mInfo = null;
    /**
     * Version requested by the incoming intent; it stays empty unless an ACTION_SEND intent with
     * data arrived, and it becomes "0" when that URI has no version parameter.
     */
    private String mRequiredVersion = "";
    private IjPrinterCapabilityData mData;

    /** non-support Printer Type */
    private static final Map<String, String> eppNoSupportPrinterMap = new HashMap<String, String>() {{
        put("Pro9000IIseries", "true");
        put("Pro9500IIseries", "true");
        put("iP4700series", "true");
        put("iX7000series", "true");
        put("iP2700series", "true");
        put("iP4800series", "true");
        put("PRO-1series", "true");
        put("iX6500series", "true");
        put("iP4900series", "true");
        put("iP1188series", "true");
        put("PRO-100series", "true");
        put("PRO-10series", "true");
        put("PRO-1v1-1series", "true");
        put("iP2800series", "true");
        put("iX6700series", "true");
        put("G1000series", "true");
        put("TS200series", "true");
        put("E200series", "true");
        put("G1010series", "true");
        put("MX860series", "true");
        put("MX320series", "true");
        put("MX330series", "true");
        put("MP250series", "true");
        put("MP270series", "true");
        put("MP490series", "true");
        put("MP550series", "true");
        put("MP990series", "true");
        put("MX340series", "true");
        put("MX350series", "true");
        put("MX870series", "true");
        put("MP280series", "true");
        put("MG5100series", "true");
        put("MG8100series", "true");
        put("MX360series", "true");
        put("MX420series", "true");
        put("MX880series", "true");
        put("MP493series", "true");
        put("MG2100series", "true");
        put("MG8200series", "true");
        put("E500series", "true");
        put("MX710series", "true");
        put("MX890series", "true");
        put("MX370series", "true");
        put("MX430series", "true");
        put("MX510series", "true");
        put("E600series", "true");
        put("MP230series", "true");
        put("E510series", "true");
        put("MG2200series", "true");
        put("MX390series", "true");
        put("MX520series", "true");
        put("E610series", "true");
        put("MG2400series", "true");
        put("MG2500series", "true");
        put("P200series", "true");
        put("E400series", "true");
        put("G2000series", "true");
        put("E410series", "true");
        put("G2010series", "true");
        put("PRO-2000", "true");
        put("PRO-4000", "true");
        put("PRO-6000", "true");
        put("PRO-4000S", "true");
        put("PRO-6000S", "true");
        put("PRO-520", "true");
        put("PRO-540", "true");
        put("PRO-560", "true");
        put("PRO-540S", "true");
        put("PRO-560S", "true");
        put("TX-2000", "true");
        put("TX-3000", "true");
        put("TX-4000", "true");
        put("TX-5200", "true");
        put("TX-5300", "true");
        put("TX-5400", "true");
    }};

    public boolean getInitResultCms() {
        return mInitResultCms;
    }

    /**
     * Besides raising the cancel flag, persists eulaDisagreeMode as "true", so that the next
     * launch's pluginInitialize starts in disagree mode and startApplication shows the EULA
     * immediately.
     */
    public void setCancelInitalize() {
        isInitalizeCanceled = true;
        EppPreferences.setPreferences("eulaDisagreeMode","true", mActivity.getApplicationContext());
    }

    /**
     * Returns Void so that doInBackground can stop with return cancelInitalize(); counting down
     * the latch keeps startApplication from waiting forever, and the cancel flag is reset
     * afterwards for any later run.
     */
    private Void cancelInitalize() {
        initSignal.countDown();
        isInitalizeCanceled = false;
        return null;
    }

    /**
     * Turns on file access in the system WebView's settings; the cast assumes the Cordova engine
     * view is a SystemWebView.
     */
    private void settingWebview(CordovaWebView webView){
        ((SystemWebView)webView.getEngine().getView()).getSettings().setAllowFileAccess(true);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        settingWebview(webView);
        // The latch is created before the background task starts, so it exists before either
        // startApplication or the task can touch it.
        initSignal = new CountDownLatch(1);
        mActivity = cordova.getActivity();
        // The launch intent's data string is kept so that getInvokeArg can hand it to the web side
        // later.
        mInvokeArg = mActivity.getIntent().getDataString();

        // Runs once per install: unless eulaUpdateMode is already "true", it clears the stored
        // EULA agreement, agreed version, last boot time and preset version, then sets the marker
        // so later launches skip this reset.
        if(!EppPreferences.getPreferences("eulaUpdateMode", cordova.getActivity().getApplicationContext()).contentEquals("true")){
            // アップデート時にEULA同意済み情報をリセットする
            EppPreferences.setPreferences("eulaDisagreeMode", "", cordova.getActivity().getApplicationContext());
            EppPreferences.setPreferences("isAgreedEula",         "", mActivity.getApplicationContext());
            EppPreferences.setPreferences("lastAgreedEulaVersion","", mActivity.getApplicationContext());
            EppPreferences.setPreferences("lastBoot","", mActivity.getApplicationContext());
            EppPreferences.setPreferences("lastPresetVersion","", mActivity.getApplicationContext());
            EppPreferences.setPreferences("eulaUpdateMode","true", mActivity.getApplicationContext());
        }
        // 前回EULA非同意だったかを確認し、リセットする
        eulaDisagreeMode = EppPreferences.getPreferences("eulaDisagreeMode", cordova.getActivity().getApplicationContext()).equals("true");
        // Cleared right after it is read, so disagree mode lasts for a single launch unless
        // setCancelInitalize stores it again.
        EppPreferences.setPreferences("eulaDisagreeMode", "", cordova.getActivity().getApplicationContext());
        EPPLog.i("EPPDesktop. Initalize start. eulaDisagreeMode=" + eulaDisagreeMode + ", isInitalizeCanceled=" + isInitalizeCanceled);

        initializeCPISCooparate();

        //ネットワークの状況を監視して接続されたらフラグを立てる
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The null check prevents a second registration if this method runs again while the
        // receiver still exists; onDestroy unregisters it and resets the field.
        if(mNetworkStatusReceiver == null){
            mNetworkStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final ConnectivityManager connectivityManager =
                            (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    final boolean networkConnected = (networkInfo !=null) && networkInfo.isConnected();
                    EPPLog.i("Network status changed. network conntection is = "+ networkConnected);
                    // Only a transition to connected is recorded; losing the network leaves the
                    // flag unchanged.
                    if (networkConnected) {
                        mNetworkStatusChange = true;
                    }
                }
            };
            webView.getContext().registerReceiver(mNetworkStatusReceiver, intentFilter);
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                EPPLog.i("EPPDesktop. Initalize background start.");
                EPPLog.initialize(mActivity);
                EPPLocale.getInstance().initialize();
                EppDataManager dataManager = EppDataManager.getInstance();
                dataManager.initialize();

                // EULA表示待ち時間後にEULAを表示する。
                Timer timerEulaDialog = new Timer(true);
                int waitingTime = mActivity.getResources().getInteger(R.integer.firstBootWaitingTimeShowEula);
                timerEulaDialog.schedule(new TimerTask(){
                    @Override
                    public void run() {
                            // Locks the plugin instance, the same lock used by the check at the
                            // end of init, so the timer and the init path cannot both pass the
                            // isShownEulaDialog test and show two dialogs.
                            synchronized (EPPDesktop.this) {
                                if(!isShownEulaDialog && needShowEulaDialog() && !eulaDisagreeMode){
                                    EPPLog.i("EPPDesktop. Initalize. showEulaDialog.");
                                    showEulaDialog(true, null, null);
                                }
                            }
                    }
                }, waitingTime);

                // 最低限の情報読み込み
                boolean isLoadPreset = dataManager.beforeLoadPreset();

                //libcms初期化
                CMSConnect cmsConnect = CMSConnect.getInstance(mActivity);
                CloudConnect cloudConnect = CloudConnect.getInstance();

                EPPLog.i("EPPDesktop. Initalize. start network initalize.");
                // Offline branch: both connection results become false, both clients are reset, an
                // error code is stored for the UI, and checkDialogDownloadContents is set to
                // "false" so no download prompt is offered.
                if(!checkNetworkConnect()) {
                    mInitResultCms = false;
                    mInitResultCcs = false;
                    cmsConnect.resetInitialize();
                    cloudConnect.resetInitialize();
                    EppPreferences.setPreferences("errorlibccs", "1099", mActivity.getApplicationContext());
                    EppPreferences.setPreferences("checkDialogDownloadContents","false", mActivity.getApplicationContext());
                } else {
                    // A cancellation check comes before each slow network step, so declining the
                    // EULA stops init as early as possible.
                    if(isInitalizeCanceled){
                        EPPLog.i("Initalize aborted. EULA disagreed. before cms.initialize.");
                        return cancelInitalize();
                    }
                    mInitResultCms = cmsConnect.initialize();
                    // Runs after mInitResultCms is set, because handleMainListInfo stores an empty
                    // category list when the CMS initialisation failed.
                    handleMainListInfo();

                    if(isInitalizeCanceled){
                        EPPLog.i("Initalize aborted. EULA disagreed. before ccs.initialize.");
                        return cancelInitalize();
                    }
                    mInitResultCcs = cloudConnect.initialize();

                    // Only the two values checked here change the flow: 1 asks for the download
                    // dialog, 2 asks for it and also pre-agrees to downloading, and any other
                    // value resumes the saved download count and refreshes the pickup list now.
                    int isUpdateTemplateList =  dataManager.checkUpdateTemplateList();
                    if (isUpdateTemplateList == 1){
                        EppPreferences.setPreferences("checkDialogDownloadContents", "true", mActivity.getApplicationContext());
                    } else if (isUpdateTemplateList==2){
                        EppPreferences.setPreferences("checkDialogDownloadContents","true", mActivity.getApplicationContext());
                        EppPreferences.setPreferences("agreeDownloadContents", "true", mActivity.getApplicationContext());
                    } else {
                        String countStr = EppPreferences.getPreferences("key_count_dowloadn_info", cordova.getActivity().getApplicationContext());
                        if (!TextUtils.isEmpty(countStr)) {
                            // Restores how many categories an earlier launch had finished, so
                            // isDoneDownloadCategory answers correctly before any new download
                            // runs.
                            countDownTemplate = Integer.parseInt(countStr);
                        }
                        EppPreferences.setPreferences("checkDialogDownloadContents","false", mActivity.getApplicationContext());
                        needUpdatePickup = !dataManager.updatePickupContentsList();
                        isInitPickup = true;
                    }
                }

                // Runs on every path, online or offline, so isInitPickup is always true after this
                // point.
                dataManager.correctPickupContentsList(isLoadPreset);
                isInitPickup = true;

                //アプリ起動時に前回の作業フォルダを削除しておく
                removeTempDirectory(mActivity);
                // Releases startApplication here even though presets, notices, templates and the
                // cloud service list are still loading; waitInitialize covers the callers that
                // need those parts.
                initSignal.countDown();// startApplication の待機を解除

                // EULA表示待ち時間よりも遅く起動終了した場合には、起動完了時にEULA表示。
                synchronized (EPPDesktop.this) {
                    // Covers a background init that ends after the EULA timer has already fired
                    // and found nothing to do; the shared lock and isShownEulaDialog keep it to a
                    // single dialog.
                    if(!isShownEulaDialog && needShowEulaDialog() && !eulaDisagreeMode){
                        EPPLog.i("EPPDesktop. Initalize. showEulaDialog at startApplication finish");
                        showEulaDialog(true, null, null);
                    }
                }

                // EULA画面を表示したがすぐにキャンセルボタンが押下された場合。
                if(isInitalizeCanceled){
                    EPPLog.i("Initalize aborted. EULA disagreed. before loadPreset.");
                    return cancelInitalize();
                }

                EPPLog.i("EPPDesktop. Initalize. start loadPreset.");
                //最低限の情報読み込み後の、プリセットの読み込み
                if(isLoadPreset) {
                    dataManager.loadPreset();
                }

                EPPLog.i("EPPDesktop. Initalize. start network contents initalize.");
                if(mInitResultCms) {
                    // EULA画面を表示したがすぐにキャンセルボタンが押下された場合。
                    if(isInitalizeCanceled){
                        EPPLog.i("Initalize aborted. EULA disagreed. before network contents initalize.");
                        return cancelInitalize();
                    }

                    EPPNoticeManager.updateNotice(mActivity);
                    isInitNotice = true;

                    String agreeDownLoadContent = EppPreferences.getPreferences("checkDialogDownloadContents", mActivity.getApplicationContext());
                    // Only when no download prompt is pending are all categories refreshed in
                    // order. The first failure leaves needUpdateTemplate true and stops; if every
                    // one succeeds the flag is cleared and agreeDownloadContents is reset. With
                    // three categories, a failure at the second leaves the third untried.
                    if (agreeDownLoadContent.equals("false")){
                        for (int i=0; i<getListTypePre().size(); i++){
                            if (!dataManager.updateTemplateList(getListTypePre().get(i))) {
                                needUpdateTemplate = true;
                                break;
                            } else {
                                if (i==getListTypePre().size()-1){
                                    needUpdateTemplate = false;
                                    EppPreferences.setPreferences("agreeDownloadContents", "false", mActivity.getApplicationContext());
                                }
                            }
                        }
                    }

                    isInitTempalte = true;
                } else {
                    // With the CMS unavailable, all three readiness flags are raised anyway, so
                    // callers waiting in waitInitialize get released and read whatever local data
                    // exists.
                    isInitNotice = true;
                    isInitPickup = true;
                    isInitTempalte = true;
                }

                if(mInitResultCcs) {
                    // EULA画面を表示したがすぐにキャンセルボタンが押下された場合。
                    if(isInitalizeCanceled) {
                        EPPLog.i("Initalize aborted. EULA disagreed. before getServiceList.");
                        return cancelInitalize();
                    }

                    // The service list is fetched only when the cloud library initialised.
                    cloudConnect.getServiceList();
                }

                //アプリ起動時に前回の作業フォルダを削除しておく
                removeWorkInfoDirectory(mActivity);
                // EULA画面を表示したがすぐにキャンセルボタンが押下された場合。
                if(isInitalizeCanceled) {
                    EPPLog.i("Initalize finish at EULA disagreed.");
                    return cancelInitalize();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * The EULA must be shown when it was never agreed to or when the stored agreed version differs
     * from the version in resources. After the install reset clears lastAgreedEulaVersion, the
     * comparison fails and the result is true.
     */
    private boolean needShowEulaDialog(){
        final String isAgreedEula = EppPreferences.getPreferences("isAgreedEula", mActivity.getApplicationContext());
        final String lastAgreedEulaVersion = EppPreferences.getPreferences("lastAgreedEulaVersion", mActivity.getApplicationContext());
        final String needAgreedEulaVersion = mActivity.getResources().getString(R.string.needAgreedEulaVersion);
        return !isAgreedEula.equals("true") || !lastAgreedEulaVersion.equals(needAgreedEulaVersion);
    }

    interface WaitInitCallback {
        void callback();
    }

    /**
     * Decides per key whether the data is ready, then runs the callback on Cordova's thread pool
     * or checks again 100 ms later; there is no timeout, so a flag that never turns true keeps it
     * polling.
     */
    private void waitInitialize(String key, WaitInitCallback callback) {
        boolean isInit;
        if ("notice".equals(key)) {
            isInit = isInitNotice;
        } else if ("pickup".equals(key)) {
            isInit = isInitPickup;
        } else if ("allCategoryDownload".equals(key)) {
            // All categories count as ready when every one is done and the chain has not failed,
            // when the chain has failed, when offline, or when the user has not agreed to
            // downloading; the last three cases stop callers from waiting on a download that will
            // not run.
            if ( (isDoneDownloadAllCategory() && completeDownloadTemplate) || !completeDownloadTemplate || !checkNetworkConnect() ||
                    !EppPreferences.getPreferences("agreeDownloadContents", mActivity.getApplicationContext()).equals("true") ){
                isInit = true;
            } else {
                isInit = false;
            }
        } else if ("template".equals(key)) {
            // The template key waits while a category is downloading, then follows isInitTempalte.
            isInit = !isDownloadingCategory ? isInitTempalte : false;
        } else if (!getListTypePre().contains(key)) {
            isInit = true;
        } else if ((isDownloadingThemeId || isDownloadingCategory) && !isDoneDownloadCategory(key)
                && checkNetworkConnect() && EppPreferences.getPreferences("agreeDownloadContents",
                mActivity.getApplicationContext()).equals("true"))
        {
            isInit = false;
        } else {
            isInit = isInitTempalte;
        }
        if(isInit){
            EPPLog.d("waitInitialize. immidit. target=" + key);
            // The callback runs on the thread pool, off the calling thread, so each callback must
            // answer its CallbackContext itself.
            cordova.getThreadPool().execute(callback::callback);
        } else {
            EPPLog.d("waitInitialize. waiting=" + key);
            // The retry is posted through a Handler on the calling thread's Looper, so every later
            // check runs on that same thread.
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> { waitInitialize(key, callback); }, 100);
        }
    }


    /**
     * Compares the category's list position with the download count. For the list [a, b, c] and a
     * count of 2, a and b are done and c is not; an unlisted key gives -1 and always counts as
     * done.
     */
    private boolean isDoneDownloadCategory(String key) {
        int numberCategory = getListTypePre().indexOf(key);
        return numberCategory < countDownTemplate;
    }

    /**
     * True when the count equals the list size; an empty list with a count of 0 also counts as
     * fully done.
     */
    private boolean isDoneDownloadAllCategory() {
        return getListTypePre().size() == countDownTemplate;
    }

    @Override
    public void onResume(boolean multitasking) {
        EPPLog.i("EPPDesktop onResume.");
        // EULA同意画面の表示時のエラー時、再起動してやり直す。
        if(eulaShowErrorOnStarup){
            eulaShowErrorOnStarup = false;
            EPPLog.i("EPPDesktop. onResume. restart for showEulaDialog.");
            // Recreating the activity runs pluginInitialize again, which is how the startup EULA
            // dialog gets another attempt after failing.
            cordova.getActivity().recreate();
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        EPPLog.i("EPPDesktop. onRestoreStateForActivityResult.");
        // The logout flow that opened a custom tab is abandoned when the activity is restored for
        // a result, since its pending state does not survive that.
        CloudConnect.getInstance().cancelLogout();
    }

    @Override
    public void onDestroy() {
        EPPLog.i("EPPDesktop. onDestroy.");
        // Unregistering can throw when the receiver is not registered; the finally block clears
        // the field either way, so a later pluginInitialize registers a new receiver.
        if(mNetworkStatusReceiver !=null){
            try{
                webView.getContext().unregisterReceiver(mNetworkStatusReceiver);
            }catch (Exception e){
                EPPLog.e("Unregist network receiver.", e);
            }finally {
                mNetworkStatusReceiver = null;
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (cordova.getActivity().isFinishing()) {
            return true;
        }
        EPPLog.d("EPPDesktop.execute Action = " + action);

        try{
            EppDataManager.clearErrorJson();
            String message = args.getString(0);
            switch (action)
            {
                case "showMessage":// 動作確認用メソッド
                    showMessage(message, callbackContext);
                    break;
                case "showConfirmTerm":
                    showEulaDialog(false, "eula", callbackContext);
                    break;
                case "showConfirmPP":
                    showEulaDialog(false, "pp", callbackContext);
                    break;
                case "showEulaDialog":
                    showEulaDialog(false, null, callbackContext);
                    break;
                case "startApplication":
                    startApplication(message, callbackContext);
                    break;
                case "terminateApplication":
                    terminateApplication(message, callbackContext);
                    break;
                case "getInvokeArg":
                    getInvokeArg(callbackContext);
                    break;
                case "reInitalizeNetwork":
                    reInitalizeNetwork(callbackContext);
                    break;
                case "loadResource":
                    loadResource(message, callbackContext);
                    break;
                case "getStampList":
                    getStampList(message, callbackContext);
                    break;
                case "getFontList":
                    getFontList(message, callbackContext);
                    break;
                case "getLocale":
                    getLocale(message, callbackContext);
                    break;
                case "getVersion":
                    getVersion(message, callbackContext);
                    break;
                case "setPreferences":
                    setPreferences(message, callbackContext);
                    break;
                case "getPreferences":
                    getPreferences(message, callbackContext);
                    break;
                case "getMultPreferences":
                    getMultPreferences(message, callbackContext);
                    break;
                case "getFrameList":
                    getFrameList(message, callbackContext);
                    break;
                case "getSSID":
                    getSSID(message, callbackContext);
                    break;
                case "sendFirebase":
                    sendFirebase(message, callbackContext);
                    break;
                case "log":
                    log(message, callbackContext);
                    break;
                case "showMessageAlert":
                    showMessageAlert(message,callbackContext);
                    break;
                case "showConfirmStandardDialog":
                    showConfirmStandardDialog(message,callbackContext);
                    break;
                case "cacheCapability":
                    cacheCapability(message, callbackContext);
                    break;
                case "getCachedCapability":
                    getCachedCapability(message, callbackContext);
                    break;
                case "removeCachedCapability":
                    removeCachedCapability(message, callbackContext);
                    break;
                case "cacheAvailableSettingList":
                    cacheAvailableSettingList(message,callbackContext);
                    break;
                case "getCachedAvailableSettingList":
                    getCachedAvailableSettingList(message,callbackContext);
                    break;
                case "removeCachedAvailableSettingList":
                    removeCachedAvailableSettingList(message,callbackContext);
                    break;
                case "removeCachedPrintingData":
                    removeCachedPrintingData(message, callbackContext);
                    break;
                case "showManual":
                    showManual(message, callbackContext);
                    break;
                case "getNotice":
                    getNotice(message, callbackContext);
                    break;
                case "checkNotice":
                    checkNotice(message, callbackContext);
                    break;
                case "showRatingDialog":
                    showRatingDialog(message, callbackContext);
                    break;
                case "vibratePhone":
                    vibratePhone(message, callbackContext);
                    break;
                case "logoutCloudService":
                    logoutCloudService(message, callbackContext);
                    break;
                case "getUserId":
                    getUserId(message, callbackContext);
                    break;
                case "getCloudServiceList":
                    getCloudServiceList(message, callbackContext);
                    break;
                case "showImagePicker":
                    showImagePicker(message, callbackContext);
                    break;
                case "registImages":
                    registImages(message, callbackContext);
                    break;
                case "registImagesForPhotos":
                    registImagesForPhotos(message, callbackContext);
                    break;
                case "getGeoLocation":
                    getGeoLocation(message, callbackContext);
                    break;
                case "createImageId":
                    createImageId(message, callbackContext);
                    break;
                case "prepareRendering":
                    prepareRendering(message, callbackContext);
                    break;
                case "finishRendering":
                    finishRendering(message, callbackContext);
                    break;
                case "downloadTemplateContent":
                    downloadTemplateContent(message, callbackContext);
                    break;
                case "totalSizeDownloadContent":
                    totalSizeDownloadContent(callbackContext);
                    break;
                case "newWork":
                    newWork(message, callbackContext);
                    break;
                case "createWork":
                    createWork(message, callbackContext);
                    break;
                case "loadWork":
                    loadWork(message, callbackContext);
                    break;
                case "saveWork":
                    saveWork(message, callbackContext);
                    break;
                case "getSaveWorkList":
                    getSaveWorkList(message, callbackContext);
                    break;
                case "getWork":
                    getWork(message, callbackContext);
                    break;
                case "deleteWork":
                    deleteWork(message, callbackContext);
                    break;
                case "getCalendarDetail":
                    getCalendarDetailInfo(message, callbackContext);
                    break;
                case "updateUserCalendar":
                    updateUserCalendar(message, callbackContext);
                    break;
                case "updateCalendarDetail":
                    updateCalendarDetail(message, callbackContext);
                    break;
                case "updateDisclabelDetail":
                    updateDisclabelDetail(message, callbackContext);
                    break;
                case "copyWork":
                    copyWork(message, callbackContext);
                    break;
                case "getPickupContentsList":
                    getPickupContentsList(message, callbackContext);
                    break;
                case "getTemplateSelectionList":
                    getTemplateSelectionList(message, callbackContext);
                    break;
                case "getTemplateList":
                    getTemplateList(message, callbackContext);
                    break;
                case "setFavorite":
                    setFavorite(message, callbackContext);
                    break;
                case "getFavoriteList":
                    getFavoriteList(message, callbackContext);
                    break;
                case "downloadTemplate":
                    downloadTemplate(message, callbackContext);
                    break;
                case "cancelDownloadTemplate":
                    cancelDownloadTemplate(message, callbackContext);
                    break;
                case "getTemplateImages":
                    getTemplateImages(message, callbackContext);
                    break;
                case "initializeSharingPrinter":
                    initializeSharingPrinter(message, callbackContext);
                    break;
                case "needsAddSharingPrinter":
                    needsAddSharingPrinter(message, callbackContext);
                    break;
                case "waitInitializeSharingPrinter":
                    waitInitializeSharingPrinter(message, callbackContext);
                    break;
                case "splitPNG":
                    splitPNG(message, callbackContext);
                    break;
                case "showImportDialog":
                    showImportDialog(message, callbackContext);
                    break;
                case "importWork":
                    importWork(message, callbackContext);
                    break;
                case "showExportDialog":
                    showExportDialog(message, callbackContext);
                    break;
                case "exportWork":
                    exportWork(message, callbackContext);
                    break;
                case "needsConvertWork":
                    needsConvertWork(message, callbackContext);
                    break;
                case "finishConvertWork":
                    finishConvertWork(message, callbackContext);
                    break;
                case "getHiddenInfo":
                    getHiddenInfo(message, callbackContext);
                    break;
                case "addClearAndroidWindowFlag":
                    addClearAndroidWindowFlag(message, callbackContext);
                    break;
                case "getDefaultFontSize":
                    getDefaultFontSize(message,callbackContext);
                    break;
                case "setCollageType":
                    setCollageType(message, callbackContext);
                    break;
                case "initializeCollagePrint":
                    initializeCollagePrint(message, callbackContext);
                    break;
                case "getImageNumOnOnePrint":
                    getImageNumOnOnePrint(message, callbackContext);
                    break;
                case "addCollageImage":
                    addCollageImage(message, callbackContext);
                    break;
                case "calculateCollageLayoutWithCheckResult":
                    calculateCollageLayoutWithCheckResult(message, callbackContext);
                    break;
                case "getCollageLayout":
                    getCollageLayout(message, callbackContext);
                    break;
                case "resetCollageCounter":
                    resetCollageCounter(message, callbackContext);
                    break;
                case "getInitAppInformation":
                    // Downloads and parses the version management JSON on the calling thread
                    // before replying, so this action blocks until the network read completes.
                    JSONObject json = readJsonFromUrl(EPPConfig.versionManagementInfoUrl);
                    callbackContext.success(json.toString());
                    break;
                // Actions that are accepted but not supported on Android reply with an empty JSON
                // object, so the web side never sees them as errors.
                case "startStatusMonitor":
                case "updateVersion":
                case "checkVersion":
                case "getExtAppInfo":// Unsupported Features 非対応
                case "deleteFile":
                case "launchApplication":
                    EPPLog.d("EPPDesktop.execute  not support action = " + action);
                    callbackContext.success("{}");
                    break;
                default:
                    return false;
            }
        }catch(Exception e){
            EPPLog.d("error.", e);
            callbackContext.error(getUnextepectedErrorJson());
        }
        return true;
    }

    private void showMessage(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            cordova.getActivity().runOnUiThread(()-> {
                Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_LONG).show();
            });
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The fragment is built and shown on the UI thread, while isShownEulaDialog is set and the
     * callback answered right away, before the dialog actually appears. A failure during startup
     * marks the error for onResume and cancels init through setCancelInitalize.
     */
    private void showEulaDialog(boolean isStartUp, String TermMode, CallbackContext callbackContext) {
        EPPDesktop eppDesktop = this;
        cordova.getActivity().runOnUiThread(()-> {
            try {
                FragmentManager manager = mActivity.getFragmentManager();
                EPPEulaDialogFragment eulaFragment = EPPEulaDialogFragment.newInstance(isStartUp, TermMode);
                eulaFragment.setEPPDesktopPlugin(eppDesktop);
                eulaFragment.show(manager, "euladialog");
            } catch (Exception e) {
                // 起動直後の異常時は再起動をトライする。
                EPPLog.e("EPPDesktop showEulaDialog error.", e);
                if(isStartUp){
                    EPPLog.i("EPPDesktop showEulaDialog error on startup.");
                    eulaShowErrorOnStarup = true;
                    setCancelInitalize();
                }
            }
        });
        isShownEulaDialog = true;
        if(callbackContext!=null){
            callbackContext.success("{}");
        }
    }

    /**
     * The client id is created once as a random UUID and stored; later calls return the stored
     * value, so analytics keeps one user id per install until the preference is cleared.
     */
    private String getCID(){
        String id = EppPreferences.getPreferences(CID_KEY, cordova.getActivity().getApplicationContext());
        if( id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            EppPreferences.setPreferences(CID_KEY, id, cordova.getActivity().getApplicationContext());
        }
        EPPLog.d("EPP check cid token: " + id);
        return id;
    }

    /**
     * Shows the splash screen, and in disagree mode the EULA, on the UI thread; then waits for the
     * background init, except on first boot when lastBoot is empty, so the first launch is not
     * held up. It replies with firstBoot, networkInitialized and inputImageRestrict, and stores
     * the current time as lastBoot.
     */
    private void startApplication(String message, CallbackContext callbackContext) throws JSONException {
        EPPLog.i("EPPDesktop startApplication.");
        cordova.getActivity().runOnUiThread(()-> {
            EPPLog.i("Show splashscreen at start after eulaDisagreed.");
            webView.postMessage("splashscreen", "show");
            // EULA非同意時の起動時、EULA画面をすぐ表示する。
            if(eulaDisagreeMode && !isShownEulaDialog && needShowEulaDialog()) {
                // Clearing lastBoot makes the launch after a declined EULA count as a first boot,
                // so it skips the latch wait and reports firstBoot as true.
                EppPreferences.setPreferences("lastBoot","", mActivity.getApplicationContext());
                EPPLog.i("Show showEulaDialog at start after eulaDisagreed.");
                showEulaDialog(true, null, null);
            }
        });

        String lastBoot = EppPreferences.getPreferences("lastBoot", cordova.getActivity().getApplicationContext());
        if(!"".equals(lastBoot) ) {
            try {
                // 初期化処理の終了を待つ
                initSignal.await();
            } catch (InterruptedException e) {
                callbackContext.error(getUnextepectedErrorJson());
                return;
            }
        }
        EPPLog.i("EPPDesktop startApplication latch wait end. lastBoot="+ lastBoot);

        // 起動処理
        JSONObject info = new JSONObject();
        info.put("firstBoot", lastBoot.equals(""));
        info.put("networkInitialized", mInitResultCcs && mInitResultCms);

        // 画像読み込み数制限制御用情報
        // 状態通知のみでJava側での制御無し
        float ramSize = getRAMSize();
        // Restricts input images when the device lists no 64-bit ABI or its RAM is at or below the
        // threshold; since getRAMSize returns 0 when it cannot read the value, such a device is
        // also restricted.
        info.put("inputImageRestrict", !(Build.SUPPORTED_64_BIT_ABIS.length > 0) || ramSize <= THRESHOLD_RAMSIZE_2G);

        // The offline alert is shown only once the EULA no longer needs showing, so it does not
        // appear on top of the agreement dialog.
        if (!mInitResultCms && !needShowEulaDialog()) {
            // CMS初期化失敗時はネットワーク未接続のアラートを表示する
            EPPLog.i("EPPDesktop showNetworkMode at startApplication");
            showNetworkMode();
        }

        // Written after the checks above, so firstBoot is computed from the previous value before
        // this launch's time replaces it.
        EppPreferences.setPreferences("lastBoot", String.valueOf(System.currentTimeMillis()),cordova.getActivity().getApplicationContext());
        //起動処理終了
        callbackContext.success(info);
    }

    /**
     * Scans /proc/meminfo for the MemTotal line and turns it into a float. For "MemTotal: 3900000
     * kB" the digits give 3900000, and the kB suffix scales that by 1000 to 3.9E9. When no such
     * line exists or reading fails, it returns 0.
     */
    public static float getRAMSize() {
        FileInputStream in=null;
        InputStreamReader sr = null;
        BufferedReader br = null;
        try {
            in = new FileInputStream(new File("/proc/meminfo"));
            sr = new InputStreamReader(in, StandardCharsets.UTF_8);
            br = new BufferedReader(sr);
            String s;
            while ((s = br.readLine()) != null) {
                EPPLog.d(s);
                if (s.startsWith("MemTotal:")) {
                    // replaceAll strips every non-digit character, including the spaces and the
                    // unit, before the value is parsed as a long.
                    float r = Long.parseLong (s.replaceAll ("[^0-9]", ""));
                    if(s.contains("kB")) {
                        r *= 1000f;
                    }
                    return r;
                }
            }
        } catch (FileNotFoundException e) {
            EPPLog.d("EPPDesktop.getRAMSize  Cannot find /proc/meminfo");
        } catch (IOException e) {
            EPPLog.d("EPPDesktop.getRAMSize  Ran into problems reading /proc/meminfo");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    EPPLog.d("EPPDesktop.getRAMSize  Failed to close BufferedReader");
                }
            }
            if (sr != null) {
                try {
                    sr.close();
                } catch (IOException e) {
                    EPPLog.d("EPPDesktop.getRAMSize  Failed to close FileInputStream");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    EPPLog.d("EPPDesktop.getRAMSize  Failed to close FileReader");
                }
            }
            EPPLog.d("EPPDesktop.getRAMSize  Cannot find /proc/meminfo");
        }
        return 0;
    }


    private void getInvokeArg(CallbackContext callbackContext) throws JSONException {
        JSONObject info = new JSONObject();
        // An activity launched without data gets an empty string here rather than null.
        info.put("invokeArg", mInvokeArg != null ? mInvokeArg : "");
        callbackContext.success(info.toString());
    }

    /**
     * Answers false at once when offline, true at once when both libraries are up and no content
     * is pending, and otherwise retries in the background and reports whether both libraries are
     * up afterwards.
     */
    private void reInitalizeNetwork(CallbackContext callbackContext) {
        // check connect network when re-initialize
        if (!checkNetworkConnect()) {
            mNetworkStatusChange = false;
            String str = "{ \"networkInitialized\" : false }";
            callbackContext.success(str);
            return;
        }

        if (mInitResultCms && mInitResultCcs && !needUpdateTemplate && !needUpdatePickup) {
            String str = "{ \"networkInitialized\" : true }";
            callbackContext.success(str);
            return;
        }

        //libcms、libccs初期化失敗の場合は再実行し、コンテンツ未更新の場合は更新する
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With both libraries up, only the content refresh runs; otherwise
                // initializeNetwork retries the failed libraries and then refreshes content.
                if(mInitResultCms && mInitResultCcs){
                    if(needUpdateTemplate || needUpdatePickup) {
                        updateDownloadContents();
                    }
                }else{
                    initializeNetwork();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                final String str = "{ \"networkInitialized\" : " + (mInitResultCms && mInitResultCcs) + "}";
                callbackContext.success(str);
            }
        }.execute();
    }

    /**
     * Retries only the libraries that failed before; notices are refreshed right after a
     * successful CMS retry, and content whenever the CMS is up. The cloud service list is fetched
     * only after a successful cloud retry.
     */
    private void initializeNetwork(){
        if(!mInitResultCms) {
            mInitResultCms = CMSConnect.getInstance(mActivity).initialize();
            if(mInitResultCms){
                EPPNoticeManager.updateNotice(mActivity);
            }
        }
        if(mInitResultCms){
            updateDownloadContents();
        }
        if(!mInitResultCcs) {
            //libccs初期化
            CloudConnect cloudConnect = CloudConnect.getInstance();
            mInitResultCcs = cloudConnect.initialize();
            if(mInitResultCcs){
                cloudConnect.getServiceList();
            }
        }
    }

    /**
     * Holds back template waiters by clearing isInitTempalte until the refresh ends. Pickup is
     * refreshed only if still pending, and categories only when agreeDownloadContents is "true";
     * as at startup, one failure stops the loop with needUpdateTemplate true, and full success
     * clears the flag and the agreement.
     */
    private void updateDownloadContents() {
        isInitTempalte = false;

        EppDataManager dataManager = EppDataManager.getInstance();

        if (needUpdatePickup) {
            needUpdatePickup = !dataManager.updatePickupContentsList();
        }
        isInitPickup = true;

        String agreeDownLoadContent = EppPreferences.getPreferences("agreeDownloadContents", mActivity.getApplicationContext());
        if (agreeDownLoadContent.equals("true")) {
            for (int i=0; i<getListTypePre().size(); i++){
                if (!dataManager.updateTemplateList(getListTypePre().get(i))) {
                    needUpdateTemplate = true;
                    break;
                }else {
                    if (i==getListTypePre().size()-1){
                        needUpdateTemplate = false;
                        EppPreferences.setPreferences("agreeDownloadContents", "false", mActivity.getApplicationContext());
                    }
                }
            }
        }

        isInitTempalte = true;
    }


    /**
     * Looks up the message by resource id and shows it in an alert fragment on the UI thread; an
     * IllegalStateException from showing the fragment is logged and otherwise ignored.
     */
    private void showAlertByMessageId(int messageId){
        cordova.getActivity().runOnUiThread(()-> {
            try {
                FragmentManager manager = mActivity.getFragmentManager();
                EPPAlertDialogFragment alertFragment = EPPAlertDialogFragment.newInstance(mActivity.getResources().getString(messageId));
                alertFragment.show(manager, "alertdialog");
            } catch (IllegalStateException e) {
                EPPLog.e("Alert dialogFragment show error.", e);
            }
        });
    }

    /**
     * Offline, it only shows an alert. Online, it rebuilds the category list, resets the count to
     * 0 and the failure flag, and once notices are ready starts the first category task, whose
     * completion starts the next one in turn.
     */
    private void downloadTemplateContent(String message, CallbackContext callbackContext) {
        //ネットワークが接続出来ない場合、アラートをあげる
        if (!checkNetworkConnect()) {//未接続
            showAlertByMessageId(R.string.OriginalStringIds_STR_0630);
        } else {
            handleMainListInfo();
            countDownTemplate = 0;
            completeDownloadTemplate = true;

            waitInitialize("notice", () -> {
                ArrayList<String> listTypePre = getListTypePre();
                if (countDownTemplate < listTypePre.size()) {
                    String key = listTypePre.get(countDownTemplate);
                    new AsyncTaskDownloadTemplate().execute(key);
                }
            });

        }

    }

    private void totalSizeDownloadContent(CallbackContext callbackContext) {
        AsyncTaskTotalSizeDownloadContent task = new AsyncTaskTotalSizeDownloadContent();
        task.execute(callbackContext);
    }

    /**
     * Reports 0 when offline; otherwise asks EppDataManager for the total download size and
     * answers {"totalSize": n}. The callback is kept in a field so onPostExecute can reply.
     */
    private class AsyncTaskTotalSizeDownloadContent extends AsyncTask<CallbackContext, Void, Integer> {
        CallbackContext callbackContext;

        @Override
        protected Integer doInBackground(CallbackContext... params) {
            callbackContext = params[0];
            if (checkNetworkConnect()) {
                return EppDataManager.getInstance().getTotalSizeDownloadContent();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer totalSize) {
            super.onPostExecute(totalSize);
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("totalSize", totalSize);
                callbackContext.success(jsonObj.toString());
            } catch (JSONException e) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            }
        }
    }

    /**
     * Downloads one category, the one passed as params[0], and then hands off to the next. Example
     * with the list [a, b, c]: a task for a ends with the count moving from 0 to 1, and the next
     * task is started for b once waitInitialize releases b.
     */
    private class AsyncTaskDownloadTemplate extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            EPPLog.d(params[0]+" is downloading ...");
            // Raised for the length of the download so waitInitialize holds back the template key
            // and pending categories, and lowered before onPostExecute advances the chain.
            isDownloadingCategory = true;
            if(checkNetworkConnect()) {
                EppDataManager dataManager = EppDataManager.getInstance();
                if (!dataManager.updateTemplateList(params[0])) {
                    completeDownloadTemplate = false;
                } else {
                    // The last category decides needUpdateTemplate: only an uninterrupted chain
                    // clears it and resets agreeDownloadContents.
                    if (countDownTemplate==getListTypePre().size()-1){
                        if (completeDownloadTemplate){
                            needUpdateTemplate = false;
                            EppPreferences.setPreferences("agreeDownloadContents", "false", mActivity.getApplicationContext());
                        } else {
                            needUpdateTemplate = true;
                        }
                    }
                }

                // The pickup list is refreshed after the last category whether or not its download
                // succeeded.
                if (countDownTemplate==getListTypePre().size()-1) {
                    needUpdatePickup = !dataManager.updatePickupContentsList();
                    isInitPickup = true;
                }
            }
            isDownloadingCategory = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The count advances even after a failed download, so a failing category is skipped
            // rather than retried, and persisting it lets a later launch resume from the same
            // position.
            countDownTemplate++;
            EppPreferences.setPreferences("key_count_dowloadn_info", countDownTemplate.toString(), cordova.getActivity().getApplicationContext());
            if (countDownTemplate < getListTypePre().size() &&
                    EppPreferences.getPreferences("agreeDownloadContents", mActivity.getApplicationContext()).equals("true")) {
                // By this point isDownloadingCategory is already false, so the next category waits
                // only while a single-theme download from downloadTemplate is active; the chain
                // gives way to that download.
                waitInitialize(getListTypePre().get(countDownTemplate), () -> {
                    if (checkNetworkConnect()) {
                        new AsyncTaskDownloadTemplate().execute(getListTypePre().get(countDownTemplate));
                    } else {
                        // Going offline between categories ends the chain and marks it incomplete,
                        // which releases allCategoryDownload waiters.
                        completeDownloadTemplate = false;
                    }
                });
            } else {
                if (isDoneDownloadAllCategory()) {
                    completeDownloadTemplate = true;
                }
            }
        }
    }

    /**
     * Builds the category list from the CMS main list in the order given, skipping entries without
     * list_type and the common, pickup and info types; when the CMS is not up it stores an empty
     * list.
     */
    private void handleMainListInfo() {
        if (!mInitResultCms) {
            ArrayList<String> mainListInforPre = new ArrayList<String>();
            saveListTypePre(mainListInforPre);
            return;
        }
        ArrayList<String> mainListInforPre;
        List<Map> mainMapList = LibCMS.getInstance().getContentsMainList();
        mainListInforPre = new ArrayList<String>();
        for (Map mainMap : mainMapList) {
            String listType = (String) mainMap.get("list_type");
            if (listType != null && !isListTypeDefault(listType)) {
                mainListInforPre.add(listType);
            }
        }
        saveListTypePre(mainListInforPre);
    }

    /**
     * Parses the stored list each time it is called, so the result reflects any reordering saved
     * by handleOrderDownloadTemplate; a value that does not parse as a JSON array gives an empty
     * list.
     */
    private ArrayList<String> getListTypePre() {
        String listTypePre = EppPreferences.getPreferences("key_list_type_info", cordova.getActivity().getApplicationContext());
        ArrayList<String> arrayListTypePre = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(listTypePre);
            for (int i = 0; i < jsonArray.length(); i++) {
                String listType = jsonArray.getString(i);
                arrayListTypePre.add(listType);
            }
        } catch (JSONException e) {
            EPPLog.e("FAIL : PARSING JSONArray", e);
            return new ArrayList<String>();
        }
        return arrayListTypePre;
    }

    private void saveListTypePre(ArrayList<String> mainListInforPre) {
        // Stored in ArrayList.toString() form and read back through JSONArray parsing in
        // getListTypePre.
        EppPreferences.setPreferences("key_list_type_info", mainListInforPre.toString(), cordova.getActivity().getApplicationContext());
    }

    private Boolean isListTypeDefault(String listType) {
        return listType.equals("common") || listType.equals("pickup") || listType.equals("info");
    }

    /**
     * Counts the device as online when the active network reports itself connected, without
     * checking internet reachability; compare isNetworkConnect, which also requires a validated
     * internet capability.
     */
    private boolean checkNetworkConnect() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        final boolean networkConnected = (activeInfo != null) && activeInfo.isConnected();
        EPPLog.i("reInitalizeNetwork. network conntection is = " + networkConnected);
        if(activeInfo != null){
            EPPLog.i("reInitalizeNetwork. network conntect type =" + activeInfo.getType());
        }
        return networkConnected;
    }

    /**
     * Shows the offline alert on the UI thread; startApplication calls it when the CMS
     * initialisation failed.
     */
    public void showNetworkMode() {
        cordova.getActivity().runOnUiThread(()-> {
            try{
                FragmentManager manager = mActivity.getFragmentManager();
                EPPAlertDialogFragment alertFragment = EPPAlertDialogFragment.newInstance(mActivity.getResources().getString(R.string.OriginalStringIds_STR_0717));
                alertFragment.show(manager, "alertdialog");
            } catch (IllegalStateException e) {
                EPPLog.e("dialogFragment show error.", e);
           }
        });
    }

    private void terminateApplication(String message, CallbackContext callbackContext) {
        //アプリ終了時に前回の作業フォルダを削除しておく
        removeTempDirectory(mActivity);
        removeWorkInfoDirectory(mActivity);
    }

    /**
     * htmlファイル以外のリソースファイルのロードします.
     * @param message
     * @param callbackContext
     */
    private void loadResource(String message, CallbackContext callbackContext) throws JSONException {
        // Reads the asset at "www" plus the given url, so "/data/a.json" opens www/data/a.json.
        // Lines of .txt files keep their newlines, while other files are joined without them. An
        // IOException is answered with an empty string as success, not as an error.
        try {
            String url = new JSONObject(message).getString("url");

            boolean isText = url.endsWith(".txt");
            AssetManager assetManager = cordova.getActivity().getAssets();
            StringBuilder buf = new StringBuilder();
            InputStream json = assetManager.open("www" + url);

            BufferedReader in = new BufferedReader(new InputStreamReader(json,StandardCharsets.UTF_8));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                if (isText) {
                    buf.append("\n");
                }
            }
            in.close();
            callbackContext.success(buf.toString());
        } catch (IOException e) {
            EPPLog.e("loadResource Failed. ", e);
            callbackContext.success("");
        }
    }

    /**
     * Resets the picker fields to their defaults before reading the message: a photoCount of -1
     * becomes 0, while checkReSelect and usedImages act as flags whenever they are present and not
     * null. The reply is deferred with NO_RESULT and keepCallback until onActivityResult answers
     * through lastCallbackContext.
     */
    private void showImagePicker(String message, CallbackContext callbackContext) {
        mPhotoCount = 0;
        mMaxCount = 1;
        mShowBulkImageCheck = 0;
        mIsFromWorkEdit = false;
        mIsReSelectImage = false;
        try {
            JSONObject messageJson = new JSONObject(message);
            if (!messageJson.isNull("photoCount")) {
                mPhotoCount = messageJson.getInt("photoCount");
                if(mPhotoCount == -1) {
                    mPhotoCount = 0;
                }
            }
            if (!messageJson.isNull("maxCount")) {
                mMaxCount = messageJson.getInt("maxCount");
            }
            if (!messageJson.isNull("checkReSelect")) {
                mIsReSelectImage = true;
            }
            if (!messageJson.isNull("showBulkImageCheck")) {
                mShowBulkImageCheck = messageJson.getInt("showBulkImageCheck");
            }
            if (!messageJson.isNull("usedImages")) {
                mIsFromWorkEdit = true;
            }
        } catch (JSONException e) {
            EPPLog.d("showImagePicker JSONException");
        }

        openImagePicker(mPhotoCount, mMaxCount,mShowBulkImageCheck,mIsFromWorkEdit, true, mIsReSelectImage);

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        lastCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
    }

    /**
     * Any single denied grant makes the whole request count as denied; an empty result array
     * counts as granted.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) throws JSONException {
        boolean result = true;
        for(int grantResult: grantResults){
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                EPPLog.d("EPPDesktop. onRequestPermissionResult PERMISSION_DENIED.");
                result = false;
            }
        }

        switch (requestCode){
            case REQUEST_CODE_STORAGE_PERMISSION_IMPORT:
                if (result) {
                    // Reopens the import storage screen with the max count saved earlier; the
                    // target passed is empty.
                    openWorkStorage(mMaxCount, "", false);
                } else {
                    String errorMessage = getUnextepectedErrorJson();
                    lastCallbackContext.error(errorMessage);
                }
                break;
            case REQUEST_CODE_STORAGE_PERMISSION:
                // Reopens the picker with the saved parameters, passing whether permission was
                // granted, so the picker activity can adapt to a denial.
                openImagePicker(mPhotoCount, mMaxCount,mShowBulkImageCheck,mIsFromWorkEdit,result,mIsReSelectImage);
                break;
            case  REQUEST_CODE_LOCATION_PERMISSION://AccessFineLocationをリクエストした結果
                if (result){
                    getSSID(lastCallbackContext);
                }else{
                    getNoPermittedSSID(lastCallbackContext);
                }
                break;
            default:
                EPPLog.e("EPPDesktop. onRequestPermissionResult unexpected request Code=" + requestCode);
                if(null != lastCallbackContext) {
                    lastCallbackContext.error(getUnextepectedErrorJson());
                }
        }
    }

    /**
     * Everything the picker needs travels as intent extras, and the result returns to this plugin
     * under REQUEST_CODE_IMAGE_PICKER.
     */
    private void openImagePicker(int photoCount, int maxCount, int showBulkImageCheck, boolean isFromWorkEdit, boolean hasPermission, boolean isReSelectImage) {
        Intent intent = new Intent(cordova.getActivity(), ImagePickerActivity.class);
        intent.putExtra("functionType", FUNCTION_TYPE_IMAGE_PICKER);
        intent.putExtra("photoCount", photoCount);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("showBulkImageCheck", showBulkImageCheck);
        intent.putExtra("fromWorkEdit", isFromWorkEdit);
        intent.putExtra("hasPermission", hasPermission);
        intent.putExtra("reSelectImage", isReSelectImage);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_IMAGE_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EPPLog.d("ImagePicker result." + resultCode);
        switch (requestCode){
            case REQUEST_CODE_CHROME_CUSTOM_TAB_LOGOUT:
                CloudConnect.getInstance().continueLogout();
                break;
            case REQUEST_CODE_IMAGE_PICKER:
                //エラー判定
                if (lastCallbackContext == null) {
                    EPPLog.d("EPPDesktop.onActivityResult. lastCallbackContext is null.");
                    return;
                }
                if (resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_OK) {
                    ArrayList<String> selected = data.getStringArrayListExtra("uris");

                    // Sends one ImageSelect event with the source service and file count, plus one
                    // FileLoad event per extension with a non-null count; any failure here is
                    // logged and does not block the reply below.
                    try{
                        String serviceId = data.getStringExtra("serviceId");
                        // firebase連携
                        JSONObject firebaseJson = new JSONObject();
                        firebaseJson.put("type", "event");
                        firebaseJson.put("name", "ImageSelect");
                        firebaseJson.put("From", serviceId);
                        firebaseJson.put("file_count", selected.size());
                        sendFirebase(firebaseJson);

                        HashMap<String, Integer> fileExtensionList = (HashMap<String, Integer>) data.getSerializableExtra("fileExtensionList");
                        for (String key : fileExtensionList.keySet()) {
                            Integer count = fileExtensionList.get(key);
                            if(count == null){
                                continue;
                            }

                            JSONObject firebaseExtensionJson = new JSONObject();
                            firebaseExtensionJson.put("type", "event");
                            firebaseExtensionJson.put("name", "FileLoad");
                            firebaseExtensionJson.put("Format", key);
                            firebaseExtensionJson.put("file_count", count);
                            sendFirebase(firebaseExtensionJson);
                        }
                    }catch (Exception e){
                        EPPLog.e("sendFirebase Failed.", e);
                    }

                    // The reply shape depends on the extras: with isBulkImage present it is an
                    // object {selected, isBulkImage}; otherwise it is a plain JSON array of the
                    // selected URIs.
                    if(data.getExtras().containsKey("isBulkImage"))
                    {
                        boolean isBulkImage = data.getBooleanExtra("isBulkImage",false);
                        Map<String, Object> map = new HashMap<>();
                        map.put("selected", selected);
                        map.put("isBulkImage",isBulkImage);
                        JSONObject object = new JSONObject(map);
                        lastCallbackContext.success(object.toString());
                    }
                    else {
                        JSONArray samples = new JSONArray(selected);
                        lastCallbackContext.success(samples.toString());
                    }
                } else if (resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_CANCEL) {
                    JSONArray samples = new JSONArray();
                    lastCallbackContext.success(samples.toString());
                } else if (resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_BROKEN) {
                    // A broken result gets its own error code set here, while
                    // IMAGE_PICKER_RESULT_ERROR reports whatever error JSON the picker stored.
                    EppDataManager.setErrorJson("1002", "7330", "EPPDesktop image picker result broken.");
                    String errorMessage = EppDataManager.getErrorJson();
                    lastCallbackContext.error(errorMessage);
                } else if(resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_ERROR) {
                    String errorMessage = EppDataManager.getErrorJson();
                    lastCallbackContext.error(errorMessage);
                } else {
                    JSONArray samples = new JSONArray();
                    lastCallbackContext.success(samples.toString());
                }
                break;
            case REQUEST_CODE_WORK_STORAGE:
                EPPLog.d("EPPDesktop.onActivityResult: REQUEST_CODE_WORK_STORAGE.");
                //エラー判定
                if (lastCallbackContext == null) {
                    EPPLog.d("EPPDesktop.onActivityResult. lastCallbackContext is null.");
                    return;
                }
                // Storage selections are answered as {"selected": [...]}; a cancel or an unknown
                // code returns an empty object.
                if (resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_OK)
                {
                    ArrayList<String> selected = data.getStringArrayListExtra("uris");
                    Map<String, Object> map = new HashMap<>();
                    map.put("selected", selected);
                    JSONObject jsonObj = new JSONObject(map);
                    lastCallbackContext.success(jsonObj.toString());
                } else if (resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_CANCEL) {
                    lastCallbackContext.success("{}");
                } else if(resultCode == ImagePickerActivity.IMAGE_PICKER_RESULT_ERROR) {
                    String errorMessage = EppDataManager.getErrorJson();
                    lastCallbackContext.error(errorMessage);
                } else {
                    lastCallbackContext.success("{}");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the selectedImages array into a list and registers it under workId; a null result
     * from EppDataManager becomes its stored error JSON.
     */
    private void registImages(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONArray imgListArray = messageJson.getJSONArray("selectedImages");
        ArrayList<String> fileNameList = new ArrayList<String>(imgListArray.length());
        for(int i = 0;i < imgListArray.length(); i++) {
            fileNameList.add(imgListArray.getString(i));
        }
        String workId = messageJson.getString("workId");
        String imgFileResultArray;
        EppDataManager dataManager = EppDataManager.getInstance();

        imgFileResultArray = dataManager.registImages(workId, fileNameList);

        if (imgFileResultArray == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(imgFileResultArray);
        }
    }

    /**
     * Photos用のImageIdを登録する.
     * @param message
     * @param callbackContext
     * @throws JSONException
     */
    private void registImagesForPhotos(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONArray imgListArray = messageJson.getJSONArray("selectedImages");
        ArrayList<String> fileNameList = new ArrayList<String>(imgListArray.length());
        for(int i = 0;i < imgListArray.length(); i++) {
            fileNameList.add(imgListArray.getString(i));
        }
        String workId = messageJson.getString("workId");
        String imgFileResultArray;
        EppDataManager dataManager = EppDataManager.getInstance();
        // Same as registImages, but also passes whether a validated internet connection is
        // available, as isNetworkConnect reports.
        imgFileResultArray = dataManager.registImagesForPhotos(workId, fileNameList, isNetworkConnect());
        if (imgFileResultArray == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(imgFileResultArray);
        }
    }

    /**
     * 位置情報に入った画像を取得.
     * @param message
     * @param callbackcontext
     */
    private void getGeoLocation(String message, CallbackContext callbackcontext) throws JSONException, IOException {
        JSONObject messageJSON = new JSONObject(message);
        JSONArray imagePathArray = messageJSON.getJSONArray("imagePathList");
        ArrayList<String> pathList = new ArrayList<String>(imagePathArray.length());
        for(int i = 0;i < imagePathArray.length(); i++) {
            pathList.add(imagePathArray.getString(i));
        }
        EppDataManager dataManager = EppDataManager.getInstance();
        String imgInfoResult = dataManager.getGeoLocationInfo(pathList, isNetworkConnect()).toString();
        callbackcontext.success(imgInfoResult);
    }

    /**
     * True only when the active network has both the internet and the validated capability; a
     * missing ConnectivityManager or missing capabilities give false.
     */
    private boolean isNetworkConnect() {
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (networkCapabilities != null) {
                boolean internet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (internet && validated) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new image id from EppDataManager, or its error JSON when the result is null.
     */
    private void createImageId(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();

        jsonMessage = dataManager.createImageId();

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Creates a new work through EppDataManager and returns its JSON, or the stored error JSON
     * when the result is null.
     */
    public void newWork(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();

        jsonMessage = dataManager.newWork();

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * The work parameters sit under params; a missing themeId, paperOrientation, paperSize or
     * layoutNo throws JSONException, which execute turns into the unexpected-error reply.
     */
    private void createWork(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String workId = messageJson.getString("workId");
        JSONObject params = messageJson.getJSONObject("params");
        String themeId = params.getString("themeId");
        String paperOrientation= params.getString("paperOrientation");
        String paperSize = params.getString("paperSize");
        int layoutNo = params.getInt("layoutNo");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.createWork(workId, themeId, paperOrientation, paperSize,layoutNo);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    private void loadWork(String message, CallbackContext callbackContext) throws JSONException {
        // Loading a work is the same lookup as getWork, with the same {params: {workId}} message.
        getWork(message, callbackContext);
    }

    private void copyWork(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject paramsJson = messageJson.getJSONObject("params");
        String workId = paramsJson.getString("workId");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.copyWork(workId);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * workData arrives as a JSON string that is stored as is; it is parsed only to read its
     * workId, and a missing thumbnailImage becomes an empty string.
     */
    private void saveWork(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String workDataJson = messageJson.getString("workData");

        JSONObject workData = new JSONObject(workDataJson);
        String workId = workData.getString("workId");
        String thumbnail = messageJson.optString("thumbnailImage", "");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.saveWork(workId, workDataJson, thumbnail);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    private void getSaveWorkList(String message, CallbackContext callbackContext) {
        // Waits until all category downloads are settled, so the saved works list reflects the
        // templates on the device; this reply is always a success.
        waitInitialize("allCategoryDownload", () -> {
            String jsonMessage;
            EppDataManager dataManager = EppDataManager.getInstance();
            jsonMessage = dataManager.getSaveWorkList();

            callbackContext.success(jsonMessage);
        });
    }

    private void getWork(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject paramsJson = messageJson.getJSONObject("params");
        String workId = paramsJson.getString("workId");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getWork(workId);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    private void deleteWork(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject paramsJson = messageJson.getJSONObject("params");
        String workId = paramsJson.getString("workId");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.deleteWork(workId);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Waits for the pickup list to be ready; passing mInitResultCms lets EppDataManager know
     * whether CMS data is available.
     */
    private void getPickupContentsList(String message, CallbackContext callbackContext) {
        waitInitialize("pickup", () -> {
            String jsonMessage;
            EppDataManager dataManager = EppDataManager.getInstance();
            jsonMessage = dataManager.getPickupContentsList(mInitResultCms);

            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            }else{
                callbackContext.success(jsonMessage);
            }
        });
    }

    /**
     * First moves the requested category forward in the download order, then answers at once if it
     * is already downloaded, or waits for it through waitInitialize.
     */
    private void getTemplateSelectionList(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String categoryId = messageJson.getString("categoryId");
        handleOrderDownloadTemplate(categoryId);
        if (isDoneDownloadCategory(categoryId)) {
            String jsonMessage;
            EppDataManager dataManager = EppDataManager.getInstance();
            jsonMessage = dataManager.getTemplateSelectionList(categoryId);

            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            }else{
                callbackContext.success(jsonMessage);
            }
        } else {
            waitInitialize(categoryId, () -> {
                String jsonMessage;
                EppDataManager dataManager = EppDataManager.getInstance();
                jsonMessage = dataManager.getTemplateSelectionList(categoryId);

                if (jsonMessage == null) {
                    String errorMessage = EppDataManager.getErrorJson();
                    callbackContext.error(errorMessage);
                }else{
                    callbackContext.success(jsonMessage);
                }
            });
        }
    }

    /**
     * Like getTemplateSelectionList but without reordering: the answer waits for the category's
     * turn in the existing download order.
     */
    private void getTemplateList(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject paramsJson = messageJson.getJSONObject("params");
        String categoryId = paramsJson.getString("categoryID");
        if(isDoneDownloadCategory(categoryId)) {
            String jsonMessage;

            EppDataManager dataManager = EppDataManager.getInstance();
            jsonMessage = dataManager.getTemplateList(categoryId, mInitResultCms);

            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            } else {
                callbackContext.success(jsonMessage);
            }
        } else {
            waitInitialize(categoryId, () -> {
                String jsonMessage;

                EppDataManager dataManager = EppDataManager.getInstance();
                jsonMessage = dataManager.getTemplateList(categoryId, mInitResultCms);

                if (jsonMessage == null) {
                    String errorMessage = EppDataManager.getErrorJson();
                    callbackContext.error(errorMessage);
                } else {
                    callbackContext.success(jsonMessage);
                }
            });
        }
    }

    /**
     * Moves a category that is further back to just after the one in progress. With [a, b, c, d],
     * a count of 1 and a request for d, the list becomes [a, b, d, c], so d is fetched next;
     * categories at or before the count stay where they are.
     */
    private void handleOrderDownloadTemplate(String categoryId) {
        ArrayList<String> mainListInforPre = getListTypePre();
        int numberCategory = getListTypePre().indexOf(categoryId);
        if (numberCategory > countDownTemplate) {
            mainListInforPre.remove(categoryId);
            mainListInforPre.add(countDownTemplate+1,categoryId);
            saveListTypePre(mainListInforPre);
        }
    }

    /**
     * Marks or unmarks the theme as a favourite; a missing themeId or favorite throws
     * JSONException.
     */
    private void setFavorite(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject paramsJson = messageJson.getJSONObject("params");
        String themeId = paramsJson.getString("themeId");
        Boolean favorite = paramsJson.getBoolean("favorite");
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.setFavorite(themeId, favorite);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        }else{
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Waits for all category downloads, then asks for favourites, allowing CMS data only when the
     * CMS is up and the device is online.
     */
    private void getFavoriteList(String message, CallbackContext callbackContext) {
        waitInitialize("allCategoryDownload", () -> {
            String jsonMessage;
            EppDataManager dataManager = EppDataManager.getInstance();
            jsonMessage = dataManager.getFavoriteList(mInitResultCms && checkNetworkConnect());

            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            }else{
                callbackContext.success(jsonMessage);
            }
        });
    }

    /**
     * Returns the stamp list, or the stored error JSON when EppDataManager gives null.
     */
    private void getStampList(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getStampList();
        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Returns the font list, or the stored error JSON when EppDataManager gives null.
     */
    private void getFontList(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getFontList();
        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Locale and version are answered as returned, without a null check.
     */
    private void getLocale(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getLocale();
        callbackContext.success(jsonMessage);
    }

    private void getVersion(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getVersion();
        callbackContext.success(jsonMessage);
    }

    /**
     * Writes any key the web side names into the same preference store this plugin uses for its
     * own state.
     */
    private void setPreferences(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String key = messageJson.getString("key");
        String value = messageJson.getString("value");
        EppPreferences.setPreferences(key, value, cordova.getActivity().getApplicationContext());
        callbackContext.success("{}");
    }

    private void getPreferences(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String key = messageJson.getString("key");
        String value = EppPreferences.getPreferences(key, cordova.getActivity().getApplicationContext());
        callbackContext.success(value);
    }

    /**
     * Returns one object mapping each requested key to its stored value; for keys ["a", "b"] the
     * reply is {"a": ..., "b": ...}.
     */
    private void getMultPreferences(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        JSONObject messgeObjects = new JSONObject();
        String key;
        JSONArray keys = messageJson.getJSONArray("keys");
        for(int i=0;i<keys.length();i++) {
            key = keys.getString(i);
            messgeObjects.put(key, EppPreferences.getPreferences(key, cordova.getActivity().getApplicationContext()));
        }
        callbackContext.success(messgeObjects.toString());
    }

    /**
     * Returns the frame list, or the stored error JSON when EppDataManager gives null.
     */
    private void getFrameList(String message, CallbackContext callbackContext) {
        String jsonFrameList;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonFrameList = dataManager.getFrameList();
        if (jsonFrameList == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonFrameList);
        }
    }

    /**
     * Passes only params.CalendarSettings to EppDataManager as a string.
     */
    private void getCalendarDetailInfo(String message, CallbackContext callbackContext) throws JSONException {
        String jsonErrorMsg;
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        JSONObject params = messageJson.getJSONObject("params");
        JSONObject calendarJsonObject = params.getJSONObject("CalendarSettings");

        String jsonCalendarDetailInfo = dataManager.getCalendarDetailInfo(calendarJsonObject.toString());
        if (jsonCalendarDetailInfo == null) {
            jsonErrorMsg = EppDataManager.getErrorJson();
            callbackContext.error(jsonErrorMsg);
        } else {
            callbackContext.success(jsonCalendarDetailInfo);
        }
    }

    /**
     * The params array is wrapped as {"userHolidays": [...]} before it is handed over.
     */
    private void updateUserCalendar(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();

        JSONObject jsonParams = new JSONObject(message);
        JSONArray userHolidayArray = jsonParams.getJSONArray("params");

        JSONObject holidayObject = new JSONObject();
        holidayObject.put("userHolidays", userHolidayArray);

        String updateHolidayResult = dataManager.updateUserCalendar(holidayObject.toString());

        if (updateHolidayResult == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(updateHolidayResult);
        }
    }

    /**
     * Sends the work info and the calendar settings as two separate JSON strings, in that order.
     */
    private void updateCalendarDetail(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();

        JSONObject jsonParams = new JSONObject(message);
        JSONObject jsonInfos = jsonParams.getJSONObject("params");

        JSONObject calendarSettingsInfo = jsonInfos.getJSONObject("calendarSettingsInfo");
        JSONObject workInfo = jsonInfos.getJSONObject("workInfo");

        String updateCalendarDetailResult = dataManager.updateCalendarDetail(workInfo.toString(), calendarSettingsInfo.toString());

        if (updateCalendarDetailResult == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(updateCalendarDetailResult);
        }
    }

    /**
     * Sends the workId, the work info and the disc label settings; all three must be present in
     * params.
     */
    private void updateDisclabelDetail(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();

        JSONObject jsonParams = new JSONObject(message);
        JSONObject jsonInfos = jsonParams.getJSONObject("params");

        String workId = jsonInfos.getString("workId");
        JSONObject disclabelSettings = jsonInfos.getJSONObject("disclabelSettings");
        JSONObject workInfo = jsonInfos.getJSONObject("workInfo");

        String updateDisclabelDetailResult = dataManager.updateDisclabelDetail(workId, workInfo.toString(), disclabelSettings.toString());

        if (updateDisclabelDetailResult == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(updateDisclabelDetailResult);
        }
    }

    /**
     * Raises isDownloadingThemeId before waiting, so the category chain pauses from this request
     * until the reply is sent; the download itself waits for the template key, that is, until no
     * category is downloading.
     */
    private void downloadTemplate(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();
        isDownloadingThemeId = true;

        JSONObject messageJson = new JSONObject(message);
        String themeId = messageJson.getString("themeId");
        EPPLog.d("Theme "+themeId+" is downloading ...");

        waitInitialize("template", () -> {
            String jsonMessage;
            EppDataManager.clearErrorJson();
            jsonMessage = dataManager.downloadTemplate(themeId);

            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            } else {
                callbackContext.success(jsonMessage);
            }

            isDownloadingThemeId = false;
        });
    }

    /**
     * Asks CMSConnect to cancel the template download in progress and returns its result, or the
     * stored error JSON when it gives null.
     */
    private void cancelDownloadTemplate(String message, CallbackContext callbackContext){
        CMSConnect cmsConnect = CMSConnect.getInstance(mActivity);
        String result = cmsConnect.cancelDownloadTemplate();
        if (result == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(result);
        }
    }

    /**
     * Returns the template images for the work's printImgList, or the stored error JSON when the
     * result is null.
     */
    private void getTemplateImages(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String workId = messageJson.getString("workId");
        JSONArray requestedPrintImgListJSON = messageJson.getJSONArray("printImgList");

        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.getTemplateImages(workId, requestedPrintImgListJSON);

        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);

        }else {
            callbackContext.success(jsonMessage);
        }
    }

    private void getSSID(String message, CallbackContext callbackContext) throws JSONException {
        // The web request always takes the path that does not need location permission; the real
        // SSID is read only after a location permission grant arrives through
        // onRequestPermissionResult.
        getNoPermittedSSID(callbackContext);
    }

    /**
     * Reports wifi as true while the supplicant state is connected or obtaining an IP address and
     * Wi-Fi is enabled; the SSID loses its surrounding quotes.
     */
    private void getSSID(CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject();
        messageJson.put("result", "true");
        Context context = cordova.getActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
        if( (detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) && wifiManager.isWifiEnabled())
        {
            messageJson.put("wifi", "true");
            String ssid = wifiInfo.getSSID();// get ssid
            ssid = ssid.replace("\"", "");   // delete " from ssid
            messageJson.put("ssid", ssid);
        } else {
            messageJson.put("wifi", "false");
            messageJson.put("ssid", "");
        }
        callbackContext.success(messageJson.toString());
    }


    //SSIDの取得には位置情報の権限が必要なため、SSIDの代わりに空白を返す
    private void getNoPermittedSSID(CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject();
        messageJson.put("result", "true");
        Context context = cordova.getActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
        if( (detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) && wifiManager.isWifiEnabled())
        {
            messageJson.put("wifi", "true");
            // Three spaces instead of an empty string, so the web side can tell connected without
            // an SSID apart from not connected.
            messageJson.put("ssid", "   ");
        } else {
            messageJson.put("wifi", "false");
            messageJson.put("ssid", "");
        }
        callbackContext.success(messageJson.toString());
    }

    /**
     * isPreview defaults to false and is read only when the key is present.
     */
    private void prepareRendering(String message, CallbackContext callbackContext) throws JSONException {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        String workId = messageJson.getString("workId");
        JSONArray requestedPrintImgListJSON = messageJson.getJSONArray("printImgList");

        boolean isPreview=false;
        if (messageJson.has("isPreview")){
            isPreview=messageJson.optBoolean("isPreview");
        }

        jsonMessage = dataManager.prepareRendering(workId, requestedPrintImgListJSON, isPreview);
        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Ends the rendering session in EppDataManager and returns its result, or the stored error
     * JSON when it is null.
     */
    private void finishRendering(String message, CallbackContext callbackContext) {
        String jsonMessage;
        EppDataManager dataManager = EppDataManager.getInstance();
        jsonMessage = dataManager.finishRendering();
        if (jsonMessage == null) {
            String errorMessage = EppDataManager.getErrorJson();
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    private void getNotice(String message, CallbackContext callbackContext) {
        // Both notice handlers wait for the notice data, so their answers include the refresh
        // started during startup.
        waitInitialize("notice", () -> {
            String jsonMessage;
            jsonMessage = EPPNoticeManager.getNotice();
            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            } else {
                callbackContext.success(jsonMessage);
            }
        });
    }

    private void checkNotice(String message, CallbackContext callbackContext) {
        waitInitialize("notice",()-> {
            String jsonMessage;
            jsonMessage = EPPNoticeManager.checkNotice();
            if (jsonMessage == null) {
                String errorMessage = EppDataManager.getErrorJson();
                callbackContext.error(errorMessage);
            } else {
                callbackContext.success(jsonMessage);
            }
        });
    }

    /**
     * Forwards the event only when stopCollect is exactly "false"; any other value, including an
     * empty one, turns analytics collection off instead.
     */
    private void sendFirebase(String message, CallbackContext callbackContext) throws JSONException {
        if( EppPreferences.getPreferences("stopCollect", cordova.getActivity().getApplicationContext()).equals("false") ){
            sendFirebase(new JSONObject(message));
            callbackContext.success("{}");
        } else {
            FirebaseAnalytics firebaseAnalytics = ((EPPApplication)cordova.getActivity().getApplication()).getmFirebaseAnalytics();
            if( null!=firebaseAnalytics ){
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            }
        }
    }

    /**
     * Stores the printer name and returns true only when it differs from the last one sent.
     * Because the stored value starts empty and an unselected printer is reported as "None", the
     * first call returns true.
     */
    private boolean checkSendSelectPrinter(){
        // 前回送信したプリンター
        String oldPrinter = EppPreferences.getPreferences("latestSendSelectPrinter", mActivity.getApplicationContext());
        // 選択中のプリンター
        String newPrinter = getNameSelectedPrinter();
        if(!oldPrinter.equals(newPrinter)){
            //プリンターが変わっていたら保存して送信対象とする
            EppPreferences.setPreferences("latestSendSelectPrinter", newPrinter, mActivity.getApplicationContext());
            return true;
        }else{
            //プリンタが変わっていなければ何もしない
            return false;
        }
    }

    /**
     * Firebase連携の送信可能かを検査。
     * @return true:送信可能 false:送信不可
     */
    private boolean isEnabledFirebase(){
        // 対象外地域では送信不可
        if (EPPLocale.getInstance().isFirebaseNonTargetArea) {
            EPPLog.i("No Send Firebase. NonTargetArea.");
            return false;
        }
        // 情報収集への同意
        String isEnable = EppPreferences.getPreferences("collectInforByFirebase", cordova.getActivity().getApplicationContext());
        // ユーザ設定での収集停止
        String isOptout = EppPreferences.getPreferences("stopCollect", cordova.getActivity().getApplicationContext());

        if(isEnable.equals("true") && isOptout.equals("false")){
            return true;
        }
        EPPLog.i("No Send Firebase. collectInforByFirebase is false or stopCollect is true.");
        return false;
    }

    /**
     * Sets collection on or off from isEnabledFirebase before every event, then sets the user id
     * and logs either a screen view or a named event; it returns false only without an analytics
     * instance or on a JSON error.
     */
    public boolean sendFirebase(JSONObject obj) {
        try {
            // 送信処理
            Bundle params = new Bundle();
            String type = obj.getString("type");

            FirebaseAnalytics firebaseAnalytics = ((EPPApplication)cordova.getActivity().getApplication()).getmFirebaseAnalytics();
            if(null == firebaseAnalytics){
                return false;
            }

            // 送信不可の場合は収集を無効にする
            if (!isEnabledFirebase()){
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            } else {
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            }
            try {
                // A failure to set the user id is ignored so the event is still logged.
                firebaseAnalytics.setUserId(getCID());
            } catch (Exception e) {}


            if("screen".equals(type)){
                //分析に必要なパラメータ読み取り
                String screenName = obj.optString("screenName", "");
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);

                //選択中のプリンター
                if(checkSendSelectPrinter()){
                    firebaseAnalytics.setUserProperty("SelectedPrinter", getNameSelectedPrinter());
                }

                //Analyticsへ送信
                EPPApplication.getInstance().getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            }else{
                // Copies every key except type and name into the event parameters, but only String
                // and Integer values; other value types are left out.
                Iterator<String> it = obj.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    if ("type".equals(key) || "name".equals(key)) {
                        continue;
                    }
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        params.putString(key, (String)value);
                    }else if (value instanceof Integer) {
                        params.putInt(key, (Integer)value);
                    }
                }
                //選択中のプリンター
                if(checkSendSelectPrinter()){
                    firebaseAnalytics.setUserProperty("SelectedPrinter", getNameSelectedPrinter());
                }

                EPPApplication.getInstance().getmFirebaseAnalytics().logEvent(obj.getString("name"), params);
            }
            return true;
        }catch(JSONException e){
            EPPLog.e("send Firebase JSON Error.", e);
            return false;
        }
    }

    /**
     * An empty or missing selection is reported as "None", which is also what
     * checkSendSelectPrinter compares against.
     */
    private String getNameSelectedPrinter(){
        String selectedPrinter = EppPreferences.getPreferences("SelectedPrinter", mActivity.getApplicationContext());
        if(selectedPrinter == null || selectedPrinter.isEmpty()){
            // プリンター未選択の場合は"None"
            selectedPrinter = "None";
        }
        return selectedPrinter;
    }

    /**
     * Builds a manual URL for the given manualType and opens it with ACTION_VIEW. For the ink
     * page, spaces in the device name become %20 and CR, tab and LF are removed, while the OS
     * version is written as "A" plus the release string, for example "A13".
     */
    private void showManual( String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String manualType = messageJson.getString("manualType");
        Context context = cordova.getActivity();
        String url = null;
        switch (manualType) {
            case "manual_top":
                url = context.getString(R.string.webManualUrl) + "?FNC=EPE&OSV=A&SFV=1.10.5&CTV=CO&CTN=EPE%2FTop.html";
                break;
            case "manual_compatible_models":
                String FNC = messageJson.getString("FNC");
                url = context.getString(R.string.webManualUrl) + "?FNC=" + FNC + "&OSV=A&SFV=1.10.5&CTV=CO";
                break;
            case "manual_load_paper":
                String OSV = messageJson.getString("OSV");
                String DEV_load_paper = messageJson.getString("DEV");
                url = context.getString(R.string.webManualUrl) + "?FNC=EPE_LOADING_PAPER&OSV="+ OSV +"&DEV="+ DEV_load_paper +"&SFV=1.10.5";
                break;
            case "manual_printer_error":
                OSV = messageJson.getString("OSV");
                DEV_load_paper = messageJson.getString("DEV");
                String PDR = messageJson.getString("RES");
                String ERR = messageJson.getString("ERR");
                url = context.getString(R.string.webManualPrinterPageUrl) + "?FNC=EPPE_MANUAL&CHA=ERR&OSV="+ OSV +"&DEV="+ DEV_load_paper +"&RES="+ PDR +"&CNM_SEP=0&OSV="+ OSV +"&DEV="+ DEV_load_paper +"&SFV=1.10.5&CTV=CO&PDR="+ PDR +"&ERR="+ ERR;
                break;
            case "manual_ink_printer":
                String dataDeviceName = messageJson.getString("dataDeviceName");
                String dataResTs = messageJson.getString("dataResTs");
                dataDeviceName = dataDeviceName.replace(" ", "%20");
                dataDeviceName = dataDeviceName.replace("\r", "");
                dataDeviceName = dataDeviceName.replace("\t", "");
                dataDeviceName = dataDeviceName.replace("\n", "");
                StringBuilder buf = new StringBuilder("A");
                buf.append( Build.VERSION.RELEASE );
                String OSVersion = buf.toString();
                String resid = formatTypeToString(dataResTs);
                String hriid = messageJson.getString("dataHri");
                url = "https://redirect.example/rd.cgi?FNC=_EID_PDR&CHA=EPPE&OSV=" + OSVersion + "&DEV=" + dataDeviceName +
                        "&RES=" + dataResTs + "&CNM_SEP=0&mdl=" + dataDeviceName + "&low=0&out=0&ac=0&srcmdl=f&resid=" + resid + "&hriid=" + hriid;
                break;
            case "manual_multi_tray":
                String OSV_multi_tray = messageJson.getString("OSV");
                String DEV_multi_tray = messageJson.getString("DEV");
                String PDR_multi_tray = messageJson.getString("RES");
                url = context.getString(R.string.webManualPrinterPageUrl)+ "?FNC=EPPE_MANUAL&CHA=TRAY&OSV="+ OSV_multi_tray +"&DEV="+ DEV_multi_tray +"&RES="+ PDR_multi_tray +"&CNM_SEP=0&OSV="+ OSV_multi_tray +"&DEV="+ DEV_multi_tray +"&SFV=1.10.5&CTV=CO";
                break;
            case "manual_add_printer":
                url = context.getString(R.string.webManualUrl)+ "?FNC=EPE_NWSETUP&OSV=A&SFV=1.10.5&CTV=CO";
                break;
            case "privacy_policy":
                // 中国のみURLを変える
                url = "https://account.example#policy";
                if (EPPLocale.getInstance().AREA.equals("CN")) {
                    url = "https://privacy-cn.example/about/secrecy/index.html";
                }
                break;
            case "delete_google_account":
                buf = new StringBuilder("A");
                buf.append( Build.VERSION.RELEASE );
                OSVersion = buf.toString();
                url = context.getString(R.string.webManualPrinterPageUrl) + "?FNC=WD_LINK&CHA=EPPE&OSV=" + OSVersion;
                break;
            default:
                break;
        }

        EPPLog.d("EPPDesktop. showManual="+url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        cordova.getActivity().startActivity(intent);

        callbackContext.success("{}");
    }

    /**
     * Maps a region code to a name, with anything unknown giving "Other": "3" becomes "US", while
     * "9" becomes "Other".
     */
    public String formatTypeToString(String type) {
        String resid = "Other";
        if (type.equals("1")) {
            resid = "JP";
        }
        if (type.equals("2")) {
            resid = "KR";
        }
        if (type.equals("3")) {
            resid = "US";
        }
        if (type.equals("7")) {
            resid = "CN";
        }
        if (type.equals("8")) {
            resid = "TW";
        }
        if (type.equals("A")) {
            resid = "BR";
        }
        if (type.equals("B")) {
            resid = "CA";
        }
        return resid;
    }

    /**
     * debug and trace both go to the debug log; an unknown level writes nothing but still answers
     * success.
     */
    private void log(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String level = messageJson.getString("level");
        String value = messageJson.optString("message", "");

        switch (level){
            case "info":
                EPPLog.i("[UI] " + value);
                break;
            case "debug":
            case "trace":
                EPPLog.d("[UI] " + value);
                break;
            case "error":
                EPPLog.e("[UI] " + value);
                break;
            default:
        }
        callbackContext.success("{}");
    }

    /**
     * The text is read from params.data.message; malformed input shows no alert and is still
     * answered with success.
     */
    private void showMessageAlert( String message, CallbackContext callbackContext) {
        String value;
        try {
            value = new JSONObject(message).getJSONObject("params").getJSONObject("data").getString("message");

            cordova.getActivity().runOnUiThread(()-> {
                try{
                    FragmentManager manager = mActivity.getFragmentManager();
                    EPPAlertDialogFragment alertFragment = EPPAlertDialogFragment.newInstance(value);
                    alertFragment.show(manager, "alertdialog");
                } catch (IllegalStateException e) {
                    EPPLog.e("dialogFragment show error.", e);
                }

            });
            callbackContext.success("{}");
        } catch (JSONException ae) {
            callbackContext.success("{}");
        }
        return;
    }

    /**
     * The callback goes to the dialog fragment, which answers when a button is pressed. A buttons
     * array with fewer than two entries throws JSONException, which is answered with "{}", as is a
     * failure to show the fragment.
     */
    private void showConfirmStandardDialog( String message, CallbackContext callbackContext) {
        JSONObject messageJson;
        String value;
        String[] buttons = new String[2];
        try {
            messageJson = new JSONObject(message).getJSONObject("params").getJSONObject("data");
            value = messageJson.getString("message");
            JSONArray button = messageJson.getJSONArray("buttons");
            buttons[0] = button.get(0).toString();
            buttons[1] = button.get(1).toString();

            cordova.getActivity().runOnUiThread(()-> {
                try{
                    FragmentManager manager = mActivity.getFragmentManager();
                    EPPAlertDialogFragment alertFragment = EPPAlertDialogFragment.newInstanceForConfirm(value, buttons, callbackContext);
                    alertFragment.show(manager, "alertdialog");
                } catch (IllegalStateException e) {
                    EPPLog.e("dialogFragment show error.", e);
                    callbackContext.success("{}");
                }
            });
            return;
        } catch (JSONException ae) {
            callbackContext.success("{}");
        }
    }

    /**
     * Stores {"capability": text, "locale": current locale} in the printer directory as
     * <printerId>capability.json; the locale lets getCachedCapability treat a cache written under
     * another locale as a miss.
     */
    private void cacheCapability(String message, CallbackContext callbackContext) {
        try{
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");
            String capability = params.getString("capability");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("capability",capability);

            //Locale情報も記録
            EPPLocale eppLocale = EPPLocale.getInstance();
            jsonObj.put("locale", eppLocale.locale);

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            // resolvePrinterFile throws JSONException for names that resolve outside the printer
            // directory, so the outer catch answers "{}" as an error.
            File capabilityjsonFile = resolvePrinterFile(directory, printerId + "capability.json");
            try{
                FileOutputStream fos = new FileOutputStream(capabilityjsonFile);
                fos.write(jsonObj.toString().getBytes());
                fos.close();
                callbackContext.success("{}");
            } catch(Exception e){
                e.printStackTrace();
                callbackContext.error(EppDataManager.getErrorJson());
            }
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Answers result "false" when the file is missing, has no capability, or was written for a
     * different locale; otherwise it parses the stored capability text back into an object under
     * capability.
     */
    private void getCachedCapability(String message,CallbackContext callbackContext) {
        try{
            JSONObject jsonObj = new JSONObject();
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            File capabilityjsonFile = resolvePrinterFile(directory, printerId + "capability.json");
            try {
                if (capabilityjsonFile.exists() == false) {
                    jsonObj.put("result", "false");
                } else {
                    String jsonStr = dataManager.readFile(capabilityjsonFile);
                    JSONObject fileJson = new JSONObject(jsonStr);
                    Object capabilityObj = fileJson.opt("capability");
                    String capabilityStr = null;
                    if (capabilityObj != null) {
                        capabilityStr= capabilityObj.toString();
                    }

                    Object localeObj = fileJson.opt("locale");
                    String language = null;
                    if (localeObj != null) {
                        language = localeObj.toString();
                    }

                    EPPLocale eppLocale = EPPLocale.getInstance();
                    if (capabilityStr == null || !eppLocale.locale.equals(language)) {
                        //キャッシュが無い
                        jsonObj.put("result", "false");
                    } else {
                        //キャッシュがある
                        JSONObject capabilityJson = new JSONObject(capabilityStr);
                        jsonObj.put("capability", capabilityJson);
                        jsonObj.put("result", "true");
                    }
                }
                callbackContext.success(jsonObj.toString());
            } catch(Exception e){
                e.printStackTrace();
                callbackContext.error(EppDataManager.getErrorJson());
            }
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Deleting a cache file that does not exist still answers success with an empty object.
     */
    private void removeCachedCapability(String message, CallbackContext callbackContext) {
        try{
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");
            JSONObject jsonObj = new JSONObject();

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            File capabilityjsonFile = resolvePrinterFile(directory, printerId + "capability.json");
            if(capabilityjsonFile.exists()){
                capabilityjsonFile.delete();
            }
            callbackContext.success(jsonObj.toString());
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Stores the availableSetting string unchanged in <printerId>.json, next to the capability
     * cache in the same directory.
     */
    private void cacheAvailableSettingList(String message,CallbackContext callbackContext) {
        try{
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");
            String availableSetting = params.getString("availableSetting");

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            File availableSettingjsonFile = resolvePrinterFile(directory, printerId + ".json");
            try{
                FileOutputStream fos = new FileOutputStream(availableSettingjsonFile);
                fos.write(availableSetting.getBytes());
                fos.close();
                callbackContext.success("{}");
            } catch(Exception e){
                e.printStackTrace();
                callbackContext.error(EppDataManager.getErrorJson());
            }
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Lines are joined without separators before parsing, which works for JSON but would merge
     * text split across lines.
     */
    private void getCachedAvailableSettingList(String message,CallbackContext callbackContext) {
        try{
            JSONObject jsonObj = new JSONObject();
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            File availableSettingjsonFile = resolvePrinterFile(directory, printerId + ".json");
            try{
                if(availableSettingjsonFile.exists() == false){
                    jsonObj.put("result", "false");
                }else {
                    StringBuilder sb = new StringBuilder();
                    try (FileInputStream fis = new FileInputStream(availableSettingjsonFile);
                         BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    jsonObj.put("availableSetting", new JSONObject(sb.toString()));
                    jsonObj.put("result", "true");
                }
                callbackContext.success(jsonObj.toString());
            } catch(Exception e){
                e.printStackTrace();
                callbackContext.error(EppDataManager.getErrorJson());
            }
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    private void removeCachedAvailableSettingList(String message, CallbackContext callbackContext) {
        try{
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");
            JSONObject jsonObj = new JSONObject();

            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();
            File availableSettingjsonFile = resolvePrinterFile(directory, printerId + ".json");
            if(availableSettingjsonFile.exists()){
                availableSettingjsonFile.delete();
            }
            callbackContext.success(jsonObj.toString());
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Removes both cache files for the printer; each one is deleted only if present, and the reply
     * is success either way.
     */
    private void removeCachedPrintingData(String message, CallbackContext callbackContext) {
        try{
            JSONObject params = new JSONObject(message);
            String printerId = params.getString("printerId");
            JSONObject jsonObj = new JSONObject();

            // capability, availableSetting 両方のキャッシュを削除する
            EppDataManager dataManager = EppDataManager.getInstance();
            File directory = dataManager.getPrinterDirectory();

            File availableSettingjsonFile = resolvePrinterFile(directory, printerId + ".json");
            File capabilityjsonFile = resolvePrinterFile(directory, printerId + "capability.json");

            // capability削除
            if(capabilityjsonFile.exists()){
                capabilityjsonFile.delete();
            }

            // availableSetting削除
            if(availableSettingjsonFile.exists()){
                availableSettingjsonFile.delete();
            }

            callbackContext.success(jsonObj.toString());
        } catch( JSONException e ){
            callbackContext.error("{}");
        }
    }

    /**
     * Accepts a name only if its canonical path lies under the directory's canonical path plus a
     * separator. A printerId such as "../x" resolves outside it and throws JSONException, as does
     * an IOException during resolution.
     */
    private File resolvePrinterFile(File directory, String name) throws JSONException {
        File file = new File(directory, name);
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new JSONException("Invalid printerId");
            }
        } catch (IOException e) {
            throw new JSONException("Invalid printerId");
        }
        return file;
    }

    private void logoutCloudService(String message, CallbackContext callbackContext){
        // Runs on the thread pool; CloudConnect receives openLogoutUrl as its way of opening the
        // logout page, and the tab's result later reaches continueLogout through onActivityResult.
        cordova.getThreadPool().execute(() -> {
            boolean resutl = CloudConnect.getInstance().logoutCloudService(EPPDesktop.this::openLogoutUrl);
            if(resutl){
                callbackContext.success("{}");
            }else{
                callbackContext.error(EppDataManager.getErrorJson());
            }
        });
    }

    /**
     * Opens the URL in a custom tab, pinned to the browser package CloudConnect picks when it
     * finds one; the result comes back under the logout request code, and any exception is logged.
     */
    private void openLogoutUrl(String url){
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setData(Uri.parse(url));
            String packageName = CloudConnect.getBrowserPackage(mActivity);
            if (packageName != null) {
                customTabsIntent.intent.setPackage(packageName);
            }
            cordova.startActivityForResult(EPPDesktop.this, customTabsIntent.intent, REQUEST_CODE_CHROME_CUSTOM_TAB_LOGOUT);
        } catch (Exception e) {
            EPPLog.e("showLogoutUrl error. ", e);
        }
    }

    /**
     * An empty service id is answered with "{}" at once. Otherwise the lookup runs on the thread
     * pool, and any reply text containing "errorCode" is sent as an error.
     */
    private  void getUserId(String message, CallbackContext callbackContext){

        try {
            JSONObject params = new JSONObject(message);        //メッセージの解析
            final String service = params.getString("service");//JSONパースしサービスIDを取得

            if(service.equals("")){                             //サービスIDなし時
                callbackContext.success("{}");
                return;
            }
            //サービスIDあり時---------------------------------
            cordova.getThreadPool().execute(() -> {
                //ユーザIDの取得、その結果をCallbackのPluginResultに設定して呼び出し元へ返す
                String jsonStr = CloudConnect.getInstance().getUserId(service);
                if(!jsonStr.contains("\"errorCode\"")){//エラーを含んでいなければ正常終了
                    callbackContext.success(jsonStr);  //JSONのユーザIDを設定
                }else{
                    callbackContext.error(jsonStr);    //JSONのエラーを設定
                }
            });
        }catch (JSONException e){//エラーを投げずに固定の{}を返す
            EPPLog.e("getUserId error. ", e);
            callbackContext.success("{}");
        }
    }

    /**
     * A null or empty service list is reported as an error carrying the stored error JSON.
     */
    private void getCloudServiceList(String message, CallbackContext callbackContext){
        cordova.getThreadPool().execute(() -> {
            List list = CloudConnect.getInstance().getServiceList();
            if(list==null || list.size()<=0) {
                callbackContext.error(EppDataManager.getErrorJson());
            }else {
                callbackContext.success(list.toString());
            }
        });
    }

    private String getUnextepectedErrorJson(){
        return "{ \"errorCode\" : \"10010000\", \"errorMessage\" : \"Unexepected Error\" }";
    }

    /**
     * Deletes the whole temp directory through recursiveDeleteFile.
     */
    private void removeTempDirectory(Activity activity) {
        EppDataManager dataManager = EppDataManager.getInstance();
        File workDirectory = dataManager.getTempDirectory();
        recursiveDeleteFile(workDirectory);
    }

    /**
     * Plain files and folders with work-info.json are kept; every other subfolder is deleted with
     * its contents.
     */
    private void removeWorkInfoDirectory(Activity activity){
        EppDataManager dataManager = EppDataManager.getInstance();
        File fileDirectory = dataManager.getWorkDirectory();   // ワークディレクトリ
        File workDirectorys[] = fileDirectory.listFiles();  // ワークディレクトリのフォルダーの一覧を取得
        if(null != workDirectorys) {
            for (int i = 0; i < workDirectorys.length; i++) {
                if ((false == workDirectorys[i].isDirectory()) || (new File(workDirectorys[i], "/work-info.json").exists())) {
                    continue;
                } else {
                    // work-info.jsonの無いフォルダーを削除
                    recursiveDeleteFile(workDirectorys[i]);
                }
            }
        }
    }

    /**
     * Children are deleted before their parent, because File.delete cannot remove a directory that
     * still has entries; a null or missing target is skipped.
     */
    private void recursiveDeleteFile(File target) {
        if(null != target && target.exists()) {
            if (target.isDirectory()) {
                File[] childFiles = target.listFiles();
                if (null != childFiles) {
                    for (File child : childFiles) {
                        recursiveDeleteFile(child);
                    }
                }
            }
            target.delete();
        }
    }

    /** CPIS / PPS Cooperation */
    private void initializeCPISCooparate() {
        EPPLog.d("initializeCPISCooparate start");
        Intent intent = mActivity.getIntent();

        String intent_action = intent.getAction();
        if ( Intent.ACTION_SEND.equals(intent_action) ) {

            Uri intent_url = intent.getData();
            if (intent_url != null) {
                String scheme = intent_url.getScheme();
                mRequiredVersion = intent_url.getQueryParameter(URL_VERSION);

                if(mRequiredVersion == null)
                    mRequiredVersion = "0";

                if (scheme.contains("canonijeppeditor")) {
                    isInvokeFromCPIS = true;
                }
            }
        }
        EPPLog.d("initializeCPISCooparate. isInvokeFromCPIS="+isInvokeFromCPIS);
    }

    @Override
    public void onNewIntent(Intent intent) {
        EPPLog.d("onNewIntent start");

        String intent_action = intent.getAction();
        if ( Intent.ACTION_SEND.equals(intent_action) ) {

            Uri intent_url = intent.getData();
            if (intent_url != null) {
                String scheme = intent_url.getScheme();
                mRequiredVersion = intent_url.getQueryParameter(URL_VERSION);

                if(mRequiredVersion == null)
                    mRequiredVersion = "0";

                if (scheme.contains("canonijeppeditor")) {
                    EPPLog.d("onNewIntent from CPIS");
                    initPrinterOfCPISCooperate();
                }
            }
        }
    }

    /***** CPIS / PPS Cooperation                 *****/
    private void initializeSharingPrinter(String message, CallbackContext callbackContext) {
        if (isInvokeFromCPIS) {
            initPrinterOfCPISCooperate();
        } else {
            initPrinterOfCPISCooperateWithoutUpdateCheck();
        }
        callbackContext.success("{}");
    }

    private void needsAddSharingPrinter(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject();
        messageJson.put("isNeedAddSharingPrinter", isNeedAddSharingPrinter());
        // isInitializing is always false, because the printer work above finishes before the reply
        // is sent.
        messageJson.put("isInitializing", false);
        callbackContext.success(messageJson.toString());
    }

    private void waitInitializeSharingPrinter(String message, CallbackContext callbackContext) {
        // Answers at once, because initializeSharingPrinter has already finished its work before
        // replying.
        callbackContext.success("{}");
    }

    /**
     * When a newer version is required, a version-up alert is shown instead of adding the printer.
     */
    private void initPrinterOfCPISCooperate() {
        if (isNeedUpdate()) {
            final String message = mActivity.getResources().getString(R.string.OriginalStringIds_STR_0817);
            cordova.getActivity().runOnUiThread(()-> {
                try {
                    FragmentManager manager = mActivity.getFragmentManager();
                    EPPAlertDialogFragment alertFragment = EPPAlertDialogFragment.newInstanceForVersionUp(message);
                    alertFragment.show(manager, "alertdialog");
                } catch (IllegalStateException e) {
                    EPPLog.e("dialogFragment show error.", e);
                }
            });
        } else {
            if (isNeedAddSharingPrinter()) {
                addSharingPrinter();
            }
        }
    }

    private void initPrinterOfCPISCooperateWithoutUpdateCheck() {
        if (isNeedAddSharingPrinter()) {
            addSharingPrinter();
        }
    }

    /**
     * 共有されたプリンタを追加する必要があるかを判定する。
     * 非対応機種、登録済みプリンタが10台以上、同じMACアドレスのプリンタが登録済みの場合は追加しない。
     * @return 追加が必要な場合true
     */
    private boolean isNeedAddSharingPrinter() {
        // mData is kept in a field because addSharingPrinter checks it again before building the
        // printer.
        mData = IjPrinterCapabilityData.loadDataFrom(mActivity);
        if (mData != null) {
            String androidId = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            DeliveryPrinterInfo info;
            try {
                // The shared data is decoded with this device's ANDROID_ID, and the decoded info
                // is kept in mInfo for addSharingPrinter; any decoding exception means no printer
                // is added.
                info = new DeliveryPrinterInfo()
                        .setDencodeParms(mData.data, mData.parms, "jp.co.fenrovex.bsd.ad.pixmaprint", androidId)
                        .excecuteDecode();
                mInfo = info;
            } catch (Exception e) {
                return false;
            }

            // Whitespace is stripped from the model name so it matches the keys of the
            // unsupported-model map, for example "PRO-1 series" becomes "PRO-1series".
            String NameForNoSupport = Util.parseDeviceId(info.mDeviceId, "MDL").replace(" ", "").replace("\r", "").replace("\t", "").replace("\n", "");
            if (getNoSupportPrinter(NameForNoSupport)) {
                return false;
            }
            PrinterManager printMngr;
            try {
                printMngr = new PrinterManager(mActivity);
                List<Printer> allPrinters = printMngr.getAllPrinters();
                if (allPrinters.size() >= 10) {
                    return false;
                }
                for (Printer printer : allPrinters) {
                    if (printer.getMacAddress().equals(mInfo.mMacAddress)) {
                        return false;
                    }
                }
            } catch (IllegalStateException ie) {
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a printer from mInfo, lets the factory choose the concrete type, applies the defaults
     * and saves it; when it is the only registered printer it also becomes the selected one. CS
     * printers get category 1 and the scanner type, while the rest are treated as LF printers with
     * category 3.
     */
    private void addSharingPrinter() {
        EPPLog.d("EPPDesktop. addSharingPrinter start");
        if (mData != null) {
            IjPrinter printer = new IjPrinter();
            printer.setDeviceId(mInfo.mDeviceId);
            printer.setModelName(Util.parseDeviceId(mInfo.mDeviceId, "MDL"));
            printer.setNickname(mInfo.mNickname);

            printer.setProtocolSearching(mInfo.mProtocolSearching);
            printer.setProtocolGettingStatus(mInfo.mProtocolGettingstatus);
            printer.setProtocolPrinting(mInfo.mProtocolPrinting);
            printer.setProtocolScanning(mInfo.mProtocolScanning);

            printer.setXmlCapPrint(mInfo.mXmlCapPrint);
            printer.setXmlCapDevice(mInfo.mXmlCapDevice);
            printer.setXmlConfPrint(mInfo.mXmlConfPrint);
            printer.setXmlConfDevice(mInfo.mXmlConfDevice);

            IjPrinter resultPrinter = IjPrinterFactory.createIjPrinter(printer);
            if (resultPrinter != null) {
                if (resultPrinter instanceof IjCsPrinter) {// CS機種の共有
                    resultPrinter.setIjDeviceCategory(1);
                    ((IjCsPrinter)resultPrinter).setMacAddress(mInfo.mMacAddress);
                    ((IjCsPrinter)resultPrinter).setScannerType(mInfo.mScanType);
                    ((IjCsPrinter)resultPrinter).applyDefaultDeviceSettings();
                    ((IjCsPrinter)resultPrinter).applyDefaultFunctionSettings();
                    PrinterManager printerManager = new PrinterManager(mActivity);
                    printerManager.savePrinter((IjCsPrinter)resultPrinter);
                    if (printerManager.getNumAllPrinters() == 1) {
                        // add selected printer if only registered printer
                        printerManager.setSelectedPrinter((IjCsPrinter)resultPrinter);
                    }
                } else {// LF機種の共有
                    resultPrinter.setIjDeviceCategory(3);
                    ((IjLfPrinter)resultPrinter).setMacAddress(mInfo.mMacAddress);
                    ((IjLfPrinter)resultPrinter).applyDefaultDeviceSettings();
                    ((IjLfPrinter)resultPrinter).applyDefaultFunctionSettings();
                    PrinterManager printerManager = new PrinterManager(mActivity);
                    printerManager.savePrinter((IjLfPrinter)resultPrinter);

                    if (printerManager.getNumAllPrinters() == 1) {
                        // add selected printer if only registered printer
                        printerManager.setSelectedPrinter((IjLfPrinter)resultPrinter);
                    }
                }
            }
        }
    }

    /**
     * Compares versions part by part as integers, a missing part counting as 0. Example: a
     * required 1.11.0 is newer than 1.10.5, so an update is asked for. An empty requirement never
     * asks, and a non-digit character makes parseInt throw.
     */
    private boolean isNeedUpdate() {
        boolean rc = false;
        String currentAppVesion = "1.10.5";

        EPPLog.d("isNeedUpdate. requiredVersion = " + mRequiredVersion);
        EPPLog.d("isNeedUpdate. currentAppVesion = " + currentAppVesion);
        // An empty requirement skips the comparison. The "0" stored for an intent without a
        // version compares 0 with 1 in the first part and yields false.
        if (!mRequiredVersion.isEmpty()) {
            String[] requiredParts = mRequiredVersion.split("\\.");
            String[] currentParts = currentAppVesion.split("\\.");
            for (int i = 0; i < Math.max(requiredParts.length, currentParts.length); i++) {
                int required = i < requiredParts.length ? Integer.parseInt(requiredParts[i]) : 0;
                int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (required != current) {
                    rc = required > current;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Writes the split images under DecodedImages/splitPNGDir in the temp directory and returns
     * them as {"splitImageDataList": [...]}; a null result gets a fixed error JSON.
     */
    private void splitPNG(String message, CallbackContext callbackContext) throws Exception {
        EPPSplitTemplateManager splitTemplateManager = new EPPSplitTemplateManager();
        EppDataManager dataManager = EppDataManager.getInstance();
        File splitPngDirectory = new File(dataManager.getTempDirectory(), splitPNGDirString);
        AssetManager assetManager =this.cordova.getActivity().getResources().getAssets();
        JSONArray result = splitTemplateManager.splitPNG(message, assetManager, splitPngDirectory);
        if (result != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("splitImageDataList", result);
            callbackContext.success(jsonObject.toString());
        } else {
            String errorMessage = "{ \"errorCode\" : \"10080001\", \"errorMessage\" : \"splitPNG Error\" }";
            callbackContext.error(errorMessage);
        }
    }

    /**
     * maxCount defaults to 1 and target to an empty string; like the picker, the reply stays
     * pending until onActivityResult answers.
     */
    private void showImportDialog(String message, CallbackContext callbackContext) throws JSONException {
        mMaxCount = 1;

        JSONObject messageJson = new JSONObject(message);
        JSONObject params = messageJson.getJSONObject("params");

        if(!params.isNull("maxCount")) {
            mMaxCount = params.getInt("maxCount");
        }

        String fromScreen = params.optString("target", "");

        openWorkStorage(mMaxCount, fromScreen, false);

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        lastCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
    }

    /**
     * Copies selectedWorks into a list and clears stale error JSON before importing, so an error
     * reply comes from this import only.
     */
    private void importWork(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        JSONObject params = messageJson.getJSONObject("params");
        JSONArray selectedWorksArray = params.getJSONArray("selectedWorks");
        boolean saveWork = params.getBoolean("saveWork");
        int length = selectedWorksArray.length();
        ArrayList<String> selectedWorks = new ArrayList<String>(length);
        for(int i = 0;i < length; i++) {
            selectedWorks.add(selectedWorksArray.getString(i));
        }

        String jsonMessage;
        EppDataManager.clearErrorJson();
        jsonMessage = dataManager.importWork(selectedWorks, saveWork);

        if (jsonMessage == null) {
            callbackContext.error(EppDataManager.getErrorJson());
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Opens the storage screen in export mode with a max count of 0 and leaves the reply pending
     * for onActivityResult.
     */
    private void showExportDialog(String message, CallbackContext callbackContext) {
        mMaxCount = 0;

        openWorkStorage(mMaxCount, "", true);

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        lastCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
    }

    private void exportWork(String message, CallbackContext callbackContext) {
        // Replies with an empty object without doing anything else.
        callbackContext.success("{}");
    }

    /**
     * Import and export share one request code, so onActivityResult answers both in the same way.
     */
    private void openWorkStorage(int maxCount,String target,boolean isExport)
    {
        Intent intent = new Intent(cordova.getActivity(), ImagePickerActivity.class);
        if(isExport)
            intent.putExtra("functionType", FUNCTION_TYPE_WORK_STORAGE_EXPORT);
        else
            intent.putExtra("functionType", FUNCTION_TYPE_WORK_STORAGE_IMPORT);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("target", target);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_WORK_STORAGE);
    }

    /**
     * Clears stale errors, then asks whether the work needs converting; a null result becomes the
     * stored error JSON.
     */
    private void needsConvertWork(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        String workId = messageJson.getString("workId");
        String jsonMessage;
        EppDataManager.clearErrorJson();
        jsonMessage = dataManager.needsConvertWork(workId);

        if (jsonMessage == null) {
            callbackContext.error(EppDataManager.getErrorJson());
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * workData is passed on as the original string, and the workId is read from inside it.
     */
    private void finishConvertWork(String message, CallbackContext callbackContext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        String workData = messageJson.getString("workData");

        JSONObject workDataJson = new JSONObject(workData);
        String workId = workDataJson.getString("workId");
        boolean isSaveWork = messageJson.getBoolean("saveWork");

        String jsonMessage;
        EppDataManager.clearErrorJson();
        jsonMessage = dataManager.finishConvertWork(workId, workData, isSaveWork);

        if (jsonMessage == null) {
            callbackContext.error(EppDataManager.getErrorJson());
        } else {
            callbackContext.success(jsonMessage);
        }
    }

    /**
     * Looks up the default font size for the paper size and orientation, with stale errors cleared
     * first.
     */
    private void getDefaultFontSize(String message, CallbackContext callbackcontext) throws JSONException {
        EppDataManager dataManager = EppDataManager.getInstance();
        JSONObject messageJson = new JSONObject(message);
        String paperSize = messageJson.getString("paperSize");
        String paperOrientation= messageJson.getString("paperOrientation");

        String properties;
        EppDataManager.clearErrorJson();
        properties = dataManager.getDefaultFontSize(paperSize, paperOrientation);

        if (properties == null) {
            callbackcontext.error(EppDataManager.getErrorJson());
        } else {
            callbackcontext.success(properties);
        }
    }

    private void getHiddenInfo(String message, CallbackContext callbackContext) throws JSONException {
        EPPLog.d("EPPDesktop getHiddenInfo");

        EppDataManager dataManager = EppDataManager.getInstance();
        String properties = dataManager.getHiddenInfo();

        callbackContext.success(properties);
    }

    /**
     * Only flags that convertWindowFlag recognises are applied, on the UI thread. The reply is
     * sent before the flag is actually set, and unknown flags or actions are answered with an
     * error result.
     */
    private void addClearAndroidWindowFlag(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        String action = messageJson.getString("action");
        int flag = convertWindowFlag(messageJson.getString("flag"));

        if(flag != 0){
            if("add".equals(action)){
                cordova.getActivity().runOnUiThread(() -> cordova.getActivity().getWindow().addFlags(flag));
                callbackContext.success("{\"RESULT\":\"ADD\"}");
            } else if("clear".equals(action)){
                cordova.getActivity().runOnUiThread(() -> cordova.getActivity().getWindow().clearFlags(flag));
                callbackContext.success("{\"RESULT\":\"CLEAR\"}");
            } else {
                //未対応のaction
                callbackContext.error("{\"RESULT\":\"NOACT\"}");
            }
        } else {
            //FLAGをPluginから特定ができない
            callbackContext.error("{\"RESULT\":\"NOFLAG\"}");
        }
    }

    /**
     * Only FLAG_KEEP_SCREEN_ON is recognised; any other name returns 0, which the caller treats as
     * unknown.
     */
    public static int convertWindowFlag(String windowFlag) {
        if ("FLAG_KEEP_SCREEN_ON".equals(windowFlag)) {
            return WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            return 0;
        }
    }

    /**
     * The rating dialog flow starts only when the helper allows it for this version's first print
     * and the device is online.
     */
    private void showRatingDialog(String message,CallbackContext callbackContext) {
        StoreRatingDialogHelper ratingDialogHelper = StoreRatingDialogHelper.getInstance(cordova.getActivity());
        // プラグインをセットする
        ratingDialogHelper.setEPPDesktopPlugin(this);
        // ネットワーク接続状態確認
        boolean isReachable = checkNetworkConnect();
        boolean isShowFlag = ratingDialogHelper.isShowByCheckFirstPrintOfEachVersion();
        EPPLog.d("isShowFlag:" + isShowFlag + " isReachable:" + isReachable);
        if(isShowFlag && isReachable) {
            ratingDialogHelper.getVerMngJsonInfoAsyncAndShowRatingDialog();
        }
    }

    /**
     * parseBoolean(null) is false, so any model missing from the map counts as supported.
     */
    public boolean getNoSupportPrinter(String printerType) {
        String jsonMessage = eppNoSupportPrinterMap.get(printerType);
        boolean isNoSupport = Boolean.parseBoolean(jsonMessage);
        return isNoSupport;
    }

    /**
     * A duration of 0 or less becomes 300 ms. The pattern {0, param} starts at once and vibrates
     * for param milliseconds, and a repeat of -1 means it plays once.
     */
    private void vibratePhone(String message, CallbackContext callbackContext) throws JSONException {
        JSONObject messageJson = new JSONObject(message);
        int param = messageJson.getInt("duration");//フロントからの時間(ms)

        if(param <=0){
            param = 300;//0以下の不正値
        }
        final Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        long pattern[] = {0, param};
        int repeat = -1;
        EPPLog.i("vibrate phone : param - " + param);
        vibrator.vibrate(pattern, repeat);
    }


    /**
     * Each collage handler passes the message fields straight to a static EppDataManager call and
     * maps a true or non-null result to success, with "{}" as the error payload otherwise.
     */
    private void setCollageType(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);
        if (EppDataManager.setCollageType(message.getInt("collageType"))) {
            callbackContext.success("{}");
        } else {
            callbackContext.error("{}");
        }
    }

    private void initializeCollagePrint(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);
        if (EppDataManager.initializeCollagePrint(message.getBoolean("landscape"), message.getInt("printWidth"), message.getInt("printHeight"))) {
            callbackContext.success("{}");
        } else {
            callbackContext.error("{}");
        }
    }

    private void getImageNumOnOnePrint(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);
        JSONObject retJson = new JSONObject();
        JSONArray imgNums = EppDataManager.getImageNumOnOnePrint(message.getInt("imgNum"));
        if (imgNums != null) {
            retJson.put("imgNums", imgNums);
            callbackContext.success(retJson.toString());
        } else {
            callbackContext.error("{}");
        }
    }

    private void addCollageImage(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);
        if (EppDataManager.addCollageImage(message.getInt("imgId"), message.getInt("imgWidth"), message.getInt("imgHeight"), message.getInt("exifOrientation"))) {
            callbackContext.success("{}");
        } else {
            callbackContext.error("{}");
        }
    }

    private void calculateCollageLayoutWithCheckResult(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);
        if (EppDataManager.calculateCollageLayoutWithCheckResult(message.getInt("retryCnt"), message.getInt("activePageIndex"), message.getInt("IsLayOutTwenty"), message.getBoolean("Islandscape"))) {
            callbackContext.success("{}");
        } else {
            callbackContext.error("{}");
        }
    }

    private void getCollageLayout(String rawmessage, CallbackContext callbackContext) throws JSONException {
        JSONObject message = new JSONObject(rawmessage);

        // Returns the layout object for one image id, or an error when EppDataManager has none.
        JSONObject retJson = EppDataManager.getCollageLayout(message.getInt("imgId"));
        if (retJson != null) {
            callbackContext.success(retJson.toString());
        } else {
            callbackContext.error("{}");
        }
    }

    private void resetCollageCounter(String rawmessage, CallbackContext callbackContext) {
        // Resets the collage counter and always answers success.
        EppDataManager.resetCollageCounter();
        callbackContext.success("{}");
    }

    /**
     * Opens the URL and reads the whole body as UTF-8 before parsing, blocking the calling thread;
     * the stream is closed in the finally block even when parsing fails.
     */
    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }

    /**
     * Reads one character at a time until end of stream; the BufferedReader passed in by
     * readJsonFromUrl keeps this from reaching the network stream for every character.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
}
