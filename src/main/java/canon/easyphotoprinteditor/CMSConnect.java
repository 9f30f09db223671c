/*
 * Turns the callback-based LibCMS client into blocking calls: each method starts one LibCMS
 * request, the callback stores its outcome in a field or a local map and counts down a
 * CountDownLatch, and the calling thread waits on that latch before returning the stored value.
 * initialize() has to succeed first, because it sets the isInitialized flag that every other
 * request method checks through isConnectable(). Without it they return null, false or "{}" at
 * once. Connection timeout, retry count and retry interval are read from integer resources, both
 * for the LibCMS settings and for the initialize wait. Results cross from the callback thread to
 * the waiting thread through the result fields.
 */
package canon.easyphotoprinteditor;

import android.content.Context;
import android.util.Pair;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import jp.co.fenrovex.libcms.LibCMS;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSConnect {

    private final Context mContext;
    /**
     * Set only by the initialize callbacks and by resetInitialize(); every request method reads it
     * through isConnectable() before touching LibCMS.
     */
    private boolean isInitialized;
    /**
     * These three fields carry a callback's outcome back to the method waiting on the latch, so
     * each is overwritten by the next call of the same kind.
     */
    private JSONObject updateTemplateListResult;
    private boolean mDownloadThumbnailsResult;
    private String downloadTemplateResult;

    public CMSConnect(Context context) {
        mContext = context;
    }

    /**
     * The context argument is not used; the instance held by the application object is returned,
     * so all callers share one connection state.
     */
    public static CMSConnect getInstance(Context context) {
        return EPPApplication.getInstance().getCMSConnectInstance();
    }

    private boolean isConnectable() {
        return isInitialized;
    }

    /**
     * Blocks until LibCMS reports success or error, or until the computed wait time runs out, and
     * then returns the flag. If the wait times out or is interrupted, it returns whatever
     * isInitialized holds at that moment, which is not reset beforehand.
     */
    public boolean initialize() {
        final CountDownLatch latch = new CountDownLatch(1);
        LibCMS libCms = LibCMS.getInstance();
        LibCMS.ConnectSettings connectSettings = new LibCMS.ConnectSettings();
        connectSettings.setConnectionTimeout(
                mContext.getResources().getInteger(R.integer.cmsConnectionTimeout));
        connectSettings.setRetryCount(
                mContext.getResources().getInteger(R.integer.cmsRetryCount));
        connectSettings.setRetryInterval(
                mContext.getResources().getInteger(R.integer.cmsRetryInterval));
        connectSettings.setLogLevel(LibCMS.LogLevel.LogLevelError);

        String clientName = "EPPE_LIST";
        String url = mContext.getString(R.string.cmsServer);
        // For example, a userAgentPrefix of "App" gives "App/1.10.5(Android)"; the same version
        // string is also passed to LibCMS separately.
        String userAgent = mContext.getString(R.string.userAgentPrefix) + "/"
                + "1.10.5" + "(Android)";
        EPPLocale lc = EPPLocale.getInstance();
        String region = lc.REGION;
        String originCountry = lc.AREA;
        String language = lc.LANG;
        libCms.initialize(url, userAgent, "1.10.5", clientName, region,
                originCountry, language, connectSettings, new LibCMS.InitializeCallback() {
                    @Override
                    public void success() {
                        EPPLog.d("init success");
                        isInitialized = true;
                        latch.countDown();
                    }

                    @Override
                    public void error(LibCMS.ErrorInfo errorInfo) {
                        EPPLog.d("error. " + errorInfo);
                        isInitialized = false;
                        latch.countDown();
                    }

                    @Override
                    public void progress(int i) {
                    }
                });
        try {
            EPPLog.d("CMSConnect initialize wait...");
            int retryCount = mContext.getResources().getInteger(R.integer.cmsRetryCount);
            int interval  = mContext.getResources().getInteger(R.integer.cmsRetryInterval);
            int timeout = mContext.getResources().getInteger(R.integer.cmsConnectionTimeout);

            // Allows one full timeout per attempt, one retry interval and four extra seconds. For
            // example, timeout 10000, retryCount 2 and interval 1000 give 10000 * 3 + 1000 + 4000
            // = 35000 ms.
            int waitTime = (timeout * (retryCount + 1)) + interval + 4 * 1000;
            EPPLog.i("latch.await cms:" +waitTime);
            // The boolean result of await is ignored, so a timeout and a callback both fall
            // through to returning the flag.
            latch.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        EPPLog.d("init end");
        return isInitialized;
    }

    /**
     * Makes every later request fail fast until initialize() succeeds again.
     */
    public void resetInitialize() {
        isInitialized = false;
    }

    /**
     * Returns the contents list as JSON with an added lastUpdate in epoch milliseconds, an empty
     * JSONObject when LibCMS answers 304, or null when not initialized or on any other error. The
     * empty object therefore means nothing changed since revisionDate, and null means failure.
     */
    public JSONObject updateTemplateList(String contentsType, long revisionDate) {
        if (!isConnectable()) {
            EPPLog.d("Not Initialized.");
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        LibCMS libCms = LibCMS.getInstance();
        libCms.getContentsList(contentsType, new Date(revisionDate),
                new LibCMS.GetContentsListCallback() {
                    @Override
                    public void success(Map map, Date date) {
                        EPPLog.d("getContentsList success. " +
                                map);
                        JSONObject templateListObject = new JSONObject(map);
                        try {
                            // If put fails, the object is still returned, only without lastUpdate.
                            templateListObject.put("lastUpdate", date.getTime());
                        } catch (JSONException e) {
                            EPPLog.d("getContentsList JSONException");
                        }
                        updateTemplateListResult = templateListObject;
                        latch.countDown();
                    }

                    @Override
                    public void error(LibCMS.ErrorInfo errorInfo) {
                        EPPLog.d("error. " + errorInfo);
                        // 304 is the HTTP Not Modified status, so the list is unchanged since
                        // revisionDate.
                        if(errorInfo.getErrorCode() == 304) {
                            updateTemplateListResult = new JSONObject();
                        }
                        else {
                            updateTemplateListResult = null;
                        }
                        latch.countDown();
                    }

                    @Override
                    public void progress(int i) {
                    }
                });
        try {
            EPPLog.d("updateTemplateList wait...");
            // Unlike initialize(), this waits with no time limit, so it returns only once a
            // callback has counted down.
            latch.await();
        } catch (InterruptedException e) {
        }
        return updateTemplateListResult;
    }

    /**
     * Downloads each (url, outputPath) pair in order, one at a time, and stops at the first
     * invalid URL or failed download; returns false in those cases, and true when every pair
     * succeeds or the list is empty.
     */
    public boolean downloadTemplateThumbnails(ArrayList<Pair<String, String>> thumbnails) {
        if (!isConnectable()) {
            EPPLog.d("LibCMS Not Initialized.");
            return false;
        }
        LibCMS libCms = LibCMS.getInstance();
        // Reset first so that an empty list reports success and a failure from an earlier call
        // does not carry over.
        mDownloadThumbnailsResult = true;
        for (Pair<String, String> value : thumbnails) {
            final String url = value.first;
            final String outputPath = value.second;
            //check
            if(URLUtil.isValidUrl(url) != true) {
                EPPLog.d("getThumbnail invalid url.");
                mDownloadThumbnailsResult = false;
                // Pairs after this one are not attempted.
                break;//error. skip download
            }

            //download
            final CountDownLatch latch = new CountDownLatch(1);
            // A new latch per pair makes the loop wait for this download before starting the next
            // one.
            libCms.getThumbnail(url, outputPath, new LibCMS.GetThumbnailCallback() {
                        @Override
                        public void success() {
                            EPPLog.d("getThumbnail.  " + outputPath);
                            mDownloadThumbnailsResult = true;
                            latch.countDown();
                        }

                        @Override
                        public void error(LibCMS.ErrorInfo errorInfo) {
                            EPPLog.d("getThumbnail. failed. "
                                    + errorInfo.getErrorDescription());
                            mDownloadThumbnailsResult = false;
                            latch.countDown();
                        }

                        @Override
                        public void progress(int i) {
                        }
                    });
            try {
                EPPLog.d("downloadTemplateThumbnails wait...");
                latch.await();
            } catch (InterruptedException e) {
            }

            // Read after the wait, so it holds what this pair's callback wrote.
            if(mDownloadThumbnailsResult == false) {
                break;
            }
        }
        return mDownloadThumbnailsResult;
    }

    /**
     * Saves the content into the app cache directory and returns that full path, or null when not
     * initialized, when the URL is invalid or when the download fails. A failure also records an
     * error JSON through EppDataManager.
     */
    public String downloadTemplate(String templateId, String templateDownloadUrl) {
        if (!isConnectable()) {
            EPPLog.d("LibCMS Not Initialized.");
            return null;
        }
        //check
        if(URLUtil.isValidUrl(templateDownloadUrl) != true) {
            EPPLog.d("downloadTemplate invalid url.");
            return null;
        }
        //download
        final CountDownLatch latch = new CountDownLatch(1);
        LibCMS libCms = LibCMS.getInstance();
        String dir = mContext.getCacheDir().toString();
        // Takes everything after the last '/'. For example, "a/b/t1.zip" gives "t1.zip", and a URL
        // ending in '/' gives an empty name, so the path would be the cache directory plus a
        // separator.
        String filename = templateDownloadUrl.substring(
                templateDownloadUrl.lastIndexOf('/') + 1);
        final String pathname = dir + File.separator + filename;
        libCms.getContent(templateDownloadUrl, pathname,
                new LibCMS.GetContentCallback() {
                    @Override
                    public void success() {
                        EPPLog.d("downloadTemplate success. " + pathname);
                        downloadTemplateResult = pathname;
                        latch.countDown();
                    }

                    @Override
                    public void error(LibCMS.ErrorInfo errorInfo) {
                        EPPLog.e("downloadTemplate error. " + errorInfo);
                        downloadTemplateResult = null;
                        // The LibCMS error code is zero-padded to four digits, for example 404
                        // becomes "0404", under the fixed code "1021".
                        EppDataManager.setErrorJson("1021", String.format("%04d", Integer.valueOf(errorInfo.getErrorCode())), "download template error");
                        latch.countDown();
                    }

                    @Override
                    public void progress(int i) {
                    }
                });
        try {
            EPPLog.d("downloadTemplate wait...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return downloadTemplateResult;
    }

    /**
     * Returns "{}" in both branches; LibCMS.cancel() is called only when initialized.
     */
    public String cancelDownloadTemplate() {
        if (!isConnectable()) {
            return "{}";
        }
        LibCMS libCms = LibCMS.getInstance();
        libCms.cancel();
        return "{}";
    }

    /**
     * Fetches the "info" additional list. Once initialized it always returns a map: lastUpdate and
     * content_list on success, only lastUpdate set to the given revisionDate on 304, and an empty
     * map on other errors, which also record an error JSON.
     */
    public Map getNoticeFeed(long revisionDate) {
        if (!isConnectable()) {
            EPPLog.d("LibCMS Not Initialized.");
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        LibCMS libCms = LibCMS.getInstance();
        // Filled from inside the callback; final so the anonymous class can reach it, and returned
        // after the latch is released.
        final Map newNoticeFeedMap = new HashMap();
        libCms.getContentsAdditionalList("info", new Date(revisionDate),
                new LibCMS.GetContentsAdditionalListCallback() {
                    @Override
                    public void success(Map map, Date date) {
                        EPPLog.d("getContentsAdditionalList success.");
                        newNoticeFeedMap.put("lastUpdate", date.getTime());
                        newNoticeFeedMap.put("content_list", map.get("content_list"));
                        latch.countDown();
                    }

                    @Override
                    public void error(LibCMS.ErrorInfo errorInfo) {
                        EPPLog.d("error. " + errorInfo);
                        int errorCode = errorInfo.getErrorCode();
                        if(errorCode == 304) {
                            // Reuses the caller's revisionDate as lastUpdate, stored as a Long
                            // because the parameter is a long.
                            newNoticeFeedMap.put("lastUpdate", revisionDate);
                        }
                        else {
                            EppDataManager.setErrorJson("1021", String.format("%04d", Integer.valueOf(errorCode)), "download Feed error");
                        }
                        latch.countDown();
                    }

                    @Override
                    public void progress(int i) {
                    }
                });
        try {
            EPPLog.d("getNoticeFeed wait...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return newNoticeFeedMap;
    }

    /**
     * Works the same way as getNoticeFeed but fetches the "pickup" additional list, with the same
     * map shapes for success, 304 and other errors.
     */
    public Map getCMSPickupContents(long revisionDate) {
        if (!isConnectable()) {
            EPPLog.d("LibCMS Not Initialized.");
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        LibCMS libCms = LibCMS.getInstance();
        final Map newCMSPickupMap = new HashMap();
        libCms.getContentsAdditionalList("pickup", new Date(revisionDate),
                new LibCMS.GetContentsAdditionalListCallback() {
                    @Override
                    public void success(Map map, Date date) {
                        EPPLog.d("getContentsAdditionalList success.");
                        newCMSPickupMap.put("lastUpdate", date.getTime());
                        newCMSPickupMap.put("content_list", map.get("content_list"));
                        latch.countDown();
                    }

                    @Override
                    public void error(LibCMS.ErrorInfo errorInfo) {
                        EPPLog.d("error. " + errorInfo);
                        int errorCode = errorInfo.getErrorCode();
                        if(errorCode == 304) {
                            newCMSPickupMap.put("lastUpdate", revisionDate);
                        }
                        else {
                            EppDataManager.setErrorJson("1021", String.format("%04d", Integer.valueOf(errorCode)), "download Feed error");
                        }
                        latch.countDown();
                    }

                    @Override
                    public void progress(int i) {
                    }
                });
        try {
            EPPLog.d("getNoticeFeed wait...");
            latch.await();
        } catch (InterruptedException e) {
        }
        return newCMSPickupMap;
    }
}
