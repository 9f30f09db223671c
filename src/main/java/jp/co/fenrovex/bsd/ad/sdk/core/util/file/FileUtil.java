/*
 * Classifies files as usable images or documents by extension or MIME, using three parallel arrays
 * in FileDefine where index i of EXT_LIST, MIME_LIST and FORMAT_LIST describes the same format. An
 * extension or MIME is first mapped to a format id, and the availability methods then sort ids
 * into available, unavailable or unknown. initializeDefinition fills FileDefine's directory paths
 * from a Context, and init_mkdir creates those directories, calling initializeDefinition and
 * retrying when the first attempt fails. The rest are small helpers for MediaStore projections,
 * generated file names and a Uri accessibility check.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * ファイルの各種情報を定数で返すクラス
 *
 */
public class FileUtil {
    /**
     * Three-way result of the availability checks; FileList treats only FORMAT_AVAILABLE as a
     * match.
     */
    public static final int  FORMAT_AVAILABLE           =  1;
    public static final int  FORMAT_UNAVAILABLE         = -1;
    public static final int  FORMAT_UNKNOWN_AVAILABILITY=  0;


    /**
     * 定義を設定
     * @param context コンテキスト
     * @return なし
     */
    public static void initializeDefinition(Context context){

        // 定義のチェック
        if(FileDefine.MIME_LIST.length != FileDefine.EXT_LIST.length
                || FileDefine.MIME_LIST.length != FileDefine.FORMAT_LIST.length
                || context == null) {
            // The lookups below index all three arrays with the same i, so their lengths must
            // agree; this check throws before any path is set. A null context also throws here.
            throw new RuntimeException("");
        }


        // 使用するディレクトリに設定値を設定
        FileDefine.TEMP_PATH_DIR      = "";
        // These three are reset first so that, when external storage is unavailable, they end up
        // as "" rather than keeping earlier values; APP_DIR and CONTENTS_THUMB_DIR are not reset.
        FileDefine.WORK_DIR         = "";
        FileDefine.THUMB_DIR        = "";

        File extFilesDir    = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (extFilesDir != null) {
            FileDefine.APP_DIR      = extFilesDir.getPath();
            FileDefine.THUMB_DIR = FileDefine.APP_DIR + "/ij/thumb";
            FileDefine.WORK_DIR = FileDefine.APP_DIR + "/ij/work";
            FileDefine.TEMP_PATH_DIR     = FileDefine.APP_DIR + "/ij/temp";
            FileDefine.CONTENTS_THUMB_DIR = FileDefine.APP_DIR + "/contents_thumb";

        }

        // The log path lives in the app-private directory from getDir, which Android creates if
        // needed, so it does not depend on external storage.
        FileDefine.ALM_LOG_FILEPATH = context.getDir("alm",Context.MODE_PRIVATE).getAbsolutePath()+File.separator+"alm.xml";

    }

    /**
     * ディレクトリ作成（必要なディレクトリを作成する）
     * @param       context コンテキスト
     * @return      true＝正常完了/false＝処理失敗
     */
    public static boolean init_mkdir(Context context){

        // The first attempt uses whatever paths FileDefine already holds; only if it fails are the
        // definitions rebuilt from the context and creation retried once. initializeDefinition's
        // RuntimeException propagates from here.
        if(!init_mkdir_base()){

            // 定義値設定
            initializeDefinition(context);

            // 再度ディレクトリチェック
            if(!init_mkdir_base()) return false;
        }

        return true;
    }

