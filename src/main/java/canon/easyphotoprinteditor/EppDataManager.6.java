package canon.easyphotoprinteditor;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EppDataManager.
 *
 * @~english
 * Data management class
 */
public class EppDataManager {
    /** Application context */
    private final Context mContext;
    /** AssetManager */
    private final AssetManager eppAssetManager;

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
        // A missing file and an unreadable file report different second codes, so callers can tell
        // the two cases apart.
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
        // readFile returns null on any IOException.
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

    public String getVersion() {
        // This JSON is built by hand. The resource strings are inserted unescaped, so a quote in
        // any of them breaks the output.
        return "{\"osVersion\": \"" + Build.VERSION.RELEASE +
                "\", \"appName\": \"" + mContext.getString(R.string.applicationName) +
                "\", \"appCopyRightYear\": \"" + mContext.getString(R.string.applicationCopyRightYear) +
                "\", \"version\": \"1.10.5\", \"" +
                "buildVersion\": \"" + mContext.getString(R.string.buildVersion) + "\", \"" +
                "versionCode\": \"1100505\", \"" +
                "surveyVersion\": \"" + mContext.getString(R.string.surveyEulaVersion) + "\"}";
    }

    public String getLocale() {
        EPPLocale eppLocale = EPPLocale.getInstance();
        // The values are inserted without JSON escaping, so they must not contain quotes or
        // backslashes. isGANonTargetArea is left unquoted, so it appears as a bare JSON value.
        String json = "{\"locale\": \"" + eppLocale.locale +
                "\", \"REGION\": \"" + eppLocale.REGION +
                "\", \"AREA\": \"" + eppLocale.AREA +
                "\", \"LANG\": \"" + eppLocale.LANG +
                "\", \"isGANonTargetArea\": " + eppLocale.isGANonTargetArea;

        // This is appended raw, so it must already be valid JSON text. A null String concatenates
        // as the word null, which is still valid JSON.
        String gengo = readGengoJson();
        json += ", \"gengo\": " + gengo;

        json += " }";
        return json;
    }

