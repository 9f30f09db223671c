/*
 * Connects the app's JSON-string API to a native library and to the app's private folders. Works
 * live under the workdata directory as work-info.json plus pictures, templates and thumbnails
 * subfolders, templates live under templateData, and scratch data lives in the cache directory.
 * Many public methods return JSON text on success and null on failure, after storing the failure
 * in the static lastErrorJson that getErrorJson and getErrorCode read. Some native state passes
 * between Java calls: setHolidays runs before work and calendar calls, the no-argument template
 * getters follow the native prepareTemplate, and decoded template images come back through static
 * fields that jSetDecodeImageData fills. Template data moves from CMSConnect into
 * template-list.json, download.json, pickup.json and pickup-cms.json, and the list getters merge
 * these files with favorite.json.
 */
package canon.easyphotoprinteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import androidx.exifinterface.media.ExifInterface;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPApplication;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import jp.co.fenrovex.libcms.LibCMS;
import jp.co.fenrovex.libcms.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * EppDataManager.
 *
 * @~english
 * Data management class
 * <p>
 * Imports works from PA and DLP data into a work directory and reports later whether an imported
 * work still needs conversion. Failures are recorded through setErrorJson, with group "1002" and a
 * step-specific code, and the method then returns false or null.
 * <p>
 * Builds the template, stamp and frame data under the template directory, and compares the local
 * template-list.json against the CMS lists to decide whether templates need updating.
 * <p>
 * Provides the folders for templates, work data, printers and temporary files; selects pickup
 * contents; and declares the native methods. The error JSON and SVG check results are static and
 * shared by every instance.
 *
 * @~japanese
 * テンプレートデータ管理クラス.
 */
public class EppDataManager {
    /**
     * Context behind every folder getter, asset read, content-resolver query and preference access
     * in this class; the folders come from getDir and getCacheDir on it.
     */
    private final Context mContext;

    private static final String PATTERN_YYYY_MM_DD_T_HH_MM_SS_SSS_X = "yyyy-MM-dd' T'HH:mm:ssZZZZZ";
    private static final String android_asset = "file:///android_asset/";
    private static final String templates_preset = "templates_preset";

    /**
     * Error code and line from the last failed SVG check, stored by the jSetCheckSVGErrorInfo
     * callback. The fields are static, so every instance shares them. The code here only writes
     * them into log messages, and prepareTemplate resets both to 0 after a failure.
     */
    private static       long  svgErrorCode = 0;
    private static       long  svgErrorLine = 0;

    /**
     * Asset subfolders under templates_preset that beforeLoadPreset and loadPreset scan for .mig
     * entries. A preset kept in a folder missing from this array is not installed by those
     * methods.
     */
    private static final String[] categories = new String[]{"Calendar", "Card", "Collage", "DiscLabel", "IDPhoto",
            "BusinessCard", "PhotoLayout", "Sticker", "PlasticCard", "Poster", "ScrapBook"};
    /**
     * Matches a positive decimal with no sign and no leading zero. For example, 210 matches, while
     * 0, 007, -5 and 1.5 do not. parsePaInfoXml uses it before Integer.parseInt.
     */
    private static final Pattern  DECIMAL_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");
    /**
     * Last error as JSON text, shared by all instances. setErrorJson and clearErrorJson overwrite
     * it, and nothing in this class sets it back to "{}" after a success, so an old error can
     * still be read after a later call succeeds.
     */
    private static       String   lastErrorJson = "{}";

    /**
     * Asset manager taken once from the context. readAssetFile, parseDefaultFontSize and the
     * preset scans read through it, while copyAssetFile, prepareStamp and prepareFrame ask the
     * context for assets again.
     */
    private        final AssetManager                 eppAssetManager;
    private        final ArrayList<Pair<String, Long>> typeLastUpdate          = new ArrayList<>();

    static {
        // JNI ライブラリを使用可能にする
        System.loadLibrary("eppdt-lib");
    }

    /**
     * Stores the context and caches its asset manager. No file is touched and no native state is
     * set; initialize is the method that sends the calendar locale and the era table to native
     * code.
     */
    public EppDataManager(Context context){

        mContext = context;

        eppAssetManager = mContext.getResources().getAssets();
    }

    /**
     * Returns the instance held by the application object instead of making a new one. The
     * constructor is public, so other instances can exist, but the error JSON, the SVG error
     * fields and the decoded-image buffer are static and shared with them.
     */
    public static EppDataManager getInstance() {
        return EPPApplication.getInstance().getEppDataManagerInstance();
    }
    /**
     * Only makes an id: a random UUID wrapped as {"workId":"…"}. Nothing is created on disk; the
     * folders for the id appear when a directory getter is first called with it.
     */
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
        // Builds a new work from one layout and size of theme themeId. It reads the asset
        // default_font_size.xml, theme.xml and ThemeExInfo.xml; the native getLayoutName turns
        // layout and size into a cpx base name whose .svg, .workinfo.json and .template.json files
        // prepareTemplate wrote earlier. The template images are copied into the work and their
        // url fields filled, then all texts go to the native createWork, whose result is returned.
        // A missing file returns null with a 1002-01xx code.
        EPPLog.i("createWork");