    /**
     * ディレクトリ作成（必要なディレクトリを作成する）
     * @return true＝正常完了/false＝処理失敗
     */
    private static boolean init_mkdir_base() {

        // .nomediaファイルを作成する
        HandlingDir.makeNoMediaFile(FileDefine.APP_DIR);

        // サムネイル保存用のディレクトリを作成
        if (HandlingDir.mkdir(FileDefine.THUMB_DIR, true) == null) {
            // Each step stops at the first failure, so later directories are not attempted.
            Mes.e("");
            return false;
        }

        // ワーク保存用のディレクトリを作成
        if (HandlingDir.mkdir(FileDefine.WORK_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        // テンポラリ保存用のディレクトリを作成
        if (HandlingDir.mkdir(FileDefine.TEMP_PATH_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        // サムネイル保存用のディレクトリを作成
        if (HandlingDir.mkdir(FileDefine.CONTENTS_THUMB_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        // Scanned-output directories are created only before Android 10.
        if(!MobileDeviceUtil.isOverAndroid10()) {
            // SCANNED_IMG_DIR保存用のディレクトリを作成
            if (HandlingDir.mkdir(FileDefine.SCANNED_IMG_DIR, false) == null) {
                Mes.e("");
                return false;
            }

            // SCANNED_PDF_DIR保存用のディレクトリを作成
            if (HandlingDir.mkdir(FileDefine.SCANNED_PDF_DIR, false) == null) {
                Mes.e("");
                return false;
            }

            // SCANNED_DOCUMENT_DIR保存用のディレクトリを作成
            if (HandlingDir.mkdir(FileDefine.SCANNED_DOCUMENT_DIR, false) == null) {
                Mes.e("");
                return false;
            }
        }

        try {
            // Removes thumb, work and temp directly under APP_DIR, separate from the ij/
            // subdirectories created above; a failure is only logged.
            HandlingDir.deldir(FileDefine.APP_DIR + "/thumb");
        } catch (Exception e) {
            Mes.e("");
        }

        try {
            HandlingDir.deldir(FileDefine.APP_DIR + "/work");
        } catch (Exception e) {
            Mes.e("");
        }

        try {
            HandlingDir.deldir(FileDefine.APP_DIR + "/temp");
        } catch (Exception e) {
            Mes.e("");
        }

        // Returns true even if the deletions failed.
        return true;
    }

    /**
     * 拡張子からmimeを取得する
     * @param mime 拡張子
     * @return 拡張子に関連したmime
     */
    public static String getMime(String mime){
        // Despite its name the argument is an extension, matched case-insensitively against
        // EXT_LIST, e.g. ".JPG" matches a ".jpg" entry; the MIME at the same index is returned, or
        // null if none matches.
        if (mime == null)return null;
        for(int i = 0; i < FileDefine.EXT_LIST.length; i++){
            if(FileDefine.EXT_LIST[i].equalsIgnoreCase(mime)){
                return FileDefine.MIME_LIST[i];
            }
        }
        return null;
    }

    /**
     * mimeからフォーマット情報を取得する
     * @param inputStr mimeタイプ
     * @return フォーマットID
     */
    public static int getFormatByMime(String inputStr){
        // Null or empty returns FORMAT_UNAVAILABLE, whose value -1 the availability switches read
        // as unknown; a MIME missing from MIME_LIST gets -2 from getFormat instead.
        if(inputStr == null || inputStr.equals("")) return FORMAT_UNAVAILABLE;
        return getFormat(inputStr, FileDefine.MIME_LIST);
    }

    /**
     * 拡張子からフォーマット情報を取得する
     * @param ext 拡張子
     * @return フォーマットID
     */
    public static int getFormatByExtension(String ext) {
        // Normalizes before the lookup: "JPG" and ".JPG" both become ".jpg"; null, "" and "."
        // return FORMAT_UNAVAILABLE (-1).
        String extension = ext;
        if(extension == null || extension.equals("") || extension.equals("."))
            return FORMAT_UNAVAILABLE;
        // 小文字化
        extension = extension.toLowerCase();
        // .から始まらない場合は付与
        if(!extension.startsWith(".")) {
            extension = "." + extension;
        }
        return getFormat(extension, FileDefine.EXT_LIST);
    }

    /**
     * 対応フォーマットからフォーマット情報を取得する
     * @param     inputStr ファイル情報
     * @param     list チェックするリスト
     * @return    格納されたフォーマット番号を返す / -2=not found
     */
    private static int getFormat(String inputStr, String[] list) {
        // Linear search in list order where the first case-insensitive match wins; -2 means not
        // found and falls into the default branch of each availability switch.
        for(int i = 0; i < list.length; i++) {
            if(list[i].equalsIgnoreCase(inputStr)) {
                return FileDefine.FORMAT_LIST[i];
            }
        }
        return -2;
    }

    /**
     * mimeから対応する拡張子を取得する
     * @param mime
     * @return 拡張子
     */
    public static String getExtension(String mime){
        if (mime == null)return null;

        // ＭＩＭＥ＝"image/*"の場合は、JPGとして扱う
        if("image/*".equalsIgnoreCase(mime)){
            return ".jpg";
        }

        for(int i = 0; i < FileDefine.MIME_LIST.length; i++){
            if(FileDefine.MIME_LIST[i].equalsIgnoreCase(mime)){
                return FileDefine.EXT_LIST[i];
            }
        }
        return null;
    }


    /**
     * ファイルフォーマットが画像ファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるContentUriを元に判定を行う。
     * </p>
     *
     * @param contentResolver ContentResolver
     * @param srcUri 判定を行いたいファイルのContentUri
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getImageFormatAvailabilityByUri(ContentResolver contentResolver, final Uri srcUri) {
        return getImageFormatAvailabilityByUri(contentResolver, srcUri, false);
    }

    public static int getImageFormatAvailabilityByUri(ContentResolver contentResolver, final Uri srcUri, boolean isDngPrint) {

        // HandlingFile resolves the Uri to a file name; a null name makes the result
        // FORMAT_UNKNOWN_AVAILABILITY.
        String fileName = HandlingFile.getFileName(contentResolver, srcUri);

        return getImageFormatAvailabilityByFilename(fileName, isDngPrint);
    }

    /**
     * ファイルフォーマットが画像ファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるファイル名を元に判定を行う。
     * </p>
     *
     * @param srcFileName 判定を行いたいファイルのファイル名
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getImageFormatAvailabilityByFilename(String srcFileName) {
        return getImageFormatAvailabilityByFilename(srcFileName,false);
    }

    public static int getImageFormatAvailabilityByFilename(String srcFileName, boolean isDngPrint) {

        // A null name cannot be classified, so the result is unknown rather than unavailable.
        if(srcFileName == null){
            return FORMAT_UNKNOWN_AVAILABILITY;
        }

        String ext = HandlingFile.getExtension(srcFileName);

        return getImageFormatAvailability(ext, false, isDngPrint);
    }

    /**
     * ファイルフォーマットが画像ファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるMIMEを元に判定を行う。
     *     "image/*"はJPGとして判定する
     * </p>
     *
     * @param mime 判定を行いたいファイルのMIME
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getImageFormatAvailabilityByMime(String mime) {
        return getImageFormatAvailabilityByMime(mime,false);
    }

    public static int getImageFormatAvailabilityByMime(String mime,boolean isDngPrint) {

        String convMime = mime;

        // 拡張子all判定
        if("image/*".equalsIgnoreCase(mime)){
            // 拡張子allはJPGとして判定する
            convMime = "image/jpeg";
        }

        return getImageFormatAvailability(convMime, true,isDngPrint);
    }

    /**
     * ファイルフォーマットが画像ファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるMIME/拡張子を元に判定を行う。<br>
     * </p>
     *
     * @param value 判定を行いたいファイルのMIME/拡張子
     * @param isMime trueの場合はmime扱い,falseの場合拡張子扱い
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getImageFormatAvailability(String value, boolean isMime){
        return getImageFormatAvailability(value,isMime,false);
    }

    public static int getImageFormatAvailability(String value, boolean isMime, boolean isDngPrint) {
        int format;

        // isMime picks the table: MIME strings are looked up in MIME_LIST as given, extensions are
        // normalized first.
        if(isMime) {
            // mimeから取得
            format = getFormatByMime(value);
        }else{
            // 拡張子から取得
            format = getFormatByExtension(value);
        }

        // Both switches map id -1 to unknown and -2 or any unlisted id to unavailable. With
        // isDngPrint true, id 8 is left out of the available set, so an extension whose
        // FORMAT_LIST id is 8 passes only when isDngPrint is false.
        if(isDngPrint){
            switch(format){
                case -1:
                    return FORMAT_UNKNOWN_AVAILABILITY;

                case 0:
                case 5:
                case 6:
                case 7:
                    return FORMAT_AVAILABLE;

                default:
                    return FORMAT_UNAVAILABLE;
            }

        }else {

            switch (format) {
                case -1:
                    return FORMAT_UNKNOWN_AVAILABILITY;

                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                    return FORMAT_AVAILABLE;

                default:
                    return FORMAT_UNAVAILABLE;
            }
        }
    }


    /**
     * ファイルフォーマットがPDFファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるMIMEを元に判定を行う。
     * </p>
     *
     * @param mime 判定を行いたいファイルのMIME
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getDocFormatAvailabilityByMime(String mime) {
        return getDocFormatAvailability(mime, true);
    }

    /**
     * ファイルフォーマットがPDFファイルとして利用可能かどうかを判定する。<br>
     * <p>
     *     引数であるContentUriを元に判定を行う。
     * </p>
     *
     * @param context コンテキスト
     * @param srcUri PDFファイル判定を行いたいファイルのContentUri
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getDocFormatAvailabilityByUri(Context context, final Uri srcUri) {

        // context must be non-null, since its ContentResolver is read before any check.
        String fileName = HandlingFile.getFileName(context.getContentResolver(), srcUri);

        return getDocFormatAvailabilityByFilename(fileName);
    }

    /**
     * ファイルフォーマットがPDFファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるファイル名を元に判定を行う。
     * </p>
     *
     * @param srcFileName 判定を行いたいファイルのファイル名
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getDocFormatAvailabilityByFilename(String srcFileName) {

        // Same null handling as the image check: unknown, not unavailable.
        if(srcFileName == null){
            return FORMAT_UNKNOWN_AVAILABILITY;
        }

        String ext = HandlingFile.getExtension(srcFileName);

        return getDocFormatAvailability(ext, false);
    }

    /**
     * ファイルフォーマットがPDFファイルとして利用可能かどうかを判定する。
     * <p>
     *     引数であるMIME/拡張子を元に判定を行う。<br>
     * </p>
     *
     * @param value 判定を行いたいファイルのMIME/拡張子
     * @param isMime trueの場合はmime扱い,falseの場合拡張子扱い
     * @return 判定結果区分(FORMAT_AVAILABLE,FORMAT_UNAVAILABLE,FORMAT_UNKNOWN_AVAILABILITY)
     */
    public static int getDocFormatAvailability(String value, boolean isMime) {
        int format;

        if(isMime) {
            // mimeから取得
            format = getFormatByMime(value);
        }else{
            // 拡張子から取得
            format = getFormatByExtension(value);
        }

        // Ids 1 to 4 count as documents; -1 is unknown and -2 or any other id unavailable.
        switch(format){
            case 1:
            case 2:
            case 3:
            case 4:
                return FORMAT_AVAILABLE;

            case -1:
                return FORMAT_UNKNOWN_AVAILABILITY;

            default:
                return FORMAT_UNAVAILABLE;
        }
    }


    /**
     * ドキュメントで許可されているmime typeリストを取得します。<br>
     * 許可されていない拡張子しか無い場合は、nullを返します。
     *
     * @return  ドキュメントで許可されているmime typeリスト
     */
    public static ArrayList<String> getDocMimeAvailability() {
        // Walks FORMAT_LIST and collects the MIME at the same index for each document id 1 to 4,
        // in table order.
        ArrayList<String> allowFormatArray = new ArrayList<>();
        for (int i = 0;i < FileDefine.FORMAT_LIST.length; i++) {
            int format = FileDefine.FORMAT_LIST[i];
            switch(format){
                case 1:
                case 2:
                case 3:
                case 4:
                    allowFormatArray.add(FileDefine.MIME_LIST[i]);
            }
        }

        // Returns null instead of an empty list, so callers must check for null.
        if (allowFormatArray.size() == 0) {
            allowFormatArray = null;
        }

        return allowFormatArray;
    }

    /**
     * 画像ファイルで許可されているmime typeリストを取得します。<br>
     * 許可されていない拡張子しか無い場合は、nullを返します。
     *
     * @return  画像ファイルで許可されているmime typeリスト
     */
    public static ArrayList<String> getImgMimeAvailability() {
        // Same id set as getImageFormatAvailability with isDngPrint false, so id 8 is included.
        ArrayList<String> allowFormatArray = new ArrayList<>();
        for (int i = 0;i < FileDefine.FORMAT_LIST.length; i++) {
            int format = FileDefine.FORMAT_LIST[i];
            switch(format){
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                    allowFormatArray.add(FileDefine.MIME_LIST[i]);
            }
        }

        // Again null instead of an empty list.
        if (allowFormatArray.size() == 0) {
            allowFormatArray = null;
        }

        return allowFormatArray;
    }

    /**
     * Projectionを取得する
     * @return  生成したProjection
     */
    public static String[] get_projection() {

        // DISPLAY_NAMEが取れない場合もある
        return new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
    }

    /**
     * Projectionを取得する
     * @return  生成したProjection
     */
    public static String[] get_projectionEssential() {

        // 必須の情報
        return new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
        };
    }

    //-------------------------------------------------------------------------------\
    /**
     * ファイルフォーマットの判定指定用のアノテーション。
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatAvailability{}
    //-------------------------------------------------------------------------------@\

    /**
     * 画像データ出力用ファイル名称を生成する
     * @return  画像データ出力用ファイル名称
     */
    public static String createImageDataOutputFileName() {
        // 一意になるようにnanoTimeからOUTPUT_FILE用の名称を作成する。
        final String outputFileName =
                String.format("output_%s", System.nanoTime())
                        + ".jpg";
        // A nanoTime of 123456789 gives "output_123456789.jpg".
        return outputFileName;
    }


    /**
     * 一時ファイル名称を取得する
     * @return  一時ファイル名称
     */
    public static String createTemporaryFileName() {

        // 一意になるようにcurrentTimeMillisから一時ファイル名称を作成する。
        //ex.temp_1490329610913
        final String fileName = String.format("temp_%s",System.currentTimeMillis());

        // No extension is added, unlike createImageDataOutputFileName.
        return fileName;
    }

    /**
     * 渡されたUriすべてに対して、アクセスが可能か判定する。
     * <p>
     * 引数で渡されたUriListの内ひとつでもアクセスが可能ならtrueを返す。<br>
     * 全てアクセス不可の場合のみfalse。<br>
     * 判定が不可能な場合もtrueを返す。(デファクト)
     * </p>
     * @param resolver  ContentResolver
     * @param listUri   判定するUri Array
     * @return  true:判定対象のUriListはアクセス可能
     *          false:判定対象のUriListはアクセス不可
     */
    public static boolean checkAccessibilityAllUri(ContentResolver resolver,List<Uri> listUri) {

        // uriListがnullの場合は、true
        if (listUri == null) {
            // A null list counts as accessible.
            return true;    // デファクト
        }

        // loopCnt is declared outside the for so its value after the loop shows whether it stopped
        // early.
        int loopCnt = 0;
        int uriArrayLength = listUri.size();

        for (loopCnt = 0;loopCnt < uriArrayLength;++loopCnt) {

            // Uriからファイル名を取得できない場合アクセス不可と判定する。
            if (!TextUtils.isEmpty(HandlingFile.getFileName(resolver, listUri.get(loopCnt)))) {
                //ここにひっかかる場合は、条件は満たす
                break;
            }
        }

        // The loop stops at the first Uri with a non-empty file name, so true means at least one
        // resolves; three Uris where only the second resolves leave loopCnt at 1, not 3, giving
        // true. An empty list leaves loopCnt at 0, equal to its size, so the result is false.
        boolean isAllAccessibility = (loopCnt != uriArrayLength);

        return isAllAccessibility;
    }


}