    /**
     * For example, a 1080 x 2340 display gives 1080 in either orientation.
     */
    private static int getMaximumShortEdgeLengthInScreen(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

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

    public String setFavorite(String themeId, Boolean favorite) {
        File favoriteFile = new File(getTemplateDirectory(), "favorite.json");
        String favoriteJsonArrayStr = "";
        if (favoriteFile.exists()) {
            String userFavoriteListJsonString = readFile(favoriteFile);
            if (userFavoriteListJsonString != null) {
                // The file is expected to hold the List.toString form that this method writes, for
                // example "[a, b]". Dropping the first and last characters leaves "a, b", so the
                // content must be at least the two brackets long.
                favoriteJsonArrayStr = userFavoriteListJsonString.substring(1, userFavoriteListJsonString.length() - 1);
            }
        }

        // Splitting on ", " matches the separator that List.toString writes, so theme ids must not
        // contain ", ". An empty list "[]" becomes "" and splits to a single empty entry, which is
        // removed below.
        ArrayList<String> favoriteList = new ArrayList<>(Arrays.asList(favoriteJsonArrayStr.split(", ")));
        if (favorite) {
            favoriteList.add(themeId);
        } else {
            // add appends even when the id is already present, and remove deletes only the first
            // matching entry.
            favoriteList.remove(themeId);
        }
        // Drop the empty entry produced by splitting an empty list
        favoriteList.remove("");

        // This writes the same bracketed ", "-separated form that this method and getFavoriteList
        // parse back, so the format must change in all three places together. Returns null on
        // write failure and "{}" on success.
        if (!writeFile(favoriteFile.getPath(), favoriteList.toString())) {
            setErrorJson("1002", "0901", "EPPDataManager setFavorite failed.");
            return null;
        }
        return "{}";
    }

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
                    // Uses the same bracketed format as setFavorite. An empty favorite file "[]"
                    // gives a one-element array holding "".
                    favoriteJsonArrayStr = userFavoriteListJsonString.substring(1, userFavoriteListJsonString.length() - 1);
                    favoriteList = favoriteJsonArrayStr.split(", ");
                }
            }

            // categoryListJson stays null when download.json is absent, and becomes an empty array
            // when the file exists but cannot be read. Both cases reach isDownload.
            File downloadFile = new File(dataDir, "download.json");
            if (downloadFile.exists()) {
                String downloadListJsonString = readFile(downloadFile);
                if (downloadListJsonString != null) {
                    categoryListJson = new JSONArray(downloadListJsonString);
                } else {
                    categoryListJson = new JSONArray();
                }
            }

            // A missing "content_list" throws JSONException, which turns the whole call into the
            // error result instead of an empty list.
            JSONObject jsonObject = new JSONObject(categoryListJsonString);
            JSONArray categoryList = jsonObject.getJSONArray("content_list");

            // @~english
            // Extract the template group information and create a template group list
            // @~japanese
            // テンプレートグループ情報を抽出して、テンプレートグループ一覧を作成する
            JSONArray themeList = new JSONArray();

            // The favorite check runs before the download check, so themes that are not favorites
            // are never counted as downloaded or not.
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

                // Themes are dropped when they have no paper sizes, or only one entry whose
                // "value" is empty. getString throws when "value" is missing, which fails the
                // whole call.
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
     * Every entry gets defaultValue "yes" and a JSON null dlayoutId. A null layoutArray yields an
     * empty list.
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
     * Only builds the path under thumbnails/. The file is not checked for existence.
     */
    private String getThumbnailUrl(String aid) {
        File categoryDir = getTemplateDirectory();
        File target = new File(categoryDir, "thumbnails/" + aid + ".png");
        return target.getPath();
    }

    /**
     * Re-encodes the image as PNG and returns it as a data URL. An IOException yields an empty
     * string.
     */
    private String getBase64Url(File target) {
        try {
            InputStream in = new FileInputStream(target);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch(IOException e) {
            EPPLog.d("getBase64Url IOException");
        }
        return "";
    }

    public String getCalendarDetailInfo(String arg) {
        // The stored holidays are loaded before every core call, so changes saved through
        // updateUserCalendar take effect on the next request.
        String userHolidays = EppPreferences.getPreferences("userHolidays", mContext);
        setHolidays(userHolidays);
        return getCalendarDetailInfoCore(arg);

    }
    public String updateUserCalendar(String arg) {
        // The argument is stored as given, with no parsing, and replaces any earlier value.
        EppPreferences.setPreferences("userHolidays", arg, mContext);
        return "{}";
    }

    public String updateCalendarDetail(String jsonDateText, String option) {
        String userHolidays = EppPreferences.getPreferences("userHolidays", mContext);
        setHolidays(userHolidays);
        return updateCalendarDetailCore("", jsonDateText, option);
    }

    public String updateDisclabelDetail(String basedate, String labelString, String userHolidaysJson) {
        return updateDisclabelDetailCore(basedate, labelString, userHolidaysJson);
    }

    /**
     * The decode calls return their result through these shared static fields. Each one must be
     * read right after its decode and then cleared, so one image's bytes never carry over to the
     * next.
     */
    static private byte[] templateImageByte = null;
    static private String templateImageExtension;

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
                // The path is joined with "/" under the template work directory. Entries that are
                // neither ezp nor PA files get no "url".
                String imagePath = dataDir.getPath() + "/" + viewImagePath;

                if (isEzp(imagePath)) {
                    EPPLog.d("getTemplateImages decode ezp file." + imagePath);

                    // ezpファイルの場合
                    decodeTemplateEncImageToBuffer(imagePath);
                    String mimeType = base64MimeTypeFromExtension(templateImageExtension);
                    String base64Json = Base64.encodeToString(templateImageByte, Base64.NO_WRAP);

                    imageJson.put("url", new StringBuilder(mimeType).append(base64Json).toString());
                    // Clearing these here keeps a later entry from reusing this image if its
                    // decode leaves the fields untouched.
                    templateImageByte = null;
                    templateImageExtension = "";
                } else if (isPAJpeg(imagePath)) {
                    EPPLog.d("getTemplateImages decode PA file." + imagePath);

                    // PA JENCファイルの場合
                    int screenShortEdge = getMaximumShortEdgeLengthInScreen(mContext);
                    boolean ezpRet = decodePATemplateEncImageToBuffer(imagePath, screenShortEdge);
                    if (!ezpRet) {
                        // @~english
                        // Correspondent end && Error
                        // @~japanese
                        // 対応終了 かつ エラー
                        setErrorJson("1002", "1302", "getTemplateImages failed.");
                        // The entries processed before this point already carry their "url". The
                        // caller's imageList is changed in place even though null is returned.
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

    public boolean writeFile(String filePath, String str) {
        OutputStreamWriter osw = null;
        boolean result = true;
        try {
            // FileOutputStream truncates an existing file, so the new content fully replaces the
            // old.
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

    private boolean copyDirectory(File sourceDir, File destDir) {

        if (sourceDir == null) {
            return false;
        }

        // listFiles returns null when sourceDir is not a directory or cannot be read, and that is
        // reported as failure.
        File[] targetFiles = sourceDir.listFiles();

        if (targetFiles == null) {
            return false;
        }

        if (destDir.isDirectory() == false) {
            if (destDir.mkdirs() == false) {
                return false;
            }
        }

        // The copy stops at the first failing entry, which can leave destDir partly filled.
        // Anything that is not a regular file is copied as a subdirectory.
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
                // transferTo may move fewer bytes than requested, so the loop advances pos until
                // the whole size is copied. The count may exceed the remaining bytes because
                // transferTo stops at the end of the source. The destination is truncated first.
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

    private boolean copyFile(InputStream inputStream, File destFile) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destFile);
            byte[] buf = new byte[1024*1024];
            int bytesRead;
            // The 1 MiB buffer is filled repeatedly until read reports end of stream. The caller
            // keeps ownership of inputStream, so it is not closed here.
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

}
