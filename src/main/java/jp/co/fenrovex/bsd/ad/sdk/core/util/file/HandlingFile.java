/*
 * Static helpers for files reached through file or content Uris: checking that they exist,
 * deleting, copying and moving them, mapping paths to and from media-store image rows, naming
 * cached thumbnails and making temp copies. A path resolves to a media-store row through AccessDB,
 * which reads the first row from getSamePathList and builds an external-content Uri from its id.
 * StringToUri, item_delete and item_entry all build on that lookup. Thumbnail names flow from
 * makeThumbUri through makeThumbFileName to createThumbnailFilename, and searchThumbFile checks
 * the resulting file's timestamp. Most failures are logged through Mes and returned as false, 0,
 * null or Uri.EMPTY rather than thrown.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * ファイルの操作を行う
 */
public class HandlingFile {

    /**
     * カラムインデックス
     */
    public static final int ID = 0;
    /**
     * These indexes serve two purposes: they index the array from FileUtil.get_projection(), and
     * they index the columns of cursors from getSamePathList. That method selects projection
     * entries in this same 0 to 4 order, so a cursor column index always equals the projection
     * index of that column.
     */
    public static final int DATA = 1;
    public static final int DATE_ADDED = 2;
    public static final int DATE_MODIFIED = 3;
    public static final int DISPLAY_NAME = 4;


