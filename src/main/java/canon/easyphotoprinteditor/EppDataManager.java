package canon.easyphotoprinteditor;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Pair;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EppDataManager {
    private final Context mContext;

    private static final String PATTERN_YYYY_MM_DD_T_HH_MM_SS_SSS_X = "yyyy-MM-dd' T'HH:mm:ssZZZZZ";
    private static final String android_asset = "file:///android_asset/";
    private static final String templates_preset = "templates_preset";

    private static       long  svgErrorCode = 0;
    private static       long  svgErrorLine = 0;

    private static final String[] categories = new String[]{"Calendar", "Card", "Collage", "DiscLabel", "IDPhoto",
            "BusinessCard", "PhotoLayout", "Sticker", "PlasticCard", "Poster", "ScrapBook"};
    private static final Pattern  DECIMAL_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");
    private static       String   lastErrorJson = "{}";

    private        final AssetManager                 eppAssetManager;
    private        final ArrayList<Pair<String, Long>> typeLastUpdate          = new ArrayList<>();

    static {
        // JNI ライブラリを使用可能にする
        System.loadLibrary("eppdt-lib");
    }

    public EppDataManager(Context context){

        mContext = context;

        eppAssetManager = mContext.getResources().getAssets();
    }

    public static EppDataManager getInstance() {
        return EPPApplication.getInstance().getEppDataManagerInstance();
    }
    public String newWork(){

        /* create and return workId */
        final UUID u = UUID.randomUUID();

        String workInfoJson = "{\"workId\":\"" + u.toString() + "\"}";

        return workInfoJson;
    }

    /** create Work.
     *  param: workId, themeId, layoutName, sizeName, homePrint
     */
    public String createWork(final String workId, final String themeId, final String layoutName,
                             final String sizeName, final Integer homePrint) {
        EPPLog.i("createWork");

        try {
            // Holidays from preferences are pushed before the work is built. They stay set even
            // when a later step returns null.
            setHolidays(EppPreferences.getPreferences("userHolidays", mContext));

            File themeDirectory = getTemplateDirectory(themeId);
            String defaultFontAllSize = readAssetFile("default_font_size.xml");
            if (defaultFontAllSize == null) {
                setErrorJson("1002", "0101", "EPPDataManager create Work Failed. default_font_size.xml not found");
                return null;
            }
            String theme = readFile(new File(themeDirectory,"template/theme.xml"));
            if( theme == null ){
                setErrorJson("1002", "0102", "EPPDataManager create Work Failed. theme.xml not found");
                return null;
            }
            String themeExInfo = readFile(new File(themeDirectory,"template/ThemeExInfo.xml"));
            if( themeExInfo == null ){
                setErrorJson("1002", "0103", "EPPDataManager create Work Failed. ThemeExInfo not found");
                return null;
            }

            String themeLayoutInfo = getLayoutName(theme, layoutName, sizeName);

            // A null or empty layout name means the layout/size pair was not found in theme.xml.
            // In that case no cpx file can be located.
            if (themeLayoutInfo == null || themeLayoutInfo.length() == 0) {
                setErrorJson("1002", "0104", "EPPDataManager create Work Failed. Invalid laoyout.");
                return null;
            }
            String theme_id = getCategory(theme);
            String theme_sub_id = getSubCategory(theme);
            // java.io.File treats the leading "/" of the child as relative to the parent. The
            // result is themeDirectory/template/cpx/<layout>.svg.
            String layoutSvg = readFile(new File(themeDirectory,"/template/cpx/"+themeLayoutInfo+".svg"));
            if( layoutSvg == null ){
                setErrorJson("1002", "0105", "EPPDataManager create Work Failed. layoutName.svg not found");
                return null;
            }
            String workinfoJsonInfo = readFile(new File(themeDirectory,"/template/cpx/" + themeLayoutInfo + ".workinfo.json"));
            if( workinfoJsonInfo == null ){
                setErrorJson("1002", "0105", "EPPDataManager create Work Failed. layoutName.workinfo.json not found");
                return null;
            }
            String templateJson = readFile(new File(themeDirectory,"/template/cpx/" + themeLayoutInfo + ".template.json"));
            if( templateJson == null ){
                setErrorJson("1002", "0106", "EPPDataManager create Work Failed. layoutName..template.json not found");
                return null;
            }

            JSONObject templateJsonObj = new JSONObject(templateJson);

            /* change template.json image path. return json  */
            JSONArray obj = templateJsonObj.getJSONArray("printImgList");
            for (int i = 0; i < obj.length(); i++) {
                JSONObject valueJson = obj.getJSONObject(i);
                String viewImagePath = valueJson.getString("viewImagePath");
                String printImagePath = valueJson.getString("printImagePath");

                File fromViewImage = new File(themeDirectory, "/template/" + viewImagePath);
                File fromPrintImage = new File(themeDirectory, "/template/" + printImagePath);

                // Both copies go under the new work's templates directory, keeping the same
                // relative paths as in the theme's template folder.
                File workDir = getTemplatesInWorkDirectory(workId);
                File toViewImage = new File(workDir,viewImagePath);
                File toPrintImage = new File(workDir,printImagePath);

                // Any old target is removed and its parent directories are created before copying,
                // so that copyFile has an existing directory to write into.
                toViewImage.delete();
                File toViewImageParent = toViewImage.getParentFile();
                if (toViewImageParent != null) {
                    toViewImageParent.mkdirs();
                }
                toPrintImage.delete();
                File toPrintImageParent = toPrintImage.getParentFile();
                if (toPrintImageParent != null) {
                    toPrintImageParent.mkdirs();
                }

                copyFile(fromViewImage,toViewImage);
                copyFile(fromPrintImage,toPrintImage);

                /* ezpの場合base64を入れる さもなければデコードせずにパスのまま入れる */
                if (isEzp(toViewImage.getPath())) {
                    /* native decode */
                    decodeTemplateEncImageToBuffer(toPrintImage.getAbsolutePath());
                    // The bytes become an inline data URL. For example, extension "png" gives the
                    // prefix "data:image/png;base64," followed by the encoded bytes with no line
                    // breaks.
                    String base64mime = base64MimeTypeFromExtension(templateImageExtension);
                    valueJson.put("url", new StringBuilder(base64mime).append(Base64.encodeToString(templateImageByte, Base64.NO_WRAP)).toString());
                    // The shared static fields are cleared after each image, so a stale decode
                    // result is never reused for the next entry.
                    templateImageByte = null;
                    templateImageExtension = "";
                } else {
                    valueJson.put("url", toViewImage.getPath());
                }
            }
            String templateRetJsonString = templateJsonObj.toString();
            return createWork(theme_id, theme_sub_id, themeId, workId, layoutName, sizeName,
                    EPPLocale.getInstance().language,
                    defaultFontAllSize, themeExInfo, layoutSvg, templateRetJsonString, workinfoJsonInfo);
        } catch (JSONException e) {
            // A JSON error returns "{}" rather than null and sets no error JSON. Callers cannot
            // tell this apart from a success by checking for null.
            EPPLog.d("createWorks JSONException");
            return "{}";
        }
    }

    private static byte[] templateImageByte;
    private static String templateImageExtension;
    /* byte[] decode result */
    public static void jSetDecodeImageData(byte[] in, long size, String extension){
        EPPLog.d("jSetDecodeImageData");
        templateImageByte = in;
        templateImageExtension = extension;
    }
    /**
     * Matching is case-sensitive, so "JPG" falls back to application/octet-stream. A null
     * extension throws NullPointerException.
     */
    private String base64MimeTypeFromExtension(String extension) {
        if (extension.equals("jpeg") || extension.equals("jpg")) return "data:image/jpeg;base64,";
        if (extension.equals("png")) return "data:image/png;base64,";
        return "data:application/octet-stream;base64,";
    }

    /* copy work */
    public String copyWork(String workId){
        try {
            /* get new work id  generate */
            String newWork = newWork();
            JSONObject newWorkObj = new JSONObject(newWork);
            String newWorkId = newWorkObj.getString("workId");

            /* get work dir */
            File oldWorkDirectory = getWorkDirectory(workId);
            /* work-info.json */
            File workinfo = new File(oldWorkDirectory,"work-info.json");
            if (!workinfo.exists()) {
                setErrorJson("1002", "0201", "EppDataManager copy Work Failed. not found " + workinfo);
                return null;
            }

            /* templates dir copy */
            File fromTemplateDir = getTemplatesInWorkDirectory(workId);
            File toTemplateDir = getTemplatesInWorkDirectory(newWorkId);

            // File.delete removes a directory only when it is empty.
            if (toTemplateDir.exists()) {
                toTemplateDir.delete(); /* directory */
            }

            boolean templateDirCopy = copyDirectory(fromTemplateDir, toTemplateDir);
            if (!templateDirCopy) {
                setErrorJson("1002", "0203", "EPPDataManager copy Work Direcotry Failed.");
                return null;
            }

            /* read work-info.json and replace "workId" */
            String workJsonString = readFile(workinfo);
            if (workJsonString == null) {
                setErrorJson("1002", "0202", "EPPDataManager copy Work Failed. workJsonString not found");
                return null;
            }
            JSONObject saveWorkObj = new JSONObject(workJsonString);
            saveWorkObj.put("workId",newWorkId);
            /* modify templates[0].printImgList[i].url */
            final File newTemplatesDirectory = getTemplatesInWorkDirectory(newWorkId);
            try {
                JSONArray templateListArray = saveWorkObj.getJSONArray("templates");
                if (templateListArray.length() > 0) {
                    JSONObject templateObject0 = templateListArray.getJSONObject(0);
                    JSONArray printImgList = templateObject0.getJSONArray("printImgList");
                    // Only templates[0] is rewritten to point into the new work's templates
                    // directory. Other templates keep their old urls.
                    for (int i = 0; printImgList.length() > i; ++i) {
                        JSONObject imgObj = printImgList.getJSONObject(i);
                        String img = imgObj.getString("viewImagePath");
                        String img_path = newTemplatesDirectory.getPath() + "/" + img;

                        // ezp entries hold base64 data URLs from createWork, so they and pajpeg
                        // entries keep their stored url unchanged.
                        if (isEzp(img_path) || isPAJpeg(img_path)) {
                            continue;
                        }
                        imgObj.put("url", img_path);
                    }
                }
            } catch(JSONException ex) {
                EPPLog.e("copyWork JSONException", ex);
                setErrorJson("1002","0205", "EPPDataManager copy Work Failed. workJsonString not found. tempalte url change failed.");
                return null;
            }

            // The copy is marked unsaved until saveWork writes it again.
            saveWorkObj.put("unSaved", true);
            /* modify path */
            JSONArray images = saveWorkObj.getJSONArray("images");
            JSONArray newImages = new JSONArray();
            for(int i = 0; i < images.length(); ++i){
                JSONObject image = (JSONObject)images.get(i);

                if (!image.isNull("path")) {
                    String imgPath = image.getString("path");
                    // String.replace changes every occurrence of the old workId in the path, not
                    // just the directory component.
                    image.put("path", imgPath.replace(workId, newWorkId));

                    /* notify image to libCPX (with the original path) */
                    final String imageId = image.getString("imageId");
                    // registImage receives the path before the rewrite, while the JSON stores the
                    // rewritten one.
                    registImage(newWorkId, imageId, imgPath);
                }
                newImages.put(image);
            }
            saveWorkObj.put("images", newImages);
            String newWorkJsonString = saveWorkObj.toString();
            return newWorkJsonString;

        } catch (JSONException e) {
            // json parse error
            EPPLog.e("copyWork Json Error", e);
            setErrorJson("1002","0203", "EPPDataManager copy Work Failed. workJsonString invalid.");
            return null;
        }
    }

    /**
     * This returns true only for a final ".ezp" suffix, and the comparison is case-sensitive. A
     * path with no dot at all throws StringIndexOutOfBoundsException instead of returning false.
     */
    private boolean isEzp(String path) {
        int lastIndex = path.lastIndexOf(".");
        if (lastIndex == -1) {
            throw new StringIndexOutOfBoundsException(lastIndex);
        }
        String extension = path.substring(lastIndex + 1);
        if(extension.equals("ezp")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isEzp, for the ".pajpeg" suffix.
     */
    private boolean isPAJpeg(final String path) {
        int lastIndex = path.lastIndexOf(".");
        if (lastIndex == -1) {
            throw new StringIndexOutOfBoundsException(lastIndex);
        }
        String extension = path.substring(lastIndex + 1);
        if(extension.equals("pajpeg")){
            return true;
        } else {
            return false;
        }
    }

    /** save work. */
    public String saveWork(final String workId, final String work, final String thumbnailPath) {
        // The work JSON passes through updateSaveWork before it overwrites work-info.json.
        final String updatedWork = updateSaveWork(work);

        final File workDirectory = getWorkDirectory(workId);
        final File workInfo      = new File(workDirectory, "work-info.json");

        if (!writeFile(workInfo.getPath(), updatedWork)) {
            setErrorJson("1002", "0302", "EPPDataManager save Work Failed.");
            return null;
        }

        // The thumbnail is copied only when a non-empty path is given. It is always saved as
        // WorkPage001.jpg, replacing the previous one.
        if ((null != thumbnailPath) && (!"".equals(thumbnailPath))) {
            final File thumbnailsInWorkDirectory = getThumbnailsInWorkDirectory(workId);
            final File thumbnailInWorkDirectory  = new File(thumbnailsInWorkDirectory, "WorkPage001.jpg");

            copyFile(new File(thumbnailPath), thumbnailInWorkDirectory);
        }

        return "{}";
    }

    /** get work list
     *
     */
    public String getSaveWorkList() {
        final StringBuilder workList = new StringBuilder();

        workList.append("[");

        // listFiles returns null when the directory is missing or unreadable. In that case the
        // result is "[]".
        final File[] listFiles = getWorkDirectory().listFiles();
        if (listFiles != null) {
            // The separator is empty before the first entry and "," after it, so the output stays
            // a valid JSON array whichever works are skipped.
            String comma = "";
            for (final File file : listFiles) {
                if (file.isDirectory()) {
                    final File workInfo = new File(file, "work-info.json");

                    // Subdirectories without work-info.json, or whose file cannot be read, are
                    // left out of the list.
                    if (workInfo.exists()) {
                        // add timestamp to thumbnail path
                        final File thumbnailsInWorkDirectory = getThumbnailsInWorkDirectory(file.getName());
                        final File thumbnailInWorkDirectory  = new File(thumbnailsInWorkDirectory, "WorkPage001.jpg");
                        final String thumbnailPath;
                        if (thumbnailInWorkDirectory.exists()) {
                            // A per-call query string gives each listing a distinct thumbnail URL,
                            // "…/WorkPage001.jpg?time=<current ms>". This keeps a cached image
                            // from hiding an updated thumbnail.
                            thumbnailPath = thumbnailInWorkDirectory.getPath() + "?time=" + System.currentTimeMillis();
                        } else {
                            thumbnailPath = "";
                        }

                        final String workJsonString = readFile(workInfo);
                        if (workJsonString != null) {
                            final String saveWorkList = createSaveWork(workJsonString, thumbnailPath);
                            try {
                                JSONObject workListJson = new JSONObject(saveWorkList);
                                String displayName;
                                String themeName;

                                File themeDirectory = getTemplateDirectory(workListJson.optString("themeId"));
                                EPPLocale epplocale = EPPLocale.getInstance();
                                String themeExInfo = readFile(new File(themeDirectory,"template/ThemeExInfo.xml"));
                                String theme = readFile(new File(themeDirectory, "template/theme.xml"));

                                if (theme != null ){
                                    String theme_sub_id = getSubCategory(theme);
                                    workListJson.putOpt("subCategory", theme_sub_id);
                                }

                                if (themeExInfo != null) {

                                    displayName = getDisplayName(themeExInfo, epplocale.language);
                                    themeName = getThemeName(themeExInfo, epplocale.language);

                                    workListJson.putOpt("displayName", displayName);
                                    workListJson.putOpt("themeName", themeName);
                                    workList.append(comma);
                                    workList.append(workListJson.toString());
                                    comma = ",";
                                } else {
                                    // ThemeExInfo.xml not found: use the work as created
                                    workList.append(comma);
                                    workList.append(saveWorkList);
                                    comma = ",";
                                }
                            }
                            catch (JSONException e) {
                                EPPLog.e("getSaveWorkList Json Error", e);
                                workList.append(comma);
                                workList.append(saveWorkList);
                                comma = ",";
                            }
                        }
                    }
                }
            }
        }

        workList.append("]");

        return workList.toString();
    }

    public String getWork(String workId) {
        final File workDirectory = getWorkDirectory(workId);
        final File workInfo      = new File(workDirectory, "work-info.json");

        // Error 0401 means the work has no work-info.json. Error 0402 means the file exists but
        // could not be read.
        if (!workInfo.exists()) {
            setErrorJson("1002", "0401", "EPPDataManager get Work Failed.");
            return null;
        }

        final String workJsonString = readFile(workInfo);

        if (workJsonString == null) {
            setErrorJson("1002", "0402", "EPPDataManager get Work Failed.");
            return null;
        }

        return workJsonString;
    }

    /** delete work
     *
     */
    public String deleteWork(String workId) {
        final File workDirectory = getWorkDirectory(workId);

        // This always returns "{}", even if the directory was absent or only partly deleted.
        deleteDirectoryRecursive(workDirectory);

        return "{}";
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A null
     * argument is ignored.
     */
    private void deleteDirectoryRecursive(final File file) {
        if (null != file) {
            if (file.isDirectory()) {
                final File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (final File f : listFiles) {
                        deleteDirectoryRecursive(f);
                    }
                }
            }

            file.delete();
        }
    }

    //
    // 作品インポート機能
    //

    /**
     * ワークをインポートする。
     *
     * @param paths インポート対象のパスのリスト。
     * @param patternAllUser .eppa のインポート時にそのまま渡されるフラグ。
     * @return インポート結果。成功時には { "imported": [workId1, workId2, ...] } の形式。
     *         失敗時は null を返す。
     */
    public String importWork(final List<String> paths, boolean patternAllUser) {
        // An empty path list yields {"imported":[]}.
        final JSONArray importedWorkIds = new JSONArray();

        for (final String path : paths) {
            // Each source path gets its own freshly generated work ID.
            final String workId = generateNewWorkId();
            if (workId == null) {
                setErrorJson("1002", "1400",
                        "EPPDataManager acquisition of work ID failed.");
                return null;
            }

            // The extension is compared with its leading dot. Only ".eppa" goes to importPAWork;
            // every other path is imported as a Dlp work.
            boolean result = getExtension(path).equals(".eppa")
                    ? importPAWork(path, workId, patternAllUser) : importDlpWork(path, workId);
            // On the first failure, all source paths are removed and only the failing work's
            // directory is deleted. Works imported earlier in the loop stay on disk, and null is
            // returned instead of their IDs.
            if (!result) {
                removeImportedWorks(paths);
                deleteWork(workId);
                return null;
            }
            importedWorkIds.put(workId);
        }

        // Source paths are removed after every successful import as well, so callers must not
        // expect them to exist afterwards.
        removeImportedWorks(paths);

        try {
            return new JSONObject().put("imported", importedWorkIds).toString();
        } catch (JSONException e) {
            EPPLog.e("importWork Json Error", e);
            setErrorJson("1002","1401",
                    "EPPDataManager construction of result JSON failed.");
            return null;
        }
    }

    /**
     * The ID is taken from newWork's JSON, so it is a random UUID string. null is returned only if
     * that JSON cannot be parsed.
     */
    private String generateNewWorkId() {
        try {
            return new JSONObject(newWork()).getString("workId");
        } catch (JSONException e) {
            EPPLog.e("generateNewWorkId Json Error", e);
            return null;
        }
    }

    private void removeImportedWorks(final List<String> paths) {
        for (final String path : paths) {
            deleteDirectoryRecursive(new File(path));
        }
    }

}
