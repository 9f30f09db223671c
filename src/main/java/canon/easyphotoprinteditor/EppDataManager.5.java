package canon.easyphotoprinteditor;
import android.content.Context;
import android.content.res.AssetManager;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EppDataManager {

    private static final String[] categories;
    private final Context mContext;
    private final AssetManager eppAssetManager;

    /** 
     * Returns file extensions 
     * */
    private String getExtension(String path) {
        String extension = "";
        int index = path.lastIndexOf('.');
        if (index > 0) {
            extension = path.substring(index);
        }
        return extension;
    }

    /** 
     * Save image file
     * */
    public String registImages(String localId, List<String> imageFiles) {
        JSONObject res = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            for(String path : imageFiles) {
                String id = newImageId();
                String newData = registImage(localId, id, path);
                if(newData == null) {
                    return null;
                }
                data.put(new JSONObject(newData));
            }
            res.put("data", data);
        } catch (JSONException e) {
            EPPLog.e("registImages JSONException", e);
            setErrorJson("1002", "0504", "EPPDataManager regist image Faild.");
            return null;
        }

        return res.toString();
    }

    /**
     * Same contract as registImages, with isScroll passed through for each file.
     */
    public String registImagesForPhotos(String localId, List<String> imageFiles, boolean isScroll) {
        JSONObject res = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            for(String path : imageFiles) {
                String id = newImageId();
                String newData = registImageForPhotos(localId, id, path, isScroll);
                if(newData == null) {
                     return null;
                }
                data.put(new JSONObject(newData));
            }
            res.put("data", data);
        } catch (JSONException e) {
            EPPLog.e("registImagesForPhotos JSONException", e);
            setErrorJson("1002", "0504", "EPPDataManager regist image Faild.");
            return null;
        }

        return res.toString();
    }

    @SuppressWarnings("deprecation")
    private long exifTagDate(String exifTagDate) {
        if(exifTagDate == null) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        try {
            Date d = dateFormat.parse(exifTagDate);
            if(d == null) {
                return 0;
            }
            return d.getTime() / 1000;
        } catch (ParseException e) {
        }
        return 0;
    }

    /**
     * Returns {"imageId" : "<id>"} built by string concatenation.
     */
    public String createImageId() {
        String id = newImageId();

        String idJson = "{\"imageId\" : \""+id+"\" }";
        return idJson;
    }

    /**
     * The calendar is prepared before the gengo data is read and sent.
     */
    public void initialize() {
        prepareCalendar();
        String gegnoData = readGengoJson();
        sendGengoJson(gegnoData);
    }

    /**
     * Beofre load preset data.
     * Copy data from assets, and not load preset data.
     *
     * @return Preset has to be loaded(true) or not(false).
     */
    public boolean beforeLoadPreset() {

        EPPLog.i("EppDatamanager beforeLoadPreset Start");

        File templatePresetPresetJson = new File("templates_preset", "template-preset-list.json");
        File templateListJsonPath = getTemplateDirectory();
        File templateListJsonFile = new File(templateListJsonPath, "template-list.json");

        String nowPresetVersion = mContext.getString(R.string.presetVersion);
        String lastPresetVersion = EppPreferences.getPreferences("lastPresetVersion", mContext);
        // Presets are reloaded when the stored version differs from the bundled presetVersion
        // string, or when template-list.json is missing. The stored version is written only at the
        // end of loadPreset, so a load that never finishes is retried on the next start.
        boolean doLoadPreset = !lastPresetVersion.equals(nowPresetVersion);

        if(!templateListJsonFile.exists()) { // Check yet exist template data.
            doLoadPreset = true;
        }

        if(doLoadPreset == false) {
            EPPLog.d("EppDatamager loadPreset Skip.");
            return doLoadPreset;
        }

        // The old list must be read before copyAssetFile overwrites template-list.json, so its
        // downloaded entries can be merged back afterwards. If it fails to parse, it stays null
        // and the merge is skipped.
        JSONObject oldTemplateListJson = null;
        if(templateListJsonFile.exists()) {
            String oldJsonStr = readFile(templateListJsonFile);
            try {
                oldTemplateListJson = new JSONObject(oldJsonStr);
            } catch (JSONException e) {
                EPPLog.e("beforeLoadPreset JSONException", e);
            }
        }

        copyAssetFile(templatePresetPresetJson, templateListJsonFile);

        try {
            for(String category : categories) {
                String templatePresetDir = "templates_preset/" + category;
                String[] migFiles = eppAssetManager.list(templatePresetDir);
                for(String migFilePath : migFiles) {
                    if(migFilePath.endsWith(".mig")) {
                        String name = new File(migFilePath).getName();
                        name = name.substring(0, name.lastIndexOf('.'));
                        // Each .mig entry is an asset directory; its template/thumbnail.png is
                        // copied to thumbnails/<name>.png, e.g. "abc.mig" becomes
                        // "thumbnails/abc.png".
                        File exTemplateThumbnailFile = new File(new File(templatePresetDir, migFilePath), "template/thumbnail.png");
                        File templateThumbnailFile = new File(templateListJsonPath, "thumbnails/" + name + ".png");
                        copyAssetFile(exTemplateThumbnailFile, templateThumbnailFile);
                    }
                }
            }
        } catch (IOException e) {
            EPPLog.e("loadPreset IOException", e);
        }

        addDownloadInfoToTemplateList(oldTemplateListJson);

        return doLoadPreset;
    }

    /**
     * After LoadPreset.
     * Load preset template data to library.
     */
    public void loadPreset() {
        EPPLog.i("EppDatamanager loadPreset Start");

        String nowPresetVersion = mContext.getString(R.string.presetVersion);

        try {
            for(String category : categories) {
                String templatePresetDir = "templates_preset/" + category;

                String[] migFiles = eppAssetManager.list(templatePresetDir);
                for(String migFilePath : migFiles) {
                    if(migFilePath.endsWith(".mig")) {
                        File exTemplateFile = new File(templatePresetDir, migFilePath);
                        String name = migFilePath.substring(0, migFilePath.lastIndexOf('.'));

                        prepareTemplate(name, exTemplateFile.getPath(), true);
                    }
                }
            }
        } catch (IOException e) {
            EPPLog.e("loadPreset IOException", e);
        }

        prepareStamp();
        prepareFrame();
        // Written last, after templates, stamps and frames are prepared, so beforeLoadPreset keeps
        // asking for a reload until a full load has completed.
        EppPreferences.setPreferences("lastPresetVersion", nowPresetVersion, mContext);
    }
    private void addDownloadInfoToTemplateList(JSONObject oldTemplateListJson) {
        if(oldTemplateListJson == null) {
            return;
        }
        EPPLog.i("EppDatamanager addDownloadInfoToTemplateList Start");

        try {
            JSONArray oldTemplateList = oldTemplateListJson.getJSONArray("content_list");
            File templateDirPath = getTemplateDirectory();

            // readload download.json
            File downloadsJson = new File(templateDirPath, "download.json");
            if (!downloadsJson.exists()) {
                return;
            }
            String downloads = readFile(downloadsJson);
            if (downloads == null)
                return;
            JSONArray downloadinfo = new JSONArray(downloads);

            // read template-list.json
            File templateListFilePath = new File(templateDirPath, "template-list.json");
            if(!templateListFilePath.exists()){
                return;
            }

            String templateListStr = readFile(templateListFilePath);
            JSONObject templateListJson = new JSONObject(templateListStr);
            JSONArray templateList = templateListJson.getJSONArray("content_list");

            boolean edit = false;

            // Entries in download.json are matched by templateId against content_aid. Only
            // templates missing from the new list but present in the old one are carried over;
            // ones absent from both stay removed.
            for(int i = 0; downloadinfo.length() > i; i++) {

                JSONObject aDownloadInfo = downloadinfo.getJSONObject(i);
                String templateId = aDownloadInfo.optString("templateId");

                // First pattern.
                // If template is already added, we do not move that because the template finish to download.
                if(findIdInTemplateList(templateId, templateList) != null) {
                    continue;
                }

                // Second pattern.
                // If the template is only in the old list, we add its download info.
                JSONObject added = findIdInTemplateList(templateId, oldTemplateList);
                if(added != null) {
                    templateList.put(added);
                    edit = true;
                    continue;
                }

                // Third pattern.
                // If the template is already deleted, we do not move that.
            }

            // The file is rewritten only when at least one template was carried over.
            if(edit) {
                String newTemplateListStr = templateListJson.toString();
                writeFile(templateListFilePath.getPath() ,newTemplateListStr);
            }
        } catch (JSONException e) {
            EPPLog.e("addDownloadInfoToTemplateList JSONException", e);
            return;
        }
    }
    private JSONObject findIdInTemplateList(String templateId, JSONArray list) {
        try {
            for (int i = 0;; i++) {

                if (list.length() <= i) break;

                JSONObject template = list.getJSONObject(i);
                // optString returns "" for a missing key, so a download entry without templateId
                // matches a template without content_aid.
                if (templateId.equals(template.optString("content_aid"))) {
                    return template;
                }
            }
        } catch (JSONException e) {
            EPPLog.e("addDownloadInfoToTemplateList JSONException", e);
            setErrorJson("1002", "0605", "EPPDataManager addDownloadInfoToTemplateList failed.");
            return null;
        }
        return null;
    }

    /** 
     * Get theme pick list.
     * 
     * @param isZone2 Use zone2 pickup file.
     * @return pickup list the JSON. when set fail(null)
     * */
    public String getPickupContentsList(boolean isZone2) {
        File templateListPath = getTemplateDirectory();
        File templateListFile = new File(templateListPath, "template-list.json");
        File pickupJsonFile   = new File(templateListPath, "pickup.json");

        JSONArray zone2Pickup = null;
        boolean useZone2 = false;

        if(isZone2)
        {
            File pickUpCmnJsonFile  = new File(templateListPath, "pickup-cms.json");

            if(pickUpCmnJsonFile.exists()) {
                String pickUpStr = null;
                pickUpStr = readFile(pickUpCmnJsonFile);
                if(pickUpStr != null) {
                    try {
                        zone2Pickup = new JSONArray(pickUpStr);
                        useZone2 = true;
                    } catch (JSONException e) {
                        EPPLog.e("getPickupContentsList JSONException", e);
                    }
                }
            }
        }

        if(!templateListFile.exists() || !pickupJsonFile.exists()) {
            setErrorJson("1002", "0601", "EPPDataManager getPickupContentsList file not found.");
            return null;
        }
        
        // A readable, valid pickup-cms.json replaces pickup.json. pickup.json must still exist,
        // because the check above runs in both modes. A missing or invalid pickup.json yields an
        // empty array, which matches no theme and gives an empty themeList.
        JSONArray pickupContents = zone2Pickup;
        if(pickupContents == null) {
            String pickupContentsStr = null;

            pickupContentsStr = readFile(pickupJsonFile);
            
            if(pickupContentsStr != null) {
                try {
                    pickupContents = new JSONArray(pickupContentsStr);
                } catch (JSONException e) {
                    EPPLog.e("getPickupContentsList JSONException", e);
                    pickupContents = new JSONArray();
                }
            } else {
                pickupContents = new JSONArray();
            }
        }
        
        try {
            JSONArray zone2List = new JSONArray();
            
            String templteListStr = readFile(templateListFile);
            if(templteListStr == null) {
                setErrorJson("1002", "0602", "EPPDataManager getPickupContentsList templateList file read failed.");
                return null;
            }
            JSONObject templateListJson = new JSONObject(templteListStr);

            JSONArray contentList = templateListJson.getJSONArray("content_list");

            JSONArray downloadFiles = null;
            File downloadJsonFile = new File(templateListPath, "download.json");
            if(downloadJsonFile.exists()) {
                String downloads = readFile(downloadJsonFile);
                if (downloads == null) {
                    downloadFiles = new JSONArray();
                } else {
                    // A download.json that is not valid JSON throws here and fails the whole call
                    // with code 0605.
                    downloadFiles = new JSONArray(downloads);
                }
            }

            for(int i = 0; contentList.length() > i; i++) {
                JSONObject template = contentList.getJSONObject(i);

                if(!isPickupContent(pickupContents, template)) {
                    continue;
                }

                boolean isDownload = isDownload(downloadFiles, template.optString("content_aid"), template.optBoolean("preset"));
                // In zone2 mode, themes are listed whether downloaded or not; otherwise only
                // downloaded or preset themes are listed.
                if(isZone2 || isDownload) {

                    JSONObject convered = new JSONObject();
                    convered.put("categoryId", template.optString("content_category"));
                    convered.put("themeId", template.optString("content_aid"));
                    convered.put("themeName", getLocalizedName(template.optJSONObject("content_type")));
                    convered.put("displayName", getLocalizedName(template.optJSONObject("content_name")));
                    convered.put("templateOrientation", template.optString("content_orientation"));
                    convered.put("photoCount", template.optString("photo_pastingcount"));
                    convered.put("sort",template.optString("sort_condition"));
                    convered.put("subcategory",template.optString("subcategory"));
                    convered.put("subcategory2",template.optString("subcategory2"));

                    JSONArray paper_size_list = createPaperSizeList(template);
                    convered.put("paperSizeList", paper_size_list);
                    JSONArray layout_list=createLayoutList(paper_size_list,template.optString("content_orientation"));
                    convered.put("layoutList", layout_list);

                    convered.put("newlyPriod",getNewlyPriod(template.optString("release_date")));
                    convered.put("download",isDownload);
                    convered.put("thumbnail", templateListPath + "/thumbnails/" + template.optString("content_aid") + ".png");

                    String[] favoriteIds = new String[] {};
                    File favoriteFile = new File(templateListPath, "favorite.json");
                    if(favoriteFile.exists()) {
                        String str = readFile(favoriteFile);
                        if(str != null) {
                            // favorite.json is treated as a bracketed list: the first and last
                            // characters are stripped and the rest is split on ", ", e.g. "[a, b]"
                            // gives a and b. It is reread for every matching template.
                            str = str.substring(1,str.length() - 1);
                            favoriteIds = str.split(", ");
                        }
                    }

                    convered.put("favorite",isFavorite(favoriteIds,template.optString("content_aid")));

                    // Keep a theme only when it has at least one paper size and its list is not a
                    // single empty value; a template with no paper-size key for the area yields
                    // [""] and is dropped here.
                    if(paper_size_list.length()>=1 &&
                            ((paper_size_list.length() == 1 && paper_size_list.getJSONObject(0).getString("value").isEmpty()) == false)) {
                        zone2List.put(convered);
                    }
                }
            }

            // sorting zone2 list.
            if(useZone2) {
                List<JSONObject> zone2ListASList = new ArrayList<>();
                for(int i=0; i < zone2List.length(); i++) {
                    zone2ListASList.add(zone2List.getJSONObject(i));
                }

                final JSONArray pickupOrder = pickupContents;
                // Orders themes by the index of their themeId in the pickup array. A theme not
                // found keeps index 0 and sorts with the first pickup entry; if an id appears
                // twice, the last index wins. Collections.sort is stable, so ties keep
                // template-list order.
                Collections.sort(zone2ListASList, (o1, o2) -> {
                    int o1_id = 0;
                    int o2_id = 0;
                    // Check arrary of pikcup
                    for(int i = 0; i < pickupOrder.length(); i++) {
                        // Get id of pick up list.
                        try {
                            String id = pickupOrder.getString(i);
                            if(id.equals(o1.optString("themeId"))) {
                                o1_id = i;
                            }
                            if(id.equals(o2.optString("themeId"))) {
                                o2_id = i;
                            }
                        } catch (JSONException e) {
                            EPPLog.d("sort list exception.");
                        }
                    }
                    return o1_id - o2_id;
                });
                zone2List = new JSONArray(new ArrayList<>());
                for(int i=0; i < zone2ListASList.size(); i++) {
                    zone2List.put(zone2ListASList.get(i));
                }
            }

            JSONObject zone1List = new JSONObject();
            zone1List.put("themeList", zone2List);
            return zone1List.toString();
        } catch (JSONException e) {
            // Any JSON error, including a template without content_list, discards the whole list
            // and returns null.
            EPPLog.e("getPickupContentsList JSONException", e);
            setErrorJson("1002", "0605", "EPPDataManager getPickupContentsList failed.");
            return null;
        }

        /*
        * Theme list JSON
        *
        * {
        *    "themeList" : [
        *       {
        *           "themeId" : "",    //string
        *           "themeName" : "",  //string
        *           "displayName" : "",//string
        *           "thumbnail" : "",  //string
        *           "categoryId" : "", //string
        *           "templateOrientation" : "", //string
        *           "photoCount" : "", //string
        *           "favorite" : false,  //bool
        *           "download" : false,  //bool
        *           "paperSizeList" : [    //list of PaperSize
        *               {
        *                  "label" : "",
        *                  "value" : ""
        *               }, ...
        *           ],
        *           "layoutList" : [   //list of Layout
        *               {
        *                   "label" : "",
        *                   "value" : "",
        *                   "paperSize" : ""
        *               }, ...
        *           ]
        *       }, ...
        *    ]
        * }
        *
        * */
    }
    private boolean isPickupContent(JSONArray pickup, JSONObject template) {
        // An empty pickup array matches nothing, so no theme is listed.
        if(pickup.length() == 0) {
            return false;
        }
        for(int j=0;;j++) {

            if(pickup.length() <= j) break;
            // Matching is by exact equality with the template's content_aid.
            String pickUpId = pickup.optString(j);
            if(pickUpId != null && pickUpId.equals(template.optString("content_aid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get theme selection list.
     *
     * @param category Get theme category.
     * @return JSON data. when set faild is null.
     */
    public String getTemplateSelectionList(String category) {
        // Reads templates_preset/theme-selection-list-<category>.json from the assets; a missing
        // file gives error 0701.
        String displayNameListStr = readAssetFile(new File("templates_preset",
                "theme-selection-list-" + category + ".json").getPath());
        if(displayNameListStr == null) {
            setErrorJson("1002", "0701", "EPPDataManager getTemplateSelectionList failed.");
            return null;
        }

        try {
            JSONObject displayNameListData = new JSONObject(displayNameListStr);
            // When displayNameList is absent or null, the asset text is returned unchanged,
            // without template names added.
            if (!displayNameListData.isNull("displayNameList") && displayNameListData.has("displayNameList")) {

                JSONArray selectionListArray = displayNameListData.getJSONArray("displayNameList");

                // An empty selection list is an error, not an empty result.
                if (selectionListArray.length() == 0) {
                    EPPLog.e("EPPDataManager::getTemplateSelectionList Error, selectionListArray not exits");
                    setErrorJson("1002", "0701", "EPPDataManager getTemplateSelectionList selectionListArray not exits.");
                    return null;
                }

                File templateListPath = getTemplateDirectory();
                File templateListFile = new File(templateListPath, "template-list.json");

                // template list file not existed.
                if (!templateListFile.exists()) {
                    EPPLog.e("EPPDataManager::getTemplateSelectionList Error, " + templateListFile.toString() + " not exits");
                    setErrorJson("1002", "0030", "EPPDataManager getTemplateSelectionList template-list.json not found.");
                    return null;
                }

                String templateListStr = readFile(templateListFile);
                if (templateListStr == null) {
                    setErrorJson("1002", "0701", "EPPDataManager getTemplateSelectionList template-list.json not found.");
                    return null;
                }

                JSONObject templateListJson = new JSONObject(templateListStr);
                
                // add subcategory to displayname list
                JSONArray addSubCatArray = correctDisplayNameSelectionList(selectionListArray,templateListJson,category);
                displayNameListData.remove("displayNameList");
                // concatJSONArray appends to selectionListArray in place, so the existing labels
                // keep their order and new names follow.
                displayNameListData.put("displayNameList",concatJSONArray(selectionListArray,addSubCatArray));
                displayNameListStr = displayNameListData.toString();
            }
        } catch (JSONException e) {
            EPPLog.e("getTemplateSelectionList JSONException",e);
            setErrorJson("1002", "0702", "EPPDataManager getPickupContentsList failed.");
            return null;
        }

        return displayNameListStr;
    }

    private JSONArray correctDisplayNameSelectionList(JSONArray selectionListArray , JSONObject templateListAsJson,String category) throws JSONException {

        JSONArray updateSubCategories = new JSONArray();
        for(int i=0; selectionListArray.length()>i;i++) {
            JSONObject o = selectionListArray.getJSONObject(i);
            // One single-key object per existing label, each mapping that label to true, is used
            // as a marker of names already present.
            updateSubCategories.put(new JSONObject().put(o.getString("label"),true));
        }

        JSONArray addSubCatList = new JSONArray();
        JSONArray contentList = templateListAsJson.getJSONArray("content_list");
        for(int n = 0; contentList.length()>n; n++) {
            JSONObject template = contentList.getJSONObject(n);
            if(template.optString("content_category").equals(category) == false) {
                continue;
            }
            JSONObject name = template.optJSONObject("content_name");
            if(name == null) {
                continue;
            }
            String nameString = getLocalizedName(template.getJSONObject("content_name"));
            // A name is appended only for a marker object that does not yet hold it. Each object
            // is then marked, so later templates with the same name add nothing.
            for(int i = 0; updateSubCategories.length()>i; i++) {
                JSONObject update = updateSubCategories.getJSONObject(i);
                if(update.optString(nameString).equals("")) {
                    JSONObject newObj = new JSONObject();
                    newObj.put("label",nameString);
                    newObj.put("value",nameString);
                    addSubCatList.put(newObj );

                    update.put(nameString,true);
                }
            }
        }
        return addSubCatList;
    }
    /**
     * Mutates and returns targetArray. Non-object entries stop the copy at that point and are only
     * logged.
     */
    private JSONArray concatJSONArray(JSONArray targetArray, JSONArray addingArray) {
        try {
            for (int i = 0; addingArray.length() > i; i++) {
                targetArray.put(addingArray.getJSONObject(i));
            }
        }catch(JSONException ex){
            EPPLog.d("concatJSONArray JSONException");
        }
        return targetArray;
    }
    /** 
     * Get theme list.
     *
     * @param category theme category.
     * @param isStartFromDlList All.(true), downloaded only.(false)
     * @return json data. when set faild is null.
     * */
    public String getTemplateList(String category, boolean isStartFromDlList) {

        File templateListPath = getTemplateDirectory();


        String templteListStr = readFile(new File(templateListPath, "template-list.json"));

        if (templteListStr == null) {
            setErrorJson("1002", "0801", "EPPDataManager getTemplateList failed.");
            return null;
        }
        try {
            String[] favoriteIds = new String[]{};
            File favoriteFile = new File(templateListPath, "favorite.json");
            if (favoriteFile.exists()) {
                String str = readFile(favoriteFile);
                if (str != null) {
                    str = str.substring(1, str.length() - 1);
                    favoriteIds = str.split(", ");
                }
            }

            JSONArray downloadFiles = null;
            File downloadJsonFile = new File(templateListPath, "download.json");
            if(downloadJsonFile.exists()) {
                String downloads = readFile(downloadJsonFile);
                if (downloads == null) {
                    downloadFiles = new JSONArray();
                } else {
                    downloadFiles = new JSONArray(downloads);
                }
            }

            JSONObject templateListJson = new JSONObject(templteListStr);

            JSONArray contentList = templateListJson.getJSONArray("content_list");

            JSONArray zone2List = new JSONArray();

            for(int i = 0; contentList.length()>i;i++) {
                JSONObject template = contentList.getJSONObject(i);
                if (category.equals(template.optString("content_category"))) {

                    boolean isDownload = isDownload(downloadFiles, template.optString("content_aid"), template.optBoolean("preset"));
                    // When true, every theme in the category is listed; when false, only
                    // downloaded or preset themes are.
                    if(isStartFromDlList || isDownload) {
                        JSONObject convered = new JSONObject();
                        convered.put("themeId", template.optString("content_aid"));
                        convered.put("themeName", getLocalizedName(template.optJSONObject("content_type")));
                        convered.put("displayName", getLocalizedName(template.optJSONObject("content_name")));
                        convered.put("templateOrientation", template.optString("content_orientation"));
                        convered.put("photoCount", template.optString("photo_pastingcount"));
                        convered.put("sort", template.optString("sort_condition"));
                        convered.put("subcategory", template.optString("subcategory"));
                        convered.put("subcategory2", template.optString("subcategory2"));
                        convered.put("newlyPriod", getNewlyPriod(template.optString("release_date")));

                        convered.put("download", isDownload);
                        convered.put("favorite", isFavorite(favoriteIds, template.optString("content_aid")));

                        JSONArray paper_size_list = createPaperSizeList(template);
                        convered.put("paperSizeList", paper_size_list);
                        JSONArray layout_list=createLayoutList(paper_size_list,template.optString("content_orientation"));
                        convered.put("layoutList", layout_list);

                        convered.put("thumbnail", getThumbnailUrl(template.optString("content_aid")));
                        // Same paper-size filter as in getPickupContentsList: a single empty value
                        // means the template has no sizes for this area, so the theme is left out.
                        if(paper_size_list.length()>=1 &&
                        ((paper_size_list.length() == 1 && paper_size_list.getJSONObject(0).getString("value").isEmpty()) == false)) {
                            zone2List.put(convered);
                        }
                    }
                }
            }

            JSONObject zone1List = new JSONObject();
            zone1List.put("themeList", zone2List);
            return zone1List.toString();
        } catch (JSONException e) {
            EPPLog.d("getTemplateList JSONException");
        }

        return "{}";
    }

    private String getLocalizedName(JSONObject objects) {

        if(objects == null) {
            return "";
        }

        EPPLocale locale = EPPLocale.getInstance();

        // Falls back from the current language to "EN", then to "". optString never returns null,
        // so the result is never null.
        String name = objects.optString(locale.LANG);

        if(name.isEmpty()) {
            name = objects.optString("EN");
        }

        if(name.isEmpty()) {
            name = "";
        }

        return name;
    }

    private boolean getNewlyPriod(String releaseDate)
    {
        // Number of days a template counts as new
        long newDays = mContext.getResources().getInteger(R.integer.newTemplatePeriod);
        // Calculate specified  time from release date
        long spedifyTime = releaseDate(releaseDate);
        // Now time
        Date nowTime = new Date();
        // Check whether it is new period
        if ((nowTime.getTime() - spedifyTime) < (newDays * 24 * 60 * 60 * 1000)) {
            return true;
        }
        return false;
    }

    // Parse a release date (yyyy-MM-dd) to milliseconds
    @SuppressWarnings("deprecation")
    private long releaseDate(String mReleaseDate)
    {
        if(mReleaseDate == null) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = dateFormat.parse(mReleaseDate);
            if(d == null) {
                return 0;
            }
            return d.getTime();
        } catch (ParseException e) {
        }
        return 0;
    }
    
    private boolean isFavorite(String[] favorites, String id) {
        // Exact string match against the ids parsed from favorite.json.
        List<String> fl = Arrays.asList(favorites);
        return fl.contains(id);
    }

    /**
     * Preset templates always count as downloaded. Without download.json nothing else does, and
     * malformed entries are skipped.
     */
    private boolean isDownload(JSONArray downloadFiles, String id, boolean preset) {
        if(preset) {
            return true;
        }

        if(downloadFiles==null) {
            return false;
        }

        for(int i = 0; i < downloadFiles.length();i++) {
            try {
                String downloadId = downloadFiles.getJSONObject(i).getString("templateId");
                if(id.equals(downloadId)) {
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }
    /** 
     * Get paper size list.
     * */
    private JSONArray createPaperSizeList(JSONObject template) {
        JSONArray paperSizeList = new JSONArray();
        try {
            String listStr = "";
            // Only the JP area uses paper_size_list_jp; every other area uses
            // paper_size_list_other.
            if(EPPLocale.getInstance().AREA.equals("JP")) {
                listStr = template.optString("paper_size_list_jp");
            } else {
                listStr = template.optString("paper_size_list_other");
            }

            // With limit 0, trailing empty strings are dropped, but an empty or missing list still
            // yields one empty element, e.g. "" gives [""] while "A4,L" gives two entries. Callers
            // rely on that single empty value to filter the theme out.
            String[] elements = listStr.split(",",0);
            for(String size: elements) {
                JSONObject each = new JSONObject();
                // value and label are the same size string.
                each.put("value", size);
                each.put("label", size);
                paperSizeList.put(each);
            }

        } catch (JSONException e) {
            return paperSizeList;
        }
        return paperSizeList;
    }
}
