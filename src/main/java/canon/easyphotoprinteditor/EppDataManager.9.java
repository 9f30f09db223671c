package canon.easyphotoprinteditor;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the folders for templates, work data, printers and temporary files; selects pickup
 * contents; and declares the native methods. The error JSON and SVG check results are static and
 * shared by every instance.
 */
public class EppDataManager {
    private static String lastErrorJson;
    private static long svgErrorCode = 0, svgErrorLine = 0;
    private final Context mContext;

    private static class PaJpegInfoParseException extends Exception {
        PaJpegInfoParseException(String mes) {
            super(mes);
        }

        PaJpegInfoParseException(Throwable cause) {
            super(cause);
        }
    }

    private static class PaJpegInfo {
        final String fileName;
        final int width;
        final int height;
        final int resolution;

        PaJpegInfo(String fileName, int width, int height, int resolution) {
            this.fileName   = fileName;
            this.width      = width;
            this.height     = height;
            this.resolution = resolution;
        }
    }

    /**
     * Returns template-list.json contents that have paper information, are not in
     * recommendedAidList, and whose pickup entry has a priority_period containing the current
     * time. The result is empty when the template list is missing. If a JSON error stops the outer
     * loop, the contents collected so far are still returned.
     */
    private JSONArray correctPickupFromPriority(JSONArray recommendedAidList, JSONObject pickupList) {
        JSONArray addList           = new JSONArray();
        File templateDirectory      = getTemplateDirectory();
        String templateListStr      = readFile(new File(templateDirectory, "template-list.json"));
        if(templateListStr == null || templateListStr.length() == 0) {
            EPPLog.e("template list not Found.");
            return addList;
        }

        try {
            JSONObject templateListJson = new JSONObject(templateListStr);
            JSONArray teamplateArray    = templateListJson.getJSONArray("content_list");

            for(int i = 0 ; i < teamplateArray.length() ; i ++) {
                JSONObject content  = teamplateArray.getJSONObject(i);
                String contentId    = content.getString("content_aid");

                // Contents count as having no paper information when the list is empty or holds a
                // single entry with an empty "value". Such contents are never offered for pickup.
                JSONArray paperSize = createPaperSizeList(content);
                if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                    //用紙情報なし
                    continue;
                }
                boolean isCaGet = false;
                for (int idx = 0 ; idx < recommendedAidList.length() ; idx++) {
                    try {
                        // A bad entry in recommendedAidList is logged and skipped; it does not end
                        // the search.
                        if (contentId.equals(recommendedAidList.getString(idx))) {
                            isCaGet = true;
                            break;
                        }
                    } catch (JSONException e) {
                        EPPLog.d("correctPickupList JSONException.", e);
                    }
                }

                if (isCaGet) {
                    continue;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                JSONArray pickupContentList;
                try {
                    // When pickupList has no content_list, every content is skipped and the result
                    // is empty.
                    pickupContentList = pickupList.getJSONArray("content_list");
                } catch (JSONException e) {
                    EPPLog.d("pickupList JSONException.", e);
                    continue;
                }
                int pickupContentListCount = pickupContentList.length();
                for (int pc = 0; pc < pickupContentListCount; ++pc) {
                    try {
                        String recommendedAid = content.getString("content_aid");
                        JSONObject pickupContent = pickupContentList.getJSONObject(pc);
                        if (recommendedAid.equals(pickupContent.getString("content_aid"))) {
                            JSONArray priority = pickupContent.getJSONArray("priority_period");
                            int priorityLen = priority.length();
                            for (int ppl = 0; ppl < priorityLen; ++ppl) {
                                JSONObject priorityPeriod = priority.getJSONObject(ppl);
                                Date now = new Date();
                                Date startDate;
                                Date endDate;
                                try
                                {
                                    // A "yyyy-MM-dd" value parses to 00:00 of that day in the
                                    // default time zone. The period therefore ends at the start of
                                    // its end day: one second after that midnight, diffEnd is 1000
                                    // and the content is no longer picked.
                                    startDate = sdf.parse(priorityPeriod.getString("start_date"));
                                    endDate   = sdf.parse(priorityPeriod.getString("end_date"));
                                    if ( startDate == null || endDate == null ) {
                                        break;
                                    }
                                } catch (ParseException e) {
                                    EPPLog.d("check date ParseException.", e);
                                    break;
                                }
                                long diffStart;
                                long diffEnd;
                                diffStart = startDate.getTime() - now.getTime();
                                diffEnd = now.getTime() - endDate.getTime();
                                // Both bounds are inclusive: a current time exactly equal to
                                // start_date or end_date still counts as inside the period.
                                if ( diffStart <= 0 && diffEnd <= 0 ) {
                                    addList.put(content);
                                    break;
                                }
                            }
                            // Only the first pickup entry whose content_aid matches is looked at,
                            // whether or not one of its periods matched.
                            break;
                        }
                    } catch (JSONException e) {
                       EPPLog.d("priority_period list JSONException.", e);
                    }
                }
            }
        }
        catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }
        return addList;
    }

    /**
     * Returns template-list.json contents with paper information that are marked preset and not
     * already in recommendedAidList. A missing "preset" key counts as false.
     */
    private JSONArray correctPickupFromPreset(JSONArray recommendedAidList) {
        JSONArray addList = new JSONArray();
        File templateDirectory = getTemplateDirectory();
        String templateListStr = readFile(new File(templateDirectory, "template-list.json"));
        if(templateListStr == null || templateListStr.length() == 0) {
            EPPLog.e("template list not Found.");
            return addList;
        }
        try {

            JSONObject templateListJson = new JSONObject(templateListStr);
            JSONArray teamplateArray    = templateListJson.getJSONArray("content_list");

            for(int i = 0 ; i < teamplateArray.length() ; i ++) {
                JSONObject content  = teamplateArray.getJSONObject(i);
                String contentId    = content.getString("content_aid");

                JSONArray paperSize = createPaperSizeList(content);
                if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                    //用紙情報なし
                    continue;
                }
                boolean isCaGet = false;
                for (int idx = 0; idx < recommendedAidList.length(); idx++) {
                    // Unlike the priority variant, a JSON error here is caught only by the outer
                    // handler, which ends the loop and returns the contents collected so far.
                    if (contentId.equals(recommendedAidList.getString(idx))) {
                        isCaGet = true;
                        break;
                    }
                }

                if (isCaGet) {
                    continue;
                }
                boolean isPreset = content.optBoolean("preset");
                if (isPreset) {
                    addList.put(content);
                }
            }
        }
        catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }
        return addList;
    }

    public boolean updatePickupContentsList() {
        EPPLog.d( "EppDatamager updatePickupContentsList Start");
        JSONObject pickupList;
        EPPLocale appLocale = EPPLocale.getInstance();
        File templateDirectory      = getTemplateDirectory();
        File pickupListFile         = new File(templateDirectory, "pickup-list.json");

        String pickupListStr = readFile(pickupListFile);
        if (pickupListStr == null || pickupListStr.length() == 0) {
            EPPLog.d("pickup list not Found.");
            pickupList = new JSONObject();
            try {
                pickupList.put("lastUpdate", 0);
            } catch (JSONException e1) {
                return false;
            }
        } else {
            try {
                pickupList = new JSONObject(pickupListStr);
                // If the stored list belongs to another AREA, LANG or REGION, lastUpdate goes back
                // to 0, the same value used when no file exists, so the stored time is not sent
                // for a different locale.
                if (!appLocale.AREA.equals(pickupList.optString("AREA"))
                        || !appLocale.LANG.equals(pickupList.optString("LANG"))
                        || !appLocale.REGION.equals(pickupList.optString("REGION"))) {
                    pickupList.put("lastUpdate", 0);
                }
            } catch (JSONException e2) {
                EPPLog.e("set area/lang/region failed.");
                return false;
            }
        }

        long lastUpdated = pickupList.optLong("lastUpdate", 0);

        try {
            CMSConnect cmsConnect   = CMSConnect.getInstance(mContext);
            Map<?, ?> cms = cmsConnect.getCMSPickupContents(lastUpdated);
            if(cms == null) {
                EPPLog.e("getCMSPickupContents return null");
                return false;
            }
            JSONObject updatedList = new JSONObject(cms);
            JSONArray updatedTemplate = updatedList.optJSONArray("content_list");
            // Without a content_list in the reply, pickup-list.json is left untouched and the
            // stored list is still used for the selection below.
            if (updatedTemplate == null) {
                EPPLog.e("CMSConnect updateTemplateList. failed.");
            } else {
                long serverTime = updatedList.optLong("lastUpdate", 0);
                pickupList.put("lastUpdate", serverTime);
                pickupList.put("content_list", updatedTemplate);
                pickupList.put("AREA", appLocale.AREA);
                pickupList.put("LANG", appLocale.LANG);
                pickupList.put("REGION", appLocale.REGION);
                pickupListStr = pickupList.toString();
                boolean isSuccessWrite = writeFile(pickupListFile.getPath(), pickupListStr);
                // A failed save of pickup-list.json is only logged; the selection still runs and
                // can still return true.
                if (!isSuccessWrite) {
                    EPPLog.e("pickupList save pickup-list.json failed.");
                }
            }

            //推奨対象の選択
            JSONArray selectTekiyo = correctPickupFromRecommended(pickupList), procTekiyo = new JSONArray();
            List<String> shuffleTekiyo = new ArrayList<>();
            // Tier one: recommended contents. Entries without usable paper information are dropped
            // before the random pick.
            for(int i = 0 ; i < selectTekiyo.length() ; i ++) {
                JSONObject content  = selectTekiyo.getJSONObject(i);
                JSONArray paperSize = createPaperSizeList(content);
                if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                    //用紙情報なし
                    continue;
                }

                shuffleTekiyo.add(content.optString("content_aid"));
            }
            Collections.shuffle(shuffleTekiyo);
            int selectCount = mContext.getResources().getInteger(R.integer.pickupCount);
            if (shuffleTekiyo.size() > selectCount) {
                shuffleTekiyo = shuffleTekiyo.subList(0, selectCount);
            }

            // When neither the stored file nor the server reply supplied a content_list, this
            // throws and the method returns false without writing pickup-cms.json.
            JSONArray pickupContentList = pickupList.getJSONArray("content_list");
            // Collections.shuffle followed by subList picks a random subset, and this sort then
            // puts that subset back in the order of the pickup content_list, so the choice is
            // random but the display order is not. Each id's position is the last index where its
            // content_aid matches. An id that never matches keeps position 0 and sorts together
            // with the first entry. The subtraction cannot overflow because both values are small
            // non-negative indexes.
            Collections.sort(shuffleTekiyo,
                             (lhs, rhs) -> {
                                 int leftIndex = 0;
                                 int rightIndex = 0;
                                 for (int mi = 0; mi < pickupContentList.length(); ++mi) {
                                     try {
                                         JSONObject pickUpContent = pickupContentList
                                                 .getJSONObject(mi);
                                         if (pickUpContent.optString("content_aid", "")
                                                          .equals(lhs)) {
                                             leftIndex = mi;
                                         }
                                         if (pickUpContent.optString("content_aid", "")
                                                          .equals(rhs)) {
                                             rightIndex = mi;
                                         }
                                     }
                                     catch (JSONException e) {
                                         EPPLog.d("sort list exception.");
                                     }
                                 }
                                 return leftIndex - rightIndex;
                             });
            procTekiyo = new JSONArray(shuffleTekiyo.toString());

            // Tier two fills only the slots left over. For example, with pickupCount 6 and 4
            // recommended ids, at most 2 priority ids are added. procTekiyo is passed in so that
            // ids already chosen are excluded.
            if(procTekiyo.length() < selectCount) {
                //優先期間内の対象の選択
                JSONArray selectKalen = correctPickupFromPriority(procTekiyo, pickupList), procKalen = new JSONArray();
                List<String> shuffleKalen = new ArrayList<>();
                for(int i = 0 ; i < selectKalen.length() ; i ++) {
                    JSONObject content  = selectKalen.getJSONObject(i);
                    JSONArray paperSize = createPaperSizeList(content);
                    if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                        //用紙情報なし
                        continue;
                    }

                    shuffleKalen.add(content.optString("content_aid"));
                }
                Collections.shuffle(shuffleKalen);
                // Caps this tier at the remaining slots. procTekiyo never exceeds selectCount
                // here, so the bound is never negative.
                if (shuffleKalen.size() > selectCount - procTekiyo.length()) {
                    shuffleKalen = shuffleKalen.subList(0, selectCount - procTekiyo.length());
                }
                Collections.sort(shuffleKalen,
                                 (lhs, rhs) -> {
                                     int leftIndex = 0;
                                     int rightIndex = 0;
                                     for (int mi = 0; mi < pickupContentList.length(); ++mi) {
                                         try {
                                             JSONObject pickUpContent = pickupContentList
                                                     .getJSONObject(mi);
                                             if (pickUpContent.optString("content_aid", "")
                                                              .equals(lhs)) {
                                                 leftIndex = mi;
                                             }
                                             if (pickUpContent.optString("content_aid", "")
                                                              .equals(rhs)) {
                                                 rightIndex = mi;
                                             }
                                         }
                                         catch (JSONException e) {
                                             EPPLog.d("sort list exception.");
                                         }
                                     }
                                     return leftIndex - rightIndex;
                                 });
                procKalen = new JSONArray(shuffleKalen.toString());

                if(procKalen.length() > 0) {
                    for(int i = 0 ; i < procKalen.length() ; i ++) {
                        procTekiyo.put(procKalen.getString(i));
                    }
                }
            }

            // Tier three, presets, runs only while slots remain. It receives the ids of both
            // earlier tiers so none is repeated.
            if (procTekiyo.length() < selectCount) {
                // プリセットの選択
                JSONArray selectPreset = correctPickupFromPreset(procTekiyo);
                List<String> shufflePreset = new ArrayList<>();
                JSONArray procPreset = new JSONArray();
                for (int i = 0; i < selectPreset.length(); i++) {
                    JSONObject content = selectPreset.getJSONObject(i);
                    if (content.optBoolean("preset")) {
                        JSONArray paperSize = createPaperSizeList(content);
                        if (paperSize.length() < 1 || (paperSize.length() == 1 && paperSize
                                .getJSONObject(0)
                                .getString("value")
                                .isEmpty())) {
                            //用紙情報なし
                            continue;
                        }
                        shufflePreset.add(content.optString("content_aid"));
                    }
                }
                Collections.shuffle(shufflePreset);
                if (shufflePreset.size() > selectCount - procTekiyo.length()) {
                    shufflePreset = shufflePreset.subList(0, selectCount - procTekiyo.length());
                }

                File templateListFile = new File(templateDirectory, "template-list.json");
                String Str = readFile(templateListFile);
                JSONArray array;
                if (Str == null || Str.length() == 0) {
                    array = new JSONArray();
                } else {
                    JSONObject json       = new JSONObject(Str);
                    array = json.getJSONArray("content_list");
                }
                // Preset ids are ordered by their position in template-list.json, not in the
                // pickup list. If that file is missing or empty, every comparison returns 0, and
                // the stable sort leaves the shuffled order as it is. A file without content_list
                // makes getJSONArray throw, and the whole update returns false.
                Collections
                        .sort(shufflePreset,
                              (lhs, rhs) -> {
                                  int leftIndex = 0;
                                  int rightIndex = 0;
                                  for (int mi = 0; mi < array.length(); ++mi) {
                                      try {
                                          JSONObject pickUpContent = array.getJSONObject(mi);
                                          if (pickUpContent.optString("content_aid", "")
                                                           .equals(lhs)) {
                                              leftIndex = mi;
                                          }
                                          if (pickUpContent.optString("content_aid", "")
                                                           .equals(rhs)) {
                                              rightIndex = mi;
                                          }
                                      }
                                      catch (JSONException e) {
                                          EPPLog.d("sort list exception.");
                                      }
                                  }
                                  return leftIndex - rightIndex;
                              });
                procPreset = new JSONArray(shufflePreset.toString());

                if (procPreset.length() > 0) {
                    for (int i = 0; i < procPreset.length(); i++) {
                        procTekiyo.put(procPreset.getString(i));
                    }
                }
            }

            // pickup-cms.json holds a JSON array of at most pickupCount ids: recommended first,
            // then priority, then preset. Unlike pickup-list.json, a failed write here makes the
            // method return false.
            String pickupcmsStr      = procTekiyo.toString();
            File pickupCMSFile      = new File(templateDirectory, "pickup-cms.json");
            boolean isSuccessWrite = writeFile(pickupCMSFile.getPath(), pickupcmsStr);
            if(!isSuccessWrite) {
                EPPLog.e("updateTemplateList save template-list.json failed.");
                return false;
            }
        }
        catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
            return false;
        }
        return true;
    }

    public String getHiddenInfo() {
        String cpuType;
        String ramSize;
        String osVersion;
        String json;

        //64bit版か32bit判別
        if(Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            cpuType = "64bit";
        } else {
            cpuType = "32bit";
        }

        //物理メモリをGで表記
        ramSize = String.format("%.3fG bytes", EPPDesktop.getRAMSize() / (1024d * 1024d * 1024d));
        osVersion = "Android v" + Build.VERSION.RELEASE;

        json = "{" +
                "\"CPU\": \"" + cpuType + "\", " +
                "\"RAM\": \"" + ramSize + "\", " +
                "\"OS\": \"" + osVersion + "\" }";

        return json;
    }

    /**
     * Lists the .cpx names under cpxArgsDir/template/cpx, either from the APK assets or from the
     * file system. A missing folder or an IOException gives an empty list, never null.
     */
    private List<String> getLayoutNames(String cpxArgsDir, boolean isAndroidArgsDir) {
        String[] cpxArgsDirList;
        ArrayList<String> layoutList = new ArrayList<>();
        File file = new File(cpxArgsDir, "template/cpx");

        try {
            if(isAndroidArgsDir) {
                cpxArgsDirList = mContext.getAssets().list(file.getPath());
            } else {
                // File.list returns null when the path is not a readable directory, which the
                // check below handles.
                cpxArgsDirList = file.list();
            }

            if(cpxArgsDirList != null) {
                for(String layoutName : cpxArgsDirList) {
                    if(layoutName.endsWith(".cpx")) {
                        layoutList.add(layoutName);
                    }
                }
            }
        } catch (IOException e) {
            EPPLog.e("getLayoutNames IOException", e);
        }
        return layoutList;
    }

    /**
     * テンプレート配置フォルダ.
     *
     * @return フォルダ
     */
    public File getTemplateDirectory() {
        // Every call also makes sure the "thumbnails" subfolder exists. mkdir results are not
        // checked, so the returned path is handed back either way.
        File templateDirectory = mContext.getApplicationContext().getDir("templateData", Context.MODE_PRIVATE);
        if (!templateDirectory.exists()) {
            templateDirectory.mkdir();
        }
        File thumbnailDirectory = new File(templateDirectory, "thumbnails");
        if (!thumbnailDirectory.exists()) {
            thumbnailDirectory.mkdir();
        }
        return templateDirectory;
    }

    /**
     * プリンタ設定ファイル配置フォルダ.
     */
    public File getPrinterDirectory() {
        File printerDirectory = mContext.getApplicationContext().getDir("printer", Context.MODE_PRIVATE);
        if (!printerDirectory.exists()) {
            printerDirectory.mkdir();
        }
        return printerDirectory;
    }

    /**
     * テンプレート配置フォルダ.
     *
     * @param dir サブフォルダ名
     * @return フォルダ
     */
    private File getTemplateDirectory(String dir) {
        File templateDirectory = getTemplateDirectory();
        File workDirectory = new File(templateDirectory, dir);
        if (!workDirectory.exists()) {
            workDirectory.mkdir();
        }
        return workDirectory;
    }

    /**
     * ワーク配置フォルダ.
     *
     * @return フォルダ
     */
    public File getWorkDirectory() {
        File documentDirectory = mContext.getApplicationContext().getDir("workdata", Context.MODE_PRIVATE);
        if (!documentDirectory.exists()) {
            documentDirectory.mkdir();
        }
        return documentDirectory;
    }

    /**
     * ワーク配置フォルダ.
     *
     * @param dir サブフォルダ名
     * @return フォルダ
     */
    private File getWorkDirectory(String dir) {
        // mkdir creates only the last path segment, so dir must be a single name or its parent
        // must already exist.
        File documentDirectory = getWorkDirectory();
        if (!documentDirectory.exists()) {
            documentDirectory.mkdir();
        }
        File workDirectory = new File(documentDirectory, dir);
        if (!workDirectory.exists()) {
            workDirectory.mkdir();
        }
        return workDirectory;
    }

    /**
     * ワーク用写真配置フォルダ.
     *
     * @param dir ワークサブフォルダ名
     * @return フォルダ
     */
    private File getPicturesInWorkDirectory(String dir) {
        File form = getWorkDirectory(dir);
        File picDir = new File(form, "pictures");
        if (!picDir.exists()) {
            picDir.mkdir();
        }
        return picDir;
    }

    /**
     * ワーク用テンプレート配置フォルダ.
     *
     * @param dir ワークサブフォルダ名
     * @return フォルダ
     */
    private File getTemplatesInWorkDirectory(String dir) {
        File form = getWorkDirectory(dir);
        File picDir = new File(form, "templates");
        if (!picDir.exists()) {
            picDir.mkdir();
        }
        return picDir;
    }

    /**
     * ワーク用サムネイル配置フォルダ.
     *
     * @param dir ワークサブフォルダ名
     * @return フォルダ
     */
    private File getThumbnailsInWorkDirectory(String dir) {
        File form = getWorkDirectory(dir);
        File picDir = new File(form, "thumbnails");
        if (!picDir.exists()) {
            picDir.mkdir();
        }
        return picDir;
    }

    /**
     * 一時フォルダ.
     *
     * @param dir 一時サブフォルダ名
     * @return フォルダ
     */
    private File getTempDirectory(String dir) {
        // This lives under the app cache directory, whose contents the system may delete when
        // storage runs low.
        File documentDirectory = mContext.getCacheDir();
        File workDirectory = new File(documentDirectory, dir);
        if (!workDirectory.exists()) {
            workDirectory.mkdir();
        }
        return workDirectory;
    }

    /**
     * 一時フォルダ.
     *
     * @return フォルダ
     */
    public File getTempDirectory() {
        return mContext.getCacheDir();
    }

    /**
     * ディスク容量取得
     *
     * @return 残容量
     */
    private static long freeDiskspace() {
        // Bytes available to the app on the data partition; for example 1000 free blocks of 4096
        // bytes give 4096000.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blocks = statFs.getAvailableBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        return blocks * blockSize;
    }

    /**
     * Jsonクリア
     */
    public static void clearErrorJson() {
        // Resets to a generic error; later calls to getErrorCode return 10029999 until
        // setErrorJson replaces it.
        lastErrorJson = "{\"errorCode\":\"10029999\",\"errorMessage\":\"Unexpected Error\" }";
    }

    /**
     * Jsonセット
     */
    public static void setErrorJson(String code, String tag, String mes) {
        // code and tag are joined into one errorCode; for example "1002" and "0001" give
        // "10020001". The values are inserted as they are, and getErrorCode returns 0 whenever the
        // result does not parse as JSON or errorCode is not an int.
        lastErrorJson = "{ \"errorCode\" : \"" +code + tag + "\", \"errorMessage\" : \"" + mes + "\" }";
    }

    /**
     * Json取得
     */
    public static String getErrorJson() {
        return lastErrorJson;
    }

    /**
     * コード取得
     */
    public static int getErrorCode() {
        int errorCode = 0;
        try {
            // optInt converts the quoted numeric string, so after clearErrorJson this yields
            // 10029999. The catch takes any exception, so a null or malformed string gives 0.
            errorCode = new JSONObject(lastErrorJson).optInt("errorCode");
        } catch(Exception e) {
            errorCode = 0;
        }

        return errorCode;
    }

    /**
     * SVGチェックエラー情報セット
     */
    public static void jSetCheckSVGErrorInfo(long code, long line) {
        // Static fields are shared by all instances; each call overwrites the previous code and
        // line.
        svgErrorCode = code;
        svgErrorLine = line;
    }


    //////////////////////////////////////////////////////////////////////////////////

    /**
     * SVG形式 有効性チェック
     */
    public native boolean checkSVG(String srcSVG);

    //////////////////////////////////////////////////////////////////////////////////
    private String readGengoJson() {
        //JSON形式の元号テーブルを取得。assetsに置かれているJSONファイルを取得。
        String gengo_json = readAssetFile("gengo_data.json");
        // When the asset cannot be read, a built-in table with two eras is used, so this method
        // never returns null.
        if (gengo_json == null) {
            EPPLog.e("readGengoJson gengo_data.json not found.");
            // 元号テーブルが読めない場合はバックアップを使用する。
            gengo_json = "{ \"gengo\": [{ \"wareki\": \"昭和\", \"begin_year\": 1926, \"begin_month\": 12},"
                         + " { \"wareki\": \"平成\",   \"begin_year\": 1989,  \"begin_month\": 1}]}";
        }
        return gengo_json;
    }


    /**
     * MD5ハッシュ文字列取得
     *
     * @return MD5ハッシュ文字列
     */
    private String createMd5(InputStream in) {
        byte[] buf = new byte[4096];

        // Returns null for a null stream and for any failure while reading or hashing. The stream
        // is read to its end and not closed here; closing it is left to the caller.
        if (in == null) {
            return null;
        }

        try {
            MessageDigest outMessageDigest = java.security.MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(buf)) != -1) {
                outMessageDigest.update(buf, 0, len);
            }
            byte[] foo = outMessageDigest.digest();
            final char[] hexDigits = "0123456789abcdef".toCharArray();
            StringBuilder sb = new StringBuilder(32);
            for (byte b : foo) {
                // The mask removes the sign extension of negative bytes. For example, (byte)0xA7
                // is -89, -89 >> 4 is -6, and -6 & 0x0f is 10, giving "a". Each byte becomes two
                // characters, so the result is always 32 lowercase hex digits.
                sb.append(hexDigits[(b >> 4) & 0x0f]);
                sb.append(hexDigits[b & 0x0f]);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    ////////////////////////////////////////////////////////////////

    // テンプレートworkdataレイアウト要素データ
    // Json String を返する
    public native String getWorkSkelton();

    // テンプレートworkdataレイアウト要素データ
    public native String getTemplateSkelton();

    // テンプレート利用(ワークからテンプレート呼び出し含む)準備
    // 画像情報のみ別関数で呼び出し
    public native void prepareTemplate(String workJsonStr, String templateJsonStr, String registFontListJsonStr, String registFontMapJsonStr, String workdataRegsitedListJsonStr, String textFormListJsonStr, String workdataThumnailFolder, String resourceFolder, String resourcePackagePath);

    // テンプレート利用(ワークからテンプレート呼び出し含む)に画像を受け渡す
    public native String[] getTemplateImages();

    // テンプレート利用(ワークからテンプレート呼び出し含む)の準備済みSVGを出力する
    public native String getTemplateSVG();

    // ワーク利用(テンプレートを利用したワークの作成も含む)
    // 画像登録 & サムネイル生成まで動作する

    // 画像
    public native String registImageToWork(String workJsonStr,
                                           String stampJsonStr,
                                           int stampMaxWidth,
                                           int stampMaxHeight,
                                           String frameJsonStr,
                                           int frameWidth,
                                           int frameHeight,
                                           String thumbJsonStr,
                                           int thumbWidth,
                                           int thumbHeight);

    // workdata登録済みリスト
    public native String registSaveWorkList(String workdataRegistListJsonStr);

    // テンプレートと画像からワークを作成する
    public native String createWork(String tmpSVG,
                                    String imageTemplateJson,
                                    String workdataImageListJson,
                                    String workdataTextListJson,
                                    String workdataName,
                                    String workdataThumnailFolder,
                                    String resourceFolder,
                                    String resourcePackagePath,
                                    String workdataSaveFolder,
                                    String textFormListJson,
                                    String workThumbnailJsonStr,
                                    String workUid);

    public native String getWorkId();

    // 保存済みワークデータのサムネイル画像を登録する
    public native String createSaveWork(String fileListJsonStr, String workThumbnailJsonStr);

    //登録した保存済みワークデータを更新する
    public native String updateSaveWork(String selectSaveDataJsonStr);



    public native int getDefaultFontSize(String fontFaimly, String paperSize, String paperKind );

    public native String getThemeName(String cpxArgsDir, String language_code);
    public native String getLayoutName(String cpxArgsDir, String themeNumber, String language_code);
    public native String getDisplayName(String cpxArgsDir, String CPX);

    public native String getCategory(String language_code);
    public native String getSubCategory(String category);

    //カレンダー用 休日文字列をセット
    public native void setHolidays(String holidays);
    //  月表記文字列をセット
    public native void setMonthText(String[] monthArray);
    //  曜日略表記文字列をセット
    public native void setDaysOfWeekText(String[] dayOfWeekArray);
    //  曜日表記文字列をセット
    public native void setDaysOfWeekLongText(String[] dayOfWeekArray);
    //  カレンダー要素の詳細情報を取得する
    public native String getCalendarDetailInfoCore(String json);
    //  カレンダー要素の詳細情報を更新する
    public native String updateCalendarDetailCore(String cpsdk_id, String lid, String extensionMappingId);
    //  ディスクラベルの要素の詳細情報を更新する
    public native String updateDisclabelDetailCore(String selectedHolidayFlag, String selectedFormatFlag, String imageList);

    public native void sendGengoJson(String json);

    //言語変更時更新
    public native void setLocale(String json);



////////////////////////////////////////////////////////////////
    public native String createImage(String filePath,
                               int divImageWidth,
                               int divImageHeight,
                               String effeKey,
                               long trimStartXValue,
                               int imageRotateFlag,
                               String imageCategory,
                               long imageUniqueNum,
                               int renban);

    public native String createFrameImage(String filePath,
                               int divImageWidth,
                               int divImageHeight,
                               String effeKey,
                               String frameOption);

    public native String createStampImage(String filePath,
                               int divImageWidth,
                               int divImageHeight,
                               String effeKey);

    public native String createFrame(String frameIdText,
                               String framePath,
                               String frameDrawA,
                               String frameDrawB,
                               String frameDrawC,
                               String frameColor,
                               String frameDrawX,
                               String frameDrawY,
                               String frameImageWidth,
                               String frameImageHeight);

    //暗号化した画像ファイル(PA_TEMPLATE)からbitmapを作成する
   private native static String decodePATemplateEncImage(String templatePaFile, String encKeyStr, int reductionRate);

    /**
     * あらかじめ決まった名前のバッファに暗号化した画像ファイル(PA_TEMPLATE)からbitmapを作成する
     */
    private native static boolean decodePATemplateEncImageToBuffer(String templatePaFile, int reductionRate);
    public native boolean decodeTemplateEncImageToBuffer(String templatePaFile);

    /**
     * 暗号化した画像ファイルからbitmapを作成する
     */
    public native String decodeTemplateEncImage(String imagePath, String reductionRateJsonStr);

    //カレンダーのコレクションレイアウト計算のパラメータ選択
    public native static boolean resetCollageCounter();

    public native static boolean setCollageType(int typeNo);

    public native static boolean initializeCollagePrint(boolean alignment, int shape, int pageNum);

    public native static boolean addCollageImage(int imageNo, int nTemplateImage, int width, int hegiht );

    public native static JSONObject getCollageLayout(int side);

    public native static JSONArray getImageNumOnOnePrint(int side);

    public native static boolean calculateCollageLayoutWithCheckResult(
            int nTemplateImage, int nCanvasWidth, int nCanvasHeight, boolean checkResult);
    private static class DefaultFontSizeParseException extends Exception {
        DefaultFontSizeParseException(Throwable cause) {
            super(cause);
        }
    }
}
