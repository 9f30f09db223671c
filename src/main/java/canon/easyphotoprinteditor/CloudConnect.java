/*
 * Connects the app to a cloud storage service through the LibCCS library. It lists the available
 * services, signs the user in and out, lists folders and files, and downloads content into the app
 * cache. The library reports results through callbacks. Nearly every public method waits on a
 * CountDownLatch until the callback has stored its result in a member field, and then returns that
 * field, so these methods block the calling thread. Sign-in pages, file pickers and logout pages
 * open in a Custom Tab or a browser. The browser package chosen for them is kept in a static field
 * and shared by all callers for the life of the process.
 */
package canon.easyphotoprinteditor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import jp.co.fenrovex.libccs.LibCCS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A callback hands its result back to the waiting method through the fields below. Calls that
 * share a field must not overlap, and the synchronized methods are what keep their calls apart.
 */
public class CloudConnect {
    private final Context mContext;
    /**
     * Set only by the callbacks in initialize and cleared by resetInitialize. It is the sole test
     * in isConnectable, which gates the service-list, authorize and picker calls.
     */
    private boolean isInitialized;
    final String CLIENT_TYPE = "AEEPplusDtMMa000_2";
    /**
     * Null means the list has not been fetched yet. An empty list means the last fetch ended in a
     * library error. Otherwise it holds the supported service JSONObjects, which
     * getServiceListForWorkdata casts back to JSONObject.
     */
    private List mServiceListResult = null;
    private String mDownloadPath;
    /**
     * Created in initialize, so getCloudContent must not be given a content ID longer than 64
     * characters before initialize has run. It maps "contentId_revision" to a random file name and
     * keeps the 100 most recent entries.
     */
    private LruCache<String, String> downloadImagePathCache;

    interface LogoutIntentInterface {
        void showLogoutUrl(String url);
    }

    public enum CloudConnectAuthorizeServiceResult {
        CloudConnectAuthorizeRequired,
        CloudConnectAlreadyAuthorized,
        CloudConnectAuthorizeError
    }

    /**
     * Written inside the authorize callbacks and read by authorizeCloudService after its latch is
     * released.
     */
    private CloudConnectAuthorizeServiceResult mCloudConnectAuthorizeServiceResult;
    final String redirectURL = "canonijeppeditor://authcompleted";
    /**
     * Starts true for each logout run. A logout error callback whose code is 1000 or higher sets
     * it false, and the service loop then stops.
     */
    private boolean mLogoutResult;
    /**
     * Holds one count for each logout URL. continueLogout and cancelLogout count it down, and
     * logoutCloudService waits on it.
     */
    private CountDownLatch mLgoutLatch;
    /**
     * Logout pages still to be shown. showLogoutUrl takes them from the front, and cancelLogout
     * sets the list to null so that later continueLogout calls do nothing.
     */
    private List<String> mLogoutUrlList;
    private LogoutIntentInterface mLogoutIntentInterface;
    /**
     * The activity whose UI thread opens the sign-in page. It is kept between the authorize call
     * and its callback, and clearLoginActivity drops it.
     */
    private Activity mShowLoginActivity;
    private String urlPickerFile = null;
    private String mGetUserIdResult = null;
    private Map mImageList = null;

    /*
     * Only LIBCCS_ERROR_PICKER_URL_NULL is notified as a specific error to let user know,
     * it could be a user operation problem.
     */
    private static final int ERROR_CODE_OPEN_PICKER_URL = 40030000;
    /**
     * Sent by notifyErrorCode when the library reports LIBCCS_ERROR_PICKER_URL_NULL from
     * getFilePicker.
     */
    private static final int ERROR_CODE_PICK_URL_NULL = 10221006;
    /**
     * A library error code compared against ErrorInfo.getErrorCode() in the getFilePicker error
     * callback.
     */
    private static final int LIBCCS_ERROR_PICKER_URL_NULL = 1006;
    //Cloud data type
    public enum CloudDataType {
        CloudDataTypeImage,     // Image
        CloudDataTypeWorkdata,  //Work data
        CloudDataTypePAOnly,    // PA data only
        CloudDataTypeEPPEOnly,  //EPPE Work data only
        CloudDataTypeAll        //All data (folder + image + work data)
    }

    /**
     * The context is used for resources, preferences, the cache directory and local broadcasts.
     * The download cache is not set up here; initialize does that.
     */
    public CloudConnect(Context context) {
        mContext = context;
    }

    /**
     * Returns the instance held by the application object, not a new one, so all callers share the
     * cached service list and the logout state.
     */
    public static CloudConnect getInstance () {
        EPPApplication eppApplication = EPPApplication.getInstance();
        return eppApplication.getCloudConnectInstance();
    }

    private boolean isConnectable() {
        return isInitialized;
    }

