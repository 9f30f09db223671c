/*
 * Decides whether to invite the user to rate the app in the store.
 * getVerMngJsonInfoAsyncAndShowRatingDialog downloads a version-management JSON document on a
 * background task and, on success, passes it to showStoreRatingDialog. That method shows a rating
 * dialog and sends an event through the EPPDesktop plugin for each matching entry.
 * isShowByCheckFirstPrintOfEachVersion separately keeps the last version name seen in preferences
 * and reports true when a newer version body is first met. The shared instance comes from the
 * application through getInstance, which also sets the activity that shows the dialog.
 */
package canon.easyphotoprinteditor;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreRatingDialogHelper {
    /**
     * Stays null until setEPPDesktopPlugin is called; while null, the dialog gets no plugin and no
     * event is sent.
     */
    private EPPDesktop mEppDesktop = null;
    /**
     * Set only by getInstance. showStoreRatingDialog uses it, so the helper must be obtained there
     * before a dialog can be shown.
     */
    private Activity mActivity = null;
    // preference history key string.
    private static final String HIST_RATE_DLG_KEY_STR = "displayRatingDialog";
    /**
     * Result of versionCompare from the first argument's side: DESCEND when it is newer, ASCEND
     * when older, UNKNOWN when either argument is null.
     */
    protected enum CompareResult {
        UNKNOWN,
        DESCEND,
        SAME,
        ASCEND,
    }
    private final Context mContext;

    /**
     * constructor.
     * @param context context
     */
    public StoreRatingDialogHelper(Context context) {
        mContext = context;
    }

    /**
     * get instance of StoreRatingDialogHelper.
     *
     * @param activity activity
     * @return instance of StoreRatingDialogHelper.
     */
    public static StoreRatingDialogHelper getInstance(Activity activity) {
        // The instance is shared, so each call replaces the activity for every holder of it, and
        // the last caller's activity is the one that shows the dialog.
        StoreRatingDialogHelper diagHelper = EPPApplication.getInstance().getStoreRatingDialogHelperInstance();
        diagHelper.mActivity = activity;
        return diagHelper;
    }

    /**
     * set plugin data.
     * this is currently used for "sendFirebase".
     * @param plugin desktop plugin.
     */
    public void setEPPDesktopPlugin(EPPDesktop plugin) {
        mEppDesktop = plugin;
    }

    /**
     * get version manage info json (async) and
     * show rating dialog if information needs to show rating.
     */
    public void getVerMngJsonInfoAsyncAndShowRatingDialog() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Runs off the main thread because execute blocks until the response arrives; any
                // failure returns null.
                JSONObject verMngJsonObj = null;
                BufferedReader reader = null;
                String stringUrl = mContext.getString(R.string.webVersionManageInfoUrl);
                try {
                    URL url = new URL(stringUrl);
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Response response = okHttpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        EPPLog.e("FAIL : GET JSON");
                        // The response is closed on these early returns. On success, the body
                        // stream is closed through the reader in finally.
                        response.close();
                        return null;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        EPPLog.e("FAIL : GET JSON");
                        response.close();
                        return null;
                    }
                    InputStream stream = body.byteStream();
                    reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder buffer = new StringBuilder();
                    String line = "";
                    // Lines are joined without separators, which keeps the JSON intact because
                    // line breaks are only whitespace there.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    verMngJsonObj = new JSONObject(buffer.toString());
                } catch (Exception exc) {
                    EPPLog.e("FAIL : GET JSON", exc);
                    exc.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException ex) {

                        ex.printStackTrace();
                    }
                }
                return verMngJsonObj;
            }

            @Override
            protected void onPostExecute(JSONObject verMngJsonObj) {
                // A null result from the background step means a failed download or parse, and
                // then nothing is shown.
                if (verMngJsonObj != null) {
                    //for debug start--------
                    EPPLog.d("VMI : " + verMngJsonObj);
                    //for debug end----------
                    // show induction dialog for rating.
                    StoreRatingDialogHelper.this.showStoreRatingDialog(verMngJsonObj);
                }
            }
        }.execute();
    }

    // show the dialog for rating to the store if json contains information.
    public void showStoreRatingDialog(JSONObject jsonObj) {
        try {
            if (jsonObj != null) {
                // Expected shape: a "type" array whose entries hold appid plus rating.android.show
                // and minVersionCode. A missing key in any entry throws and stops the scan of
                // later entries.
                JSONArray jsonAary = jsonObj.getJSONArray("type");
                for (int i = 0; i < jsonAary.length(); i++) {
                    JSONObject verInfo = jsonAary.getJSONObject(i);
                    int appid = verInfo.getInt("appid");
                    int show = verInfo.getJSONObject("rating").getJSONObject("android").getInt("show");
                    int minVersionCode = verInfo.getJSONObject("rating").getJSONObject("android").getInt("minVersionCode");

                    //for debug start--------
                    EPPLog.d("BuildConfig.VERSION_CODE:" + 1100505 + " app id:" + appid + " show:" + show + " minVersionCode:" + minVersionCode);
                    //for debug end----------
                    if (appid == 2) { // eppIdx = 2.
                        // A dialog is shown only for an entry with appid 2 and show 10 whose
                        // minVersionCode is at most the built-in code 1100505; for example,
                        // minVersionCode 1100600 shows nothing.
                        if (show == 10) {
                            if (1100505 >= minVersionCode) {
                                EPPLog.d("--> show Induction dialog for rating");
                                String message = mContext.getString(R.string.OriginalStringIds_STR_0943);    // rating dialog message.
                                // show the dialog for rating on UI thread.
                                mActivity.runOnUiThread(() -> {
                                    try {
                                        // show the dialog for rating.
                                        EPPAlertDialogFragment.newInstanceForRating(message, mEppDesktop).show(mActivity.getFragmentManager(), "rating_dialog");
                                    } catch (IllegalStateException ile) {
                                        EPPLog.e("dialogFragment show error.", ile);
                                    }
                                });

                                // send firebase trigger request per first print of application version.
                                String triggerInfo = "RatingDLG";
                                // The event is sent right after the dialog is posted, without
                                // waiting for it to appear, and only when a plugin was set. Its
                                // data is {"type":"event","name":"PrintCount","RatingDLG":1}.
                                if (mEppDesktop != null) {
                                    JSONObject jsonTriggerData = new JSONObject();
                                    jsonTriggerData.put("type", "event");
                                    jsonTriggerData.put("name", "PrintCount");
                                    jsonTriggerData.put(triggerInfo, 1);
                                    mEppDesktop.sendFirebase(jsonTriggerData);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException jexc) {
            EPPLog.e("FAIL : PARSING JSON", jexc);
            jexc.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example with current "1.10.5": no stored value stores it and returns true. Stored "1.9.3"
     * gives DESCEND, stores "1.10.5" and returns true. Stored "1.10.2" gives SAME, stores "1.10.5"
     * and returns false. Stored "1.11.0" gives ASCEND and leaves the preference unchanged.
     */
    public boolean isShowByCheckFirstPrintOfEachVersion() {
        boolean ret = false;
        String currentVersion = "1.10.5";
        String historyVersion = EppPreferences.getPreferences(HIST_RATE_DLG_KEY_STR, mContext);
        EPPLog.d("current version:" + currentVersion + " history version:" + historyVersion);
        // getPreferences returns an empty string for a missing key, so the empty check covers the
        // first run.
        if ((historyVersion == null) || historyVersion.isEmpty()) {
            // no history. store rating dialog need to be shown.
            EppPreferences.setPreferences(HIST_RATE_DLG_KEY_STR, currentVersion, mContext);
            ret = true;
        } else {
            CompareResult compareResult = versionCompare(currentVersion, historyVersion);
            if (compareResult == CompareResult.DESCEND) {
                // current version is newer than history version. show store rating dialog.
                EppPreferences.setPreferences(HIST_RATE_DLG_KEY_STR, currentVersion, mContext);
                ret = true;
            } else if (compareResult == CompareResult.SAME) {
                // current version is same as history version. keep version name record but update.
                EppPreferences.setPreferences(HIST_RATE_DLG_KEY_STR, currentVersion, mContext);
            }
        }
        return ret;
    }

    // versionA:current version / versionB:history version.
    public CompareResult versionCompare(String versionA, String versionB) {
        // The parts before the last dot are compared number by number, so "1.10.5" against "1.10.2"
        // gives SAME. A null argument gives UNKNOWN.
        CompareResult result = CompareResult.UNKNOWN;
        if ((versionA != null) && (versionB != null)) {
            int lastPointA = versionA.lastIndexOf(".");
            int lastPointB = versionB.lastIndexOf(".");
            String versionBodyA = versionA.substring(0, lastPointA);
            String versionBodyB = versionB.substring(0, lastPointB);
            int compareRet = compareVersionBody(versionBodyA, versionBodyB);
            // A positive comparison means the first argument is newer, which this code labels
            // DESCEND.
            if (compareRet > 0) {
                result = CompareResult.DESCEND;
            } else if (compareRet == 0) {
                result = CompareResult.SAME;
            } else {
                result = CompareResult.ASCEND;
            }
        }
        return result;
    }

    // compares dotted version parts numerically; falls back to string order for non-numeric parts.
    private static int compareVersionBody(String bodyA, String bodyB) {
        // split takes a regular expression, so the dot is escaped.
        String[] partsA = bodyA.split("\\.");
        String[] partsB = bodyB.split("\\.");
        try {
            for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
                // A missing part counts as 0, so "1.10" and "1.10.0" compare equal.
                int numA = (i < partsA.length) ? Integer.parseInt(partsA[i]) : 0;
                int numB = (i < partsB.length) ? Integer.parseInt(partsB[i]) : 0;
                if (numA != numB) {
                    // For example, "1.10" against "1.9" stops at the second part, 10 against 9,
                    // and returns a positive value.
                    return Integer.compare(numA, numB);
                }
            }
        } catch (NumberFormatException nfe) {
            // A part that is not a number switches to plain string order of the whole bodies,
            // where "1.10" sorts before "1.9".
            return bodyA.compareTo(bodyB);
        }
        return 0;
    }
}