        try {
            // Holidays from preferences go to native code before the native createWork runs, the
            // same order getCalendarDetailInfo and updateCalendarDetail use.
            setHolidays(EppPreferences.getPreferences("userHolidays", mContext));

            // Creates the theme folder if it is missing, so an unknown themeId does not fail here
            // but at the theme.xml read below, with code 0102.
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

            // getLayoutName gets the theme XML text, not a path. Its result is the base name of
            // every cpx file read below, and a null or empty result means the layout or size is
            // not in the theme.
            String themeLayoutInfo = getLayoutName(theme, layoutName, sizeName);

            if (themeLayoutInfo == null || themeLayoutInfo.length() == 0) {
                setErrorJson("1002", "0104", "EPPDataManager create Work Failed. Invalid laoyout.");
                return null;
            }
            String theme_id = getCategory(theme);
            String theme_sub_id = getSubCategory(theme);
            // The three cpx file names are the base name plus .svg, .workinfo.json and
            // .template.json, the same suffixes prepareTemplate appends when it installs a layout
            // into template/cpx.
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

            // Only the printImgList entries are changed. The rest of template.json goes to the
            // native createWork exactly as read, re-serialised by toString.
            JSONObject templateJsonObj = new JSONObject(templateJson);

            /* change template.json image path. return json  */
            JSONArray obj = templateJsonObj.getJSONArray("printImgList");
            for (int i = 0; i < obj.length(); i++) {
                JSONObject valueJson = obj.getJSONObject(i);
                String viewImagePath = valueJson.getString("viewImagePath");
                String printImagePath = valueJson.getString("printImagePath");

                File fromViewImage = new File(themeDirectory, "/template/" + viewImagePath);
                File fromPrintImage = new File(themeDirectory, "/template/" + printImagePath);

                // Looking up the work's templates folder also creates <workId> and its templates
                // subfolder on first use, so a new work id needs no earlier setup.
                File workDir = getTemplatesInWorkDirectory(workId);
                File toViewImage = new File(workDir,viewImagePath);
                File toPrintImage = new File(workDir,printImagePath);

                // Old copies are deleted and parent folders created because viewImagePath and
                // printImagePath can include subfolders, and a FileOutputStream cannot open a file
                // in a missing directory. The copyFile results are not checked here.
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

                // Both files are copied whatever their type. The ezp check that follows tests the
                // view image's path but decodes the print image copy.
                copyFile(fromViewImage,toViewImage);
                copyFile(fromPrintImage,toPrintImage);

                /* ezpの場合base64を入れる さもなければデコードせずにパスのまま入れる */
                if (isEzp(toViewImage.getPath())) {
                    /* native decode */
                    if (!decodeTemplateEncImageToBuffer(toPrintImage.getAbsolutePath())
                            || templateImageByte == null || templateImageExtension == null) {
                        // A failed decode leaves the generic error 10029999 instead of a specific
                        // 1002 code.
                        clearErrorJson();
                        return null;
                    }
                    // Builds a data URL. For example, extension "png" gives
                    // "data:image/png;base64," followed by the NO_WRAP Base64 text, so the url has
                    // no line breaks.
                    String base64mime = base64MimeTypeFromExtension(templateImageExtension);
                    valueJson.put("url", new StringBuilder(base64mime).append(Base64.encodeToString(templateImageByte, Base64.NO_WRAP)).toString());
                    // The static buffer is cleared after use, so if a later decode sets nothing,
                    // the null check on templateImageByte catches it instead of reusing these
                    // bytes.
                    templateImageByte = null;
                    templateImageExtension = "";
                } else {
                    // A non-ezp template image keeps its plain file path inside the work's
                    // templates folder as url.
                    valueJson.put("url", toViewImage.getPath());
                }
            }
            String templateRetJsonString = templateJsonObj.toString();
            // Arguments are passed by position: category and sub-category from theme.xml, theme
            // id, work id, layout and size names, the app language, then the font-size XML,
            // ThemeExInfo.xml, layout SVG, rewritten template JSON and workinfo JSON.
            return createWork(theme_id, theme_sub_id, themeId, workId, layoutName, sizeName,
                    EPPLocale.getInstance().language,
                    defaultFontAllSize, themeExInfo, layoutSvg, templateRetJsonString, workinfoJsonInfo);
        } catch (JSONException e) {
            // A JSON error returns null and sets the generic error JSON, so callers see a failure.
            EPPLog.d("createWorks JSONException");
            clearErrorJson();
            return null;
        }
    }

    /**
     * Output slot for native image decoding. It is filled by jSetDecodeImageData and read right
     * after decodeTemplateEncImageToBuffer or decodePATemplateEncImageToBuffer returns. It is
     * static, so all instances share it, and each reader sets it back after use.
     */
    private static byte[] templateImageByte;
    private static String templateImageExtension;
    /* byte[] decode result */
    public static void jSetDecodeImageData(byte[] in, long size, String extension){
        // Stores the decoded bytes and extension in the static fields. The size argument is not
        // kept; later Base64 encoding always uses the whole array.
        EPPLog.d("jSetDecodeImageData");
        templateImageByte = in;
        templateImageExtension = extension;
    }
    /**
     * Turns a decoded image's extension into a data-URL prefix. The comparison is case-sensitive,
     * so "JPG" or "PNG" falls through to application/octet-stream.
     */
    private String base64MimeTypeFromExtension(String extension) {
        if (extension.equals("jpeg") || extension.equals("jpg")) return "data:image/jpeg;base64,";
        if (extension.equals("png")) return "data:image/png;base64,";
        return "data:application/octet-stream;base64,";
    }

    /* copy work */
    public String copyWork(String workId){
        // Duplicates a work under a new id and returns the new work JSON without writing
        // work-info.json for it. Until the caller saves, the new folder holds only the copied
        // templates folder and the re-registered pictures. Image paths swap the old id for the new
        // one, non-encoded urls in templates[0] point at the new templates folder, and unSaved is
        // set.
        try {
            /* get new work id  generate */
            String newWork = newWork();
            JSONObject newWorkObj = new JSONObject(newWork);
            String newWorkId = newWorkObj.getString("workId");

            /* get work dir */
            File oldWorkDirectory = getWorkDirectory(workId);
            /* work-info.json */
            File workinfo = new File(oldWorkDirectory,"work-info.json");
            // Only work-info.json proves that a work exists. getWorkDirectory has already created
            // the folder above, even for an unknown id.
            if (!workinfo.exists()) {
                setErrorJson("1002", "0201", "EppDataManager copy Work Failed. not found " + workinfo);
                return null;
            }

            /* templates dir copy */
            File fromTemplateDir = getTemplatesInWorkDirectory(workId);
            File toTemplateDir = getTemplatesInWorkDirectory(newWorkId);

            // getTemplatesInWorkDirectory has just created this folder, so it is empty and
            // File.delete can remove it; copyDirectory then creates it again with mkdirs and fills
            // it.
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
            // A work without a templates array or a printImgList in its first template fails with
            // 0205 instead of the outer 0203.
            try {
                JSONArray templateListArray = saveWorkObj.getJSONArray("templates");
                if (templateListArray.length() > 0) {
                    JSONObject templateObject0 = templateListArray.getJSONObject(0);
                    JSONArray printImgList = templateObject0.getJSONArray("printImgList");
                    for (int i = 0; printImgList.length() > i; ++i) {
                        JSONObject imgObj = printImgList.getJSONObject(i);
                        String img = imgObj.getString("viewImagePath");
                        String img_path = newTemplatesDirectory.getPath() + "/" + img;

                        // ezp and pajpeg entries keep their stored url, which createWork and
                        // getTemplateImages fill with a data URL instead of a path. isEzp and
                        // isPAJpeg throw StringIndexOutOfBoundsException when viewImagePath has no
                        // dot.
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

            // The copy goes back to the caller marked unSaved. The files on disk change only when
            // saveWork is later called with it.
            saveWorkObj.put("unSaved", true);
            /* modify path */
            JSONArray images = saveWorkObj.getJSONArray("images");
            JSONArray newImages = new JSONArray();
            for(int i = 0; i < images.length(); ++i){
                JSONObject image = (JSONObject)images.get(i);

                // An image with a null path is kept in the list unchanged and is not copied or
                // registered.
                if (!image.isNull("path")) {
                    String imgPath = image.getString("path");
                    // String.replace changes every occurrence of the old id. With work ids A and
                    // B, "…/A/pictures/img1.jpg" becomes "…/B/pictures/img1.jpg".
                    image.put("path", imgPath.replace(workId, newWorkId));

                    /* notify image to libCPX (with the original path) */
                    final String imageId = image.getString("imageId");
                    // registImage copies the picture from its old path into the new work's
                    // pictures folder under the same image id. Its JSON result is discarded, and a
                    // failure there sets the error JSON but does not stop the copy.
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
     * Compares the text after the last dot. "a/b.ezp" gives true; "a/b.EZP" and "a/b.ezp.png" give
     * false. A path without a dot throws StringIndexOutOfBoundsException, which prepareRendering
     * catches and the other callers do not.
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
     * Same rule as isEzp for the pajpeg extension, including the exception for a path without a
     * dot.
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
        // Passes the work JSON through the native updateSaveWork before writing, so work-info.json
        // holds the native result, not the caller's text. If thumbnailPath is given, it is copied
        // as thumbnails/WorkPage001.jpg, the name getSaveWorkList looks for; a failed thumbnail
        // copy is not reported.
        final String updatedWork = updateSaveWork(work);

        final File workDirectory = getWorkDirectory(workId);
        final File workInfo      = new File(workDirectory, "work-info.json");

        if (!writeFile(workInfo.getPath(), updatedWork)) {
            setErrorJson("1002", "0302", "EPPDataManager save Work Failed.");
            return null;
        }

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
        // Builds a JSON array by hand from every work folder that contains work-info.json, in
        // listFiles order, which is unsorted. Each entry is the native createSaveWork result, with
        // subCategory, displayName and themeName added from the theme's files when they can be
        // read. The comma variable keeps a separator off the first entry.
        final StringBuilder workList = new StringBuilder();

        workList.append("[");

        final File[] listFiles = getWorkDirectory().listFiles();
        if (listFiles != null) {
            String comma = "";
            for (final File file : listFiles) {
                if (file.isDirectory()) {
                    final File workInfo = new File(file, "work-info.json");

                    if (workInfo.exists()) {
                        // add timestamp to thumbnail path
                        final File thumbnailsInWorkDirectory = getThumbnailsInWorkDirectory(file.getName());
                        final File thumbnailInWorkDirectory  = new File(thumbnailsInWorkDirectory, "WorkPage001.jpg");
                        final String thumbnailPath;
                        if (thumbnailInWorkDirectory.exists()) {
                            // Adding the current millisecond time as a query string gives each
                            // listing a different thumbnail URL, so an image cached under an
                            // earlier URL is not reused after the thumbnail changes.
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

                                // getTemplateDirectory(String) creates the theme folder when it is
                                // missing, so listing a work whose theme is gone leaves an empty
                                // theme folder behind.
                                File themeDirectory = getTemplateDirectory(workListJson.optString("themeId"));
                                EPPLocale epplocale = EPPLocale.getInstance();
                                String themeExInfo = readFile(new File(themeDirectory,"template/ThemeExInfo.xml"));
                                String theme = readFile(new File(themeDirectory, "template/theme.xml"));

                                // The two theme files work separately: without theme.xml the entry
                                // has no subCategory, and without ThemeExInfo.xml the native entry
                                // is appended without names.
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

    /**
     * Returns the stored work-info.json text as is. 0401 means the file is missing and 0402 means
     * it could not be read. getWorkDirectory creates the folder even for an unknown id.
     */
    public String getWork(String workId) {
        final File workDirectory = getWorkDirectory(workId);
        final File workInfo      = new File(workDirectory, "work-info.json");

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
        // getWorkDirectory creates the folder when it is missing, so deleting an unknown id
        // creates an empty folder and removes it again. The result is "{}" whether or not anything
        // was deleted.
        final File workDirectory = getWorkDirectory(workId);

        deleteDirectoryRecursive(workDirectory);

        return "{}";
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete cannot remove a
     * non-empty directory. Failures are ignored, so a file that cannot be deleted leaves its
     * parent folders in place. A null argument does nothing.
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
        // Imports each path in order under a fresh work id. A path ending ".eppa" goes to
        // importPAWork; any other path is treated as a DLP data folder. The first failure deletes
        // every source path and the failing work's folder and returns null, but works already
        // imported in the same call remain. On success the sources are deleted as well; an empty
        // path list gives {"imported":[]}.
        final JSONArray importedWorkIds = new JSONArray();

        for (final String path : paths) {
            final String workId = generateNewWorkId();
            if (workId == null) {
                setErrorJson("1002", "1400",
                        "EPPDataManager acquisition of work ID failed.");
                return null;
            }

            // getExtension is case-sensitive, so "x.EPPA" takes the DLP branch. patternAllUser
            // only reaches importPAWork, where it picks the work-info file name and the saved
            // flag.
            boolean result = getExtension(path).equals(".eppa")
                    ? importPAWork(path, workId, patternAllUser) : importDlpWork(path, workId);
            if (!result) {
                // Every source path is removed, including the ones not yet processed, before the
                // failing work's folder is deleted.
                removeImportedWorks(paths);
                deleteWork(workId);
                return null;
            }
            importedWorkIds.put(workId);
        }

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
     * Reuses newWork's UUID JSON; null comes back only if that JSON cannot be parsed.
     */
    private String generateNewWorkId() {
        try {
            return new JSONObject(newWork()).getString("workId");
        } catch (JSONException e) {
            EPPLog.e("generateNewWorkId Json Error", e);
            return null;
        }
    }

    /**
     * Deletes the import sources themselves, file or folder, after an import ends, whether it
     * succeeded or failed.
     */
    private void removeImportedWorks(final List<String> paths) {
        for (final String path : paths) {
            deleteDirectoryRecursive(new File(path));
        }
    }

    /**
     * Attributes of the <info> element of a pa info XML, parsed by parsePaInfoXml. importPAWork
     * uses width and height to size the page.
     */
    private static class PaJpegInfo {
        final String fileName;
        final int width;
        final int height;
        final int resolution;

        PaJpegInfo(String fileName, int width, int height, int resolution) {
            this.fileName = fileName;
            this.width = width;
            this.height = height;
            this.resolution = resolution;
        }
    }

    /**
     * Wraps both validation messages and XML or I/O failures, so importPAWork can report any of
     * them as error 4002.
     */
    private static class PaJpegInfoParseException extends Exception {
        PaJpegInfoParseException(String message) {
            super(message);
        }

        PaJpegInfoParseException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Turns an .eppa archive into a work. The archive is extracted to cache/importWork, the first
     * .xml there gives the page size, and the skeleton work from assets is filled in as a Poster
     * with one template image, pa_image.pajpeg. import-status.json records converted=false and
     * saved=isSaveWork. The same flag chooses work-info.json or work-info-imported.json, and
     * needsConvertWork reads back the same choice. When this returns false, importWork deletes the
     * whole work folder.
     */
    private boolean importPAWork(String paJpegPath, String workId, boolean isSaveWork) {
        final String errMsg = "EPPDataManager import data failed.";
        File tempDir = getTempDirectory("importWork");
        // All PA imports share this scratch folder, so leftovers from an earlier import are
        // removed first. mkdirs then fails if the folder cannot be created or was not fully
        // removed.
        if (tempDir.exists()) {
            deleteDirectoryRecursive(tempDir);
        }
        if (!tempDir.mkdirs()) {
            setErrorJson("1002", "1420", "EPPDataManager import work extract zip failed.");
            return false;
        }
        if (!extractZip(paJpegPath, tempDir.getPath())) {
            setErrorJson("1002", "4000", "EPPDataManager import work extract zip failed.");
            return false;
        }
        EPPLog.d("extract import work=" + tempDir);

        File workDir = getWorkDirectory(workId);
        // listFiles order is unspecified, so if there are several .xml files any one may be
        // chosen. The chosen file's base name also names the image and thumbnail looked up further
        // down.
        File[] infoFiles = tempDir.listFiles((dir, name) -> name.endsWith(".xml"));
        if (infoFiles == null) {
            setErrorJson("1002", "4000", "EPPDataManager import work extract zip failed.");
            return false;
        }
        if (infoFiles.length == 0) {
            setErrorJson("1002", "4001", "EPPDataManager import work extract zip failed.");
            return false;
        }
        File infoFile = infoFiles[0];
        if (!infoFile.isFile()) {
            setErrorJson("1002", "4001", errMsg);
            return false;
        }
        final PaJpegInfo papajpegInfo;
        try {
            papajpegInfo = parsePaInfoXml(infoFile);
        } catch (PaJpegInfoParseException e) {
            EPPLog.e("parse image info xml failed.", e);
            setErrorJson("1002", "4002", errMsg);
            return false;
        }
        final int paperWidth = papajpegInfo.width;
        final int paperHeight = papajpegInfo.height;

        final JSONObject workDataJson;
        try {
            String str = readAssetFile("work_info_skeleton.json");
            if (str == null) {
                setErrorJson("1002", "1422", errMsg);
                return false;
            }
            str = updateSaveWork(str);
            workDataJson = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importPaWork Json Error", e);
            setErrorJson("1002", "1422", errMsg);
            return false;
        }
        String pageData = readAssetFile("pa_template_skelton.svg");
        if (pageData == null) {
            setErrorJson("1002", "1423", errMsg);
            return false;
        }
        try {
            workDataJson.put("workId", workId);
            workDataJson.put("importAppType", "pa");
            final String baseFileName = getBaseName(infoFile);
            JSONObject projectSettings = workDataJson
                    .getJSONObject("workSettings")
                    .getJSONObject("commonSettings")
                    .getJSONObject("projectSettings");
            projectSettings.put("displayName", baseFileName);
            projectSettings.put("themeName", baseFileName);
            projectSettings.put("themeId", baseFileName);
            workDataJson.put("defaultFontSize", 0);
            projectSettings.put("category",  "Poster");
            projectSettings.put("subCategory", "Normal");
            // Orientation comes from the info sizes: width 2000 and height 3000 give Portrait,
            // width 3000 and height 2000 give Landscape, and equal sides give Portrait.
            projectSettings.put("paperOrientation", (paperWidth > paperHeight ? "Landscape" : "Portrait"));
            // Placeholder text. needsConvertWork reports this work as needing conversion while
            // import-status.json says converted is false, and finishConvertWork stores the
            // converted work.
            projectSettings.put("paperSize", "SET AFTER CONVERT WORK");
            workDataJson.put("displayPaperSize",  "SET AFTER CONVERT WORK");
            JSONObject defPage = workDataJson.getJSONArray("pages").getJSONObject(0);
            defPage.put("pageData", pageData);
            final JSONObject pageInfo = defPage.getJSONObject("pageInfo");
            // Page sizes come from the info values. A height of 1000 gives paperheight 10000 and
            // height floor(1000 × 10 / 35.2777…) = floor(283.46) = 283. Width is computed the same
            // way from the info width.
            pageInfo.put("paperheight", 10 * paperHeight);
            pageInfo.put("paperwidth", 10 * paperWidth);
            pageInfo.put("height", Math.floor(paperHeight * 10.0 / 35.27777777777778));
            pageInfo.put("width", Math.floor(paperWidth * 10.0 / 35.27777777777778));
            defPage
                    .getJSONObject("pageSettings")
                    .getJSONObject("layoutDefaultSettings")
                    .getJSONObject("defaultSlotSettings")
                    .put("bgSlots", new JSONArray());

            // The single template entry names pa_image.pajpeg, the file the image is copied to
            // below. getTemplateImages and prepareRendering recognise the pajpeg extension and
            // decode it natively.
            workDataJson.getJSONArray("templates").put(
                    new JSONObject()
                            .put("templateData", pageData)
                            .put("templateInfo", new JSONObject()
                            .put("height", pageInfo.getInt("height"))
                            .put("width", pageInfo.getInt("width"))
                            .put("contentType", JSONObject.NULL)
                            .put("faceDetectionParameter", JSONObject.NULL)
                            .put("imageId", "")
                            .put("imageName", JSONObject.NULL)
                            .put("imageType", 2)
                            .put("properties", new JSONObject())
                            .put("size", 0)
                            .put("thumbnails", new JSONArray())
                            .put("updateDatetime", 0)
                            .put("url", ""))
                            .put("templateSettings", new JSONObject()
                                            .put("layoutDefaultSettings", new JSONObject()
                                                    .put("defaultCalendarSettings", JSONObject.NULL)
                                                    .put("defaultSlotSettings", new JSONObject()
                                                            .put("bgSlots", new JSONArray())
                                                            .put("imageSlots", new JSONArray())
                                                            .put("referenceImages", new JSONArray())
                                                            .put("stampSlots", new JSONArray())
                                                            .put("textSlots", new JSONArray())))
                                            .put("layoutId", ""))
                            .put("printImgList", new JSONArray()
                                    .put(new JSONObject()
                                            .put("encImageId", "templates_pa_image")
                                            .put("printImagePath", "pa_image.pajpeg")
                                            .put("viewImagePath", "pa_image.pajpeg")
                                            .put("url", "")))
            );

            JSONObject statusData = new JSONObject()
                    .put("converted", false)
                    .put("saved", isSaveWork);
            String str = statusData.toString();
            File statusFile = new File(workDir, "import-status.json");
            // The status file is written before the work info. If a later step fails, importWork
            // deletes the work folder, so the status file does not remain on its own.
            if (!writeFile(statusFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1424", errMsg);
                return false;
            }

            str = workDataJson.toString();
            File workInfoFile = isSaveWork ? new File(workDir, "work-info.json") : new File(workDir, "work-info-imported.json");
            if (!writeFile(workInfoFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1425", errMsg);
                return false;
            }

            File thumbFile = new File(tempDir, baseFileName + "_t.jpg");
            File imageFile = new File(tempDir, baseFileName +".jpg");
            File templateDir = getTemplatesInWorkDirectory(workId);
            // Called only so that it creates the work's pictures folder; the result is not used.
            getPicturesInWorkDirectory(workId);
            File thumbDir = getThumbnailsInWorkDirectory(workId);
            File dstThumbFile = new File(thumbDir, "WorkPage001.jpg");
            File dstImageFile =  new File(templateDir, "pa_image.pajpeg");

            // The main image <base>.jpg must exist and is stored as templates/pa_image.pajpeg; the
            // thumbnail <base>_t.jpg is optional and becomes thumbnails/WorkPage001.jpg. For base
            // "photo" these are photo.jpg and photo_t.jpg.
            if (!imageFile.isFile()) {
                setErrorJson("1002", "4003", errMsg);
                return false;
            }

            if (!copyFile(imageFile, dstImageFile)) {
                setErrorJson("1002", "1426", errMsg);
                return false;
            }

            if (thumbFile.isFile()) {
                if (!copyFile(thumbFile, dstThumbFile)) {
                    setErrorJson("1002", "1426", errMsg);
                    return false;
                }
            } else {
                EPPLog.e("pa data import thumbnail not found.");
            }
        } catch (JSONException e) {
            EPPLog.e("ERROR", e);
            setErrorJson("1002", "1426", errMsg);
            return false;
        }

        return true;
    }

    /**
     * Pull-parses the file and returns the first <info> element. All four attributes must be
     * present: filename must be non-empty, and width, height and resolution must be positive
     * decimals without leading zeros. A file without <info>, malformed XML and I/O failures all
     * become PaJpegInfoParseException. Once the reader is opened, the finally block closes it on
     * every path.
     */
    private PaJpegInfo parsePaInfoXml(File input) throws PaJpegInfoParseException {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(input));
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG &&
                            parser.getName().equals("info")) {
                        final String fileName = parser.getAttributeValue(
                                null, "filename");
                        if (fileName == null || fileName.isEmpty()) {
                            throw new PaJpegInfoParseException("invalid filename");
                        }
                        final String widthString = parser.getAttributeValue(null, "width");
                        if (widthString == null || !isDecimalIntegerString(widthString)) {
                            throw new PaJpegInfoParseException("invalid width: " + widthString);
                        }
                        final String heightString = parser.getAttributeValue(null, "height");
                        if (heightString == null || !isDecimalIntegerString(heightString)) {
                            throw new PaJpegInfoParseException("invalid height: " + heightString);
                        }
                        final String resolutionString = parser.getAttributeValue(null, "resolution");
                        if (resolutionString == null || !isDecimalIntegerString(resolutionString)) {
                            throw new PaJpegInfoParseException("invalid resolution: " + resolutionString);
                        }
                        return new PaJpegInfo(fileName, Integer.parseInt(widthString),
                                Integer.parseInt(heightString), Integer.parseInt(resolutionString));
                    }
                    eventType = parser.next();
                }
                throw new PaJpegInfoParseException("No <info> tags in " + input);
            } finally {
                reader.close();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new PaJpegInfoParseException(e);
        }
    }

    /**
     * Tests the whole string, not a prefix, because matches() must cover all of it.
     */
    private static boolean isDecimalIntegerString(String str) {
        return DECIMAL_INTEGER_PATTERN.matcher(str).matches();
    }

    /**
     * Base name of a file without its last extension, for example "photo.xml" gives "photo".
     */
    private static String getBaseName(File file) {
        return removeExtension(file.getName());
    }

    /**
     * Removes the text from the last dot on: "a.b.xml" gives "a.b". A name without a dot, or whose
     * only dot is the first character such as ".hidden", is returned unchanged.
     */
    private static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot == -1 || dot == 0) {
            return fileName;
        } else {
            return fileName.substring(0,  dot);
        }
    }

    /**
     * Converts a DLP data folder into a finished work-info.json. The folder is copied to
     * <work>/imported, content.svg is checked by the native checkSVG and becomes the page data,
     * metadata.json gives disc type, diameters and images, TemplateImage/background and
     * TemplateImage/preview become the template image, and Pictures is copied into the work's
     * pictures folder. import-status.json records converted=false with no saved key.
     */
    private boolean importDlpWork(String dlpDataPath, String workId) {
        File workDir = getWorkDirectory(workId);
        File dstDir = new File(workDir, "imported");
        // The whole source folder is kept under imported. copyDirectory returns false when
        // dlpDataPath cannot be listed, for example when it does not exist.
        if (!copyDirectory(new File(dlpDataPath), dstDir)) {
            setErrorJson("1002", "4000", "EPPDataManager copying into imported failed.");
            return false;
        }
        File thumb = new File(dlpDataPath, "thumbnail.jpg");
        if (thumb.exists()) {
            File thumbDir = getThumbnailsInWorkDirectory(workId);
            File thumbDst = new File(thumbDir, "WorkPage001.jpg");
            if (!copyFile(thumb, thumbDst)) {
                setErrorJson("1002", "1403", "EPPDataManager copying thumbnail failed.");
                return false;
            }
        }
        try {
            JSONObject statusData = new JSONObject()
                    .put("converted", false);
            String str = statusData.toString();
            File statusFile = new File(workDir, "import-status.json");
            if (!writeFile(statusFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1404", "EPPDataManager writing import-status failed.");
                return false;
            }
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1404", "EPPDataManager writing import-status failed.");
            return false;
        }
        File svgFile = new File(dlpDataPath, "content.svg");
        // checkSVG reads the source content.svg, not the copy under imported. The logged code and
        // line are whatever jSetCheckSVGErrorInfo last stored.
        if (!checkSVG(svgFile.getAbsolutePath())) {
            EPPLog.d("EPPDataManager::importDlpWork Invalid SVG error " + "erroCode = "
                + svgErrorCode + " at line " + svgErrorLine);
            setErrorJson("1002", "4010", "EPPDataManager invalid SVG.");
            return false;
        }
        String pageData = readFile(svgFile);
        if (pageData == null) {
            setErrorJson("1002", "4010", "EPPDataManager reading content.svg failed.");
            return false;
        }
        final JSONObject metaData;
        try {
            String str = readFile(new File(dlpDataPath, "metadata.json"));
            if (str == null) {
                setErrorJson("1002", "4011", "EPPDataManager reading metadata failed.");
                return false;
            }
            metaData = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "4011", "EPPDataManager reading metadata failed.");
            return false;
        }
        final JSONObject workDataJson;
        try {
            String str = readAssetFile("work_info_skeleton.json");
            if (str == null) {
                setErrorJson("1002", "1408", "EPPDataManager reading work_info_skeleton failed.");
                return false;
            }
            str = updateSaveWork(str);
            workDataJson = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1408", "EPPDataManager reading work_info_skeleton failed.");
            return false;
        }
        try {
            File templatesDir = getTemplatesInWorkDirectory(workId);
            File templateImagesDir = new File(dlpDataPath, "TemplateImage");

            workDataJson.put("workId", workId)
                    .put("importAppType", "dlp")
                    .put("encImages", new JSONArray());
            final String bgTemplateImage;
            final JSONObject templateInfo = new JSONObject();
            // For example, background "/data/bg_01.png" gives encImageId "templates_bg_01", and a
            // file name without a dot is used whole. A missing background arrives as "" from
            // optString, so encImageId stays unset.
            final  String bgPath = metaData.optString("background");
            if (!bgPath.isEmpty()) {
                File f = new File(bgPath);
                String bgFileName = f.getName();
                int dot = bgFileName.lastIndexOf('.');
                String baseName = dot != -1 ? bgFileName.substring(0, dot) : bgFileName;
                bgTemplateImage = "templates_" + baseName;
                templateInfo.put("encImageId", bgTemplateImage);
            }
            // copyTemplateImage returns null on a copy error; "" when the folder is missing or
            // does not hold exactly one file; otherwise a relative path such as
            // "background/bg.png". Only null stops the import.
            String bgImage = copyTemplateImage("background", templateImagesDir, templatesDir);
            if (bgImage == null) {
                setErrorJson("1002", "4012", "EPPDataManager copying background failed.");
                return false;
            }
            if (!bgImage.isEmpty()) {
                templateInfo.put("printImagePath", bgImage);
            }
            String previewImage = copyTemplateImage("preview", templateImagesDir, templatesDir);
            if (previewImage == null) {
                setErrorJson("1002", "4012", "EPPDataManager copying preview failed.");
                return false;
            }
            if (!previewImage.isEmpty()) {
                templateInfo.put("viewImagePath", previewImage);
            }

            // The url is the absolute path of the copied background inside the work's templates
            // folder, built from the relative path returned above.
            templateInfo.put("url", new File(templatesDir, bgImage).getAbsolutePath());
            final JSONArray printImgList = new JSONArray();
            printImgList.put(templateInfo);
            final JSONArray templates = new JSONArray();
            templates.put(new JSONObject()
                    .put("printImgList", printImgList)
                    .put("templateData", "")
                    .put("templateInfo", new JSONObject())
                    .put("templateSettings", new JSONObject()));
            workDataJson.put("templates", templates);
            File srcPicturesDir = new File(dlpDataPath, "Pictures");
            File picturesDir = getPicturesInWorkDirectory(workId);
            // A missing Pictures folder makes copyDirectory fail, so DLP data without one is
            // rejected with 4013 even if it lists no images.
            if (!copyDirectory(srcPicturesDir, picturesDir)) {
                setErrorJson("1002", "4013", "EPPDataManager copying pictures failed.");
                return false;
            }
            final String paperSize;
            // Disc type "L" maps to Disc12cm and "S" to Disc12cmSmall. Any other value, including
            // a missing type that optString turns into "", fails with 4011.
            switch (metaData.optString("type")) {
                case "L":
                    paperSize = "Disc12cm";
                    break;
                case "S":
                    paperSize = "Disc12cmSmall";
                    break;
                default:
                    EPPLog.e("importDlpWork Unknown type: " + metaData.optString("type"));
                    setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                    return false;
            }
            workDataJson
                    .put("defaultFontSize", 20)
                    .put("displayPaperSize", paperSize);
            final JSONObject workSettings = workDataJson.getJSONObject("workSettings");
            final JSONObject projectSettings = workSettings
                    .getJSONObject("commonSettings")
                    .getJSONObject("projectSettings");
            final String templateId = metaData.optString("templateId");
            if (templateId == null) {
                EPPLog.e("importDlpWork templateId is null");
                setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                return false;
            }
            projectSettings.put("category", "DiscLabel")
                    .put("cpp", "no")
                    .put("disableEdit", "no")
                    .put("disablePost", JSONObject.NULL)
                    .put("displayName", templateId)
                    .put("paperOrientation", "Portrait")
                    .put("paperSize", paperSize)
                    .put("restrictEdit", "no")
                    .put("subCategory", "DL_Disc")
                    .put("themeId", templateId)
                    .put("themeName", templateId);
            final JSONObject detailSettings = workSettings.getJSONObject("detailSettings");
            // Both diameters are required. getDouble accepts numbers or numeric strings, and
            // String.valueOf prints a double, so 15 is stored as "15.0" in the input and setting
            // fields.
            if (!metaData.has("innerDiameter") || !metaData.has("outerDiameter")) {
                EPPLog.e("importDlpWork no inner or outer diameter");
                setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                return false;
            }
            final String innerDiameter = String.valueOf(metaData.getDouble("innerDiameter"));
            final String outerDiameter = String.valueOf(metaData.getDouble("outerDiameter"));

            detailSettings.put("calendarSettings", JSONObject.NULL)
                    .put("discLabelSettings", new JSONObject()
                            .put("insidediameterinputvalue", innerDiameter)
                            .put("insidediametersetting", innerDiameter)
                            .put("insidediameterstring", "")
                            .put("outsidediameterinputvalue", outerDiameter)
                            .put("outsidediametersetting", outerDiameter)
                            .put("outsidediameterstring", "")
                            .put("unit", "0"))
                    .put("photoLayoutSettings", JSONObject.NULL)
                    .put("userSettings", JSONObject.NULL);
            // images is optional: when it is missing or empty, the skeleton's own images entry is
            // kept.
            final JSONObject images = metaData.optJSONObject("images");
            if (images != null && images.length() > 0) {
                JSONArray imagesData = makeImagesJson(images, srcPicturesDir, workId);
                if (imagesData == null) {
                    // warning already emitted by makeImagesJson
                    setErrorJson("1002", "4013", "EPPDataManager there is an invalid picture.");
                    return false;
                }
                workDataJson.put("images", imagesData);
            }
            workDataJson
                    .getJSONArray("pages")
                    .getJSONObject(0)
                    .put("pageData", pageData);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1414", "EPPDataManager updating work_info failed.");
            return false;
        }
        final String workDataJsonStr = workDataJson.toString();
        File workFile = new File(workDir, "work-info.json");
        if (!writeFile(workFile.getAbsolutePath(), workDataJsonStr)) {
            setErrorJson("1002", "1415", "EPPDataManager writing work-info.json failed.");
            return false;
        }
        return true;
    }

    /**
     * Copies the single file in srcDir/kind into dstDir/kind and returns "kind/name". "" means
     * there was nothing to copy: the folder is missing, empty, or holds more than one file. null
     * means an error: listing failed, mkdir failed (including because dstDir/kind already exists),
     * or the copy failed.
     */
    private String copyTemplateImage(String kind, File srcDir, File dstDir) {
        final File srcKindDir = new File(srcDir, kind);
        if (!srcKindDir.exists()) {
            return "";
        }
        final File[] files = srcKindDir.listFiles();
        if (files == null) {
            return null;
        }
        if (files.length != 1) {
            return "";
        }
        final File srcImageFile = files[0];
        final File dstKindDir = new File(dstDir, kind);
        if (!dstKindDir.mkdir()) {
            return null;
        }
        final File dstImageFile = new File(dstKindDir, srcImageFile.getName());
        if (!copyFile(srcImageFile, dstImageFile)) {
            return null;
        }
        return new File(dstKindDir.getName(), dstImageFile.getName()).getPath();
    }

    /**
     * make images entry in work-info
     *
     * @param srcImagesData "images" JSONObject of metadata.json in DLP data.
     * @param srcPicturesDir "Pictures" directory of DLP data.
     * @return created images entry or null if error occurred.
     */
    private JSONArray makeImagesJson(JSONObject srcImagesData, File srcPicturesDir, String workId) {
        // Reads entries named image1 to imageN, where N is the number of keys in srcImagesData,
        // skipping numbers that have no object. Each picture is expected at Pictures/<id>.png. Its
        // size and time are taken from that source file, and File returns 0 for both when it is
        // missing. path names the same file in the work's pictures folder, where importDlpWork
        // copied Pictures.
        final JSONArray dstImagesData = new JSONArray();
        final File picturesDir = getPicturesInWorkDirectory(workId);

        try {
            final int n = srcImagesData.length();
            for (int i = 1; i <= n; ++i) {
                final JSONObject srcImageInfo = srcImagesData
                        .optJSONObject("image" + i);
                if (srcImageInfo == null) {
                    continue;
                }
                String imageId = srcImageInfo.getString("id");
                final File srcImageFile = new File(srcPicturesDir, imageId + ".png");
                final int originalFileSize = (int)srcImageFile.length();
                // File times are in milliseconds and are stored in seconds: 5,500 ms becomes 5.
                // The file size above is cast to int.
                final long originalTimeStamp = srcImageFile.lastModified() / 1000;
                final int width = srcImageInfo.getInt("width");
                final int height = srcImageInfo.getInt("height");
                dstImagesData.put(new JSONObject()
                        .put("contentType", "image/png")
                        .put("exifDate", 0)
                        .put("filterThumbImageId", "NOT_USED")
                        .put("height", height)
                        .put("width", width)
                        .put("imageId", imageId)
                        .put("originalFileSize", originalFileSize)
                        .put("originalTimeStamp", originalTimeStamp)
                        .put("originalUri", srcImageFile.getAbsolutePath())
                        .put("path", new File(picturesDir, srcImageFile.getName()).getAbsolutePath())
                        .put("printImageId", "")
                        .put("properties", new JSONObject()
                                .put("ORIGINAL_PRINT_IMAGE_HEIGHT", String.valueOf(height))
                                .put("ORIGINAL_PRINT_IMAGE_WIDTH", String.valueOf(width)))
                        .put("slotId", "SET_AT_FIRST_FILTER")
                        .put("url", "")
                        .put("used", true));
            }
        } catch (JSONException e) {
            EPPLog.e("makeImagesJson Json Error", e);
            return null;
        }
        return dstImagesData;
    }

    /**
     * Reports whether an imported work still needs conversion. No status file, an unreadable one
     * or invalid JSON all give needsPostConvert false. Otherwise the result holds needsPostConvert
     * = !converted, the status as importData, and the work JSON as workData, read from
     * work-info.json when saved is true and from work-info-imported.json otherwise. A status
     * without converted or saved raises JSONException, reported as 0722.
     */
    public String needsConvertWork(String workId) {
        final File workDir = getWorkDirectory(workId);

        final File statusFile = new File(workDir, "import-status.json");
        if (!statusFile.exists()) {
            return "{\"needsPostConvert\" : false }";
        }

        final JSONObject statusData;
        {
            final String str = readFile(statusFile);
            if (str == null) {
                EPPLog.e("EPPDataManager needsConvertWork invalid import-status.json");
                return "{\"needsPostConvert\" : false }";
            }

            try {
                statusData = new JSONObject(str);
            } catch (JSONException e) {
                EPPLog.e("EPPDataManager needsConvertWork invalid import-status.json", e);
                return "{\"needsPostConvert\" : false }";
            }
        }

        try {
            final JSONObject result = new JSONObject();

            result.put("needsPostConvert", !statusData.getBoolean("converted"))
                    .put("importData", statusData);

            String str = readFile(
                    statusData.getBoolean("saved") ? new File(workDir, "work-info.json") :
                            new File(workDir, "work-info-imported.json"));
            if (str == null) {
                setErrorJson("1002", "0721", "EPPDataManager needsConvertWork load Work Failed. ");
                EPPLog.e("EPPDataManager needsConvertWork load Work failed.");
                return null;
            }

            result.put("workData", new JSONObject(str));

            return result.toString();

        } catch (JSONException e) {
            setErrorJson("1002", "0722", "EPPDataManager  needsConvertWork construction of result JSON failed.");
            EPPLog.e("EPPDataManager needsConvertWork construction of result JSON failed.", e);
        }
        return null;
    }

    /**
     * Finishes conversion of an import. With checkedFileMove true the converted JSON is written as
     * work-info.json; the status file and work-info-imported.json are then deleted, so
     * needsConvertWork reports false afterwards. Delete failures, including a file that is already
     * gone, are only logged. With checkedFileMove false nothing is written.
     */
    public String finishConvertWork(String workId, String workInfoJsonString, boolean checkedFileMove) {
        File file = getWorkDirectory(workId);
        if (checkedFileMove && !writeFile(new File(file, "work-info.json").getPath(), workInfoJsonString)) {
            setErrorJson("1002", "0723", "EPPDataManager finish convert work failed.");
            return null;
        }
        if (!new File(file, "import-status.json").delete()) {
            EPPLog.e("finishConvertWork remove import-status.json failed");
        }
        if (!new File(file, "work-info-imported.json").delete()) {
            EPPLog.e("finishConvertWork remove work-info-imported.json failed");
        }
        return "{}";
    }

    private static class DefaultFontSizeParseException extends Exception {
        DefaultFontSizeParseException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Selects the size elements of default_font_size.xml whose attributes match the given
     * paperSize and paperOrientation; a null argument drops that condition. XPath NUMBER converts
     * the first matching text node and gives NaN when nothing matches or the text is not numeric,
     * and NaN becomes null. Parser, XPath and I/O errors are wrapped in
     * DefaultFontSizeParseException.
     */
    private Double parseDefaultFontSize(String paperSize, String paperOrientation) throws DefaultFontSizeParseException {
        Double fontSize;
        try {
            InputStream inputStream = new BufferedInputStream(this.eppAssetManager.open("default_font_size.xml"));
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                Map<String, String> cond = new HashMap<>();
                if (paperSize != null) {
                    cond.put("paperSize", paperSize);
                }
                if (paperOrientation != null) {
                    cond.put("paperOrientation", paperOrientation);
                }
                // With A4 and Portrait the expression is
                // /fontDefs/DefaultFontSize/size[@paperSize='A4' and
                // @paperOrientation='Portrait']/text(), with the conditions in HashMap order. With
                // both arguments null it is /fontDefs/DefaultFontSize/size/text().
                String selectAll = "/fontDefs/DefaultFontSize/size" + buildXPathFilterString(cond) + "/text()";
                XPath xPath = XPathFactory.newInstance().newXPath();
                fontSize = (Double) xPath.evaluate(selectAll, document, XPathConstants.NUMBER);
                if (fontSize == null) {
                    return null;
                }
                if (fontSize.isNaN()) {
                    return null;
                }
            } finally {
                inputStream.close();
            }
            return fontSize;
        } catch (SAXException | XPathExpressionException | IOException | ParserConfigurationException e) {
            throw new DefaultFontSizeParseException(e);
        }
    }

    /**
     * Returns {"fontSize":12.0}, with the Double's text, when a size matches; {} when none
     * matches; and null with 1501 when the XML cannot be read or evaluated.
     */
    public String getDefaultFontSize(String paperSize, String paperOrientation) {
        String jsonMessage = "{}";
        try {
            Double fontSize = parseDefaultFontSize(paperSize, paperOrientation);
            if (fontSize != null) {
                return "{\"fontSize\":" + fontSize + "}";
            }
            return jsonMessage;
        } catch (DefaultFontSizeParseException e) {
            setErrorJson("1002", "1501", "EPPDataManager getDefaultFontSize parsing XML failed.");
            EPPLog.e("EPPDataManager getDefaultFontSize parsing XML failed.", e);
            return null;
        }
    }

    private static String buildXPathFilterString(Map<String, String> cond) {
        if (cond.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        boolean firstCondition = true;
        for (Map.Entry<String, String> entry : cond.entrySet()) {
            if (!firstCondition) {
                stringBuilder.append(" and ");
            } else {
                firstCondition = false;
            }
            String value = String.valueOf(entry.getValue());
            stringBuilder.append("@").append(entry.getKey()).append("=");
            // XPath 1.0 literals cannot escape quotes: pick the other quote, or join pieces with concat()
            if (value.indexOf('\'') < 0) {
                stringBuilder.append("'").append(value).append("'");
            } else if (value.indexOf('"') < 0) {
                stringBuilder.append("\"").append(value).append("\"");
            } else {
                // For example, the value a'b"c becomes concat('a',"'",'b"c'): each single quote is
                // split out as a double-quoted literal between single-quoted parts.
                stringBuilder.append("concat('").append(value.replace("'", "',\"'\",'")).append("')");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Random UUID text used both as image id and as the picture's file name. Uniqueness rests on
     * the UUID, not on a check on disk.
     */
    private String newImageId() {
        return UUID.randomUUID().toString();
    }

    private String registImage(String workId, String imageId, String originalFilePath) {
        InputStream inputStream = null;
        try {
            String result;
            String md5;
            if (originalFilePath.startsWith("content://")) {
                Uri uri = Uri.parse(originalFilePath);
                ContentResolver cr = this.mContext.getContentResolver();
                Cursor cursor = cr.query(uri, new String[]{"date_modified"}, null, null, null);
                long modified = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The media store's date_modified column is in seconds, the same unit the
                        // file branch gets by dividing lastModified by 1000.
                        modified = (long) cursor.getInt(0);
                    }
                    cursor.close();
                }
                int w2 = 0;
                int h2 = 0;
                int filesize = 0;
                String extension = "";
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(uri, "r");
                    // The extension comes from the URI's MIME type through MimeTypeMap; for
                    // example image/png gives ".png".
                    extension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
                    filesize = (int) parcelFileDescriptor.getStatSize();
                    BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, opt);
                    w2 = opt.outWidth;
                    h2 = opt.outHeight;
                    parcelFileDescriptor.close();
                    EPPLog.d("[content info] ※modified : " + modified + " ※filesize : " + filesize + " ※extension : " + extension + " ※width : " + w2 + " ※height : " + h2);
                } catch (Exception e) {
                    // values not read stay at their defaults; a missing size is reported below
                }
                // inJustDecodeBounds reads only the header. A width or height that is not
                // positive, including the -1 left when decoding fails, rejects the picture before
                // anything is copied.
                if (w2 <= 0 || h2 <= 0) {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330", "EPPDataManager regist image get w/h failed.");
                    return null;
                }
                File folder = getPicturesInWorkDirectory(workId);
                File imageFile = new File(folder, imageId + extension);
                File parent = imageFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // The stream is opened again after the bounds check because the descriptor was
                // used for decoding. copyFile does not close it; the close after createImage or
                // the finally block does.
                inputStream = this.mContext.getContentResolver().openInputStream(uri);
                if (!copyFile(inputStream, imageFile)) {
                    setErrorJson("1002", "0501", "EPPDataManager regist image Faild.");
                    return null;
                }
                // EXIF is read from the copy. DateTimeOriginal becomes seconds through
                // exifTagDate, 0 when absent, and a missing orientation tag gives 0.
                ExifInterface exif = new ExifInterface(imageFile.getPath());
                long dateTimeOriginal = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                result = createImage(imageId, w2, h2, imageFile.getPath(), modified, filesize, originalFilePath, dateTimeOriginal, orientation);
                inputStream.close();
                // The original is opened once more and read from the start for the MD5, because
                // copying used up the previous stream.
                inputStream = this.mContext.getContentResolver().openInputStream(uri);
                md5 = createMd5(inputStream);
                EPPLog.d("[#LOCAL] ※md5 : " + md5);
            } else {
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                opt2.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(originalFilePath, opt2);
                int w = opt2.outWidth;
                int h = opt2.outHeight;
                if (w <= 0 || h <= 0) {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330", "EPPDataManager regist image get w/h failed.");
                    return null;
                }
                EPPLog.d("EPPDataManager registImage. get w/h. w=" + w + ",h=" + h);
                File originalImageFile = new File(originalFilePath);
                int filesize2 = (int) originalImageFile.length();
                long lastModified = originalImageFile.lastModified() / 1000;
                String extension2 = getExtension(originalImageFile.getAbsolutePath());
                File folder2 = getPicturesInWorkDirectory(workId);
                File imageFile2 = new File(folder2, imageId + extension2);
                File parent2 = imageFile2.getParentFile();
                if (parent2 != null) {
                    parent2.mkdirs();
                }
                inputStream = new FileInputStream(originalFilePath);
                if (!copyFile(inputStream, imageFile2)) {
                    setErrorJson("1002", "0502", "EPPDataManager regist image Faild.");
                    return null;
                }
                ExifInterface exif2 = new ExifInterface(imageFile2.getPath());
                long dateTimeOriginal2 = exifTagDate(exif2.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                int orientation = exif2.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                result = createImage(imageId, w, h, imageFile2.getPath(), lastModified, filesize2, originalFilePath, dateTimeOriginal2, orientation);
                inputStream.close();
                inputStream = new FileInputStream(originalFilePath);
                md5 = createMd5(inputStream);
                EPPLog.d("[#CLOUD] ※md5 : " + md5);
            }
            // createImage's result must be JSON object text starting with "{", because each insert
            // at index 1 puts the new key first. For example {"a":1} becomes
            // {"originalMd5":"…","a":1}, then {"location":"Undefine","originalMd5":"…","a":1}.
            if (md5 != null) {
                StringBuilder mutableResult = new StringBuilder(result);
                mutableResult.insert(1, "\"originalMd5\":\"" + md5 + "\",");
                result = mutableResult.toString();
            }
            StringBuilder mutableResult2 = new StringBuilder(result);
            mutableResult2.insert(1, "\"location\":\"Undefine\",");
            return mutableResult2.toString();
        } catch (OutOfMemoryError e) {
            EPPLog.e("registImages OutOfMemoryError", e);
            setErrorJson("1002", "0509", "EPPDataManager regist image out of memory.");
            return null;
        } catch (IOException e) {
            EPPLog.e("registImages IOException", e);
            setErrorJson("1002", "0503", "EPPDataManager regist image Faild.");
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    EPPLog.e("registImages inputStream IOException", e);
                }
            }
        }
    }

    /**
     * Same copy-and-register flow as registImage, with two differences: on Android 10 and later
     * the content URI is wrapped by MediaStore.setRequireOriginal before copying, and location
     * holds getGeoInfo's place name instead of a fixed text. The error codes are the same as
     * registImage's.
     */
    private String registImageForPhotos(String workDirPath, String imageName, String srcFilePath,
                                        boolean isRegistGeoInfo) {

        String returnJSON = null;
        String md5 = null;
        String geoInfo = null;

        InputStream inputStream = null;
        File destFile = null;

        try {
            int width = 0;
            int height = 0;
            int filesize = 0;
            long date_modified = 0;

            // get resolution & filesize & date modified
            if (srcFilePath.startsWith("content://")) {
                Uri url = Uri.parse(srcFilePath);
                ContentResolver cr = mContext.getContentResolver();

                String[] cols = new String[]{MediaStore.Images.ImageColumns.DATE_MODIFIED};
                Cursor cursor = cr.query(url, cols, null, null, null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        date_modified = cursor.getInt(0);
                    }
                    cursor.close();
                }
                String extensionName = "";

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;

                    ParcelFileDescriptor pfd = cr.openFileDescriptor(url, "r");

                    String mimeType = cr.getType(url);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileExt = mime.getExtensionFromMimeType(mimeType);
                    extensionName = "." + fileExt;

                    filesize = (int) pfd.getStatSize();

                    BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
                    width = opts.outWidth;
                    height = opts.outHeight;

                    pfd.close();

                    EPPLog.d("[content info] ※modified : " +
                            date_modified + " ※filesize : " + filesize +
                            " ※extension : " + extensionName +
                            " ※width : " + width +
                            " ※height : " + height);

                } catch (Exception e) {
                    // nop
                }

                if ((width > 0) && (height > 0)) {
                    // dest file
                    File workDir = getPicturesInWorkDirectory(workDirPath);
                    destFile = new File(workDir, imageName + extensionName);
                    File parent = destFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // Android OS 10
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // setRequireOriginal asks the media provider for the original bytes
                        // without redaction, so the copy keeps the EXIF GPS tags that getGeoInfo
                        // reads. The bounds and size above were read from the plain URI.
                        url = MediaStore.setRequireOriginal(url);
                    }

                    inputStream = mContext.getContentResolver().openInputStream(url);

                    if (copyFile(inputStream, destFile)) {
                        ExifInterface exif = new ExifInterface(destFile.getPath());
                        geoInfo = getGeoInfo(exif, isRegistGeoInfo);

                        long createDate = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                        int exifOrientation =
                                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        returnJSON = createImage(imageName, width, height,
                                destFile.getPath(), date_modified, filesize,
                                srcFilePath, createDate, exifOrientation);
                        inputStream.close();

                        inputStream = mContext.getContentResolver().openInputStream(url);
                        md5 = createMd5(inputStream);
                        EPPLog.d("[#LOCAL] ※md5 : " + md5);
                    } else {
                        setErrorJson("1002", "0501",
                                "EPPDataManager regist image Faild.");
                        return null;
                    }
                } else {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330",
                            "EPPDataManager regist image get w/h failed.");

                    return null;
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(srcFilePath, options);

                width = options.outWidth;
                height = options.outHeight;

                if ((width > 0) && (height > 0)) {
                    EPPLog.d("EPPDataManager registImage. get w/h. w=" + width + ",h=" + height);

                    File srcFile = new File(srcFilePath);
                    filesize = (int) srcFile.length();
                    date_modified = srcFile.lastModified() / 1000;
                    String extensionName = getExtension(srcFile.getAbsolutePath());
                    File workDir = getPicturesInWorkDirectory(workDirPath);
                    destFile = new File(workDir, imageName + extensionName);
                    File parent = destFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // copy pics.
                    inputStream = new FileInputStream(srcFilePath);
                    if (copyFile(inputStream, destFile)) {
                        ExifInterface exif = new ExifInterface(destFile.getPath());
                        geoInfo = getGeoInfo(exif, isRegistGeoInfo);

                        long createDate = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                        int exifOrientation =
                                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        returnJSON = createImage(imageName, width, height,
                                destFile.getPath(), date_modified, filesize,
                                srcFilePath, createDate, exifOrientation);
                        inputStream.close();

                        inputStream = new FileInputStream(srcFilePath);
                        md5 = createMd5(inputStream);
                        EPPLog.d("[#CLOUD] ※md5 : " + md5);
                    } else {
                        setErrorJson("1002", "0502",
                                "EPPDataManager regist image Faild.");
                        return null;
                    }
                } else {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330",
                            "EPPDataManager regist image get w/h failed.");

                    return null;
                }
            }
            // ※ Processing to add md5 to the JSON that is the return value
            if (md5 != null) {
                StringBuilder builder = new StringBuilder(returnJSON);
                builder.insert(1, "\"originalMd5\":\"" + md5 + "\",");
                returnJSON = builder.toString();
            }

            StringBuilder builder = new StringBuilder(returnJSON);
            // location is "1009" when the flag is off; otherwise it is a locality or admin-area
            // name, or "Unknows", from getGeoInfo.
            builder.insert(1, "\"location\":\"" + geoInfo + "\",");
            returnJSON = builder.toString();

        } catch (OutOfMemoryError e) {

            EPPLog.e("registImages OutOfMemoryError", e);
            setErrorJson("1002", "0509",
                    "EPPDataManager regist image out of memory.");

            returnJSON = null;
        } catch (IOException e) {

            EPPLog.e("registImages IOException", e);
            setErrorJson("1002", "0503",
                    "EPPDataManager regist image Faild.");

            returnJSON = null;

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                    EPPLog.e("registImages inputStream IOException", e);
                }
            }
        }

        return returnJSON;
    }


    /**
     * Returns "1009" when lookup is off. Otherwise it converts the EXIF GPS tags to degrees and
     * asks the platform Geocoder for one address, preferring its locality, then its admin area,
     * and falling back to "Unknows". Missing or unreadable tags give 0.0, so the lookup then runs
     * for latitude 0, longitude 0. getFromLocation is a blocking call, and an IOException from it
     * is printed and also ends in "Unknows".
     */
    public String getGeoInfo(ExifInterface exif, boolean isRegistGeoInfo) {

        if(!isRegistGeoInfo){
            return "1009";
        }

        String location;

        String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String longitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        double lat = convertLatLonToDouble(latitude, latitude_ref);
        double lon = convertLatLonToDouble(longitude, longitude_ref);

        // setting locale
        EPPLocale.getInstance();
        Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());

        List<Address> list = null;

        try {
            list = geoCoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(list == null || list.size() <= 0) {
            location = "Unknows";
        } else {
            Address currentAddress = list.get(0);

            if(currentAddress.getLocality() != null){
                location = currentAddress.getLocality();
            } else if(currentAddress.getAdminArea() != null) {
                location = currentAddress.getAdminArea();
            } else {
                location = "Unknows";
            }
        }

        return location;
    }

    /**
     * Returns the geo-location information of each image path.
     *
     * @param path      PATH List
     * @param isRegistGeoInfo isRegistGeoInfo
     * @throws IOException   IOException
     * @throws JSONException JSONException
     * @return Geo-Location Information
     */
    public JSONArray getGeoLocationInfo(ArrayList<String> path, boolean isRegistGeoInfo) throws IOException, JSONException {

        // Returns one location string per path, in order, or "1009" for every path when lookup is
        // off. A path whose geocoder call throws IOException adds nothing, so the array can be
        // shorter than the list and positions no longer line up with paths. An ExifInterface that
        // cannot open a path throws IOException out of the method.
        JSONArray getImageJSON = new JSONArray();

        for(String targetPath:path) {
            ExifInterface exif = new ExifInterface(targetPath);

            if(!isRegistGeoInfo){
                getImageJSON.put("1009");
            } else {

                String location;

                String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String latitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String longitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                double lat = convertLatLonToDouble(latitude, latitude_ref);
                double lon = convertLatLonToDouble(longitude, longitude_ref);

                // setting locale
                EPPLocale.getInstance();
                Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());

                List<Address> list = null;

                try {
                    list = geoCoder.getFromLocation(lat, lon, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    // nothing is added for this path
                    continue;
                }

                if (list == null || list.size() <= 0) {
                    location = "Unknows";
                } else {
                    Address currentAddress = list.get(0);

                    if (currentAddress.getLocality() != null) {
                        location = currentAddress.getLocality();
                    } else if (currentAddress.getAdminArea() != null) {
                        location = currentAddress.getAdminArea();
                    } else {
                        location = "Unknows";
                    }
                }

                getImageJSON.put(location);
            }
        }

        return getImageJSON;
    }

    /**
     * EXIF stores each coordinate as three rationals. For example "35/1,40/1,30/1" with "N" gives
     * 35 + 40/60 + 30/3600 = 35.675, and with "S" or "W" the result is negated. Any failure, such
     * as null text, a part without "/", or fewer than three parts, returns 0.0.
     */
    private double convertLatLonToDouble(String coordinate, String orientation) {

        double convertValue = 0.0;

        try {
            String[] coord = coordinate.split(",");
            double degree;
            double minute;
            double second;
            double[] coordFloat = new double[coord.length];
            for (int i = 0; i < coord.length; i++) {
                String[] temp = coord[i].split("/");
                coordFloat[i] = Double.parseDouble(temp[0]) / Double.parseDouble(temp[1]);
            }
            degree = coordFloat[0];
            minute = coordFloat[1];
            second = coordFloat[2];

            convertValue = degree + minute / 60.0 + second / 3600.0;
            if ((orientation.equals("W") || orientation.equals("S"))) {
                convertValue *= -1;
            }
        } catch (Exception e) {
            return 0.0;
        }

        return convertValue;
    }

    /** 
     * Returns file extensions 
     * */
    private String getExtension(String path) {
        // Keeps the dot: "/sdcard/a.jpg" gives ".jpg". A path with no dot, or with its only dot at
        // index 0, gives "".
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
        // Registers each path under a fresh image id and returns {"data":[…]} in input order. The
        // first failure returns null with the error registImage set; pictures already copied for
        // earlier paths stay in the work folder.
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
     * Same as registImages but through registImageForPhotos; the isScroll argument is the flag
     * that decides whether location names are looked up.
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

    /**
     * Parses EXIF date text of the form yyyy:MM:dd HH:mm:ss in the device's default time zone and
     * returns seconds since the epoch. null or unparsable text gives 0, which createImage then
     * receives.
     */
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
     * A new UUID as from newImageId, wrapped as {"imageId" : "…" } for callers that need an id
     * before registering.
     */
    public String createImageId() {
        String id = newImageId();

        String idJson = "{\"imageId\" : \""+id+"\" }";
        return idJson;
    }

    /**
     * Sends the current locale to native code, then the era table from gengo_data.json, or the
     * built-in fallback, so both are in place before calendar calls.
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

        // Decides whether presets must be installed: yes when the lastPresetVersion preference
        // differs from the presetVersion resource, or when template-list.json is missing. In that
        // case the asset template-preset-list.json replaces template-list.json, each preset's
        // thumbnail is copied to thumbnails/<name>.png, and templates still listed in
        // download.json are carried over from the old list. loadPreset does the rest and records
        // the version.
        EPPLog.i("EppDatamanager beforeLoadPreset Start");

        File templatePresetPresetJson = new File("templates_preset", "template-preset-list.json");
        File templateListJsonPath = getTemplateDirectory();
        File templateListJsonFile = new File(templateListJsonPath, "template-list.json");

        String nowPresetVersion = mContext.getString(R.string.presetVersion);
        String lastPresetVersion = EppPreferences.getPreferences("lastPresetVersion", mContext);
        boolean doLoadPreset = !lastPresetVersion.equals(nowPresetVersion);

        if(!templateListJsonFile.exists()) { // Check yet exist template data.
            doLoadPreset = true;
        }

        if(doLoadPreset == false) {
            EPPLog.d("EppDatamager loadPreset Skip.");
            return doLoadPreset;
        }

        // The old list is read before the copy below overwrites the file;
        // addDownloadInfoToTemplateList needs it to bring back downloaded templates that the
        // preset list lacks.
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
                        // For example, entry "abc.mig" in templates_preset/Card gives name abc,
                        // source templates_preset/Card/abc.mig/template/thumbnail.png, and target
                        // thumbnails/abc.png.
                        name = name.substring(0, name.lastIndexOf('.'));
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
        // Installs every .mig preset found under the category asset folders through
        // prepareTemplate with isAsset true, then rebuilds stamp-list.json and frame-list.json.
        // The version preference is written last, so if a run stops part way, beforeLoadPreset
        // reports a reload on the next start.
        EPPLog.i("EppDatamanager loadPreset Start");

        String nowPresetVersion = mContext.getString(R.string.presetVersion);

        try {
            for(String category : categories) {
                String templatePresetDir = "templates_preset/" + category;

                String[] migFiles = eppAssetManager.list(templatePresetDir);
                for(String migFilePath : migFiles) {
                    if(migFilePath.endsWith(".mig")) {
                        File exTemplateFile = new File(templatePresetDir, migFilePath);
                        // The template id is the asset entry name without its extension, so
                        // abc.mig installs into the template folder abc.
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
        EppPreferences.setPreferences("lastPresetVersion", nowPresetVersion, mContext);
    }
    /**
     * Re-adds to the new template-list.json every template that download.json lists, that the new
     * list lacks and that the old list has. The file is rewritten only if something was added. A
     * null old list, or a missing download.json or template-list.json, returns without changes.
     */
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
                // A template found in neither list is one that was deleted, and it stays out, as
                // the third pattern below says.
                if(added != null) {
                    templateList.put(added);
                    edit = true;
                    continue;
                }

                // Third pattern.
                // If the template is already deleted, we do not move that.
            }

            if(edit) {
                String newTemplateListStr = templateListJson.toString();
                writeFile(templateListFilePath.getPath() ,newTemplateListStr);
            }
        } catch (JSONException e) {
            EPPLog.e("addDownloadInfoToTemplateList JSONException", e);
            return;
        }
    }
    /**
     * Linear search by content_aid that returns the first match or null. A non-object element
     * raises JSONException, which sets error 0605 and also returns null.
     */
    private JSONObject findIdInTemplateList(String templateId, JSONArray list) {
        try {
            for (int i = 0;; i++) {

                if (list.length() <= i) break;

                JSONObject template = list.getJSONObject(i);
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
        // Builds {"themeList":[…]} for the pickup area. The ids come from pickup-cms.json when
        // isZone2 is set and that file parses, and from pickup.json otherwise; an unreadable
        // pickup.json gives no ids. Each template in template-list.json whose id is among them and
        // that has paper sizes becomes an entry; without isZone2 it must also be downloaded or
        // preset. With pickup-cms.json the entries follow its order; otherwise they keep
        // template-list.json order.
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

        // template-list.json and pickup.json are both required, even when pickup-cms.json supplies
        // the ids.
        if(!templateListFile.exists() || !pickupJsonFile.exists()) {
            setErrorJson("1002", "0601", "EPPDataManager getPickupContentsList file not found.");
            return null;
        }
        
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
                    downloadFiles = new JSONArray(downloads);
                }
            }

            for(int i = 0; contentList.length() > i; i++) {
                JSONObject template = contentList.getJSONObject(i);

                if(!isPickupContent(pickupContents, template)) {
                    continue;
                }

                // A preset template counts as downloaded without looking at download.json; see
                // isDownload.
                boolean isDownload = isDownload(downloadFiles, template.optString("content_aid"), template.optBoolean("preset"));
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

                    // favorite.json holds ArrayList.toString text as written by setFavorite.
                    // "[abc, def]" loses its brackets and splits on ", " into abc and def; "[]"
                    // gives one empty string, which matches no id. The file is read again for each
                    // listed template.
                    String[] favoriteIds = new String[] {};
                    File favoriteFile = new File(templateListPath, "favorite.json");
                    if(favoriteFile.exists()) {
                        String str = readFile(favoriteFile);
                        if(str != null) {
                            str = str.substring(1,str.length() - 1);
                            favoriteIds = str.split(", ");
                        }
                    }

                    convered.put("favorite",isFavorite(favoriteIds,template.optString("content_aid")));

                    // Templates without paper sizes are dropped. createPaperSizeList turns an
                    // empty string into one entry with an empty value, so "" fails this test while
                    // "A4,L", with two entries, passes.
                    if(paper_size_list.length()>=1 &&
                            ((paper_size_list.length() == 1 && paper_size_list.getJSONObject(0).getString("value").isEmpty()) == false)) {
                        zone2List.put(convered);
                    }
                }
            }

            // sorting zone2 list.
            if(useZone2) {
                // The comparator orders entries by their position in the pickup id array. An id
                // that is not found counts as position 0, and an id listed twice takes its later
                // position.
                List<JSONObject> zone2ListASList = new ArrayList<>();
                for(int i=0; i < zone2List.length(); i++) {
                    zone2ListASList.add(zone2List.getJSONObject(i));
                }

                final JSONArray pickupOrder = pickupContents;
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
    /**
     * True when any entry of the pickup array equals the template's content_aid; an empty array
     * matches nothing. optString turns a non-string entry into text, so a numeric 123 matches
     * "123".
     */
    private boolean isPickupContent(JSONArray pickup, JSONObject template) {
        if(pickup.length() == 0) {
            return false;
        }
        for(int j=0;;j++) {

            if(pickup.length() <= j) break;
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
        // Reads the asset theme-selection-list-<category>.json. When it has a displayNameList, one
        // {label, value} entry is appended for each localized name of that category's templates in
        // template-list.json that is not already a label. Without displayNameList the asset text
        // is returned unchanged.
        String displayNameListStr = readAssetFile(new File("templates_preset",
                "theme-selection-list-" + category + ".json").getPath());
        if(displayNameListStr == null) {
            setErrorJson("1002", "0701", "EPPDataManager getTemplateSelectionList failed.");
            return null;
        }

        try {
            JSONObject displayNameListData = new JSONObject(displayNameListStr);
            if (!displayNameListData.isNull("displayNameList") && displayNameListData.has("displayNameList")) {

                JSONArray selectionListArray = displayNameListData.getJSONArray("displayNameList");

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
                // The label list is replaced by the original entries followed by the new ones, so
                // asset labels keep their order and come first.
                displayNameListData.remove("displayNameList");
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

    /**
     * Collects localized template names of the category that are not yet labels, in
     * template-list.json order; the result holds only the new {label, value} entries.
     */
    private JSONArray correctDisplayNameSelectionList(JSONArray selectionListArray , JSONObject templateListAsJson,String category) throws JSONException {

        JSONArray updateSubCategories = new JSONArray();
        for(int i=0; selectionListArray.length()>i;i++) {
            JSONObject o = selectionListArray.getJSONObject(i);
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
            // A name is appended only when no marker object holds it yet. A marker is then added
            // for it, so later templates with the same name add nothing.
            boolean found = false;
            for(int i = 0; updateSubCategories.length()>i; i++) {
                JSONObject update = updateSubCategories.getJSONObject(i);
                // optString returns "" for an absent key and "true" for a marker that holds it.
                // With existing label Birthday, a template named Birthday finds {"Birthday":true}
                // and adds nothing, while Wedding is added once.
                if(!update.optString(nameString).equals("")) {
                    found = true;
                }
            }
            if(!found) {
                JSONObject newObj = new JSONObject();
                newObj.put("label",nameString);
                newObj.put("value",nameString);
                addSubCatList.put(newObj );

                updateSubCategories.put(new JSONObject().put(nameString,true));
            }
        }
        return addSubCatList;
    }
    /**
     * Appends to targetArray in place and returns it. A non-object element ends the append at that
     * point, leaving the elements added so far.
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

        // Lists one category's templates in template-list.json order. Each entry has names,
        // orientation, photo count, sort and subcategory fields, paper sizes with matching
        // layouts, a thumbnail path and flags for new, downloaded and favorite. With
        // isStartFromDlList true, templates not yet downloaded are included; templates without
        // paper sizes are dropped. The category match is exact and case-sensitive.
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
                        // Same paper-size rule as getPickupContentsList: no entry, or a single
                        // empty value, drops the template.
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

        // A JSON error returns "{}" and sets no error JSON, unlike the unreadable-file case, which
        // returns null with 0801.
        return "{}";
    }

    /**
     * Picks the name for the current LANG key, then "EN". A null object, or a name missing under
     * both keys, gives "".
     */
    private String getLocalizedName(JSONObject objects) {

        if(objects == null) {
            return "";
        }

        EPPLocale locale = EPPLocale.getInstance();

        String name = objects.optString(locale.LANG);

        if(name.isEmpty()) {
            name = objects.optString("EN");
        }

        return name;
    }

    /**
     * A template counts as new while less than newTemplatePeriod days have passed since release.
     * With 14 days the limit is 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, so a release 10 days
     * ago is new. newDays is a long, so the product is computed in long.
     */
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
    private long releaseDate(String releaseDate)
    {
        // Parses yyyy-MM-dd in the default time zone and returns milliseconds. A missing date
        // reaches here as "" from optString, fails to parse and gives 0, which makes getNewlyPriod
        // return false.
        if(releaseDate == null) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = dateFormat.parse(releaseDate);
            if(d == null) {
                return 0;
            }
            return d.getTime();
        } catch (ParseException e) {
        }
        return 0;
    }
    
    /**
     * Exact, case-sensitive membership test against the ids split from favorite.json.
     */
    private boolean isFavorite(String[] favorites, String id) {
        List<String> fl = Arrays.asList(favorites);
        return fl.contains(id);
    }

    /**
     * A preset template always counts as downloaded. Otherwise an entry of download.json must have
     * a templateId equal to id. A null list gives false, and entries without templateId are
     * skipped.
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
        // Uses paper_size_list_jp in the JP area and paper_size_list_other elsewhere, splitting on
        // commas. With limit 0, trailing empty parts are dropped, so "A4,L," gives A4 and L. An
        // empty or missing list gives one entry with an empty value, which the callers then
        // reject.
        JSONArray paperSizeList = new JSONArray();
        try {
            String listStr = "";
            if(EPPLocale.getInstance().AREA.equals("JP")) {
                listStr = template.optString("paper_size_list_jp");
            } else {
                listStr = template.optString("paper_size_list_other");
            }

            String[] elements = listStr.split(",",0);
            for(String size: elements) {
                JSONObject each = new JSONObject();
                each.put("value", size);
                each.put("label", size);
                paperSizeList.put(each);
            }

        } catch (JSONException e) {
            return paperSizeList;
        }
        return paperSizeList;
    }

    /**
     * Returns frame-list.json, as written by prepareFrame, without parsing it.
     */
    public String getFrameList() {
        // @~english
        // <Purpose> Processing of a frame information acquisition
        // @~japanese
        // <目的> 枠情報取得の処理

        File editDir = getTemplateDirectory();

        // @~english
        // File confirmation (get frame list)
        // @~japanese
        // ファイル確認（枠リスト取得）
        File file = new File(editDir, "frame-list.json");
        if (file.exists() == false) {
            EPPLog.d("EPPDataManager::getFrameList : not found frame-list.json");
            setErrorJson("1002", "1201",
                    "getFrameList failed.");
            return null;
        }

        // @~english
        // Reading the frame list file
        // @~japanese
        // 枠リストファイルの読み込み
        String frameList = readFile(file);
        if (frameList == null) {
            setErrorJson("1002", "1202",
                    "getFrameList failed.");
            return null;
        } else {
            return frameList;
        }
    }

    /**
     * Stamp list acquisition
     * @return stamp list
     */
    public String getStampList() {
        // Returns stamp-list.json, as written by prepareStamp, without parsing it.
        File file;
        String stampList;
        File editDir;

        // @~english
        // <Purpose> Stamp list acquisition processing
        // @~japanese
        // <目的> スタンプリスト取得の処理

        editDir = getTemplateDirectory();

        // @~english Acquire stamp information.
        // @~japanese スタンプ情報の取得
        file = new File(editDir, "stamp-list.json");

        // @~english if stamp liset information file is not exist, return null.
        // @~japanese スタンプ情報ファイルがなければnullを返します。
        if (file.exists() == false) {
            EPPLog.d("EPPDataManager::getFrameList : not found stamp-list.json");
            setErrorJson("1002", "1101",
                    "getStampList failed.");
            return null;
        }

        // @~english read stamp list information file contents.
        // @~japanese スタンプリスト情報ファイルを読み込む
        stampList = readFile(file);
        if (stampList == null) {
            setErrorJson("1002", "1102",
                    "getStampList failed.");
            return null;
        }

        return stampList;
    }

    /**
     * Builds the version JSON by string concatenation from the OS release, string resources and
     * fixed version text. The values are inserted without JSON escaping.
     */
    public String getVersion() {
        return "{\"osVersion\": \"" + Build.VERSION.RELEASE +
                "\", \"appName\": \"" + mContext.getString(R.string.applicationName) +
                "\", \"appCopyRightYear\": \"" + mContext.getString(R.string.applicationCopyRightYear) +
                "\", \"version\": \"1.10.5\", \"" +
                "buildVersion\": \"" + mContext.getString(R.string.buildVersion) + "\", \"" +
                "versionCode\": \"1100505\", \"" +
                "surveyVersion\": \"" + mContext.getString(R.string.surveyEulaVersion) + "\"}";
    }

    /**
     * Builds the locale JSON by concatenation, with isGANonTargetArea as a bare value. gengo is
     * appended as raw JSON, so the result parses only if readGengoJson returns a valid JSON value.
     */
    public String getLocale() {
        EPPLocale eppLocale = EPPLocale.getInstance();
        String json = "{\"locale\": \"" + eppLocale.locale +
                "\", \"REGION\": \"" + eppLocale.REGION +
                "\", \"AREA\": \"" + eppLocale.AREA +
                "\", \"LANG\": \"" + eppLocale.LANG +
                "\", \"isGANonTargetArea\": " + eppLocale.isGANonTargetArea;

        String gengo = readGengoJson();
        json += ", \"gengo\": " + gengo;

        json += " }";
        return json;
    }

    /**
     * Short side of the display in pixels: a 1080 × 2340 display gives 1080. It caps pajpeg
     * decoding in getTemplateImages and in prepareRendering for print settings.
     */
    private static int getMaximumShortEdgeLengthInScreen(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns the asset font_list_android.json text without parsing it.
     */
    public String getFontList() {
        String fontList = readAssetFile("font_list_android.json");
        if (fontList == null) {
            setErrorJson("1002", "1201", "EPPDataManager getFontList Faild. font_list_android.json not found");
            return null;
        } else {
            return fontList;
        }
    }

    /**
     * Get sSystemFontMap
     * @return sSystemFontMap
     */
    @SuppressWarnings({"unchecked"})
    private Map<String, Typeface> getSSystemFontMap() {
        // Reads Typeface's private static sSystemFontMap by reflection. Any failure, such as the
        // field not existing or access being refused, returns null.
        try {
            Typeface typeface;
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field;
            field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            return (Map<String, Typeface>) field.get(typeface);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds or removes themeId in favorite.json and writes the list back as ArrayList.toString text
     * such as "[a, b]". Adding an id that is already there stores it twice, and removing drops
     * only the first copy. A write failure returns null with 0901.
     */
    public String setFavorite(String themeId, Boolean favorite) {
        File favoriteFile = new File(getTemplateDirectory(), "favorite.json");
        String favoriteJsonArrayStr = "";
        if (favoriteFile.exists()) {
            String userFavoriteListJsonString = readFile(favoriteFile);
            if (userFavoriteListJsonString != null) {
                favoriteJsonArrayStr = userFavoriteListJsonString.substring(1, userFavoriteListJsonString.length() - 1);
            }
        }

        // Splitting "" gives one empty string, which is removed below. For example, "[a, b]" with
        // themeId c and favorite true writes "[a, b, c]".
        ArrayList<String> favoriteList = new ArrayList<>(Arrays.asList(favoriteJsonArrayStr.split(", ")));
        if (favorite) {
            favoriteList.add(themeId);
        } else {
            favoriteList.remove(themeId);
        }
        // Drop the empty entry produced by splitting an empty list
        favoriteList.remove("");

        if (!writeFile(favoriteFile.getPath(), favoriteList.toString())) {
            setErrorJson("1002", "0901", "EPPDataManager setFavorite failed.");
            return null;
        }
        return "{}";
    }

    /**
     * Lists favorite templates in template-list.json order. It skips templates without paper sizes
     * and, unless includeNotDownloaded is true, templates that are neither preset nor in
     * download.json. Unlike getTemplateList, the entries have no layoutList.
     */
    public String getFavoriteList(boolean includeNotDownloaded) {

        // @~english
        // Directory confirmation
        // @~japanese
        // ディレクトリ確認
        File dataDir = getTemplateDirectory();

        // @~english
        // File confirmation (get template theme list)
        // @~japanese
        // ファイル確認（テンプレートテーマ一覧取得）
        File categoryFile = new File(dataDir, "template-list.json");

        // @~english
        // Reading the template theme list file
        // @~japanese
        // テンプレートテーマ一覧ファイルの読み込み
        String categoryListJsonString = readFile(categoryFile);
        if (categoryListJsonString == null) {
            setErrorJson("1002", "0030", "getFavoriteList template-list.json Not Found");
            return null;
        }

        try {
            JSONArray categoryListJson = null;

            // @~english
            // Get the favorite theme information acquisition process in one fell swoop.
            // @~japanese
            // お気に入りテーマ情報取得処理を一括取得
            String[] favoriteList = new String[]{};

            File favoriteFile = new File(dataDir, "favorite.json");
            if (favoriteFile.exists()) {
                String userFavoriteListJsonString = readFile(favoriteFile);
                String favoriteJsonArrayStr = "";
                if (userFavoriteListJsonString != null) {
                    favoriteJsonArrayStr = userFavoriteListJsonString.substring(1, userFavoriteListJsonString.length() - 1);
                    favoriteList = favoriteJsonArrayStr.split(", ");
                }
            }

            // When download.json is missing, the list stays null and isDownload then counts only
            // preset templates as downloaded.
            File downloadFile = new File(dataDir, "download.json");
            if (downloadFile.exists()) {
                String downloadListJsonString = readFile(downloadFile);
                if (downloadListJsonString != null) {
                    categoryListJson = new JSONArray(downloadListJsonString);
                } else {
                    categoryListJson = new JSONArray();
                }
            }

            JSONObject jsonObject = new JSONObject(categoryListJsonString);
            JSONArray categoryList = jsonObject.getJSONArray("content_list");

            // @~english
            // Extract the template group information and create a template group list
            // @~japanese
            // テンプレートグループ情報を抽出して、テンプレートグループ一覧を作成する
            JSONArray themeList = new JSONArray();

            for (int index=0; index < categoryList.length(); index++) {
                JSONObject categoryJson = categoryList.getJSONObject(index);
                String content_aid = categoryJson.optString("content_aid");

                if (!isFavorite(favoriteList, content_aid)) {
                    continue;
                }

                boolean isPreset = categoryJson.optBoolean("preset");
                boolean dl = isDownload(categoryListJson, content_aid, isPreset);
                if ((!includeNotDownloaded) && (!dl)) {
                    continue;
                }

                JSONObject theme = new JSONObject();
                theme.put("categoryId", categoryJson.optString("content_category"));
                theme.put("themeId", content_aid);
                theme.put("themeName", getLocalizedName(categoryJson.optJSONObject("content_type")));
                theme.put("displayName", getLocalizedName(categoryJson.optJSONObject("content_name")));
                theme.put("templateOrientation", categoryJson.optString("content_orientation"));
                theme.put("photoCount", categoryJson.optString("photo_pastingcount"));
                theme.put("sort", categoryJson.optString("sort_condition"));
                theme.put("subcategory", categoryJson.optString("subcategory"));
                theme.put("subcategory2", categoryJson.optString("subcategory2"));
                theme.put("newlyPriod", getNewlyPriod(categoryJson.optString("release_date")));

                theme.put("download", dl);
                theme.put("favorite", isFavorite(favoriteList, content_aid));
                JSONArray paperSizeList = createPaperSizeList(categoryJson);
                theme.put("paperSizeList", paperSizeList);
                theme.put("thumbnail", getThumbnailUrl(content_aid));

                if (paperSizeList.length() >= 1) {
                    if (paperSizeList.length() == 1 && paperSizeList.getJSONObject(0).getString("value").isEmpty()) {
                        continue;
                    }
                } else {
                    continue;
                }
                themeList.put(theme);
            }

            JSONObject result = new JSONObject();
            result.put("themeList", themeList);

            return result.toString();
        } catch(JSONException e) {
            EPPLog.d("getFavoriteList JSONException");
            setErrorJson("1002", "1001", "getFavoriteList failed.");
            return null;
        }
    }

    /**
     * Makes one layout per paper size, with the size from the entry's value, the template
     * orientation, a null dlayoutId and defaultValue "yes". A null array gives an empty list.
     */
    private JSONArray createLayoutList(JSONArray layoutArray, String orientation) {
        JSONArray layoutList = new JSONArray();
        if (layoutArray != null) {
            try {
                for (int i = 0; i < layoutArray.length() ; i++) {
                    JSONObject layoutObject = new JSONObject();
                    layoutObject.put("orientation", orientation);
                    layoutObject.put("dlayoutId", JSONObject.NULL);
                    layoutObject.put("defaultValue", "yes");
                    layoutObject.put("size", layoutArray.optJSONObject(i).optString("value"));
                    layoutList.put(layoutObject);
                }
            } catch(JSONException e) {
                // Nothing
            }
        }

        return layoutList;
    }

    /**
     * Builds the path thumbnails/<aid>.png under the template folder without checking that the
     * file exists.
     */
    private String getThumbnailUrl(String aid) {
        File categoryDir = getTemplateDirectory();
        File target = new File(categoryDir, "thumbnails/" + aid + ".png");
        return target.getPath();
    }

    /**
     * Decodes the file and re-encodes it as a PNG data URL; PNG ignores the quality argument. An
     * I/O error gives "".
     */
    private String getBase64Url(File target) {
        try {
            InputStream in = new FileInputStream(target);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch(IOException e) {
            EPPLog.d("getBase64Url IOException");
        }
        return "";
    }

    /**
     * Holidays from preferences are sent to native code before each detail call, so a change saved
     * by updateUserCalendar applies from the next call.
     */
    public String getCalendarDetailInfo(String arg) {
        String userHolidays = EppPreferences.getPreferences("userHolidays", mContext);
        setHolidays(userHolidays);
        return getCalendarDetailInfoCore(arg);

    }
    /**
     * Only stores the holidays text. Native code receives it at the next createWork,
     * getCalendarDetailInfo or updateCalendarDetail call.
     */
    public String updateUserCalendar(String arg) {
        EppPreferences.setPreferences("userHolidays", arg, mContext);
        return "{}";
    }

    public String updateCalendarDetail(String jsonDateText, String option) {
        String userHolidays = EppPreferences.getPreferences("userHolidays", mContext);
        setHolidays(userHolidays);
        return updateCalendarDetailCore("", jsonDateText, option);
    }

    /**
     * Passes the caller's holidays JSON straight to native code instead of the stored preference.
     */
    public String updateDisclabelDetail(String basedate, String labelString, String userHolidaysJson) {
        return updateDisclabelDetailCore(basedate, labelString, userHolidaysJson);
    }

    /**
     * Fills url for each ezp or pajpeg entry found in the work's templates folder with a Base64
     * data URL of the image decoded in native code; other entries are left as they are. The
     * caller's array is changed in place and returned as text. A decode failure returns null with
     * 1302.
     */
    public String getTemplateImages(String directoryName, JSONArray imageList) {
        // @~english
        // <Purpose> Get information of the template folder
        // @~japanese
        // <目的> テンプレートフォルダの情報取得

        File dataDir = getTemplatesInWorkDirectory(directoryName);

        try {
            for (int i = 0; imageList.length() > i; i++) {
                JSONObject imageJson = imageList.getJSONObject(i);
                String viewImagePath = imageJson.getString("viewImagePath");
                String imagePath = dataDir.getPath() + "/" + viewImagePath;

                if (isEzp(imagePath)) {
                    EPPLog.d("getTemplateImages decode ezp file." + imagePath);

                    // ezpファイルの場合
                    if (!decodeTemplateEncImageToBuffer(imagePath) || templateImageByte == null
                            || templateImageExtension == null) {
                        setErrorJson("1002", "1302", "getTemplateImages failed.");
                        return null;
                    }
                    String mimeType = base64MimeTypeFromExtension(templateImageExtension);
                    String base64Json = Base64.encodeToString(templateImageByte, Base64.NO_WRAP);

                    imageJson.put("url", new StringBuilder(mimeType).append(base64Json).toString());
                    templateImageByte = null;
                    templateImageExtension = "";
                } else if (isPAJpeg(imagePath)) {
                    EPPLog.d("getTemplateImages decode PA file." + imagePath);

                    // PA JENCファイルの場合
                    int screenShortEdge = getMaximumShortEdgeLengthInScreen(mContext);
                    // A pajpeg image is decoded no larger than the screen's short side, and the
                    // result is read from the same static buffer as an ezp image.
                    boolean ezpRet = decodePATemplateEncImageToBuffer(imagePath, screenShortEdge);
                    if (!ezpRet) {
                        // @~english
                        // Correspondent end && Error
                        // @~japanese
                        // 対応終了 かつ エラー
                        setErrorJson("1002", "1302", "getTemplateImages failed.");
                        return null;
                    }

                    String mimeType = base64MimeTypeFromExtension(templateImageExtension);
                    String base64Json = Base64.encodeToString(templateImageByte, Base64.NO_WRAP);

                    imageJson.put("url", new StringBuilder(mimeType).append(base64Json).toString());
                    templateImageByte = null;
                    templateImageExtension = "";
                } else {
                    EPPLog.d("getTemplateImages not ezp file." + imagePath);
                }
            }
        } catch(JSONException e) {
            EPPLog.e("getTemplateImages JSONException", e);
            setErrorJson("1002", "1301", "getTemplateImages failed.");
            return null;
        }

        return imageList.toString();
    }

    /**
     * Read the asset file
     * @param fileName file name
     * @return file content
     */
    private String readAssetFile(final String fileName) {
        // Reads an asset completely as text in the platform default charset, appending 1024-char
        // chunks until read returns -1. A missing asset is logged and gives null.
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = null;
        try {
            // Open a stream to read the file.
            isr = new InputStreamReader(eppAssetManager.open(fileName));
            char[] data = new char[1024];
            int readSize;

            // Read the contents of the stream until the end.
            while ((readSize = isr.read(data)) >= 0) {
                sb.append(data, 0, readSize);
            }
        } catch(IOException e) {
            EPPLog.e("readAssetFile IOException", e);
            return null;
        } finally {
            // Close stream.
            if (isr != null) {
                try {
                    isr.close();
                } catch(IOException e) {
                    EPPLog.e("readAssetFile IOException", e);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Read a file
     * @param target File
     * @return File content
     */
    public String readFile(File target) {

        // Reads the whole file as text in the default charset, which on Android is UTF-8. A
        // missing or unreadable file is logged and gives null, which callers treat as "not found".
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = null;
        try {
            // Open a stream to read the file.
            isr = new InputStreamReader(new FileInputStream(target));
            char[] data = new char[1024];
            int readBytes;

            // Read the contents of the stream until the end.
            while ((readBytes = isr.read(data)) >= 0) {
                sb.append(data, 0, readBytes);
            }

        } catch(IOException e) {
            EPPLog.e("readFile IOException", e);
            return null;
        } finally {
            // Close stream.
            if (isr != null) {
                try {
                    isr.close();
                } catch(IOException e) {
                    EPPLog.e("readFile IOException", e);
                }
            }

        }
        return sb.toString();
    }

    /**
     * Replaces the file at filePath with str in the default charset and returns false when opening
     * or writing throws. The parent folder must already exist.
     */
    public boolean writeFile(String filePath, String str) {
        OutputStreamWriter osw = null;
        boolean result = true;
        try {
            osw = new OutputStreamWriter(new FileOutputStream(filePath));
            osw.write(str);
        } catch(IOException e) {
            EPPLog.e("writeFile IOException", e);
            result = false;
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch(IOException e) {
                    EPPLog.e("writeFile IOException", e);
                }
            }
        }
        return result;
    }

    /**
     * Copies files and subfolders recursively, creating destDir when needed; files of the same
     * name in destDir are overwritten. Returns false when sourceDir cannot be listed, for example
     * when it does not exist, or at the first failed copy, leaving whatever was already copied.
     */
    private boolean copyDirectory(File sourceDir, File destDir) {

        if (sourceDir == null) {
            return false;
        }

        File[] targetFiles = sourceDir.listFiles();

        if (targetFiles == null) {
            return false;
        }

        if (destDir.isDirectory() == false) {
            if (destDir.mkdirs() == false) {
                return false;
            }
        }

        for (File targetFile : targetFiles) {
            if (targetFile.isFile()) {
                if (copyFile(targetFile, new File(destDir.getAbsolutePath(), targetFile.getName())) == false) {
                    return false;
                }
            } else {
                if (copyDirectory(targetFile, new File(destDir.getAbsolutePath(), targetFile.getName())) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one file through FileChannel.transferTo. Any exception, including a missing source or
     * destination folder, is logged and gives false. Both streams are closed in every case.
     */
    private boolean copyFile(File srcFile, File destFile) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {

            inStream = new FileInputStream(srcFile);
            outStream = new FileOutputStream(destFile);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            long size = inChannel.size();
            long pos = 0;

            while (pos < size) {
                // transferTo can copy fewer bytes than asked, so the loop adds each returned count
                // until pos reaches size, which can take several passes for a large file.
                pos += inChannel.transferTo(pos, size, outChannel);
            }

        } catch(Exception e) {
            EPPLog.e("copyFile Exception", e);
            return false;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch(IOException e) {
                    EPPLog.e("copyFile Exception", e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch(IOException e) {
                    EPPLog.e("copyFile Exception", e);
                }
            }
        }
        return true;
    }

    /**
     * Copies until read returns 0 or -1 and does not close inputStream; the caller owns it. A null
     * stream throws inside the try and gives false, which is how a failed openInputStream turns
     * into error 0501 or 0502.
     */
    private boolean copyFile(InputStream inputStream, File destFile) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destFile);
            byte[] buf = new byte[1024*1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            EPPLog.e("copyFile Exception", e);
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch(IOException e) {
                    EPPLog.e("copyFile Exception", e);
                }
            }
        }
        return true;
    }

    /**
     * Sends the current locale string to native code through setLocale.
     */
    private void prepareCalendar() {
        EPPLocale locale = EPPLocale.getInstance();
        setLocale(locale.locale);
    }

    /**
     * The asset path is the File's path text, so it must be relative to the assets root, such as
     * templates_preset/…, and the target's parent folder must already exist.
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
     * Installs one template from assets (isAsset true) or from an extracted download. theme.xml,
     * ThemeExInfo.xml and thumbnail.png are copied into <id>/template. Then, for each .cpx layout,
     * the SVG and the two settings XML files go to the native prepareTemplate together with the
     * skeleton assets, and the native outputs are written into template/cpx with the images they
     * name. Any missing file stops the install with false.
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

        // The theme files are copied before any layout is checked, so a template that fails later
        // keeps these copies in its folder.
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

        // Layout names are cpx folder entries ending in .cpx, kept with that ending. Entry A4.cpx
        // leads to A4.cpx.svg, A4.cpx.settings.xml and A4.cpx.settings.xml.default.xml.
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
                // Only downloaded templates go through checkSVG; asset presets are read without
                // it. After a failure the SVG error fields are reset to 0 so they do not carry
                // over.
                if (!checkSVG(svg.getPath())) {
                    EPPLog.d("EPPDataManager::prepareTemplate Invalid SVG error erroCode = "
                             + svgErrorCode + " at line " + svgErrorLine);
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

            // getTemplateSVG, getWorkSkelton, getTemplateSkelton and getTemplateImages take no
            // arguments and are called right after the native prepareTemplate for this layout.
            // Their texts are saved as <layout>.svg, .workinfo.json and .template.json, the files
            // createWork later reads.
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
            // Images named by the native call are copied from the source template folder into the
            // installed one, replacing any earlier copy; copy failures are not checked.
            String[] images = getTemplateImages();

            File srcDir = new File(assetPath, "template");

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

    /**
     * Turns each file under templates_preset/stamps into a native stamp entry, built from its
     * pixel size and asset URL, and writes the entries as stamp-list.json in listing order. An I/O
     * or JSON error anywhere ends the run before the list is written.
     */
    private void prepareStamp() {
        EPPLog.d("[eppdatamanager.dll] prepareStamp\n");
        try {
            File dir = new File("templates_preset", "stamps");
            String[] stamps = mContext.getAssets().list(dir.getPath());

            final ArrayList<String> imageList = new ArrayList<String>();

            for (String name : stamps) {
                final String path = new File(dir, name).getPath();

                InputStream is = mContext.getAssets().open(path);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();

                int width = bmp.getWidth();
                int height = bmp.getHeight();

                // For example, star.png gets the id stamps_star.png and the android_asset URL of
                // templates_preset/stamps/star.png.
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
     * Groups asset files under templates_preset/frames into frames. Each group has a thumbnail and
     * eight positioned images, which the native createFrame combines into entries of
     * frame-list.json, sorted by frame id. I/O, JSON and index errors are caught around the whole
     * run and stop it before the list is written.
     */
    private void prepareFrame() {
        EPPLog.d("[eppdatamanager.dll] prepareFrame\n");
        try {
            File dir = new File("templates_preset", "frames");
            String[] frames = mContext.getAssets().list(dir.getPath());

            final Map<String, Map<String, Object>> dict = new HashMap<String, Map<String, Object>>();

            for (String name : frames) {
                // File names split at the last "_" and the last ".". For "frame01_3.png", "_" is
                // at 7 and "." at 9, giving frame id "frame01" and position "3".
                // "frame01_thumbnail.png" gives position "thumbnail".
                int nameIndex = name.lastIndexOf("_");
                final String dataIdStr = nameIndex > 0 ? name.substring(0, nameIndex)
                                                 : "";
                int startIndex = nameIndex + 1;
                int length = name.lastIndexOf(".");
                final String postionStr = length > 0
                                          ? name.substring(startIndex, length) : "";
                EPPLog.d("postionStr : " + postionStr);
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
                                // Position n fills slot n-1. 1 to 8 fill the eight slots, and 0 or
                                // a negative number is ignored. A number above 8 throws
                                // IndexOutOfBoundsException, which is caught outside the loop and
                                // ends the method before frame-list.json is written.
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
                // Sorting the ids gives frame-list.json a fixed order that does not depend on
                // HashMap iteration.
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

                    // A frame is written only when it has a thumbnail and all eight images;
                    // incomplete groups are logged and skipped.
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
     * Estimates the download size of templates that changed on the server, list type by list type.
     * If template-list.json cannot be read, no list types are stored, JSON fails, or the sum is 0,
     * it falls back to the library's own totalSizeContentDownload.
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

            final List<Map<String, String>> contents = (List) libCMS.getContentsMainList();

            String listType;
            for (Map<String, String> content : contents) {
                if (content.get("list_type") == null){
                    continue;
                }
                listType = content.get("list_type");

                long lastUpdate = json.optLong("lastUpdate" + listType, 0);

                // The list types common, pickup and info are never sized here.
                if ((listType == null) || isListTypeDefault(listType)) {
                    continue;
                }

                // A list type found in preferences is sized only when its CMS update time is newer
                // than its stored lastUpdate and lastUpdate is not 0. A list type not found there
                // is always sized. A missing or unparsable update_time counts as the current time.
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
     * Fetches the list for listType changed since lastUpdate and adds this content's size once, as
     * soon as one template is new or has a different content_version. No change, no list, or a
     * failed fetch returns totalSize unchanged.
     */
    private Integer calculateSizeDownloadTemplate(String listType, Integer totalSize,
                                                  EPPLocale locale, JSONArray oldContents,
                                                  Map<String, String> content,
                                                  long lastUpdate) throws JSONException {
        CMSConnect connect = CMSConnect.getInstance(mContext);

        final JSONObject jsonNewObj = connect.updateTemplateList(listType, lastUpdate);
        if (jsonNewObj == null) {
            return totalSize;
        }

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
     * Adds size_jp in the JP area and size_other elsewhere, parsed with Integer.parseInt. A
     * missing size leaves the total unchanged. For example, total 100 and size_other 250 give 350.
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
     * List types that are not template categories, which getTotalSizeDownloadContent skips.
     */
    private Boolean isListTypeDefault(String listType) {
        return listType.equals("common") || listType.equals("pickup")
               || listType.equals("info");
    }

    // falls back to the current time when the value is missing or unparsable
    private Date convertDate(String dateStr) {
        // The pattern expects a space before the literal T, as in the
        // PATTERN_YYYY_MM_DD_T_HH_MM_SS_SSS_X field, and is parsed with a Japanese locale.
        if (dateStr == null) {
            return new Date();
        }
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

        // Compares the local template-list.json with the server list for each stored list type. It
        // returns 1 at the first template that is new or has a different content_version, 2 when a
        // local template of that type is missing from the server list, and 0 when nothing changed,
        // the local file cannot be read, JSON fails, or every fetch failed.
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
                // The stored lastUpdate counts only when AREA, LANG and REGION match the ones the
                // list was saved with; otherwise 0 asks the server for the whole list.
                if (locale.AREA.equals(json.optString("AREA")) && (locale.LANG.equals(json.optString("LANG"))) && (locale.REGION.equals(json.optString("REGION")))) {
                    getLastUpdate = lastUpdate;
                }

                CMSConnect connect = CMSConnect.getInstance(mContext);

                final JSONObject jsonNewObj = connect.updateTemplateList(listType,
                                                                         getLastUpdate);
                if (jsonNewObj == null) {
                    // errorFlg counts list types whose fetch or content list failed. 0 is returned
                    // only when all of them failed; otherwise the failed ones are skipped.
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

                // A local template of this list type that is missing on the server sets 2, but the
                // loop continues, so a later new or changed template still returns 1. The category
                // match ignores case.
                for (int i = 0; i < oldContents.length(); i++) {
                    JSONObject obj = oldContents.getJSONObject(i);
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

    /**
     * カテゴリのテンプレートリストをサーバより最新の状態にする.
     * @param category 最新の状態いしたいカテゴリ
     * @return 成功した場合 true, 失敗した場合 false
     */
    public boolean updateTemplateList(final String category) {
        // Brings one category of template-list.json up to date with the server. New and changed
        // templates are found by content_aid and content_version, their thumbnails downloaded, the
        // list rebuilt and saved with the current locale, and changed or removed templates are
        // dropped from download.json together with their folders. Returns false when the file
        // cannot be read, the fetch or thumbnails fail, the save fails, or JSON is invalid.
        File templateDirectory = getTemplateDirectory();
        File templateListFile = new File(templateDirectory, "template-list.json");
        String str = readFile(templateListFile);
        if ((str == null) || (str.length() == 0)) {
            EPPLog.e("template list not Found.");
            setErrorJson("1002", "0101", "template list not Found.");
            return false;
        }
        try {
            JSONObject localInfo = new JSONObject(str);
            // 既存のリスト取得
            JSONArray localList   = localInfo.getJSONArray("content_list");
            long lastUpdate = localInfo.optLong("lastUpdate" + category, 0L);
            EPPLocale loc = EPPLocale.getInstance();
            // A locale change since the list was written resets lastUpdate, so the whole list is
            // fetched for the new locale.
            if ((!loc.AREA.equals(localInfo.optString("AREA"))) || (!loc.LANG.equals(localInfo.optString("LANG"))) || (!loc.REGION.equals(localInfo.optString("REGION")))) {
                // 更新日を、0000/00/00 00:00 にする
                lastUpdate = 0L;
            }

            // サーバより、リストを取得
            CMSConnect cms = CMSConnect.getInstance(mContext);
            JSONObject    cmsInfo    = cms.updateTemplateList(category, lastUpdate);
            if (cmsInfo == null) {
                EPPLog.e("CMSConnect updateTemplateList. failed.");
                return false;
            }
            JSONArray cmsList = cmsInfo.optJSONArray("content_list");
            if (cmsList == null) {
                // リストが無ければ何もせずに正常終了
                return true;
            }

            // 追加・更新データの検索
            List<JSONObject> updateCms = new ArrayList<JSONObject>();
            List<JSONObject> addCms = new ArrayList<JSONObject>();
            List<JSONObject> deleteLocal = new ArrayList<JSONObject>();
            // Server entries with no local match are additions. Entries whose content_version
            // differs from the local one are updates. Entries with the same version are neither
            // and need no thumbnail.
            for (int i = 0; i < cmsList.length(); i++) {
                JSONObject cmsTemplate = cmsList.getJSONObject(i);
                JSONObject localTemplate = getTemplateInfo(cmsTemplate.getString("content_aid"), localList);
                if (localTemplate == null) {
                    // 追加
                    addCms.add(cmsTemplate);
                } else {
                    // 更新
                    String localVersion = localTemplate.optString("content_version", "");
                    String cmsVersion = cmsTemplate.optString("content_version", "");
                    if (!localVersion.equals(cmsVersion)) {
                        updateCms.add(cmsTemplate);
                    }
                }
            }

            // サムネイルのダウンロード
            ArrayList<Pair<String, String>> reqList = new ArrayList<Pair<String, String>>();
            for (int i=0; i < updateCms.size(); i++) {
                JSONObject template = updateCms.get(i);
                String url = template.optString("thumbnail_url");
                String id = template.optString("content_aid");
                // isSingleName keeps a server id from naming anything but a file directly inside
                // thumbnails. Such a template is still placed in the list but gets no thumbnail.
                if (!isSingleName(id)) {
                    EPPLog.e("updateTemplateList invalid content_aid.");
                    continue;
                }
                File file = new File(getTemplateDirectory(), "thumbnails/" + id + ".png");
                reqList.add(new Pair<String, String>(url, file.getPath()));
            }
            for (int i=0; i < addCms.size(); i++) {
                JSONObject template = addCms.get(i);
                String url = template.optString("thumbnail_url");
                String id = template.optString("content_aid");
                if (!isSingleName(id)) {
                    EPPLog.e("updateTemplateList invalid content_aid.");
                    continue;
                }
                File file = new File(getTemplateDirectory(), "thumbnails/" + id + ".png");
                reqList.add(new Pair<String, String>(url, file.getPath()));
            }
            // Thumbnails are downloaded before the list is rewritten, so a failed download leaves
            // template-list.json unchanged.
            if (!cms.downloadTemplateThumbnails(reqList)) {
                EPPLog.e("CMSConnect downloadTemplateThumbnails. failed.");
                return false;
            }

            // template-list.jsonの作り直し
            JSONObject json = new JSONObject();
            // Other categories are kept as they are. In this category each local entry is replaced
            // by its server entry, kept if it is a preset, or otherwise recorded for deletion. New
            // entries are appended at the end.
            JSONArray array = new JSONArray();
            json.put("content_list", array);
            handlePutLastUpdate(category, lastUpdate, cmsInfo, localInfo, json);

            if (getListTypePre().contains(category) && (cmsList == null)) {
                // ローカルのリストをそのまま引き継ぐ
                for (int i = 0; i < localList.length(); i++) {
                    JSONObject localTemplate = localList.getJSONObject(i);
                    if (localTemplate != null) {
                        array.put(localTemplate);
                    }
                }
            } else {
                // カテゴリー毎にtemplate-list.jsonの作り直し
                for (int i = 0; i < localList.length(); i++) {
                    JSONObject localTemplate = localList.getJSONObject(i);
                    if (!category.equals(localTemplate.getString("content_category"))) {
                        // カテゴリーが異なれば、引き継ぐ
                        array.put(localTemplate);
                    } else {
                        // 更新データの取得
                        JSONObject updateObj = getUpdateTemplateInfo(cmsList, localTemplate);
                        if (updateObj == null) {
                            // 削除対象として記録
                            deleteLocal.add(localTemplate);
                        } else {
                            array.put(updateObj);
                        }
                    }
                }
            }

            // 追加したテンプレートも含める
            for (int i = 0; i < addCms.size(); i++) {
                array.put(addCms.get(i));
            }

            // template-list.json保存
            json.put("AREA", loc.AREA);
            json.put("LANG", loc.LANG);
            json.put("REGION", loc.REGION);
            str = json.toString();
            if (!writeFile(templateListFile.getPath(), str)) {
                EPPLog.e("updateTemplateList save template-list.json failed.");
                return false;
            }

            // download.jsonのcontent_idリストテーブル構築
            List<String> downloadList = new ArrayList<String>();
            // Ids of deleted and updated templates are removed from download.json and their
            // folders deleted, so an updated template shows as not downloaded until it is fetched
            // again.
            for (int i = 0; i < deleteLocal.size(); i++) {
                JSONObject delDownload = deleteLocal.get(i);
                downloadList.add(delDownload.optString("content_aid"));
            }
            for (int i = 0; i < updateCms.size(); i++) {
                JSONObject updateDownload = updateCms.get(i);
                downloadList.add(updateDownload.optString("content_aid"));
            }

            // download.jsonを開く
            File downloadFile = new File(templateDirectory, "download.json");
            if (downloadFile.exists()) {
	        	String downloadStr = readFile(downloadFile);
	        	if (downloadStr != null) {
		            // download.jsonよりcontent_idを取得
		            JSONArray downloadArray = new JSONArray(downloadStr);
		            removeDownload(downloadArray, downloadList);
	        	}
            }
            return true;
        } catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }

        return false;
    }

    /**
     * Writes lastUpdate<type> for each stored list type. With list types [Card, Calendar] and
     * category Card, lastUpdateCard takes the server lastUpdate, or the passed value when the
     * server sent none, and lastUpdateCalendar is copied from the local file, 0 when missing. A
     * category not among the stored types gets no key.
     */
    private void handlePutLastUpdate(String category, long lastUpdate, JSONObject cmsInfo, JSONObject localInfo, JSONObject json) throws JSONException{
        List<String> listType = getListTypePre();
        Iterator<String> it = listType.iterator();
        while (it.hasNext()) {
            String type = it.next();
            if (TextUtils.equals(type, category)) {
                long cmsLastUpdate = cmsInfo.optLong("lastUpdate", lastUpdate);
                // lastUpdate更新
                json.put("lastUpdate" + category, cmsLastUpdate);
            } else {
                long localLastUpdate = localInfo.optLong("lastUpdate" + type, 0L);
                json.put("lastUpdate" + type, localLastUpdate);
            }
        }
    }

    /**
     * Reads the list types stored as a JSON array under key_list_type_info. Unparsable text gives
     * an empty list, which makes checkUpdateTemplateList return 0 and handlePutLastUpdate write no
     * keys.
     */
    private ArrayList<String> getListTypePre() {
        String strInfo = EppPreferences.getPreferences("key_list_type_info", mContext.getApplicationContext());
        ArrayList<String> listType = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(strInfo);
            for (int i = 0; i < array.length(); i++) {
                listType.add(array.getString(i));
            }
        } catch (JSONException e) {
            EPPLog.e("FAIL : PARSING JSONArray", e);
            listType = new ArrayList<String>();
        }
        return listType;
    }

    /**
     * Rewrites download.json without the given ids and then deletes each id's template folder. Ids
     * that fail isSingleName keep their folders but are still removed from download.json.
     */
    private void removeDownload(JSONArray downloadArray, List<String> downloadList) throws JSONException{
        JSONArray newDowanloadArray = new JSONArray();
        for (int i = 0; i < downloadArray.length(); i++) {
            JSONObject downloadObj = downloadArray.getJSONObject(i);
            String downloadContentId = downloadObj.getString("templateId");
            // downloadList上に該当のcontent_idが在るならば削除
            if (!downloadList.contains(downloadContentId)) {
                newDowanloadArray.put(downloadObj);
            }
        }

        // download.jsonのコンテンツ再構築
        File templateDirectory = getTemplateDirectory();
        File downloadFile = new File(templateDirectory, "download.json");
        String newDownloadStr = newDowanloadArray.toString();
        writeFile(downloadFile.getPath(), newDownloadStr);
        for (String id : downloadList) {
            if (!isSingleName(id)) {
                continue;
            }
            File deleteTemplateDir = getTemplateDirectory(id);
            deleteDirectoryRecursive(deleteTemplateDir);
        }
    }

    /**
     * Accepts a name that stays a direct child of its parent: "abc" passes, while "", ".", "..",
     * "a/b" and "a\b" fail. It is checked before server ids are joined into template and thumbnail
     * paths.
     */
    private static boolean isSingleName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    /**
     * Linear search by content_aid that returns the first match or null. A non-object element
     * throws JSONException to the caller.
     */
    private JSONObject getTemplateInfo(String id, JSONArray list) throws JSONException  {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            if (id.equals(json.optString("content_aid"))) {
                return json;
            }
        }
        return null;
    }

    /**
     * When a server entry exists it replaces the local one, even if the version is the same.
     */
    private JSONObject getUpdateTemplateInfo(JSONArray cmsList, JSONObject localObj) throws JSONException {
        // CMSに該当のcontent_idが在るか調査
        JSONObject cmstemplateObj = getTemplateInfo(localObj.optString("content_aid"), cmsList);
        if (cmstemplateObj != null) {
            // CMS側の情報を返す
            return cmstemplateObj;
        } else {
            // CMSに該当のcontent_idがない
            // プリセットならばローカルの情報を引き継ぎ、そうでなければ null
            JSONObject deleteTemplateObj = null;
            boolean preset = localObj.optBoolean("preset");
            if (preset) {
                deleteTemplateObj = localObj;
            }
            return deleteTemplateObj;
        }
    }

    /**
     * テンプレートのダウンロード処理.
     * @param jsonStr テンプレートID
     * @return JSON文字列
     */
    public String downloadTemplate(String jsonStr) {
        // ディスク空き容量の確保
        try {
            // download.jsonを読み込み、データの取得
            File templateDirectory = getTemplateDirectory();
            // Downloads and installs the template whose content_aid is jsonStr. Old downloads are
            // purged while free space is under the limit; CMSConnect fetches the zip from
            // content_url; the zip is extracted into cache/<id>, installed by prepareTemplate with
            // isAsset false, and recorded in download.json. The zip and the extracted folder are
            // removed only after success.
            File downloadFile = new File(templateDirectory, "download.json");
            JSONArray downloadJson = null;
            if (downloadFile.exists()) {
	            String str = readFile(downloadFile);
	            if (str == null) {
	                downloadJson = new JSONArray();
	            } else {
	                downloadJson = new JSONArray(str);
	            }
            } else {
                downloadJson = new JSONArray();
            }
            // Purging runs before the id is looked up, so a request for an unknown id can still
            // delete old downloads.
            downloadJson = purgeDownloadTemplate(downloadJson, freeDiskspace());

            File templateListPath = new File(templateDirectory, "template-list.json");
            String str = readFile(templateListPath);
            if (str == null) {
                setErrorJson("1002", "0040", "downloadTemplate template-list.json Not Found");
                return null;
            }
            JSONObject templateJson = new JSONObject(str);
            JSONArray contentList = templateJson.getJSONArray("content_list");

            // download対象のcontent_url検索
            JSONObject jsonObj = getTemplateInfo(jsonStr, contentList);
            if (jsonObj == null) {
                setErrorJson("1002", "0040", "download Target template Not Found");
                return null;
            }
            String strUrl = jsonObj.optString("content_url");
            CMSConnect cms = CMSConnect.getInstance(mContext);
            // A null zip path returns null without this method setting the error JSON.
            String zipPath = cms.downloadTemplate(jsonStr, strUrl);
            if (zipPath == null) {
                return null;
            }

            // 一時ディレクトリの作成
            File zipOutputPath = getTempDirectory(jsonStr);
            if (!extractZip(zipPath, zipOutputPath.getPath())) {
                setErrorJson("1002", "0030", "Download Template zip extract failed.");
                return null;
            }

            // エンコードファイルの展開、整合性をチェック
            if (!prepareTemplate(jsonStr, zipOutputPath.getPath(), false)) {
                setErrorJson("1002", "0102", "Prepare Downloaded Template failed. invalid template data.");
                return null;
            }

            // downloadしたテンプレートを登録
            setDownload(downloadJson, jsonObj);
            str = downloadJson.toString();
            if (!writeFile(downloadFile.getPath(), str)) {
                setErrorJson("1002", "0030", "Download Template donwload.json save failed.");
                return null;
            }

            // 一時ファイルの削除
            new File(zipPath).delete();
            // Temporary files are removed only on this path; the failure returns above leave the
            // zip and the extracted folder in place.
            deleteDirectoryRecursive(zipOutputPath);

            str = "{}";
            return str;
        } catch (JSONException e) {
            EPPLog.d("invalid JSON data.", e);
            setErrorJson("1002", "0103", "Prepare Downloaded Template failed. invalid JSON data.");
            return null;
        }
    }

    /**
     * Deletes the oldest downloaded template, by the date that setDownload stored, and drops it
     * from the array, repeating until free space reaches the limit or no entries remain. Free
     * space is measured again after each deletion. The returned array is what downloadTemplate
     * later writes back to download.json.
     */
    private JSONArray purgeDownloadTemplate(JSONArray json, long freeDrive) throws JSONException {
        // ディスク空きサイズの閾値を取得
        int availableTemplateDownloadFreeSpaceLimit = mContext.getResources().getInteger(R.integer.availableTemplateDownloadFreeSpaceLimit);
        // The resource value is multiplied by 1024 × 1024 in int arithmetic before widening: 100
        // gives 104,857,600 bytes.
        long spaceLimit = availableTemplateDownloadFreeSpaceLimit * 1024 * 1024;


	    // ディスク空き容量が閾値を下回っている間ループ
	    for (;;) {
	        if (freeDrive >= spaceLimit) {
	        	break;
	        }
	
	        if (json.length() == 0) {
                // download.json内のエントリが 0
                break;
            }

	        // download.json 内より一番古いダウンロードテンプレートを検索
	        long oldDownloadDate = 0;
	        int oldDownloadIdx = -1;
	        for(int i = 0; json.length() > i; i++){
	            JSONObject temp = json.getJSONObject(i);
	            long downloadDate = temp.optLong("date");
	            // Finds the smallest date. With dates [300, 100, 200], index 0 is taken first
	            // because oldDownloadDate starts at 0, then 100 replaces it, and 200 does not, so
	            // index 1 is deleted.
	            if(oldDownloadDate > downloadDate || oldDownloadDate == 0){
	                oldDownloadIdx = i;
	                oldDownloadDate = downloadDate;
	            }
	        }

            if (oldDownloadIdx == -1) {
                // download.json内に登録が無い
                break;
            }

	        JSONObject pickup = json.getJSONObject(oldDownloadIdx);
            // ダウンロードフォルダを削除する
	        String contentId = pickup.optString("templateId");
            // An id that fails isSingleName is still removed from the array, but no folder is
            // deleted for it.
            if (isSingleName(contentId)) {
                File templateDirectory = getTemplateDirectory(contentId );
                if (templateDirectory.exists()) {
                	deleteDirectoryRecursive(templateDirectory);
                }
            }
            // download.jsonから削除する
            JSONArray newJson = new JSONArray();
	        for(int j = 0; json.length() > j; j++){
	            if(oldDownloadIdx != j){
	                newJson.put(json.getJSONObject(j));
	            }
	        }

	        // 先頭にもどってループを再開
            json = newJson;
	        freeDrive = freeDiskspace();
	    }
	    return json;
    }

    /**
     * Extracts every entry of the zip under outputPath and returns false on an I/O error or on an
     * entry outside outputPath. Entries already written before a failure stay.
     */
    private boolean extractZip(String zipFile, String outputPath) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                File unzippedFile = new File(outputPath,  ze.getName());
                String outputPathCanonical = new File(outputPath).getCanonicalPath();
                String zipPathCanonical = unzippedFile.getCanonicalPath();
                EPPLog.d("extractZip - outputPath:            " + outputPath);
                EPPLog.d("extractZip - canonicalPath(output): " + outputPathCanonical);
                EPPLog.d("extractZip - canonicalPath(zip):    " + zipPathCanonical);
                // An entry whose canonical path is neither outputPath nor inside it, such as
                // "../x", stops the whole extraction with false.
                if (!zipPathCanonical.equals(outputPathCanonical)
                        && !zipPathCanonical.startsWith(outputPathCanonical + File.separator)) {
                    EPPLog.d("extractZip - illegal path");
                    return false;
                }
                if (ze.isDirectory()) {
                    unzippedFile.mkdirs();
                    continue;
                } else {
                    BufferedOutputStream out = null;
                    // Parent folders are not created here, so a file entry whose folder entry is
                    // missing or comes later cannot be opened and is skipped.
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(unzippedFile));
                    } catch(FileNotFoundException e) {
                        // 書き込めないファイルはスキップする
                        EPPLog.d("Skip. extract template zip. " + unzippedFile);
                        continue;
                    }
                    byte[] readData = new byte[1024];
                    int count = 0;
                    try {
                        while ((count = zis.read(readData)) != -1)
                            out.write(readData, 0, count);
                    } finally {
                        out.close();
                    }
                    EPPLog.d("extract template zip. " + unzippedFile);
                    zis.closeEntry();
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds {templateId, version, date} for the template, with date in milliseconds, unless an
     * entry with the same templateId exists. An existing entry keeps its old version and date.
     */
    private void setDownload(JSONArray downloadJson, JSONObject jsonObj) throws JSONException {
        // download.json内に登録
        boolean match = false;
        for (int i = 0; i < downloadJson.length(); i++){
            JSONObject json = downloadJson.getJSONObject(i);
            if (json.getString("templateId").equals(jsonObj.optString("content_aid"))) {
                // 既にダウンロード済み
                match = true;
                break;
            }
        }
        if (!match) {
            JSONObject downloadJsonTemp = new JSONObject();
            downloadJsonTemp.put("templateId", jsonObj.optString("content_aid"));
            downloadJsonTemp.put("version", jsonObj.optString("content_version"));
            java.util.Date date = new java.util.Date();
            downloadJsonTemp.put("date", date.getTime());
            downloadJson.put(downloadJsonTemp);
        }
    }

    /**
     * レンダリング準備処理.
     * @param contentId テンプレートID
     * @param jsonArray 画像情報一覧
     * @param fromPrintSettings スクリーンの短辺の最大長を使うかどうか
     * @return タイプ変換後画像一覧JSON文字列
     */
    public String prepareRendering(final String contentId, final JSONArray jsonArray, final boolean fromPrintSettings) {
        // Prepares the template images of one work for rendering in cache/DecodedImages, keeping
        // each printImagePath's subfolders. ezp files are decoded to the target path, pajpeg files
        // are decoded with a size cap, and other files are copied. Each result is {encImageId,
        // url}. A JSON error or a path without a dot ends the loop and returns the entries made so
        // far.
        JSONArray retArray = new JSONArray();
        if (jsonArray == null) {
            return retArray.toString();
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject)jsonArray.get(i);
                String encImageId = json.optString("encImageId");
                String printImagePath = json.optString("printImagePath");
                File imageFile = getTemplatesInWorkDirectory(contentId);
                imageFile = new File(imageFile, printImagePath);
                File decodeFile = getTempDirectory("DecodedImages");
                decodeFile = new File(decodeFile, printImagePath);

                File decodeDir = decodeFile.getParentFile();
                if (decodeDir != null) {
                    decodeDir.mkdirs();
                }

                JSONObject retJson = new JSONObject();
                retJson.put("encImageId", encImageId);
                if  (isEzp(printImagePath)) {
                    // Here the second argument is the target file path, and the returned string
                    // becomes url.
                    String str = decodeTemplateEncImage(imageFile.getAbsolutePath(), decodeFile.getAbsolutePath());
                    retJson.put("url", str);
                } else if (isPAJpeg(printImagePath)) {
                    // maxLength 0 is passed unless fromPrintSettings is true, in which case the
                    // screen's short side is used.
                    int maxLength = 0;
                    if (fromPrintSettings) {
                        // スクリーンの短辺の最大長を渡す
                        maxLength = getMaximumShortEdgeLengthInScreen(mContext);
                    }
                    String str = decodePATemplateEncImage(imageFile.getAbsolutePath(), decodeFile.getAbsolutePath(), maxLength);
                    retJson.put("url", str);
                } else {
                    copyFile(imageFile, decodeFile);
                    retJson.put("url", decodeFile.getPath());
                }
                retArray.put(retJson);
            }
        } catch (JSONException e) {
            EPPLog.d("prepareRendering JSONException");
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            EPPLog.d("prepareRendering StringIndexOutOfBoundsException");
        }
        return retArray.toString();
    }

    /**
     * レンダリング終了処理.
     * @return JSON文字列
     */
    public String finishRendering() {
        // Deletes the whole DecodedImages cache folder that prepareRendering filled and returns
        // "{}".
        File decodeDir = getTempDirectory("DecodedImages");
        deleteDirectoryRecursive(decodeDir);
        return "{}";
    }

    /**
     * pickup を整合性のあるものに再構築.
     * @param needForcedUpdate 既存の pickup-cms.json, pickup-list.json を削除するかどうか
     */
    public void correctPickupContentsList(boolean needForcedUpdate) {
        // Rebuilds pickup.json from a random selection, up to pickupCount, of preset templates
        // that have paper sizes. With needForcedUpdate, pickup-cms.json and pickup-list.json are
        // deleted first, so getPickupContentsList falls back to pickup.json until
        // updatePickupContentsList runs again.
        File templateDirectory = getTemplateDirectory();

        // 強制的に更新する場合、最初から作るので既にあるファイルを削除
        if (needForcedUpdate) {
            try {
                File deleteFile = new File(templateDirectory, "pickup-cms.json");
                if (deleteFile.delete()) {
                    EPPLog.d("delete file pickup-cms.json");
                }
                deleteFile = new File(templateDirectory, "pickup-list.json");
                if (deleteFile.delete()) {
                    EPPLog.d("delete file pickup-list.json");
                }
            } catch (Exception e) {
                // 失敗してもログを記録するだけで、例外はスローしない。
                EPPLog.e("delete pickup-cms.json. Error", e);
            }
        }

        try {
            String str = readFile(new File(templateDirectory, "template-list.json"));
            if (str == null) {
                EPPLog.e("EPPDataManager::correctPickupContentsList template-list.json not found.");
                return;
            }
            JSONObject json = new JSONObject(str);

            // プリセットテンプレートのリスト構築
            JSONArray array = json.getJSONArray("content_list");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject localTemplate = array.getJSONObject(i);
                if (localTemplate.optBoolean("preset")) {
                	JSONArray sizeArray = createPaperSizeList(localTemplate);
                    if (sizeArray.length() >= 1 && !(sizeArray.length() == 1 && sizeArray.getJSONObject(0).getString("value").isEmpty())) {
                        list.add(localTemplate.optString("content_aid"));
                    }
                }
            }

            // ピックアップテンプレートのリスト構築
            Collections.shuffle(list);
            // For example, 10 eligible presets with pickupCount 6 keep 6 random ids; fewer presets
            // than the count keeps all of them, shuffled.
            int maxPickup = mContext.getResources().getInteger(R.integer.pickupCount);
            List<String> newlist = list.subList(0, Math.min(maxPickup, list.size()));
            // The id list text "[a, b]" is parsed back by JSONArray into the strings a and b.
            JSONArray pickupArray = new JSONArray(newlist.toString());
            File pickupFile = new File(templateDirectory, "pickup.json");
            String pickupStr = pickupArray.toString();
            writeFile(pickupFile.getPath(), pickupStr);
        } catch (JSONException e) {
            EPPLog.d("correctPickupContentsList JSONException");
        }
    }
    /**
     * Returns local templates with paper sizes whose matching CMS entry has a recommended_period
     * that contains now, in template-list.json order. A missing content_list gives an empty CMS
     * list and so no matches.
     */
    private JSONArray correctPickupFromRecommended(JSONObject cmsJson) {
        JSONArray pickupJson = new JSONArray();
        File templateDirectory = getTemplateDirectory();
        String str = readFile(new File(templateDirectory, "template-list.json"));

        if ((str == null) || (str.length() == 0)) {
            EPPLog.e("template list not Found.");
            return pickupJson;
        }
        try {
            JSONObject jsonObject = new JSONObject(str);
            // 既存のリスト取得
            JSONArray array = jsonObject.getJSONArray("content_list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject localTemplate = array.getJSONObject(i);
                JSONArray sizeArray = createPaperSizeList(localTemplate);
                if (sizeArray.length() >= 1 && !(sizeArray.length() == 1 && sizeArray.getJSONObject(0).getString("value").isEmpty())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    JSONArray pickupList = new JSONArray();
                    try {
                        pickupList = cmsJson.getJSONArray("content_list");
                    } catch (JSONException e) {
                        EPPLog.d("get content_list from pickupList error.", e);
                    }

                    for (int pickupIndex = 0; pickupIndex < pickupList.length(); pickupIndex++) {
                        try {
                            if (localTemplate.getString("content_aid").equals(
                                    pickupList.getJSONObject(pickupIndex).getString("content_aid"))) {
                                if (pickupList.getJSONObject(pickupIndex).has("recommended_period")) {
                                    Date currentDate = new Date();
                                    try {
                                        Date start = sdf.parse(pickupList.getJSONObject(pickupIndex)
                                                .getJSONObject("recommended_period").getString("start_date"));
                                        Date end = sdf.parse(pickupList.getJSONObject(pickupIndex)
                                                .getJSONObject("recommended_period").getString("end_date"));
                                        // Keeps start ≤ now ≤ end, where both dates are parsed as
                                        // 00:00 of their day in the default time zone, so end is
                                        // compared at the start of its day.
                                        if ((start != null) && (end != null) &&
                                                (start.getTime() - currentDate.getTime() <= 0) &&
                                                ((currentDate.getTime() - end.getTime() <= 0))) {
                                            pickupJson.put(localTemplate);
                                        }
                                    } catch (ParseException e) {
                                    }
                                }
                                // The first CMS entry with the same content_aid decides the
                                // template, whether or not its period matched.
                                break;
                            }
                        } catch (JSONException e) {
                            EPPLog.d("pickup content list JSONException.", e);
                        }
                    }
                }
            }
            return pickupJson;
        } catch (JSONException e) {
            EPPLog.d("updateTemplateList JSONException");
        }
        return pickupJson;
    }

    /**
     * Returns local templates with paper sizes that are not among the already chosen ids and whose
     * matching CMS entry has a priority_period containing now. The first matching period adds the
     * template once.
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

                JSONArray paperSize = createPaperSizeList(content);
                if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                    //用紙情報なし
                    continue;
                }
                boolean isCaGet = false;
                for (int idx = 0 ; idx < recommendedAidList.length() ; idx++) {
                    try {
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
                            // getJSONArray throws when priority_period is missing. The inner catch
                            // logs it and the scan moves to the next CMS entry.
                            JSONArray priority = pickupContent.getJSONArray("priority_period");
                            int priorityLen = priority.length();
                            for (int ppl = 0; ppl < priorityLen; ++ppl) {
                                JSONObject priorityPeriod = priority.getJSONObject(ppl);
                                Date now = new Date();
                                Date startDate;
                                Date endDate;
                                try
                                {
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
                                if ( diffStart <= 0 && diffEnd <= 0 ) {
                                    addList.put(content);
                                    break;
                                }
                            }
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
     * Returns the preset templates with paper sizes that are not among the already chosen ids, in
     * template-list.json order.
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

    /**
     * Refreshes pickup-list.json from the CMS and writes pickup-cms.json, filling pickupCount
     * slots in three tiers: templates in a recommended period, then those in a priority period,
     * then presets. Each tier is shuffled, cut to the remaining slots and sorted back into list
     * order, and the tiers are appended in that order. Returns false when the CMS call fails, JSON
     * is invalid or the save fails.
     */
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

        // A missing file or a locale change sets lastUpdate to 0, so the whole pickup list is
        // requested.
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
            // Without a new content_list the stored pickup-list.json is used as it is. If it never
            // had one, getJSONArray further down throws and the method returns false.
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
                if (!isSuccessWrite) {
                    EPPLog.e("pickupList save pickup-list.json failed.");
                }
            }

            //推奨対象の選択
            JSONArray selectTekiyo = correctPickupFromRecommended(pickupList), procTekiyo = new JSONArray();
            // Candidates without paper sizes are skipped here again, even though
            // correctPickupFromRecommended already filtered them.
            List<String> shuffleTekiyo = new ArrayList<>();
            for(int i = 0 ; i < selectTekiyo.length() ; i ++) {
                JSONObject content  = selectTekiyo.getJSONObject(i);
                JSONArray paperSize = createPaperSizeList(content);
                if(paperSize.length() < 1 || (paperSize.length() == 1 && paperSize.getJSONObject(0).getString("value").isEmpty())) {
                    //用紙情報なし
                    continue;
                }

                shuffleTekiyo.add(content.optString("content_aid"));
            }
            // Shuffling decides which candidates survive the cut to pickupCount, and the sort
            // afterwards puts them back in content_list order, so the choice is random but the
            // order is not. With 6 slots and 9 candidates, 6 random ones remain, in CMS order.
            Collections.shuffle(shuffleTekiyo);
            int selectCount = mContext.getResources().getInteger(R.integer.pickupCount);
            if (shuffleTekiyo.size() > selectCount) {
                shuffleTekiyo = shuffleTekiyo.subList(0, selectCount);
            }

            JSONArray pickupContentList = pickupList.getJSONArray("content_list");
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

            // Remaining slots go to templates in a priority period, excluding those already
            // chosen. With 6 slots and 2 recommended ids, at most 4 are taken.
            if(procTekiyo.length() < selectCount) {
                //優先期間内の対象の選択
                JSONArray selectKalen = correctPickupFromPriority(procTekiyo, pickupList), procKalen = new JSONArray();
                // The priority candidates are cut to the slots left and sorted by CMS content_list
                // position, like the first tier.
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

            if (procTekiyo.length() < selectCount) {
                // プリセットの選択
                JSONArray selectPreset = correctPickupFromPreset(procTekiyo);
                // Presets fill whatever slots remain and are sorted by their position in
                // template-list.json instead of the CMS list.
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

            String pickupcmsStr      = procTekiyo.toString();
            File pickupCMSFile      = new File(templateDirectory, "pickup-cms.json");
            // pickup-cms.json receives the final id array, which getPickupContentsList reads when
            // zone2 is requested.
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
        // Reports CPU bitness, RAM and OS version as JSON. 64bit means the device lists any 64-bit
        // ABI. RAM is shown in units of 1024³ bytes with three decimals, so 3,221,225,472 bytes
        // gives "3.000G bytes"; String.format uses the default locale, so some locales print a
        // decimal comma.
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
     * Lists entries ending in .cpx from template/cpx, from assets or from the file system. A
     * missing folder or an I/O error gives an empty list, so prepareTemplate then installs no
     * layouts.
     */
    private List<String> getLayoutNames(String cpxArgsDir, boolean isAndroidArgsDir) {
        String[] cpxArgsDirList;
        ArrayList<String> layoutList = new ArrayList<>();
        File file = new File(cpxArgsDir, "template/cpx");

        try {
            if(isAndroidArgsDir) {
                cpxArgsDirList = mContext.getAssets().list(file.getPath());
            } else {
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
        // Root template folder from getDir, plus its thumbnails subfolder, both created when
        // missing, so thumbnail copies and downloads can write there directly.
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
        // Private printer folder, created by getDir on first use.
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
        // Subfolder of the template root, created when missing with a single mkdir. Callers pass
        // ids checked by isSingleName where the id comes from the server.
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
        // Root folder for all works; getSaveWorkList lists its subfolders.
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
        // Per-work folder, created when missing, so read-only callers such as getWork also create
        // it.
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
        // The work's pictures folder, created when missing. registImage and makeImagesJson place
        // pictures here.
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
        // The work's templates folder, created when missing; it holds the template images copied
        // by createWork, copyWork and the imports.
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
        // The work's thumbnails folder, created when missing; WorkPage001.jpg here is the
        // thumbnail that getSaveWorkList shows.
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
        // Named subfolder of the cache directory, created when missing with a single mkdir, so the
        // name must not contain missing parent folders.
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
        // Free bytes on the data partition as available blocks times block size: 250,000 blocks of
        // 4096 bytes give 1,024,000,000.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blocks = statFs.getAvailableBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        return blocks * blockSize;
    }

    /**
     * Jsonクリア
     */
    public static void clearErrorJson() {
        // Sets the generic error {"errorCode":"10029999","errorMessage":"Unexpected Error"}, which
        // getErrorCode reads as 10029999.
        lastErrorJson = "{\"errorCode\":\"10029999\",\"errorMessage\":\"Unexpected Error\" }";
    }

    /**
     * Jsonセット
     */
    public static void setErrorJson(String code, String tag, String mes) {
        // The error code is the group followed by the step: "1002" and "0101" give "10020101",
        // which getErrorCode returns as 10020101. The message is inserted without JSON escaping.
        lastErrorJson = "{ \"errorCode\" : \"" +code + tag + "\", \"errorMessage\" : \"" + mes + "\" }";
    }

    /**
     * Json取得
     */
    public static String getErrorJson() {
        // Returns the last stored error text as is, "{}" until the first error.
        return lastErrorJson;
    }

    /**
     * コード取得
     */
    public static int getErrorCode() {
        // optInt converts the errorCode string to a number. "{}", a missing key or unparsable text
        // gives 0.
        int errorCode = 0;
        try {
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
        // Callback that stores the SVG check's error code and line in the static fields, replacing
        // the previous values.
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
        // Falls back to a built-in table of two eras when the asset cannot be read. The text is
        // sent by initialize through sendGengoJson and embedded by getLocale.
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
        // Hashes the stream to completion and returns lowercase hex MD5. A null stream or any read
        // error gives null. The stream is not closed here; registImage and registImageForPhotos
        // close it.
        byte[] buf = new byte[4096];

        if (in == null) {
            return null;
        }

        try {
            MessageDigest outMessageDigest = java.security.MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(buf)) != -1) {
                outMessageDigest.update(buf, 0, len);
            }
            byte[] digest = outMessageDigest.digest();
            final char[] hexDigits = "0123456789abcdef".toCharArray();
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte becomes two hex digits. Masking after the shift handles negative
                // bytes, so 0xA3 (-93) gives "a3", and the 16 digest bytes give 32 characters.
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



    /**
     * Native overload, separate from the Java getDefaultFontSize(String, String), which reads
     * default_font_size.xml itself.
     */
    public native int getDefaultFontSize(String fontFaimly, String paperSize, String paperKind );

    /**
     * getSaveWorkList passes ThemeExInfo.xml text and the app language to getThemeName and
     * getDisplayName; createWork passes theme.xml text, the layout name and the size name to
     * getLayoutName.
     */
    public native String getThemeName(String cpxArgsDir, String language_code);
    public native String getLayoutName(String cpxArgsDir, String themeNumber, String language_code);
    public native String getDisplayName(String cpxArgsDir, String CPX);

    /**
     * createWork, getSaveWorkList and prepareTemplate pass theme.xml text to getCategory and
     * getSubCategory.
     */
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

    /**
     * Receives the era table JSON from initialize.
     */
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

    /**
     * The result is parsed as a JSON object text in prepareFrame and kept as one of the eight slot
     * strings passed to createFrame.
     */
    public native String createFrameImage(String filePath,
                               int divImageWidth,
                               int divImageHeight,
                               String effeKey,
                               String frameOption);

    /**
     * The result is parsed as a JSON object by prepareStamp and becomes one entry of
     * stamp-list.json.
     */
    public native String createStampImage(String filePath,
                               int divImageWidth,
                               int divImageHeight,
                               String effeKey);

    /**
     * prepareFrame passes the frame id, the thumbnail URL and the eight slot texts in slot order;
     * the result is parsed as a JSON object for frame-list.json.
     */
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
    /**
     * Callers treat false, or a null byte buffer or extension afterwards, as a failed decode and
     * read the image from the static fields.
     */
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
}
