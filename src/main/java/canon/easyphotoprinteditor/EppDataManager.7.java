package canon.easyphotoprinteditor;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.fenrovex.libcms.LibCMS;
import jp.co.fenrovex.libcms.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the template, stamp and frame data under the template directory, and compares the local
 * template-list.json against the CMS lists to decide whether templates need updating.
 */
public class EppDataManager {
    private static long svgErrorCode;
    private static long svgErrorLine;
    private final Context mContext;

    private void prepareCalendar() {
        EPPLocale locale = EPPLocale.getInstance();
        setLocale(locale.locale);
    }

    /**
     * from is a path relative to the app assets. Returns false on any exception during open, read
     * or write. Close failures are only logged and do not change the result.
     */
    private boolean copyAssetFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;

        boolean rc = true;
        try {
            AssetManager assets = mContext.getAssets();
            in = assets.open(from.getPath());
            out = new FileOutputStream(to);

            byte[] buf = new byte[1024*1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (Exception e) {
            EPPLog.e("copyAssetFile Exception", e);
            rc = false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    EPPLog.e("copyAssetFile IOException", e);
                }

            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    EPPLog.e("copyAssetFile IOException", e);
                }
            }
        }
        return rc;
    }

    /**
     * Produces <layout>.svg, .workinfo.json and .template.json in template/cpx for each layout.
     * Returns false at the first missing source or failed write; files already written for earlier
     * layouts stay. Results of the theme, ThemeExInfo, thumbnail and image copies are not checked.
     */
    private boolean prepareTemplate(String templateId, String assetPath, boolean isAsset) {
        File templateDir = getTemplateDirectory(templateId);

        File dir = new File(templateDir, "template");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File cpxDir = new File(dir, "cpx");

        if (!cpxDir.exists()) {
            cpxDir.mkdirs();
        }

        File theme = new File(assetPath, "template/theme.xml");

        if (isAsset) {
            copyAssetFile(theme, new File(dir, "theme.xml"));
            copyAssetFile(new File(assetPath, "template/ThemeExInfo.xml"),
                          new File(dir, "ThemeExInfo.xml"));
            copyAssetFile(new File(assetPath, "template/thumbnail.png"),
                          new File(dir, "thumbnail.png"));
        }
        else {
            copyFile(theme, new File(dir, "theme.xml"));
            copyFile(new File(assetPath, "template/ThemeExInfo.xml"),
                     new File(dir, "ThemeExInfo.xml"));
            copyFile(new File(assetPath, "template/thumbnail.png"),
                     new File(dir, "thumbnail.png"));
        }

        // Both skeletons always come from the app assets, whatever isAsset says.
        String workInfoSkeleton = readAssetFile("work_info_skeleton.json");

        if (workInfoSkeleton == null) {
            EPPLog.e("EPPDataManager::prepareTemplate work_info_skeleton.json not found.");
            return false;
        }

        String workTemplateInfoSkeleton = readAssetFile("work_template_info_skeleton.json");

        if (workTemplateInfoSkeleton == null) {
            EPPLog.e(
                "EPPDataManager::prepareTemplate work_template_info_skeleton.json not found.");
            return false;
        }

        String themeXml;

        if (isAsset) {
            themeXml = readAssetFile(theme.getPath());
        }
        else {
            themeXml = readFile(theme);
        }

        if (themeXml == null) {
            EPPLog.e("EPPDataManager::prepareTemplate theme.xml not found.");
            return false;
        }

        String category = getCategory(themeXml);
        String subCategory = getSubCategory(themeXml);

        File layoutDir = new File(assetPath, "template/cpx");

        List<String> layoutNames = getLayoutNames(assetPath, isAsset);

        for (String layoutName : layoutNames) {
            File svg = new File(layoutDir, layoutName + ".svg");

            String layoutSvg;

            if (isAsset) {
                layoutSvg = readAssetFile(svg.getPath());
            }
            else {
                layoutSvg = readFile(svg);
            }

            if (layoutSvg == null) {
                EPPLog.e("EPPDataManager::prepareTemplate layoutName.svg not found.");
                return false;
            }

            // SVG validation
            if (!isAsset) {
                if (!checkSVG(svg.getPath())) {
                    EPPLog.d("EPPDataManager::prepareTemplate Invalid SVG error erroCode = "
                             + svgErrorCode + " at line " + svgErrorLine);
                    // The error fields are static. They are cleared after logging so the next
                    // failure reports its own values.
                    svgErrorCode = 0;
                    svgErrorLine = 0;
                    return false;
                }
            }

            File settingsFile = new File(layoutDir, layoutName + ".settings.xml");

            String settingsXml;

            if (isAsset) {
                settingsXml = readAssetFile(settingsFile.getPath());
            }
            else {
                settingsXml = readFile(settingsFile);
            }

            if (settingsXml == null) {
                EPPLog.e("EPPDataManager::prepareTemplate layoutName.settings.xml not found.");
                return false;
            }

            File defSettingsFile = new File(layoutDir,
                                            layoutName + ".settings.xml.default.xml");

            String defSettingsXml;

            if (isAsset) {
                defSettingsXml = readAssetFile(defSettingsFile.getPath());
            }
            else {
                defSettingsXml = readFile(defSettingsFile);
            }

            if (defSettingsXml == null) {
                EPPLog.e(
                    "EPPDataManager::prepareTemplate layoutName.settings.xml.default.xml not found.");
                return false;
            }

            // --------------------------------------------------------------------
            // prepareTemplate
            prepareTemplate(category, subCategory, templateId, themeXml,
                            settingsXml, defSettingsXml, layoutSvg,
                            workTemplateInfoSkeleton, workInfoSkeleton);

            // getTemplateSVG
            String templateSVG = getTemplateSVG();

            // The three getters below take no layout argument. They are called right after the
            // nine-argument prepareTemplate for this layout, and their results are written under
            // this layout's name, so the order must stay per layout.
            String cpxData = templateSVG;

            if (!writeFile(new File(cpxDir, layoutName + ".svg").getPath(), cpxData)) {
                EPPLog.e("EPPDataManager::prepareTemplate save layoutName.svg failed.");
                return false;
            }

            // getWorkSkelton
            String workSkelton = getWorkSkelton();

            String workinfoJson = workSkelton;

            if (!writeFile(new File(cpxDir, layoutName + ".workinfo.json").getPath(),
                           workinfoJson)) {
                EPPLog.e(
                    "EPPDataManager::prepareTemplate save layoutName.workinfo.json failed.");
                return false;
            }

            // getTemplateSkelton
            String templateSkelton = getTemplateSkelton();

            String templateJson = templateSkelton;

            if (!writeFile(new File(cpxDir, layoutName + ".template.json").getPath(),
                           templateJson)) {
                EPPLog.e(
                    "EPPDataManager::prepareTemplate save layoutName..template.json failed.");
                return false;
            }
            String[] images = getTemplateImages();

            File srcDir = new File(assetPath, "template");

            // Image names may include subdirectories, hence the parent mkdirs. The old file is
            // deleted first, so a failed copy leaves no stale image behind.
            for (String imgName : images) {
                File src = new File(srcDir, imgName);
                File dest = new File(dir, imgName);
                dest.delete();

                File parent = dest.getParentFile();

                if (parent != null) {
                    parent.mkdirs();
                }

                if (isAsset) {
                    copyAssetFile(src, dest);
                }
                else {
                    copyFile(src, dest);
                }
            }
        }

        return true;
    }

    private void prepareStamp() {
        EPPLog.d("[eppdatamanager.dll] prepareStamp\n");
        try {
            File dir = new File("templates_preset", "stamps");
            String[] stamps = mContext.getAssets().list(dir.getPath());

            final ArrayList<String> imageList = new ArrayList<String>();

            for (String name : stamps) {
                final String path = new File(dir, name).getPath();

                InputStream is = mContext.getAssets().open(path);
                // The bitmap is decoded only to read its width and height for the entry.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();

                int width = bmp.getWidth();
                int height = bmp.getHeight();

                String jsonData = createStampImage("stamps_" + new File(path).getName(),
                                                   width, height,
                                                   "file:///android_asset/" + path);

                imageList.add(jsonData);
            }

            {
                final JSONArray imgJsonArray = new JSONArray();

                for (final String data : imageList) {
                    imgJsonArray.put(new JSONObject(data));
                }

                writeFile(new File(getTemplateDirectory(), "stamp-list.json").getPath(),
                          imgJsonArray.toString());
            }
        }
        catch (IOException e) {
            EPPLog.d("prepareStamp IOException");
        }
        catch (JSONException e) {
            EPPLog.d("prepareStamp JSONException");
        }
    }

    /**
     * Asset names are read as <id>_<position>.<ext>. For example, "wood_3.png" gives id "wood" and
     * fills slot 2, while "wood_thumbnail.png" sets the thumbnail. A non-numeric position is
     * logged and skipped, and positions of 0 or below are ignored. A position above 8 throws
     * IndexOutOfBoundsException, which aborts the whole list, so frame-list.json is not written.
     */
    private void prepareFrame() {
        EPPLog.d("[eppdatamanager.dll] prepareFrame\n");
        try {
            File dir = new File("templates_preset", "frames");
            String[] frames = mContext.getAssets().list(dir.getPath());

            final Map<String, Map<String, Object>> dict = new HashMap<String, Map<String, Object>>();

            for (String name : frames) {
                int nameIndex = name.lastIndexOf("_");
                final String dataIdStr = nameIndex > 0 ? name.substring(0, nameIndex)
                                                 : "";
                int startIndex = nameIndex + 1;
                int length = name.lastIndexOf(".");
                final String postionStr = length > 0
                                          ? name.substring(startIndex, length) : "";
                EPPLog.d("postionStr : " + postionStr);
                // Each new id starts with an empty thumbnail and eight empty slots, so the
                // completeness check below can detect gaps.
                if (!dict.containsKey(dataIdStr)) {
                    Map<String, Object> newData = new HashMap<String, Object>();
                    newData.put("thumbnail", "");
                    final ArrayList<String> imgArray = new ArrayList<String>(8);
                    for (int i = 0; i < 8; i++) {
                        imgArray.add("");
                    }

                    newData.put("frameImages", imgArray);
                    dict.put(dataIdStr, newData);
                }
                Map<String, Object> data = dict.get(dataIdStr);
                if (data == null) {
                    continue;
                }

                if ("thumbnail".equals(postionStr)) {
                    data.put("thumbnail",
                             "file:///android_asset/" + new File(dir, name).getPath());
                }
                else {
                    try {
                        int num = Integer.parseInt(postionStr);
                        if (num > 0) {
                            final String path = new File(dir, name).getPath();

                            InputStream is = mContext.getAssets().open(path);
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            is.close();

                            int width = bmp.getWidth();
                            int height = bmp.getHeight();

                            String jsonData = createFrameImage("frames_" + new File(path).getName(),
                                                               width, height,
                                                               "file:///android_asset/" + path,
                                                               postionStr);
                            @SuppressWarnings("unchecked")
                            final ArrayList<String> imgArray = (ArrayList<String>) data.get(
                                "frameImages");

                            if (imgArray != null) {
                                imgArray.set(num - 1, jsonData);
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        EPPLog.d("prepareFrame NumberFormatException");
                    }
                }
            }
            {
                final JSONArray frameJsonArray = new JSONArray();

                final ArrayList<String> keys = new ArrayList<String>(dict.keySet());
                // HashMap order is unspecified; sorting the ids makes frame-list.json order
                // stable.
                Collections.sort(keys);
                for (final String key : keys) {
                    final Map<String, Object> frameDic = dict.get(key);
                    if (frameDic == null) {
                        continue;
                    }
                    final String thumbnail = (String) frameDic.get(
                        "thumbnail");
                    if (thumbnail == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    final ArrayList<String> imgArray = (ArrayList<String>) frameDic.get(
                        "frameImages");

                    // A frame is emitted only when the thumbnail and all eight images are present;
                    // incomplete sets are left out.
                    if ((thumbnail.length() == 0) || (imgArray.get(0).length() == 0)
                        || (imgArray.get(1).length() == 0)
                        || (imgArray.get(2).length() == 0)
                        || (imgArray.get(3).length() == 0)
                        || (imgArray.get(4).length() == 0)
                        || (imgArray.get(5).length() == 0)
                        || (imgArray.get(6).length() == 0)
                        || (imgArray.get(7).length() == 0)) {
                        EPPLog.d("Invalid Frame data. skip. key=: " + key);
                        continue;
                    }

                    String frameData = createFrame(key, thumbnail, imgArray.get(0),
                                                   imgArray.get(1), imgArray.get(2),
                                                   imgArray.get(3), imgArray.get(4),
                                                   imgArray.get(5), imgArray.get(6),
                                                   imgArray.get(7));

                    frameJsonArray.put(new JSONObject(frameData));
                }

                writeFile(new File(getTemplateDirectory(), "frame-list.json").getPath(),
                          frameJsonArray.toString());
            }
        }
        catch (IOException e) {
            EPPLog.d("prepareFrame IOException");
        }
        catch (JSONException e) {
            EPPLog.d("prepareFrame JSONException");
        }
        catch (IndexOutOfBoundsException e) {
            EPPLog.d("prepareFrame IndexOutOfBoundsException");
        }
    }

    /**
     * Sums the download sizes of non-default list types that need downloading. It falls back to
     * libCMS.totalSizeContentDownload() when template-list.json is missing or empty, no list types
     * are stored, parsing fails, or the sum is 0.
     */
    public int getTotalSizeDownloadContent() {

        File dir = getTemplateDirectory();
        String jsonStr = readFile(new File(dir, "template-list.json"));

        LibCMS libCMS = LibCMS.getInstance();

        if ((jsonStr == null) || (jsonStr.length() == 0)) {
            EPPLog.e("template list not Found.");
            setErrorJson("1002", "0101", "template list not Found.");
            return libCMS.totalSizeContentDownload();
        }

        try {
            ArrayList<String> list = getListTypePre();
            if (list.isEmpty()) {
                return libCMS.totalSizeContentDownload();
            }
            Integer totalSize = 0;

            EPPLocale locale = EPPLocale.getInstance();

            JSONObject json = new JSONObject(jsonStr);
            JSONArray contentList = json.getJSONArray("content_list");

            final List<Map<String, String>> contents = libCMS.getContentsMainList();

            String listType;
            for (Map<String, String> content : contents) {
                if (content.get("list_type") == null){
                    continue;
                }
                listType = content.get("list_type");

                // A stored lastUpdate of 0 means this list type has no recorded update.
                long lastUpdate = json.optLong("lastUpdate" + listType, 0);

                if ((listType == null) || isListTypeDefault(listType)) {
                    continue;
                }

                // A type already stored is counted only when the CMS update_time is newer than a
                // nonzero lastUpdate. A type not yet stored is always checked. convertDate returns
                // the current time for a missing or unparsable value, which counts as newer.
                if (list.contains(listType)) {
                    Date lastContentUpdate = convertDate(content.get("update_time"));
                    if ((lastContentUpdate.getTime() > lastUpdate) && (lastUpdate != 0)) {
                        totalSize = calculateSizeDownloadTemplate(listType, totalSize,
                                                                  locale, contentList,
                                                                  content,
                                                                  lastUpdate);
                    }
                }
                else {
                    totalSize = calculateSizeDownloadTemplate(listType, totalSize,
                                                              locale, contentList,
                                                              content,
                                                              lastUpdate);
                }
            }
            return totalSize == 0 ? libCMS.totalSizeContentDownload() : totalSize;
        }
        catch (JSONException e) {
            EPPLog.d("checkUpdateTemplateList JSONException");
            return libCMS.totalSizeContentDownload();
        }
    }

    /**
     * Adds this content's size once if any server entry is missing locally or differs in
     * content_version. Otherwise it returns totalSize unchanged, including when the response has
     * no content_list.
     */
    private Integer calculateSizeDownloadTemplate(String listType, Integer totalSize,
                                                  EPPLocale locale, JSONArray oldContents,
                                                  Map<String, String> content,
                                                  long lastUpdate) throws JSONException {
        CMSConnect connect = CMSConnect.getInstance(mContext);

        final JSONObject jsonNewObj = connect.updateTemplateList(listType, lastUpdate);

        final JSONArray newContents = jsonNewObj.optJSONArray("content_list");

        if (newContents == null) {
            return totalSize;
        }

        for (int i = 0; i < newContents.length(); i++) {
            JSONObject obj = newContents.getJSONObject(i);

            JSONObject obj2 = getTemplateInfo(obj.getString("content_aid"),
                                              oldContents);

            if (obj2 == null) {
                return calculateSizeDownload(totalSize, locale, content);
            }
            else if (!obj2
                         .optString("content_version", "")
                         .equals(obj.optString("content_version", ""))) {
                return calculateSizeDownload(totalSize, locale, content);
            }
        }
        return totalSize;
    }

    /**
     * The size key depends on area: size_jp for "JP", size_other otherwise. A missing key adds
     * nothing, and a non-integer value makes Integer.parseInt throw. For example, totalSize 100
     * with size_jp "250" gives 350.
     */
    private Integer calculateSizeDownload(Integer totalSize, EPPLocale locale,
                                          Map<String, String> content) {

        if (locale.AREA.equals("JP")) {
            String size = content.get("size_jp");
            if (size != null) return totalSize + Integer.parseInt(size);
        }
        else {
            String size = content.get("size_other");
            if (size != null) totalSize += Integer.parseInt(size);
        }
        return totalSize;
    }

    /**
     * These list types are skipped when totalling download sizes.
     */
    private Boolean isListTypeDefault(String listType) {
        return listType.equals("common") || listType.equals("pickup")
               || listType.equals("info");
    }

    // falls back to the current time when the value is missing or unparsable
    private Date convertDate(String dateStr) {
        if (dateStr == null) {
            return new Date();
        }
        // A fixed locale keeps parsing independent of the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' T'HH:mm:ssZZZZZ",
                                                       Locale.JAPANESE);
        try {
            return format.parse(dateStr);
        }
        catch (ParseException e) {
            LogUtil.e("convertDate Parse Error. value=" + dateStr);
            return new Date();
        }
    }

    // check Update Template List.
    // return 0 : no update
    // return 1 : update contents
    // return 2 : update template list
    public int checkUpdateTemplateList() {

        File dir = getTemplateDirectory();
        String jsonStr = readFile(new File(dir, "template-list.json"));

        if ((jsonStr == null) || (jsonStr.length() == 0)) {
            EPPLog.e("template list not Found.");
            setErrorJson("1002", "0101", "template list not Found.");
            return 0;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);

            JSONArray oldContents = json.getJSONArray("content_list");

            ArrayList<String> list = getListTypePre();

            int flg = 0;
            int errorFlg = 0;
            for (String listType : list) {
                final long lastUpdate = json.optLong("lastUpdate" + listType, 0);
                EPPLocale locale = EPPLocale.getInstance();
                long getLastUpdate = 0;
                // The stored timestamp is reused only when the stored AREA, LANG and REGION all
                // match the current locale. Otherwise 0 is sent, which asks for the list without a
                // since-time, so after a locale change every entry is compared.
                if (locale.AREA.equals(json.optString("AREA")) && (locale.LANG.equals(json.optString("LANG"))) && (locale.REGION.equals(json.optString("REGION")))) {
                    getLastUpdate = lastUpdate;
                }

                CMSConnect connect = CMSConnect.getInstance(mContext);

                final JSONObject jsonNewObj = connect.updateTemplateList(listType,
                                                                         getLastUpdate);
                if (jsonNewObj == null) {
                    // errorFlg counts list types whose fetch failed. The method gives up only when
                    // all of them fail; a partial failure just skips that type.
                    if (++errorFlg == list.size()) {
                        EPPLog.e("CMSConnect updateTemplateList. failed.");
                        return 0;
                    }
                    continue;
                }

                final JSONArray newContents = jsonNewObj.optJSONArray("content_list");

                if (newContents == null) {
                    if (++errorFlg == list.size()) {
                        return 0;
                    }
                    continue;
                }

                for (int i = 0; i < newContents.length(); i++) {
                    JSONObject obj = newContents.getJSONObject(i);

                    JSONObject obj2 = getTemplateInfo(obj.getString("content_aid"),
                                                      oldContents);

                    if (obj2 == null) {
                        return 1;
                    }
                    else if (!obj2
                                 .optString("content_version", "")
                                 .equals(obj.optString("content_version", ""))) {
                        return 1;
                    }
                }

                for (int i = 0; i < oldContents.length(); i++) {
                    JSONObject obj = oldContents.getJSONObject(i);
                    // Categories are compared case-insensitively. Only local entries of the
                    // current list type are checked for removal. flg stays set while the loop
                    // continues, so a later return 1 still wins.
                    if (listType.equalsIgnoreCase(obj.getString("content_category"))) {
                        JSONObject newInfo = getTemplateInfo(obj.getString("content_aid"), newContents);

                        if (newInfo == null) {
                            flg = 2;
                        }
                    }
                }
            }
            return flg;
        }
        catch (JSONException e) {
            EPPLog.d("checkUpdateTemplateList JSONException");
            return 0;
        }
    }
 }