    /**
     * Blocks until the library reports success or failure, or until a computed timeout ends.
     * Returns the resulting isInitialized flag, which stays false if the wait times out.
     */
    public boolean initialize() {

        final CountDownLatch latch = new CountDownLatch(1);

        // A new cache is made on every call, so any earlier mapping from long content IDs to file
        // names is dropped, and an already downloaded file for such an ID gets a new name.
        downloadImagePathCache = new LruCache<String, String>(100);

        LibCCS.ServerConfig serverConfig = new LibCCS.ServerConfig();
        serverConfig.setCcsServerUrl(mContext.getString(R.string.ccsServerUrl));

        final LibCCS.ConnectSettings connectSettings = new LibCCS.ConnectSettings();
        connectSettings.setLogLevel(LibCCS.LogLevel.LogLevelError);
        connectSettings.setConnectionTimeout(mContext.getResources().getInteger(R.integer.ccsConnectionTimeout));
        connectSettings.setRetryCount(mContext.getResources().getInteger(R.integer.ccsRetryCount));
        connectSettings.setRetryInterval(mContext.getResources().getInteger(R.integer.ccsRetryInterval));

        String userAgent = mContext.getString(R.string.userAgentPrefix) + "/1.10.5(Android)";

        EPPLocale loc = EPPLocale.getInstance();
        // The success and error callbacks both count down the latch. The error path also stores
        // the library error code in the "errorlibccs" preference for later display.
        LibCCS.getInstance().initialize(mContext.getApplicationContext(), CLIENT_TYPE, userAgent, loc.CSS_LANG, serverConfig, connectSettings, new LibCCS.InitializeCallback() {
            @Override
            public void success() {
                isInitialized = true;
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EppPreferences.setPreferences("errorlibccs", String.valueOf(errorInfo.getErrorCode()), mContext.getApplicationContext());
                EPPLog.d("CloudConnect. initialize. error. " + errorInfo);
                isInitialized = false;
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("CloudConnect. initialize. wait...");
            long connectRetryCount = mContext.getResources().getInteger(R.integer.ccsRetryCount);
            long connectRetryInterval = mContext.getResources().getInteger(R.integer.ccsRetryInterval);
            long connectTimeout = mContext.getResources().getInteger(R.integer.ccsConnectionTimeout);
            // Allows the connect timeout for every attempt, including the first, plus one retry
            // interval and 2000 ms of slack. For example, a 10000 ms timeout, 2 retries and a 1000
            // ms interval give 10000 × 3 + 1000 + 2000 = 33000 ms.
            long waitTime = (connectTimeout * (connectRetryCount + 1)) + connectRetryInterval + 2000;
            EPPLog.i("latch.await ccs:" + waitTime);
            latch.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait clears the stored error code, and the method then returns
            // whatever isInitialized holds at that moment.
            EppPreferences.setPreferences("errorlibccs", null, mContext.getApplicationContext());
        }
        return isInitialized;
    }

    /**
     * Forces the next getServiceList call to fetch again, and makes every gated call fail until
     * initialize succeeds.
     */
    public void resetInitialize() {
            isInitialized = false;
            mServiceListResult = null;
    }

    // サービス一覧を取得
    public synchronized List getServiceList() {
        // Returns null with an error JSON entry if the library is not initialized. A cached
        // non-empty list is returned without a network call, while a cached empty list from an
        // earlier error is fetched again.
        if (!isConnectable()) {
            EPPLog.d("Not Initialized.");
            EppDataManager.setErrorJson("1022", String.format("%04d", 40), "Not Initialized.");
            return null;
        }
        if (mServiceListResult != null && mServiceListResult.size() != 0) {
            return mServiceListResult;
        }

        // The wait has no timeout, so this call blocks until the library invokes a callback.
        final CountDownLatch latch = new CountDownLatch(1);
        LibCCS.getInstance().getServiceList(new LibCCS.GetServiceListCallback() {
            @Override
            public void success(Map responseMap) {
                JSONObject languages;
                try {
                    EPPLog.d("getServiceList success. " + responseMap);
                    JSONObject response = new JSONObject(responseMap);
                    languages = response.getJSONObject("terms");
                    String systemLang = EPPLocale.getInstance().LANG;
                    String terms_version = languages.optString("termsVersion", "");
                    String privacy_policy_url = languages.optString("pp","");
                    String end_user_license_agreement_url = languages.optString("eula","");
                    String termsVersion = EppPreferences.getPreferences("termsVersion", mContext.getApplicationContext());
                    // When the terms version on the server differs from the one the user accepted,
                    // the new version and URLs are stored under the "_ns" keys and agreement is
                    // reset to "false". The accepted "termsVersion" itself is not changed here.
                    if(TextUtils.isEmpty(termsVersion) || !termsVersion.equalsIgnoreCase(terms_version)) {
                        EppPreferences.setPreferences("termsVersion_ns", terms_version, mContext.getApplicationContext());
                        EppPreferences.setPreferences("pp_ns", privacy_policy_url, mContext.getApplicationContext());
                        EppPreferences.setPreferences("eula_ns", end_user_license_agreement_url, mContext.getApplicationContext());
                        EppPreferences.setPreferences("locale_ns", systemLang, mContext.getApplicationContext());
                        EppPreferences.setPreferences("isAgreedEulaService", "false", mContext.getApplicationContext());
                    }
                    JSONArray services = response.getJSONArray("services");
                    List newList = new ArrayList();
                    int idx =0;
                    boolean allServicesNotSupported = true;
                    while ( services.length() > idx ) {
                        JSONObject service = services.getJSONObject(idx);
                        // every service must have a sid
                        service.getString("sid");
                        String customData;
                        try {
                            customData = service.getString("customData");
                        } catch (JSONException e) {
                            String mssg = "Error:"+e.getMessage();
                            EPPLog.e(mssg);
                            customData = null;
                        }

                        // A service whose customData is missing or empty is always kept. Otherwise
                        // the minimum OS version check in isServiceSupported decides.
                        if (isServiceSupported(customData)) {
                                String iconUrl = service.optString("icon", "");
                                service.put("icon", replaceLargeIconURL(iconUrl));
                                newList.add(service);
                                allServicesNotSupported = false;
                        }
                        idx++;
                    }
                    // Also set when the server returns no services at all, since the flag starts
                    // true and the loop never runs.
                    if (allServicesNotSupported) {
                        EppPreferences.setPreferences("errorlibccs", "200", mContext.getApplicationContext());
                    }
                    // サービス一覧の結果として保持
                    mServiceListResult = newList;
                } catch (Exception error) {
                    EPPLog.d("getServiceList Exception");
                } finally {
                    latch.countDown();
                }
            }
            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("getServiceList error. " + errorInfo);
                EppPreferences.setPreferences("errorlibccs", String.valueOf(errorInfo.getErrorCode()), mContext.getApplicationContext());
                // An empty list instead of null lets callers tell a failed fetch from "not
                // initialized", and the size check above makes the next call retry.
                mServiceListResult = new ArrayList();
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("getServiceList. wait...");
            // An interrupt also ends the wait and clears the stored error code. The method then
            // returns the field as it stands, which may be null.
            latch.await();
        } catch (InterruptedException e) {
            EppPreferences.setPreferences("errorlibccs", null, mContext.getApplicationContext());
        }

        return mServiceListResult;
    }
    public synchronized void clearServiceList() {
        mServiceListResult = null;
    }

    /**
     * Returns false only when customData names a minimum OS version newer than the device's. With
     * "a8.1", a device release of "7.0" gives 7.0 < 8.1, so the result is false, while "8.1.0" is
     * read as 8.1 and passes.
     */
    private boolean isServiceSupported(String customData) {
        if (customData == null || customData.isEmpty()) {
            return true;
        }else {
         // Any "a" in the text starts the version check. If the pattern then finds no match,
         // minVersionStr stays empty, Float.parseFloat throws, and the service counts as
         // supported.
         if (customData.contains("a")){
             // 正規表現パターンを作成
             Pattern pattern = Pattern.compile("a(\\d+\\.?\\d+)(,| |$)");
             // 正規表現パターンをもとに文字列を検査し、パターンにマッチする部分があるかどうかをチェック
             Matcher matcher = pattern.matcher(customData);
             String minVersionStr = "";
             if(matcher.find()){
                 // マッチした部分（数値部分)を取得
                 minVersionStr = matcher.group(1);
             }
             float minVersion = 0.0f;
             if (minVersionStr != null) {
                 try {
                     minVersion = Float.parseFloat(minVersionStr);
                 }catch (NumberFormatException e){
                     return true;
                 }
             }
             String currentVersionStr = Build.VERSION.RELEASE;
             if (currentVersionStr != null) {
                 // Only the leading major.minor part is compared, e.g. "8.1.0" counts as 8.1.
                 Matcher currentMatcher = Pattern.compile("^\\d+(\\.\\d+)?").matcher(currentVersionStr);
                 if (currentMatcher.find()) {
                     currentVersionStr = currentMatcher.group();
                 }
             }
             // If the release string cannot be parsed, currentVersion stays 0.0. Any parsed
             // minimum above zero then rejects the service.
             float currentVersion = 0.0f;
             try {
                 currentVersion = Float.parseFloat(currentVersionStr);
             }catch (NumberFormatException | NullPointerException e){
                 e.printStackTrace();
             }
             if (currentVersion < minVersion){
                 return false;
             }
         }
        }
        return true;
    }
    /**
     * Keeps only the cached services whose "function" array contains "upload". It does not fetch,
     * so getServiceList must have run first, or the method returns null with error code 46.
     */
    public synchronized List getServiceListForWorkdata() {
        if (!isConnectable()) {
            EPPLog.d("Not Initialized.");
            EppDataManager.setErrorJson("1022", String.format("%04d", 45), "Not Initialized.");
            return null;
        }

        if (mServiceListResult == null) {
            EPPLog.d("service list not initalized.");
            EppDataManager.setErrorJson("1022", String.format("%04d", 46), "service list not initalized.");
            return null;
        }

        List list = new ArrayList();

        // The break adds each service at most once, even if "upload" appears more than once in its
        // array.
        for (JSONObject service : (List<JSONObject>) mServiceListResult) {
            JSONArray functions = service.optJSONArray("function");
            if (functions == null) {
                continue;
            }
            for (int i = 0; i < functions.length(); i++) {
                String function = functions.optString(i, "");
                if ("upload".equals(function)) {
                    list.add(service);
                    break;
                }
            }
        }
        return list;
    }

    private static final String LARGE_ICON_FILE_NAME = "icon_l.png";
    private static final String SMALL_ICON_FILE_NAME = "icon_s.png";

    /**
     * Only a URL ending exactly in the small icon name is changed. For example, ".../icon_s.png"
     * becomes ".../icon_l.png", and any other URL is returned unchanged.
     */
    private String replaceLargeIconURL(String url) {
        if (!url.endsWith(SMALL_ICON_FILE_NAME)) {
            return url;
        }
        String newUrl = url.substring(0, url.length() - SMALL_ICON_FILE_NAME.length());
        newUrl += LARGE_ICON_FILE_NAME;
        return newUrl;
    }

    // ログアウトを実行
    public boolean logoutCloudService(LogoutIntentInterface intentInterface) {
        // Must run on a thread other than the one that later calls continueLogout or cancelLogout.
        // Otherwise the final wait on mLgoutLatch never ends. Returns true when not initialized,
        // since getServiceList then returns null.
        mLogoutResult = true;
        mLogoutUrlList = new ArrayList<String>();
        mLogoutIntentInterface = intentInterface;
        LibCCS ccs = LibCCS.getInstance();
        List list = getServiceList();
        if (list == null) {
            return true;
        }
        // Services are logged out one after another, each waiting for its callback before the next
        // starts. If a service fails with a code of 1000 or higher, the loop returns false and the
        // remaining services are not logged out.
        int index = 0;
        // ログインしているサービス全てに対して、ログアウト処理を実行
        while (list.size() > index) {
            final CountDownLatch latch = new CountDownLatch(1);
            final JSONObject obj = (JSONObject) list.get(index);
            final String sid = obj.optString("sid");
            ccs.logout(sid ,new LibCCS.LogoutCallback() {
                @Override
                public void success(Map responseMap) {
                    String url = (String)responseMap.get("url");
                    if (url != null && url.length() > 0){
                        mLogoutUrlList.add(url);
                    }
                    EPPLog.d("logoutCloudService success. ");
                    latch.countDown();
                }

                @Override
                public void error(LibCCS.ErrorInfo errorInfo) {
                    EPPLog.e("logoutCloudService error. " + errorInfo);
                    if (errorInfo.getErrorCode() >= 1000) {
                        EppDataManager.setErrorJson("1022", String.format("%04d", 401), "logoutCloudService error.");
                        mLogoutResult = false;
                    }
                    latch.countDown();
                }

                @Override
                public void progress(int s) {
                }
            });
            try {
                EPPLog.d("logoutCloudService. wait...");
                latch.await();
            } catch (InterruptedException e) {
            }
            if (!mLogoutResult) {
                return false;
            }
            // The saved last-folder entry is cleared only for services whose logout passed.
            EppPreferences.setPreferences("lastFolderInfo." + obj.optString("sid", ""), "", mContext);
            index++;
        }
        // One count per collected logout URL. With no URLs the latch starts at zero, and await
        // returns at once.
        mLgoutLatch = new CountDownLatch(mLogoutUrlList.size());
        // Shows the first URL here. Each later page comes from continueLogout, which the UI calls
        // when the previous page is done.
        showLogoutUrl();
        try {
            mLgoutLatch.await();
        } catch (InterruptedException e) {
            EPPLog.e("logoutCloudService error. " + e);
        }
        mLogoutIntentInterface = null;
        return true;
    }

    /**
     * Each call shows the next logout URL and counts down once. When no URL is left, the final
     * count is delayed by 1000 ms on this thread's Looper. With two URLs: the first is shown by
     * logoutCloudService, call one shows the second (count 2→1), and call two finds none and
     * counts 1→0 a second later.
     */
    public void continueLogout(){
        if (mLogoutUrlList == null){
            return;
        }
        if (!showLogoutUrl()) {
            EPPLog.d("continueLogout. last.");
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> {
                mLgoutLatch.countDown();
            }, 1000 );
        }else{
            mLgoutLatch.countDown();
        }
    }

    /**
     * Returns true when a URL was taken from the front of the list and handed to the interface,
     * and false when the list is empty. It does not check the list or the interface for null, so
     * callers must make sure both are set.
     */
    private boolean showLogoutUrl(){
        if (mLogoutUrlList.size() > 0){
            String logouturl = mLogoutUrlList.remove(0);
            mLogoutIntentInterface.showLogoutUrl(logouturl);
            return true;
        }
        return false;
    }

    /**
     * Counts the latch down to zero so that the blocked logoutCloudService returns true. Clearing
     * the list stops any later continueLogout call from opening more pages.
     */
    public void cancelLogout(){
        EPPLog.d("logoutCloudService canceled.");
        mLogoutUrlList = null;
        // The waiting logoutCloudService() is released here instead.
        CountDownLatch latch = mLgoutLatch;
        if (latch != null) {
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }
    }

    public void clearLoginActivity(){
        mShowLoginActivity = null;
    }

    /**
     * Blocks until the callback returns, with no initialization check. Returns a small JSON object
     * holding the account's "email", or "{}" when the email is missing, empty or the call fails.
     * The email is inserted into the text as it is, without escaping.
     */
    public String getUserId(String sid){
        final CountDownLatch latch = new CountDownLatch(1);
        LibCCS ccs = LibCCS.getInstance();
        ccs.getUserId( sid, new LibCCS.GetUserIdCallback() {
            @Override
            public void success(Map responseMap) {
                EPPLog.d("getUserId success. ");
                String email = (String)responseMap.get("email");
                if (email == null || email.equals("")){
                    mGetUserIdResult = "{}";
                }else{
                    mGetUserIdResult = "{\"email\":\"" + email + "\"}";
                }
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.e("getUserId error. " + errorInfo);
                mGetUserIdResult = "{}";
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("logoutCloudService. wait...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return mGetUserIdResult;
    }

    /**
     * Returns AuthorizeRequired after scheduling the sign-in page, AlreadyAuthorized when the
     * library says the account is already signed in, and AuthorizeError otherwise. The sign-in
     * itself finishes later, through the redirect URL.
     */
    public CloudConnectAuthorizeServiceResult authorizeCloudService(String serviceId, Activity loginActivity) {
        if (!isConnectable()) {
            return CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeError;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        LibCCS ccs = LibCCS.getInstance();
        mShowLoginActivity = loginActivity;
        ccs.authorize(serviceId, redirectURL, new LibCCS.AuthorizeCallback() {

            @Override
            public void success(String authorizeUrl) {
                EPPLog.d("get authorize url success. " + authorizeUrl);
                // An http(s) URL means the user must sign in. Any other value is read as the
                // redirect URL carrying a "status" or "code" query parameter, and only "200"
                // counts as already signed in.
                if (authorizeUrl.startsWith("http")) {
                    // The page is opened on the activity's UI thread because the callback thread
                    // is not tied to the UI.
                    mShowLoginActivity.runOnUiThread(() -> showLogin(authorizeUrl, mShowLoginActivity));
                    mCloudConnectAuthorizeServiceResult = CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeRequired;
                } else {
                    String statusCode;
                    Uri auth = Uri.parse(authorizeUrl);
                    statusCode = auth.getQueryParameter("status");
                    if (statusCode == null) {
                        statusCode = auth.getQueryParameter("code");
                    }
                    if ("200".equals(statusCode)) {
                        mCloudConnectAuthorizeServiceResult = CloudConnectAuthorizeServiceResult.CloudConnectAlreadyAuthorized;
                    } else {
                        EppDataManager.setErrorJson("1022", String.format("%04d", 101), "invalid status code.");
                        mCloudConnectAuthorizeServiceResult = CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeError;
                    }
                }
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("error. " + errorInfo);
                // Library error code 1005 counts as already signed in rather than as a failure,
                // and no error JSON is recorded for it.
                if (errorInfo.getErrorCode() == 1005) {
                    mCloudConnectAuthorizeServiceResult = CloudConnectAuthorizeServiceResult.CloudConnectAlreadyAuthorized;
                } else {
                    EppDataManager.setErrorJson("1022", String.format("%04d", errorInfo.getErrorCode()), "authorizeCloudService error." );
                    mCloudConnectAuthorizeServiceResult = CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeError;
                }
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("wait authorizeCloudService...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return mCloudConnectAuthorizeServiceResult;
    }

    /**
     * Returns the picker URL from the library, or null when not initialized or on any error. Only
     * the "picker URL null" library error is broadcast to the UI.
     */
    public String getFilePicker(String serviceId, int datatype){
        if (!isConnectable()) {
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        LibCCS ccs = LibCCS.getInstance();
        // Blocks until the callback runs. urlPickerFile is cleared first and set only on success.
        urlPickerFile = null;
        ccs.getFilePicker(serviceId, datatype, new LibCCS.getFilePickerCallback() {
            @Override
            public void success(String filePickerUrl) {
                urlPickerFile = filePickerUrl;
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("error. " + errorInfo);
                if(errorInfo.getErrorCode() == LIBCCS_ERROR_PICKER_URL_NULL) {
                    notifyErrorCode(ERROR_CODE_PICK_URL_NULL);
                }
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("wait authorizeCloudService...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return urlPickerFile;
    }

    /**
     * Any exception while opening the URL, including a URL that cannot be parsed, is broadcast as
     * ERROR_CODE_OPEN_PICKER_URL, so the UI can react.
     */
    public void showGoogleFilePicker(final String url, final Activity activity) {
        try {
            openChromeCustomTab(activity, Uri.parse(url));
        } catch(Exception e) {
            notifyErrorCode(ERROR_CODE_OPEN_PICKER_URL);
            EPPLog.e("showGoogleFilePicker Error.", e);
        }
    }

    /**
     * Failures are only logged, and nothing is broadcast, unlike showGoogleFilePicker.
     */
    protected void showLogin(String authUrl, Activity activity) {
        try {
            openChromeCustomTab(activity, Uri.parse(authUrl));
        } catch(Exception e) {
            EPPLog.e("showLogin Error.", e);
        }
    }

    // クラウドからデータ一覧を取得
    public synchronized Map getCloudDataList(String sid, String cursor, int page, CloudDataType type) {
        // Returns the library's response map with "children" filtered by type and "hasNextPage"
        // added, or null on error. It does not check isConnectable. The page size comes from the
        // ccsPageCount resource.
        final CountDownLatch latch = new CountDownLatch(1);
        LibCCS ccs = LibCCS.getInstance();
        int pageCount = mContext.getResources().getInteger(R.integer.ccsPageCount);

        mImageList = null;
        ccs.getContentsList( sid, cursor, page, pageCount,new LibCCS.GetContentsListCallback() {
            @Override
            public void success(Map response) {
                String nextToken = null;
                Map paging = (Map)response.get("paging");
                // "hasNextPage" is added only when the response has a "paging" map. Without one,
                // the key is absent, not false.
                if (paging != null) {
                    nextToken = (String)paging.get("nextToken");
                    if (nextToken != null){
                        response.put ("hasNextPage", true);
                    }else{
                        response.put ("hasNextPage", false);
                    }
                }
                List children = null;
                List<Map> dataList = new ArrayList();
                children = (List<Map>)response.get("children");
                if (children != null) {

                    for (int index = 0; index < children.size(); index++) {
                        Map content = (Map) children.get(index);

                        // A missing "hasChildren" value counts as false. Entries with children are
                        // kept in every mode so that folders stay browsable.
                        Boolean hasChildren = (Boolean)content.get("hasChildren");
                        if (hasChildren == null) {
                            hasChildren = false;
                        }

                        String contentName = (String) content.get("name");

                        if ( type == CloudDataType.CloudDataTypeAll) {
                            dataList.add(content);
                        } else if (type == CloudDataType.CloudDataTypeImage) {
                            // 画像として扱えないデータを除外し、フォルダーは追加
                            String mimeType =(String)content.get("mimeType");
                            if (isSupportImageType(contentName, mimeType) || hasChildren) {
                                dataList.add(content);
                            }
                        } else {
                            // 作業データとして扱えないデータを除外し、フォルダーは追加
                            if (isSupportWorkData(contentName,type) || hasChildren) {
                                dataList.add(content);
                            }
                        }
                    }
                    // The filtered list replaces "children" in the same map that the library
                    // passed in, and that map is then returned to the caller.
                    response.put ("children", dataList);
                }

                mImageList = response;
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("getCloudDataList error. " + errorInfo);
                EppDataManager.setErrorJson("1022", String.format("%04d", errorInfo.getErrorCode()), "getCloudDataList error.");

                mImageList = null;
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("wait getCloudDataList...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return mImageList;
    }

    /**
     * 拡張子をもとにサポートされてる画像かどうかを判別.
     *
     * @param contentName 対象画像のファイル名
     * @param contentMimeType 対象画像のmimeType
     * @return true: サポート、false: サポートされてない
     */
    private boolean isSupportImageType(String contentName, String contentMimeType) {
        // The file name is checked first. A name with a dot must end in jpg, jpeg, png, heic or
        // heif, ignoring case. A name without a dot, or a missing name, skips this check and
        // leaves the decision to the MIME type.
        if (contentName != null && !contentName.isEmpty()) {
            int extensionFromIndex = contentName.lastIndexOf(".");
            if (extensionFromIndex!=-1) {
                String extension = contentName.substring(extensionFromIndex+1).toLowerCase();
                if (!(extension.endsWith("jpg") || extension.endsWith("jpeg") || extension.endsWith("png")          // jpg,png
                  || extension.endsWith("heic") || extension.endsWith("heif"))) {     // heif,heic
                    return false;
                }
            }
        }
       // HEIF and HEIC are accepted only on API 28 and above. For example, "photo.heic" with
       // "image/heic" passes the name check but is rejected on API 27.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // jpegとpngだけに対応
            if ("image/jpeg".equals(contentMimeType) || "image/png".equals(contentMimeType)) {
                return true;
            }
        } else {
            // jpeg, png, heif, heicに対応
            if ("image/jpeg".equals(contentMimeType) || "image/png".equals(contentMimeType) ||
                "image/heif".equals(contentMimeType) || "image/heic".equals(contentMimeType)) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     *拡張子をもとにサポートされてる作業データかどうかを判別.
     *
     * @param contentName 対象ファイルのファイル名
     * @param type 対象データのタイプ
     * @return true: サポート、false: サポートされてない
     */
    private boolean isSupportWorkData(String contentName, CloudDataType type) {
        // A missing name is never work data. The check is case-sensitive, so "a.EPPA" does not
        // match.
        if (contentName == null) {
            return false;
        }
        return contentName.endsWith(".eppa");
    }

    // クラウド上のデータを取得
    public synchronized String getCloudContent(String sid, String contentId, long contentRevision, String contentMimeType, String contentName) {
        // Downloads one file into the cache directory and returns its absolute path, or null on
        // failure. A file already on disk for the same name and revision is returned without a
        // download.
        final LibCCS ccs = LibCCS.getInstance();
        File dir = mContext.getCacheDir();
        File cloudDataDir = new File(dir, "CloudData");
        if (!cloudDataDir.exists()) {
            cloudDataDir.mkdir();
        }

        String name;
        // IDs longer than 64 characters get a random UUID as the file name. The name is cached per
        // ID and revision, so a repeat request hits the same file while the entry is still in the
        // LRU cache.
        if (contentId.length() > 64) {
            String nameKey = contentId + "_" + contentRevision;
            name = downloadImagePathCache.get(nameKey);
            if (name == null) {
                name = UUID.randomUUID().toString();
                downloadImagePathCache.put(nameKey, name);
            }
        } else {
            name = contentId;
        }

        String extension = getExtensionFromMimeType(contentMimeType, contentName);
        // For example, ID "abc", revision 3 and "image/png" give "abc_3.png" in the cache
        // directory.
        final File downloadImageFile = new File(dir, name + "_" + contentRevision + extension);
        final String downloadImagePath = downloadImageFile.getAbsolutePath();
        // Stops here when the ID makes the path resolve outside the cache directory, for example
        // through "../" parts.
        if (!isInsideDirectory(dir, downloadImageFile)) {
            EPPLog.e("CloudConnect.getCloudContent invalid content path.");
            return null;
        }
        if (downloadImageFile.exists()) {
            return  downloadImagePath;
        }

        mDownloadPath = null;
        final CountDownLatch latch = new CountDownLatch(1);

        ccs.getContent(sid, contentId, downloadImagePath, new LibCCS.GetContentCallback() {
            @Override
            public void success() {
                EPPLog.d("get content success. " + downloadImagePath);
                mDownloadPath = downloadImagePath;
                latch.countDown();
            }

            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("getCloudContent error. " + errorInfo);
                EppDataManager.setErrorJson("1022", String.format("%04d", errorInfo.getErrorCode()), "getCloudContent error.");

                // A partly written file is removed on error. Otherwise the existence check above
                // would later return it as a finished download.
                if(downloadImageFile.exists()) {
                    if(!downloadImageFile.delete()){
                        EPPLog.d("CloudConnect.getCloudContent delete file failed. file=" );
                    }
                }
                mDownloadPath = null;
                latch.countDown();
            }

            @Override
            public void progress(int s) {
            }
        });
        try {
            EPPLog.d("wait getCloudContent...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return mDownloadPath;
    }

    /**
     * Both paths are made canonical before comparing. The added separator stops a sibling folder
     * with a longer name, such as "cache2" next to "cache", from counting as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // ロード中の処理をキャンセル
    public void cancel() {
        // Stops whatever the library is loading. The waiting methods still return only after the
        // library invokes the matching callback.
        LibCCS ccs = LibCCS.getInstance();
        ccs.cancel();
    }

    /**
     * JPEG and PNG always map to their usual extension, and HEIF and HEIC only on API 28 and
     * above. For any other MIME type, the content name, when given, is used as the suffix;
     * otherwise the suffix is empty.
     */
    private String getExtensionFromMimeType(String mimeType, String name){
        String extension = "";

        if ("image/jpeg".equals(mimeType)) {
            extension = ".jpg";
        } else if ("image/png".equals(mimeType)) {
            extension = ".png";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0 (API 28)
            if ("image/heif".equals(mimeType)) {
                extension = ".heif";
            } else if ("image/heic".equals(mimeType)) {
                extension = ".heic";
            }
        }
        if (extension.equals("") && name != null) {
            extension = name;
        }

        return extension;
    }

    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";
    /**
     * Process-wide cache of the chosen browser package. Once it is set to a package other than
     * CHROME_PACKAGE_NAME, openChromeCustomTab always uses the plain browser path.
     */
    private static String chromePackege;
    private static final String CUSTOM_TABS_ACTION_SERVICE_NAME = "android.support.customtabs.action.CustomTabsService";

    // CustomTabsサービスへのバインドが可能かチェックする。
    // その表示のいずれをバインドするか判断する。
    // バインド可能なサービスがない場合には、標準の対応可能なブラウザでURLを開く。
    private static void openChromeCustomTab (Context context, Uri uri) {
        // A stored package is reused as it is. Otherwise a package is taken only when the
        // CHROME_PACKAGE_NAME browser offers a Custom Tabs service; if it does not, null is
        // returned and CHROME_PACKAGE_NAME is still tried below.
        chromePackege = getChromeCustomTabPackage(context);
        EPPLog.i("openChromeCustomTab. getChromeCustomTabPackage chromePackege = " + chromePackege);
        if ((chromePackege != null) && (!CHROME_PACKAGE_NAME.equals(chromePackege))) {
            openDefaultBrowser(context, uri);
            return;
        }
        if (chromePackege == null) {
            chromePackege = CHROME_PACKAGE_NAME;
        }
        CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                try {
                    EPPLog.i("openChromeCustomTab. onCustomTabsServiceConnected. open login url.");
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    Intent chromeTabPackageIntent = customTabsIntent.intent;
                    chromeTabPackageIntent.setPackage(chromePackege);
                    // The service is bound only to launch the tab. It is unbound right after the
                    // launch, so the binding does not outlive the page.
                    customTabsClient.warmup(0);
                    customTabsIntent.launchUrl(context, uri);
                    context.unbindService(this);
                } catch (Exception e) {
                    EPPLog.e("openChromeCustomTab error. ", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                EPPLog.i("openChromeCustomTab. onServiceDisconnected");
            }

        };
        boolean result = CustomTabsClient.bindCustomTabsService(context, chromePackege, serviceConnection);
        // When binding fails, a plain browser package is chosen and stored, and the URL is
        // launched with it. The unbind call is inside the try, so an exception it raises is logged
        // after the page has opened.
        if (!result) {
            EPPLog.i("openChromeCustomTab. bindCustomTabsService failed. chromePackege=" + chromePackege);
            chromePackege = getDefaultBrowserPackage(context);
            try {
                openDefaultBrowser(context, uri);
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                EPPLog.e("openDefaultBrowser error. ", e);
            }
        }

    }

    private static void openDefaultBrowser (Context context, Uri uri) {
        EPPLog.i("openChromeCustomTab. openDefaultBrowser. chromePackege=" + chromePackege);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        Intent chromeTabPackageIntent = customTabsIntent.intent;
        // With no package set, the intent is left open, and the system picks which app handles the
        // URL.
        if (chromePackege != null) {
            chromeTabPackageIntent.setPackage(chromePackege);
        }
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * Resolves the browsers for a fixed web URL and keeps those that also offer the Custom Tabs
     * service. Returns CHROME_PACKAGE_NAME only if it is among them. A null result is not stored,
     * so the query runs again on the next call.
     */
    private static String getChromeCustomTabPackage(Context context) {
        if (chromePackege != null) {
            EPPLog.i("CloudConnect getChromeCustomTabPackage. use chromePackege=" + chromePackege);
            return chromePackege;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            ResolveInfo info = pm.resolveActivity(activityIntent, 0);
            // The default browser is resolved here only for the log line and does not affect the
            // result.
            String defaultBrowserPackage = (info == null) ? null : info.activityInfo.packageName;
            EPPLog.i("CloudConnect getChromeCustomTabPackage. default browser=" + defaultBrowserPackage);

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(activityIntent, 0);
            List<String> browserPackages = new ArrayList<>();
            for (ResolveInfo info1 : resolveInfos) {
                Intent intent = new Intent();
                intent.setAction(CUSTOM_TABS_ACTION_SERVICE_NAME);
                intent.setPackage(info1.activityInfo.packageName);
                if (pm.resolveService(intent, 0) != null) {
                    // found custom tab browser
                    browserPackages.add(info1.activityInfo.packageName);
                }
            }
            EPPLog.i("CloudConnect getChromeCustomTabPackage. installed custom tab browsers=" + browserPackages);

            if (browserPackages.contains(CHROME_PACKAGE_NAME)) {
                chromePackege = CHROME_PACKAGE_NAME;
                EPPLog.i("CloudConnect getChromeCustomTabPackage. use chromePackege=" + chromePackege);
                return CHROME_PACKAGE_NAME;
            } else {
                EPPLog.i("CloudConnect getChromeCustomTabPackage. not found chrome custom tab browser.");
                return null;
            }
        } catch (Exception e) {
            EPPLog.e("getChromeCustomTabPackage error. ", e);
            return null;
        }
    }

    /**
     * Always stores its pick in chromePackege, including null when no browser is found. With one
     * browser that one is used; with several, the system default if it is in the list, or else the
     * first in list order.
     */
    private static String getDefaultBrowserPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            ResolveInfo info = pm.resolveActivity(activityIntent, 0);
            String defaultBrowserPackage = (info == null) ? null : info.activityInfo.packageName;
            EPPLog.i("CloudConnect getDefaultBrowserPackage. default browser=" + defaultBrowserPackage);

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(activityIntent, 0);
            List<String> browserPackages = new ArrayList<>();
            for (ResolveInfo info1 : resolveInfos) {
                browserPackages.add(info1.activityInfo.packageName);
            }
            EPPLog.i("CloudConnect getDefaultBrowserPackage. installed browsers=" + browserPackages);

            if (browserPackages.size() == 1) {
                chromePackege = browserPackages.get(0);
                EPPLog.i("CloudConnect getDefaultBrowserPackage. use browser packege(1)=" + chromePackege);
                return chromePackege;
            } else if (browserPackages.size() > 1) {
                if (browserPackages.contains(defaultBrowserPackage)) {
                    chromePackege = defaultBrowserPackage;
                    EPPLog.i("CloudConnect getDefaultBrowserPackage. use default package=" + chromePackege);
                } else {
                    chromePackege = browserPackages.get(0);
                    EPPLog.i("CloudConnect getDefaultBrowserPackage. use browser packege(2)=" + chromePackege);
                }
                return chromePackege;
            } else {
                EPPLog.i("CloudConnect getDefaultBrowserPackage. no browser.");
                return null;
            }
        } catch (Exception e) {
            EPPLog.e("getDefaultBrowserPackage error. ", e);
            return null;
        }
    }

    /**
     * Returns a usable browser package without opening a page. When no Custom Tabs browser with
     * CHROME_PACKAGE_NAME is found, it still tries to bind that package, only to warm it up. If
     * binding fails, it falls back to the plain default browser, which may be null.
     */
    public static String getBrowserPackage(Context context) {
        chromePackege = getChromeCustomTabPackage(context);
        EPPLog.i("CloudConnect getBrowserPackage chromePackege = " + chromePackege);
        if (chromePackege != null) {
            return chromePackege;
        }

        chromePackege = CHROME_PACKAGE_NAME;
        final Context fcont = context;
        CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                try {
                    customTabsClient.warmup(0);
                    fcont.unbindService(this);
                } catch (Exception e) {
                    EPPLog.e("getBrowserPackage error. ", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                EPPLog.i("getBrowserPackage. onServiceDisconnected");
            }

        };
        boolean result = CustomTabsClient.bindCustomTabsService(context, chromePackege, serviceConnection);
        if (!result) {
            EPPLog.i("getBrowserPackage. bindCustomTabsService failed. use Default.");
            chromePackege = getDefaultBrowserPackage(context);
        }
        return chromePackege;
    }

    /**
     * True until another package has been stored, since a null value means CHROME_PACKAGE_NAME
     * will be tried first. The context argument is not read.
     */
    public static boolean isUsedChormeCustomTab(Context context) {
        if (chromePackege == null) {
            return true;
        }
        if (CHROME_PACKAGE_NAME.equals(chromePackege)) {
            return true;
        }
        return false;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     * The code is in the "error_code" extra.
     */
    private void notifyErrorCode (int errorCode) {
        Intent intent = new Intent("canon.easyphotoprinteditor.PICKER_ERROR");
        intent.putExtra("error_code", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