    /**
     *
     * 指定したファイルが存在するか確かめる
     *
     * @param resolver
     *            ContentResolver
     * @param uri
     *            ファイルのURLが格納されたUri
     *
     * @return true:ファイルが存在する場合, false:ファイルが存在しない場合または引数が間違っている場合
     *
     */
    public static boolean existFile(ContentResolver resolver, Uri uri) {
        // uri is compared with Uri.EMPTY by reference, so only that shared instance is rejected
        // here; any other Uri goes on to the open attempt.
        if (resolver == null || uri == Uri.EMPTY || uri == null) {
            return false;
        }

        try {
            // Existence means the resolver can open a stream. A present but unreadable file, or a
            // null stream whose close throws, is caught and reported as false.
            InputStream is = resolver.openInputStream(uri);
            is.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     *
     * 指定したファイルを削除する
     *
     * @param uri
     *            ファイルのURLが格納されたUri
     * @param resolver
     *            ContentResolver
     *
     * @return 削除したファイルの数
     *
     * @exception Exception
     *
     */
    public static int delFile(Uri uri, ContentResolver resolver) throws Exception {

        // The single Uri is wrapped so that delFiles does the work. A null uri becomes a
        // one-element list holding null, which delFiles answers with 0.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);

        return delFiles(uris, resolver);
    }

    /**
     *
     * 指定したファイルを削除する
     *
     * @param uris
     *            ファイルのURLが格納されたリスト
     * @param resolver
     *            ContentResolver
     *
     * @return 削除したファイルの数
     *
     * @exception Exception
     *
     */
    public static int delFiles(ArrayList<Uri> uris, ContentResolver resolver) throws Exception {

        // A null list returns -1, which sets it apart from a count of 0 deleted files.
        if (uris == null) {
            return -1;
        }
        // Only a list of exactly one null entry returns 0 here. In longer lists, null entries are
        // skipped one by one in the loop below.
        if (uris.size() == 1 && uris.get(0) == null) {
            return 0;
        }

        int cnt = 0;
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            if (uri == null) {
                continue;
            }
            // A Uri without a scheme is skipped and not counted.
            String scheme = uri.getScheme();
            if (scheme == null) {
                continue;
            }
            // A content Uri is deleted through the resolver only after existFile shows that it
            // opens. It counts once if delete reports at least one row. With a null resolver,
            // content Uris are skipped.
            if ("content".equals(scheme)) {
                if (resolver != null && existFile(resolver, uri)) {
                    if (resolver.delete(uri, null, null) > 0) {
                        cnt++;
                    }
                }
            } else {
                File file = new File(uri.getPath());
                if (file.exists() && file.delete()) {
                    cnt++;
                }
            }
        }

        return cnt;
    }

    /**
     *
     * TEMPディレクトリのファイルのみ削除する
     *
     * @param uris
     *            ファイルのURLが格納されたリスト
     * @param resolver
     *            ContentResolver
     *
     */
    public static void delFilesForTemp(ArrayList<Uri> uris, ContentResolver resolver) {

        if (uris == null) {
            return;
        }

        try {
            ArrayList<Uri> list = new ArrayList<Uri>();
            list.clear();

            for (int i = 0; i < uris.size(); i++) {
                if (uris.get(i).toString().startsWith("file://" + FileDefine.TEMP_PATH_DIR)) {
                    list.add(uris.get(i));
                }
            }
            if (list.size() > 0) {
                // The count from delFiles is dropped. Failures show up only as a log line through
                // the catch.
                delFiles(list, resolver);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }

    }

    /**
     *
     * Stringで指定されたパスのファイルのURLをUri形式に変換する
     *
     * @param resolver
     *            ContentResolver
     * @param path
     *            パスを表す文字列
     *
     * @return UriまたはEmpty
     *
     */
    public static Uri StringToUri(ContentResolver resolver, String path) {

        // Paths whose extension has no MIME in FileUtil are rejected before any query. path must
        // be non-null, since getExtension reads it directly.
        if (getMime(path) == null) {
            return Uri.EMPTY;
        }

        Uri uri = null;
        try {
            // AccessDB returns Uri.EMPTY when no media-store row has this exact data path. If
            // IllegalAccessException is thrown, uri stays null.
            uri = AccessDB(resolver, path);
        } catch (IllegalAccessException ex) {
            // 処理を行わない
        }

        // The method falls back to a plain file Uri only when the lookup returned Uri.EMPTY. A
        // null left by the exception branch is returned as null.
        if (uri == Uri.EMPTY) {
            try {
                return Uri.fromFile(new File(path));
            } catch (Exception e) {
                Mes.e(e.toString());
                return Uri.EMPTY;
            }
        }

        return uri;
    }

    /**
     *
     * DBから指定されたファイルのデータを削除する
     *
     * @param resolver
     *            ContentResolver
     * @param path
     *            パスを表す文字列
     *
     * @return true:削除完了, false:削除未完了またはDBにないファイルデータ
     *
     */
    public static boolean item_delete(ContentResolver resolver, String path) {

        if (path == null || resolver == null) {
            return false;
        }
        Uri uri = null;
        try {
            uri = AccessDB(resolver, path);
        } catch (IllegalAccessException ex) {
            // 処理を行わない
        }
        // A path unknown to the media store returns false without touching the file on disk.
        if (uri == null || uri == Uri.EMPTY) {
            return false;
        }

        int num = 0;
        try {
            // Removes the media-store row addressed by the id Uri. Success means the resolver
            // reported at least one row deleted; any exception gives false.
            num = resolver.delete(uri, "", new String[] {
            });
        } catch (Exception e) {
            return false;
        }

        return (num > 0);
    }

    /**
     *
     * DBに指定したファイルのデータを挿入する
     *
     * @param resolver
     *            ContentResolver
     * @param dir
     *            ディレクトリ名
     * @param name
     *            ファイル名
     *
     * @return UriまたはEmpty
     *
     * @exception IllegalAccessException
     *
     */
    public static Uri item_entry(ContentResolver resolver, String dir, String name) throws IllegalAccessException {

        if (resolver == null || dir == null || name == null) {
            return Uri.EMPTY;
        }


        // The MIME comes from the name's extension, so a name like "notes" with no known type is
        // never registered.
        String mime = getMime(name);
        if (mime == null) {
            return Uri.EMPTY;
        }

        // For example, dir "/d/Pictures" and name "a.jpg" give "/d/Pictures/a.jpg", which is both
        // the lookup key and the stored data path.
        String fullpath = dir + "/" + name;


        // If a row with this data path already exists, its Uri is returned, so repeated calls do
        // not insert duplicates. An IllegalAccessException from the lookup propagates to the
        // caller.
        Uri uri = AccessDB(resolver, fullpath);
        if (uri != Uri.EMPTY) {
            return uri;
        }

        String[] projection = FileUtil.get_projection();

        // projection[5]:タイトル, projection[6]:MIMEタイプ
        ContentValues contentValues = new ContentValues(6);
        contentValues.put(projection[5], name);
        contentValues.put(projection[DISPLAY_NAME], name);
        contentValues.put(projection[6], mime);
        contentValues.put(projection[DATA], fullpath);

        // Media-store date columns hold seconds, so the millisecond clock is divided by 1000:
        // 1700000000123 ms becomes 1700000000.
        long date = System.currentTimeMillis() / 1000;
        contentValues.put(projection[DATE_ADDED], date);

        long lastmodified;
        try {
            File file = new File(fullpath);
            // File.lastModified returns 0 for a missing file instead of throwing, so a file not
            // yet written is stored with DATE_MODIFIED 0. The catch covers only thrown errors such
            // as a security exception.
            lastmodified = file.lastModified();
            lastmodified = lastmodified / 1000;
            contentValues.put(projection[DATE_MODIFIED], lastmodified);
        } catch (Exception e) {
            contentValues.put(projection[DATE_MODIFIED], date);
        }

        try {
            // The row goes into the external images table, and the Uri returned by insert is
            // passed back unchanged.
            uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, contentValues);

        } catch (Exception e) {
            Mes.e(e.toString());
            return Uri.EMPTY;
        }

        return uri;
    }

    /**
     *
     * 指定したパス名からDBにアクセスする
     *
     * @param resolver
     *            ContentResolver
     * @param path
     *            パスを表す文字列
     *
     * @return UriまたはEmpty
     *
     * @exception IllegalAccessException
     *
     */
    private static Uri AccessDB(ContentResolver resolver, String path) throws IllegalAccessException {
        if (resolver == null || path == null) {
            return Uri.EMPTY;
        }

        // An empty path is rejected before any query, since no row is looked up by an empty data
        // value.
        if (path.equals("")) {
            return Uri.EMPTY;
        }

        Cursor cursor = getSamePathList(resolver, path);
        if (cursor == null) {
            return Uri.EMPTY;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return Uri.EMPTY;
        }

        // This relies on getSamePathList having already moved to the first row. Rows are sorted by
        // id, so if several rows share the path, the smallest id wins. A null or non-numeric id
        // leaves longid null and yields Uri.EMPTY.
        String strid = "";
        Long longid = null;
        if (cursor.isNull(ID)) {
            strid = "";
        } else {
            strid = cursor.getString(ID);
        }
        try {
            longid = Long.parseLong(strid);
        } catch (NumberFormatException e) {
            Mes.e(e.toString());
        }

        // The cursor is closed before the Uri is built, so callers never hold it.
        cursor.close();

        if (longid != null) {
            // For example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, longid.longValue());
        }

        return Uri.EMPTY;
    }

    /**
     *
     * DBに保存されたファイル情報一覧からパス情報が入ったカラムのみを取り出す
     *
     * @param resolver
     *            ContentResolver
     * @param path
     *            パスを表す文字列
     *
     * @return Cursorまたはnull
     *
     * @exception IllegalAccessException
     *
     */
    private static Cursor getSamePathList(ContentResolver resolver, String path) throws IllegalAccessException {
        if (resolver == null) {
            return null;
        }

        String[] projection = FileUtil.get_projection();
        // The column order must match the ID..DISPLAY_NAME constants, because AccessDB reads the
        // cursor by those indexes.
        String[] columns = {projection[ID], projection[DATA],
                projection[DATE_ADDED], projection[DATE_MODIFIED],
                projection[DISPLAY_NAME]};

        String query = null;
        String[] queryArgs = null;
        // A null path leaves selection and arguments null, which queries every row instead of one
        // path.
        if (path != null) {
            query = projection[DATA] + " = ?";
            queryArgs = new String[] {path};
        }

        Cursor cursor = null;

        // The query runs only when HandlingDir reports external storage readable; otherwise the
        // result is null, as if nothing matched.
        if (HandlingDir.getAvailableExternalStorageRead()) {
            try {
                cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, columns, query, queryArgs,
                        projection[ID]);
            } catch (Exception e) {
                Mes.e(e.toString());
            }
        } else {
            cursor = null;
        }

        if (cursor == null) {
            return null;
        }

        // The cursor is placed on its first row so callers can read it at once. An empty cursor is
        // closed and reported as null, so a non-null return always has at least one row.
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     *
     * 指定したパスのファイルに対応したサムネイルを検索する
     *
     * @param baseID
     *            ファイルのIDまたはパスを表す文字列(パス文字列の場合は".xxx:"というようにIDと判断しにくいようにしている)
     * @param baseLastModify
     *            「ファイルの最終変更日 + 1秒」
     *
     * @return 「サムネイルが見つかった場合のUri」または「null」
     *
     */
    public static Uri searchThumbFile(String baseID, long baseLastModify) {
        // The thumbnail Uri is derived purely from baseID and baseLastModify, so a change in the
        // source's time gives a different file name.
        Uri thumbUri = makeThumbUri(baseID, baseLastModify);
        if (thumbUri == null) {
            return null;
        }
        File file = new File(thumbUri.getPath());

        if (file != null && file.exists()) {

            // A thumbnail is current only when its modification time is at least baseLastModify.
            // With base 5000, a thumbnail at 6000 returns its Uri; one at 4000 returns null so the
            // caller rebuilds it.
            if (baseLastModify <= file.lastModified()) {
                /*
                 * サムネイルがファイルよりも新しい場合は範囲内なので書き出し済み
                 */
                return thumbUri;
            } else {
                /*
                 * ファイルの方がサムネイルより新しい場合はサムネイルを作り直し
                 */
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     *
     * 指定したパスに対応するサムネイル画像のファイル名を生成する
     *
     * @param baseID
     *            ファイルのIDまたはパスを表す文字列(パス文字列の場合は".xxx:"というようにIDと判断しにくいようにしている)
     * @param baseLastModify
     *            「ファイルの最終変更日 + 1秒」
     *
     * @return ファイル名
     *
     */
    public static String makeThumbFileName(String baseID, long baseLastModify) {

        if (baseID == null) {
            Mes.e("");
            return null;
        }

        String file = createThumbnailFilename(baseID, baseLastModify);

        if (file == null) {
            Mes.e("");
            return null;
        }

        String dest = FileDefine.THUMB_DIR + "/" + file;
        // The full path under FileDefine.THUMB_DIR must be shorter than 255 characters, or null is
        // returned. Only the bare file name goes back to the caller.
        if (dest.length() >= 255) {
            return null;
        }

        return file;
    }

    /**
     *
     * 指定したパスのサムネイルファイルのUriを生成する
     *
     * @param baseID
     *            ファイルのIDまたはパスを表す文字列(パス文字列の場合は".xxx:"というようにIDと判断しやすいようにしている)
     * @param baseLastModify
     *            「ファイルの最終変更日」
     *
     * @return Uri及び生成に失敗した場合はnull
     *
     */
    public static Uri makeThumbUri(String baseID, long baseLastModify) {

        String file = makeThumbFileName(baseID, baseLastModify);

        if (file == null) {
            Mes.e("");
            return null;
        }

        // The name is joined to FileDefine.THUMB_DIR, and the Uri uses the file scheme.
        File thumbFile = new File(FileDefine.THUMB_DIR + "/" + file);
        return Uri.fromFile(thumbFile);
    }

    /**
     *
     * 指定したパスのファイルに対応したサムネイル画像のファイル名を生成する
     *
     * @param baseID
     *            ファイルのIDまたはパスを表す文字列(パス文字列の場合は".xxx:"というようにIDと判断しやすいようにしている)
     * @param baseLastModify
     *            「ファイルの最終変更日 + 1秒」
     *
     * @return ファイル名(画像ファイルの拡張子の種類に応じて変化)及び生成に失敗した場合はnull
     *
     */
    private static String createThumbnailFilename(String baseID, long baseLastModify) {
        final String dot = ".";
        // getDisplayName cuts at the first dot and returns null when baseID starts with a dot,
        // which makes the whole name null.
        final String name = getDisplayName(baseID);
        if (name == null) {
            return null;
        }

        // For example, "photo.bmp" with 1000 gives "photo_1000", and the .bmp branch turns it into
        // "thumb_photo_1000.png".
        final String filename = name + "_" + String.valueOf(baseLastModify);

        // The name is cut at the first dot, but getExtension uses the last: "a.b.png" gives name
        // "a" and extension ".png". With no extension, null concatenates to ".null". The match is
        // case-sensitive, so ".PNG" also falls to the jpg default.
        final String extension = dot + getExtension(baseID);
        switch (extension) {
            case ".bmp":
            case ".png":
                return String.format("thumb_%s.png", filename);
            case ".jpe":
            case ".jpeg":
            case ".jpg":
            case ".gif":
            default:
                return String.format("thumb_%s.jpg", filename);
        }
    }

    /**
     * 指定したパスのサムネイルファイルの一部を生成する
     *
     * @param base
     *            ファイルのIDまたはパスを表す文字列(パス文字列の場合は".xxx:"というようにIDと判断しやすいようにしている)
     *
     * @return IDならばbaseそのもの/パスならばbase内のファイル名部分
     *
     */
    private static String getDisplayName(String base) {

        try {

            int pos = base.indexOf(".");

            // An id with no dot, such as "123", is returned whole.
            if (pos < 0) {
                return base;
            } else if (pos == 0) {
                return null;
            }

            // For example, "photo.jpg" gives "photo". A null base throws inside the try and comes
            // back as null.
            return base.substring(0, pos);
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }

    }

    /**
     * 指定したUriからファイル名を取得する
     *
     * @param resolver ContentResolver
     * @param uri ファイルを表すUri
     *
     * @return ファイル名
     */
    public static String getFileName(ContentResolver resolver, Uri uri) {
        String name = "";

        if (resolver == null || uri == null) {
            Mes.e("");
            return "";

        } else if (uri == Uri.EMPTY) {
            Mes.e("");
            return "";
        }

        // A file Uri gives its last path segment directly. Only content Uris are queried, and any
        // other scheme returns "".
        String tempUri = uri.getScheme();
        if (tempUri != null) {
            if (tempUri.equals("file")) {
                return uri.getLastPathSegment();

            } else if (tempUri.equals("content")) {
                // The query reads all columns and prefers DISPLAY_NAME. When that column is
                // absent, the name is taken as the last segment of the DATA path, which can be
                // null if that path is empty.
                Cursor cursor = resolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(Media.DISPLAY_NAME);
                            if (index < 0) {
                                index = cursor.getColumnIndex(Media.DATA);
                                if (index >= 0) {
                                    name = getFileName(cursor.getString(index));
                                }
                            } else {
                                name = cursor.getString(index);
                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }


        return name;
    }


    /**
     * 指定したUriのファイルの最終更新日時を取得する
     *
     * @param resolver ContentResolver
     * @param uri ファイルを表すUri
     *
     * @return 最終更新日時（相対時間(ミリ秒)で換算）
     */
    public static long getFileLastModify(ContentResolver resolver, Uri uri) {
        long lastModify = 0;

        if (resolver == null || uri == null) {
            Mes.e("");
            return 0;

        } else if (uri == Uri.EMPTY) {
            Mes.e("");
            return 0;
        }

        String tempUri = uri.getScheme();
        if (tempUri != null) {
            if (tempUri.equals("file")) {
                // A file Uri gives milliseconds from File.lastModified, which is 0 for a missing
                // file.
                return new File(uri.getPath()).lastModified();

            } else if (tempUri.equals("content")) {
                Cursor cursor = resolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(Media.DATE_MODIFIED);
                            if (index >= 0) {
                                // The media store's DATE_MODIFIED is in seconds, so it is scaled
                                // to milliseconds in long arithmetic: 1700000000 becomes
                                // 1700000000000. A missing column or row leaves 0.
                                lastModify = cursor.getLong(index) * 1000L;
                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return lastModify;
    }

    /**
     * 指定したパスからファイル名を取得する。
     *
     * @param path
     *            ファイルパス
     * @return ファイル名
     */
    private static String getFileName(String path) {
        if (path == null || "".equals(path)) {
            return null;
        }

        try {
            // For example, "/a/b/c.jpg" gives "c.jpg", and a path ending in "/" gives "".
            int pos = path.lastIndexOf("/");

            if (pos < 0) {
                return path;
            }

            return path.substring(pos + 1);
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }
    }

    /**
     * 指定したパスの拡張子を取得する
     *
     * @param path
     *            パスを表す文字列
     *
     * @return 拡張子または変換経路がnull
     *
     */
    public static String getExtension(String path) {

        int pos0 = path.lastIndexOf("/");
        int pos = path.lastIndexOf(".");

        // Null is returned when the last dot comes before the last slash ("/d.x/file"), sits at
        // index 0 (".png"), or ends the path ("a."), or when the path ends with "/". "/d/a.PNG"
        // gives "PNG" with its case kept. path must be non-null.
        if (pos < pos0 || pos < 1 || pos == path.length() - 1 || pos0 == path.length() - 1) {
            return null;
        }

        return path.substring(pos + 1);
    }

    /**
     * 指定したパスのベースファイル名を生成する
     *
     * @param mimeType
     *            サポートするMIME
     *
     * @return 「日時」 もしくは、異常時にnull
     *
     */
    public static String makeBaseName(String mimeType) {

        if (mimeType == null) {
            return null;
        }

        String dir;

        // The pattern needs "image/" followed by at least one character. Only image types and
        // application/pdf get a name; any other type returns null.
        if (mimeType.matches("image/..*")) {
            dir = FileDefine.SCANNED_IMG_DIR;
        } else if (mimeType.equals("application/pdf")) {
            dir = FileDefine.SCANNED_PDF_DIR;
        } else {
            return null;
        }

        long currentTime = System.currentTimeMillis();
        // The name is the local time as yyyyMMdd-HHmmss, 15 characters, so two calls within the
        // same second return the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        return sdf.format(new Date(currentTime));

    }

    /**
     * 指定したパスにファイルを移動する
     *
     * @param inUri
     *            ローカルのURIパス
     * @param outUri
     *            目的のURIパス
     * @return 移動に成功したかどうか
     */
    public static boolean move(Uri inUri, Uri outUri) throws Exception {
        try {
			// Only the path parts of the Uris are used, so both must stand for local file paths.
			File fromfile = new File(inUri.getPath());
			File tofile = new File(outUri.getPath());

			// An existing target is deleted first. If that delete fails, false is returned before
			// any rename.
			if (tofile.exists()) {
				// 移動先ファイルが既に存在していたら削除
				if (tofile.delete() == false)
					return false;
			}

			// renameTo returns false when the move cannot be done in place, for example across
			// mount points, and the source then stays where it was.
			return fromfile.renameTo(tofile);
		} catch (Exception e) {
			Mes.e(e.toString());
			return false;
		}
    }

    /**
     *
     * 指定したパスのMIMETYPEを取得する
     *
     * @param path
     *            パスを表す文字列
     *
     * @return 候補が無い場合は「null」、候補がある場合は「MIME」
     *
     */
    private static String getMime(String path) {
        String extension = getExtension(path);

        if (extension == null) {
            return null;
        }
        // A dot is added and the extension lowercased before the FileUtil lookup, so "A.JPG" is
        // looked up as ".jpg".
        extension = "." + extension;
        extension = extension.toLowerCase(Locale.getDefault());
        final String mime = FileUtil.getMime(extension);

        return mime;
    }

    /**
     *
     * 指定した Uri の MIME を取得する
     *
     * @param resolver ContentResolver
     * @param uri MIME 取得対象の Uri
     *
     * @return MIME
     * @return 異常時にnull
     */
    public static String getMime(ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            return null;
        }

        if (uri == Uri.EMPTY) {
            return null;
        }

        final String tempUri = uri.getScheme();
        if (tempUri == null) {
            return null;
        }
        // File Uris use the extension table; every other scheme asks the resolver's getType.
        if (tempUri.equals("file")) {
            return getMime(uri.getPath());
        } else {
            return resolver.getType(uri);
        }
    }

    /**
     *
     * 指定されたUriのファイルを変換可能なフォーマットにコピーする
     *
     * @param resolver ContentResolver
     * @param orig 変換対象のOriginUri
     * @param mimeType サポートするMIME
     *
     * @return 変換に成功した場合は「コピーしたファイルのUri」、失敗した場合はEmpty
     *
     */
    public static Uri makeTempFile(ContentResolver resolver, Uri orig, String mimeType) {

        Uri dest = Uri.EMPTY;
        if (orig == null || resolver == null) {
            Mes.e("");
            return dest;
        }

        // The extension is taken from the display name, so a content Uri named "a.JPG" gives
        // ".JPG", and a name without an extension gives ".".
        final String filename = getFileName(resolver, orig);
        String extension = getExtension(filename);
        extension = "." + (extension == null ? "" : extension);
        int mode = FileUtil.getFormatByExtension(extension);

        // A negative format means FileUtil does not know the extension. The suffix then comes from
        // mimeType instead, and if none is found, Uri.EMPTY is returned.
        if (mode < 0) {
            extension = FileUtil.getExtension(mimeType);
            if (extension == null) {
                mimeType.matches("image/..*");
                return dest;
            }
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            // A true result means the original can be read in place, so orig itself is returned
            // and no copy is made.
            if (shouldMakeTempFile(orig)) {
                return orig;
            }

            is = resolver.openInputStream(orig);

            if (is == null) {
                Mes.e("");
                throw new Exception();
            } else {

                // The file is named "temp_" plus the current milliseconds plus the extension,
                // inside FileDefine.TEMP_PATH_DIR, which is the prefix delFilesForTemp deletes.
                final String temp = String.format("temp_%s", System.currentTimeMillis());
                final File tempFile = new File(FileDefine.TEMP_PATH_DIR + "/" + temp + extension);
                os = new FileOutputStream(tempFile);

                final byte[] buf = new byte[4096];
                int length;
                while (-1 != (length = is.read(buf))) {
                    os.write(buf, 0, length);
                }

                // dest is set only after the whole stream has been copied, so any thrown failure
                // returns Uri.EMPTY.
                dest = Uri.fromFile(tempFile);
            }
        } catch (FileNotFoundException e) {
            Mes.e(e.toString());
        } catch (Exception e) {
            Mes.e(e.toString());
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError during the copy is logged, a collection is requested, and
            // Uri.EMPTY is returned.
            Mes.e(e.toString());
            System.gc();
        } finally {
            // The two streams are closed in separate try blocks, so a failure closing the input
            // does not stop the output from closing.
            try {
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                Mes.e(e.toString());
            }

            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }

        return dest;
    }

    /**
     * 指定したファイルをTempファイルに変換せずにそのまま使用できるかを返す
     *
     * @param orig 対象ファイルのUri
     *
     * @return true:そのまま使用できる　false:Tempファイルを作成する
     */
    private static boolean shouldMakeTempFile(Uri orig) {
        if (orig == null) return false;

        String path = orig.getPath();
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Whenever MobileDeviceUtil.isOverAndroid10() is true, the result is false, so
        // makeTempFile always copies.
        if (MobileDeviceUtil.isOverAndroid10()) {
            return false;
        }

        // A path counts only if it contains the external storage root or begins with the string
        // form of EXTERNAL_CONTENT_URI. It is then usable only when File.canRead succeeds.
        if (path.contains(externalStoragePath) || path.startsWith(Media.EXTERNAL_CONTENT_URI.toString())) {
            try {
                File file = new File(path);
                if (!file.canRead()) {
                    return false;
                }
                else {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * 指定したイベントのCipherInputStreamを取得する
     *
     * @param is
     *            入力元を表すInputStream
     * @param key
     *            暗号化鍵
     *
     * @return CipherInputStream または Cipherの取得に失敗した時は null。
     */
    public static CipherInputStream getCipherInputStream(InputStream is, String key) {
        CipherInputStream cis = null;
        Cipher cipher = null;
        boolean error = false;
        try {
            // Any Throwable while getting or initialising the decrypting cipher sets error, and
            // null is returned instead of a stream.
            cipher = Cipher.getInstance("ARC4");
            SecretKeySpec sk = new SecretKeySpec(Util.getBytes(key), "RC4");
            cipher.init(Cipher.DECRYPT_MODE, sk);
        } catch (Throwable t) {
            error = true;
        }

        if (error == false) {
            InputStream temp = is;
            // The input is wrapped in a BufferedInputStream unless it already is one. Closing the
            // returned CipherInputStream also closes the stream beneath it.
            if (!(is instanceof BufferedInputStream)) {
                temp = new BufferedInputStream(is);
            }
            cis = new CipherInputStream(temp, cipher);
        }

        return cis;
    }

    /**
     *
     * 指定されたパスのJPEG形式のファイルに書き込む
     *
     * @param resolver ContentResolver
     * @param src 変換元のBitmap
     * @param dest 書き込むファイルを表すUri
     *
     * @return 成功=true/エラー=false
     *
     */
    public static boolean writeAsJpegFile(ContentResolver resolver, Bitmap src, Uri dest)
            throws IllegalArgumentException {
        if (resolver == null || src == null || dest == null) {
            // Missing arguments throw rather than return false; only failures during writing give
            // false.
            throw (new IllegalArgumentException(""));
        }

        boolean result = false;
        OutputStream fos = null;
        try {
            fos = resolver.openOutputStream(dest);
            // A recycled bitmap gives false without writing. Otherwise it is compressed as JPEG at
            // quality 100 straight into the resolver's stream.
            if (!src.isRecycled() && src.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                result = true;
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            result = false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }

        return result;
    }

    /**
     *
     * 指定されたPathのファイルをコピーする
     *
     * @param resolver ContentResolver
     * @param inUri コピーするファイルのpath
     * @param outUri コピーしたファイルのpath
     *
     * @return true:コピー完了 false:コピー未完了
     *
     */
    public static boolean copyFile(ContentResolver resolver, Uri inUri, Uri outUri) {

        InputStream cis = null;
        OutputStream cos = null;

        try {
            // The input is opened before the output, so if opening the output fails, the finally
            // block still closes the input.
            cis = resolver.openInputStream(inUri);
            cos = resolver.openOutputStream(outUri);

            final byte[] buf = new byte[8192];
            int length;
            // Data is copied in 8192-byte chunks until read returns -1. Any exception, including
            // one from a null resolver or stream, gives false.
            while ((length = cis.read(buf)) != -1) {
                cos.write(buf, 0, length);
            }

            return true;
        } catch (Exception e) {
            Mes.e(e.toString());
            return false;
        } finally {
            try {
                if (cis != null) cis.close();
            } catch (IOException e) {
                Mes.e(e.toString());
            }

            try {
                if (cos != null) cos.close();
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     *
     * 指定されたPathのStreamにファイルをコピーする
     *
     * @param resolver ContentResolver
     * @param cis コピーするInputStream
     * @param outUri コピーするOutputStream
     *
     * @return true:コピー完了 false:コピー未完了
     *
     */
    public static boolean copyFile(ContentResolver resolver, InputStream cis, Uri outUri) throws Exception {

        OutputStream cos = null;

        try {
            // The caller keeps ownership of cis; only the output stream opened here is closed.
            cos = resolver.openOutputStream(outUri);

            final byte[] buf = new byte[8192];
            int length;
            while ((length = cis.read(buf)) != -1) {
                cos.write(buf, 0, length);
            }

            return true;
        } catch (Exception e) {
            // Unlike the Uri overload, a failure is logged and then rethrown instead of turned
            // into false.
            Mes.e(e.toString());
            throw e;
        } finally {
            try {
                if (cos != null) cos.close();
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     *
     * 指定されたPathのファイルを移動する
     *
     * @param resolver ContentResolver
     * @param inUri 移動するファイルのUri
     * @param outUri 移動したファイルのUri
     *
     * @return true:完了 false:未完了
     *
     */
    public static boolean moveFile(ContentResolver resolver, Uri inUri, Uri outUri) {
        boolean copyResult = true;
        ParcelFileDescriptor iFdesc = null;
        ParcelFileDescriptor oFdesc = null;
        FileInputStream cis = null;
        FileOutputStream cos = null;
        try {
            // The source is opened for reading and the target for writing. A null descriptor for
            // either gives false.
            iFdesc = resolver.openFileDescriptor(inUri, "r");
            if (iFdesc != null) {
                cis = new FileInputStream(iFdesc.getFileDescriptor());
                oFdesc = resolver.openFileDescriptor(outUri, "w");
                if (oFdesc != null) {
                    cos = new FileOutputStream(oFdesc.getFileDescriptor());
                    final byte[] buf = new byte[4096];
                    int length;
                    while ((length = cis.read(buf)) != -1) {
                        cos.write(buf, 0, length);
                    }

                    // After the copy, the source is deleted through inUri's path as a local File.
                    // The result of the delete is ignored, so true is returned even when the
                    // source remains.
                    final File file = new File(inUri.getPath());
                    file.delete();
                } else {
                    copyResult = false;
                }
            } else {
                copyResult = false;
            }
        } catch (Exception e) {
            // Any exception during opening or copying gives false, and the finally block still
            // closes every descriptor and stream that was opened.
            copyResult = false;
        } finally {

            if (iFdesc != null) {
                try {
                    iFdesc.close();
                } catch (IOException e) {
                }
            }

            if (oFdesc != null) {
                try {
                    oFdesc.close();
                } catch (IOException e) {
                }
            }

            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e) {
                }
            }

            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                }
            }
        }

        return copyResult;
    }
}
