/*
 * Builds a sorted, filtered list of image or PDF files and exposes it by index to callers. On
 * Android 10 and later make() reads image rows from MediaStore through the ContentResolver; on
 * older releases it walks the configured root path and optional old root path on disk, recursing
 * into subdirectories. Both paths filter by the modification-time window and by FileUtil's format
 * checks, then sort by time and name, and the disk path also drops legacy-storage copies and
 * repeated paths. Setters configure the instance before make(); make() and the getters share the
 * infoFile list under the instance lock, while cancel() sets a volatile flag that the running scan
 * polls.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 *
 * 画像/PDFリスト解析
 */
public class FileList {

    /**
     * List type values compared with mListType in make(); make_OtherOrgPathList switches on the
     * same values as the literals 0 and 1.
     */
    public static final int   FILE_TYEP_IMG = 0;                // ファイルタイプ : 画像
    public static final int   FILE_TYEP_DOC = 1;                // ファイルタイプ : PDF
    public static final int   FILE_TYEP_UNKNOWN = -1;           // ファイルタイプ : 不明なタイプ

    /**
     * Status values returned by make(). They are static but not final, so they are not
     * compile-time constants and cannot serve as switch case labels.
     */
    public static int OK           =  0;                      // 解析成功
    public static int ERROR_PARAM  = -1;                      // パラメータエラー
    public static int ERROR_MAKE_DIR  = -2;                   // ディレクトリ作成失敗
    public static int CANCEL       = -3;                      // キャンセル


    /**
     * Together with mMaxTime this is an inclusive window in epoch milliseconds: an entry is kept
     * only when mMinTime <= lastModified <= mMaxTime, and the defaults let every non-negative time
     * through.
     */
    private long  mMinTime = 0;                     // 最小更新時間
    private long  mMaxTime = Long.MAX_VALUE;        // 最大更新時間
    /**
     * Root paths are used only before Android 10; their setters throw on Android 10 and later, so
     * there they stay null.
     */
    private String mRootPath = null;                // 現在の登録のパス
    private String mRootPathOld = null;             // 旧仕様のパス
    /**
     * Stays -1 until setListType(). With -1 the Android 10+ branch returns ERROR_PARAM, and the
     * disk branch reaches the default case of make_OtherOrgPathList for the first in-range file of
     * each directory, which throws and is logged, so no entry is ever added.
     */
    private int mListType = -1;                     // ファイルリストタイプ
    /**
     * Required by make() on every Android version: on older releases it is still passed to
     * ThumbnailType for each file.
     */
    private ContentResolver mCr = null;             // ContentResolver
    private Set<String> mHistoryPath = null;        // 捜査済みのパス

    /**
     * Volatile because cancel() is not synchronized and writes it while make() runs under the
     * instance lock. The scans reset it to false when they return CANCEL, so a cancel() issued
     * while no scan is running stays set and can cancel the next make().
     */
    private volatile boolean flg_cancel;            // キャンセルフラグ

    // 解析結果
    private ArrayList<InfoFile> infoFile = new ArrayList<InfoFile>();

    //--------------------------------------------
    // 構造体
    //--------------------------------------------
    private static class InfoFile {
        /**
         * Filled only for entries built from the file system; MediaStore entries leave it null,
         * and only the disk-based make() reads it for the legacy and duplicate checks.
         */
        String mFullPath;           // 画像のフルパス（取得できるときのみ）
        public String mFileName;    // ファイル名
        /**
         * Always 0 for MediaStore entries; disk entries take the value from
         * ThumbnailType.getThumbnailScaleType.
         */
        public int mThumbType;      // サムネスケールタイプ
        /**
         * Every entry starts unselected; only setIsSelect changes it.
         */
        public boolean mIsSelect;   // 選択済(true) / 未選択(false)
        public Uri mUri;            // Uri
        /**
         * Epoch milliseconds for both sources; MediaStore seconds are converted before being
         * stored.
         */
        public long mLastModified;  // Date.getTime()
        public String mMime;        // Mime
    }

    //==========================================================
    // public 関数
    //==========================================================
    /**
     * リスト内のファイルの情報を解析する
     * @return ステータス
     */
    public synchronized int make() throws Exception {
        // Same as make(false).
        return make(false);
    }

    /**
     * Returns OK, CANCEL or ERROR_PARAM from the branch chosen by Android version. The whole call
     * holds the instance lock, so the getters and setIsSelect wait until the list is rebuilt;
     * cancel() does not wait.
     */
    public synchronized int make(boolean isDngPrint) throws Exception {
        int ret = ERROR_PARAM;

        // 初期チェック
        if(this.mCr == null) return ret;

        // FileList 解析
        if (MobileDeviceUtil.isOverAndroid10()) {
            // On Android 10 and later only the image type is supported, through MediaStore; any
            // other list type, including the unset -1, returns ERROR_PARAM without touching the
            // previous list.
            if (this.mListType == FILE_TYEP_IMG){
                ret= makeForImage(this.mCr, isDngPrint);
            }
            else{
                // DOC は未対応
                return ret;
            }
        } else {
            // Before Android 10 a root path is required: null or "" returns ERROR_PARAM and leaves
            // the previous list as it was.
            if (this.mRootPath == null) {
                return ERROR_PARAM;
            }
            else if (this.mRootPath.equals("")){
                return ERROR_PARAM;
            }
            // 解析
            ret = make(this.mRootPath, this.mRootPathOld, this.mListType, isDngPrint);
        }

        return ret;
    }

    /**
     * 各プロパティのセット
     * DB
     * (get,set)=
     * list , isSelect, lastModified
     */
    //---------------------------------------------
    // アクセサ
    //---------------------------------------------
    /**
     * ファイルリスト取得
     * @return ファイルリスト
     */
    public synchronized ArrayList<Uri> getUriList() {
        // Builds a new list of each entry's Uri in the current sorted order, so changes to the
        // returned list do not affect this object; the catch returns null instead of a partial
        // list.
        try {
            ArrayList<Uri> uriList = new ArrayList<>();
            for(InfoFile uri :infoFile ) {
                uriList.add(uri.mUri);
            }
            return uriList;
        } catch(Exception ignored) {}

        return null;
    }

    /**
     * ファイルリスト個数取得
     * @return ファイルリスト個数取得
     */
    public synchronized int getTotal() {
        // Number of entries from the last make(), including one that was cancelled or failed
        // part-way.
        try { return infoFile.size(); } catch(Exception ignored) {}
        return 0;
    }

    /**
     * ファイル名取得
     * @param index  データ番号
     * @return ファイル名
     */
    public synchronized String getFileName(int index)  {
        // An index outside 0..size-1, negative included, makes get() throw, which is swallowed, so
        // null is returned.
        String strReturn = null;
        try { strReturn = infoFile.get(index).mFileName; } catch(Exception ignored) {}
        return strReturn;
    }

    /**
     * Uri取得
     * @param index  データ番号
     * @return Uri
     */
    public synchronized Uri getUri(int index) {
        // Uri.EMPTY, not null, is returned for an index outside the list.
        Uri uriReturn = Uri.EMPTY;
        try { uriReturn = infoFile.get(index).mUri; } catch(Exception ignored) {}
        return uriReturn;
    }

    /**
     * 選択取得
     * @param index  データ番号
     * @return 選択
     */
    public synchronized boolean getIsSelect(int index)  {
        // An invalid index reads as not selected.
        boolean rtn = false;
        try { rtn = infoFile.get(index).mIsSelect; } catch(Exception ignored) {}
        return rtn;
    }

    /**
     * 選択設定
     * @param select 選択状態
     */
    public synchronized void setIsSelect(int index, boolean select)  {
        // An invalid index only logs; no entry is changed.
        try { infoFile.get(index).mIsSelect = select; } catch (Exception e) { Mes.e(""); }
    }

    /**
     * 更新時間を取得
     * @param index  データ番号
     * @return lastModified
     */
    public synchronized long getLastModified(int index) {
        // 0 for an invalid index, which cannot be told apart from an entry modified at epoch 0.
        long rtn = 0;
        try { rtn = infoFile.get(index).mLastModified; } catch (Exception ignored) {}
        return rtn;
    }

    /**
     * Mime取得
     * @param index  データ番号
     * @return Mime
     */
    public synchronized String getMime(int index) {
        // null for an invalid index or when the entry's MIME is null.
        String rtn = null;
        try { rtn = infoFile.get(index).mMime; } catch (Exception ignored) {}
        return rtn;
    }

    /**
     * キャンセルを実行する
     * @return なし
     */
    public void cancel() {
        // Only sets the flag; the scan notices it at its next check and returns CANCEL, so the
        // list may already hold some entries.
        this.flg_cancel = true;
    }
    //---------------------------------------------
    // private 関数
    //---------------------------------------------
    /**
     * ディレクトリ内の画像ファイルリスト構築 ContentResolver使用時の解析
     * @param  cr ContentResolver
     * @return ステータス
     */
    private int makeForImage(final ContentResolver cr) throws Exception{
        // Same as makeForImage(cr, false).
        return makeForImage(cr, false);
    }

    /**
     * Queries all columns of the external images table, keeps rows inside the time window whose
     * MIME FileUtil reports as available for isDngPrint, and sorts them; each kept row becomes an
     * InfoFile with a content Uri built from its _ID.
     */
    private int makeForImage(final ContentResolver cr,boolean isDngPrint) throws Exception{

        // 前の情報はクリア
        this.infoFile.clear();

        // Declared outside the try so finally can close it on every return and exception.
        Cursor cur = null;
        try {
            // カーソル取得
            cur = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            // 画像がなかったらOKを返す
            if(cur == null) {
                // No cursor or no rows counts as success with an empty list; the cancel flag is
                // cleared so a stale cancel() does not carry over.
                this.flg_cancel = false;
                return OK;
            }else if(cur.getCount() <= 0) {
                this.flg_cancel = false;
                return OK;
            }

            // 画像情報取得
            cur.moveToFirst();

            // A do-while because moveToFirst already positioned the cursor; each continue below
            // jumps to the while condition, so skipped rows still advance the cursor and still
            // check the cancel flag, and the first row is read even after an earlier cancel().
            // DATE_MODIFIED is in seconds, hence the * 1000: 1600000000 becomes 1600000000000,
            // comparable with the millisecond window.
            do {
                // DATE_MODIFIED(更新時間)
                long lastModified = cur.getLong(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)) * 1000;

                // 範囲外ならcontinue
                if(lastModified < this.mMinTime  || this.mMaxTime < lastModified) continue;

                // 基本情報の取得
                int    id      = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                // DISPLAY_NAME can be null or empty; then the name is cut from the DATA path, e.g.
                // /storage/emulated/0/DCIM/a.jpg gives a.jpg.
                String name    = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                // ファイル名が取得できなかった時は、別途取得
                if(name == null || "".equals(name)) {
                    // getFileName(String) returns null for a null or empty path; falling back to
                    // "" keeps mFileName non-null, which the comparator's compareTo needs.
                    name = getFileName(cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                    if(name == null || "".equals(name)) name = "";
                }

                // Mimeの取得
                String mime    = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));

                // Mimeからフォーマット取得
                if(FileUtil.getImageFormatAvailability(mime, true ,isDngPrint) != FileUtil.FORMAT_AVAILABLE){
                    //一覧対象外ファイルの場合===========
                    continue; // 次へ
                }

                //一覧対象ファイルの場合===========
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                // InfoFile作成（サムネスケールタイプは0固定）
                InfoFile info = getInfo( uri, name, 0, lastModified, mime);
                // Rows reach this point only when the MIME check returned FORMAT_AVAILABLE; a null
                // or unlisted MIME yields another result and is skipped.
                this.infoFile.add(info);
            }while(cur.moveToNext() && !this.flg_cancel);

        } catch(Exception e) {
            // Any exception, for example from the cursor, returns ERROR_PARAM; rows added before
            // it stay in infoFile, unsorted.
            this.flg_cancel = false;
            return FileList.ERROR_PARAM;
        } finally {
            // カーソルクローズ
            if(cur != null) cur.close();
        }

        // 検索途中でキャンセルされた場合、キャンセル用を返す
        // リストをクリアせずそのまま返す
        if(this.flg_cancel) {
            // On cancel the partially filled list is returned as it is, without sorting.
            this.flg_cancel = false;
            return FileList.CANCEL;
        }

        //----------------------------------------------
        // 1.更新日付で昇順にソート
        // 2.更新日付が同じなら名前で昇順ソート
        //----------------------------------------------
        Collections.sort(this.infoFile, new Comparator<InfoFile>(){
            @Override
            public int compare(InfoFile name1, InfoFile name2) {
                // Ascending by lastModified: 1000 against 2000 returns -1, so the older entry
                // comes first.
                if(name1.mLastModified > name2.mLastModified) {
                    return 1;
                }
                else if(name1.mLastModified == name2.mLastModified) {
                    // Ties are broken by String.compareTo, which compares char values, so "B.jpg"
                    // sorts before "a.jpg".
                    return name1.mFileName.compareTo(name2.mFileName);
                }
                else {
                    return -1;
                }
            }
        });

        return FileList.OK;
    }

    /**
     * ディレクトリ内の画像ファイルリスト構築 File使用時の解析
     * @param  rootPathNew 現在の登録のパス
     * @param rootPathOld 旧仕様のパス
     * @param listType ファイルリストのタイプ
     * @return ステータス
     */
    private int make(String rootPathNew, String rootPathOld, int listType)  throws Exception{
        // Same as the four-argument form with isDngPrint false.
        return make(rootPathNew, rootPathOld, listType, false);
    }

    /**
     * Collects entries from rootPathNew and then rootPathOld, sorts them, then removes
     * legacy-storage entries and repeated paths; every entry here comes from the six-argument
     * getInfo, so mFullPath is never null in the checks below.
     */
    private int make(String rootPathNew, String rootPathOld, int listType, boolean isDngPrint) throws Exception{

        // Earlier results are discarded first; an empty or unreadable directory gives OK with an
        // empty list.
        this.infoFile.clear();

        // 現在の登録のパスの解析
        make_OtherOrgPathList(infoFile,rootPathNew, listType,isDngPrint);

        // 旧仕様のパスの解析
        if(rootPathOld !=null && !rootPathOld.equals("")) {
            // Old-path entries are gathered in a separate list and appended after the new-path
            // ones; the sort below decides the final order.
            ArrayList<InfoFile> infoFileTemp = new ArrayList<>();
            infoFileTemp.clear();
            make_OtherOrgPathList(infoFileTemp ,rootPathOld, listType,isDngPrint);
            infoFile.addAll(infoFileTemp);
        }

        // 検索途中でキャンセルされた場合、キャンセル用を返す
        if(this.flg_cancel) {
            // On cancel the list is returned unsorted and without the legacy and duplicate
            // removal.
            this.flg_cancel = false;
            return FileList.CANCEL;
        }

        //----------------------------------------------
        // ドキュメントの場合は名前で昇順ソート
        // それ以外は
        // 1.更新日付で昇順にソート
        // 2.更新日付が同じなら名前で昇順ソート
        //----------------------------------------------
        Collections.sort(this.infoFile, new Comparator<InfoFile>(){
            @Override
            public int compare(InfoFile name1, InfoFile name2) {
                // listType is the method parameter captured by the comparator: documents sort only
                // by name, other types by time and then name, as in makeForImage.
                if(listType == FILE_TYEP_DOC) {
                    return name1.mFileName.compareTo(name2.mFileName);
                }else {
                    if (name1.mLastModified > name2.mLastModified) {
                        return 1;
                    } else if (name1.mLastModified == name2.mLastModified) {
                        return name1.mFileName.compareTo(name2.mFileName);
                    } else {
                        return -1;
                    }
                }
            }
        });

        //----------------------------------------------
        //
        // 1) external/legacyが存在
        //     - externalディレクトリ内を含むリストがあった場合、legacyを含むリストは不要＝＞削除
        // 2) 同じファイルあったら、片方削除
        //----------------------------------------------
        String legacyPath = null;
        boolean ext_flg = false;
        // Compared as a string prefix against each entry's canonical path.
        String extStoragePath = Environment.getExternalStorageDirectory().toString();

        // /storage/emulated/legacyのパスを設定
        try {
            // With /storage/emulated/0, cutting at the last '/' gives /storage/emulated, so
            // legacyPath becomes /storage/emulated/legacy. A path with no '/' makes substring(0,
            // -1) throw; the catch logs it and legacyPath stays null, which turns off the legacy
            // removal.
            legacyPath = extStoragePath.substring(0, extStoragePath.lastIndexOf("/")) + "/legacy";
            // If the external path itself ends in /legacy, legacyPath would match every entry
            // under it, so the removal is switched off.
            if(extStoragePath.equals(legacyPath)) {
                legacyPath = null;
            }
        }catch(Exception e){
            Mes.e(e.toString());
        }

        // ext_flg is set when at least one entry lies under the external path; legacy entries are
        // dropped only in that case.
        for(int i = 0; i < this.infoFile.size(); i++) {
            // /storage/emulated/0を含むリストがあるか？
            if(this.infoFile.get(i).mFullPath.startsWith(extStoragePath)){
                ext_flg = true;
                break;
            }
        }

        String beforePath = null;
        // i advances only when an entry is kept, because remove(i) shifts the next entry into
        // index i.
        for(int i = 0; i < this.infoFile.size(); ) {
            String path = this.infoFile.get(i).mFullPath;

            // /storage/emulated/0を含むリストが有、かつlegacyのリストはここで削除
            if(ext_flg && legacyPath!=null) {
                // Removed entries do not update beforePath, so the duplicate check always compares
                // with the last kept entry.
                if (path.startsWith(legacyPath)) {
                    this.infoFile.remove(i);
                    continue;
                }
            }

            // サブディレクトリ/external /external/legacyの同じファイル(external, legacyが存在する場合、重複してしまうから)
            if(path.equals(beforePath)){
                // A path equal to the last kept one is dropped; this relies on the sort, since the
                // same file gets the same name and time and so compares equal to its copy.
                this.infoFile.remove(i);
                continue;
            }

            i++;
            beforePath = path;
        }

        return FileList.OK;
    }
    //---------------------------------------------
    // サブ
    //---------------------------------------------
    /**
     * ディレクトリ内の画像ファイルリスト構築 現在の登録のパスの解析と
     * 旧仕様のパスの解析を分ける
     * @param localInfoFile 大元のファイルリストを分けるためのファイルリスト
     * @param path 解析するパス
     * @param listType ファイルリストのタイプ
     * @return なし
     */
    private void make_OtherOrgPathList(ArrayList<InfoFile> localInfoFile, String path, int listType) {
        // Same as the four-argument form with isDngPrint false.
        make_OtherOrgPathList(localInfoFile, path, listType, false);
    }

    /**
     * Depth-first scan of one directory that adds matching files to localInfoFile and recurses
     * into subdirectories with the same list.
     */
    private void make_OtherOrgPathList(ArrayList<InfoFile> localInfoFile, String path, int listType, boolean isDngPrint) {
        // One try covers the whole directory: any exception, including the
        // IllegalArgumentException for an unknown list type, is logged and ends this directory's
        // scan only, since each recursive call has its own try and the caller's loop carries on.
        try {
            // 除外フォルダはファイルリストに入らないように
            if(FileDefine.EXCLUSION_FOLDER_LIST.contains(path)){
                return;
            }

            // ディレクトリ内のリスト取得
            File[] listData = new File(path).listFiles();
            // listFiles() returns null when the path is not a readable directory. A .nomedia file
            // skips this directory and all its subdirectories, because the return comes before any
            // recursion.
            File file = new File(path + "/.nomedia");

            // リストがnullの場合か、.nomediaファイルがある場合の処理
            if(listData == null || file.exists()) {
                return;
            }

            // 各ファイルリストの解析
            for(File f : listData) {

                // After a cancel each level of the recursion breaks at its next entry, unwinding
                // up to make().
                if(this.flg_cancel) break;

                // 読み込めないファイルやディレクトリの場合は除外
                if(!f.exists() || !f.canRead() || f.getPath().indexOf("/.") > 0) continue;

                // Entries whose path contains "/." were skipped just above, so hidden folders such
                // as /sdcard/.thumbs and hidden files are never listed.
                if(f.isDirectory()) {
                    // ディレクトリの場合は再度検索
                    make_OtherOrgPathList(localInfoFile, f.getPath(), listType, isDngPrint);
                } else if (f.isFile()) {
                    // ファイルの場合は更新時間範囲外は外す
                    long me_time = f.lastModified();
                    // Same inclusive millisecond window as the MediaStore path, using
                    // File.lastModified().
                    if (me_time < this.mMinTime || this.mMaxTime < me_time) continue;

                    // 画像ファイルなのかを判断
                    String filePath = f.getCanonicalPath();
                    // The canonical path resolves links and "..", so the duplicate check in make()
                    // compares real paths; the Uri is a file Uri of that path.
                    Uri uri =  Uri.fromFile(new File(filePath));

                    switch (listType) {
                        // Case 0 is FILE_TYEP_IMG: the format check goes by the file name's
                        // extension and honours isDngPrint.
                        case 0:
                            //画像一覧_処理
                            // フォーマットがOKか判断（画像解析可能なら可とする）
                            if(FileUtil.getImageFormatAvailabilityByFilename(filePath, isDngPrint) == FileUtil.FORMAT_AVAILABLE){

                                // 格納
                                localInfoFile.add(
                                        getInfo(
                                                filePath,
                                                uri,
                                                getFileName(filePath),
                                                ThumbnailType.getThumbnailScaleType(this.mCr, uri),
                                                f.lastModified(),
                                                FileUtil.getMime(getExtension(filePath))
                                        )
                                );
                            }
                            break;
                        // Case 1 is FILE_TYEP_DOC, checked by extension with no isDngPrint
                        // variant.
                        case 1:
                            //PDF一覧処理
                            // 登録可能なデータか調べる
                            if (FileUtil.getDocFormatAvailabilityByFilename(filePath) == FileUtil.FORMAT_AVAILABLE) {
                                // 登録できる形式 ＝ 必要なデータは登録する
                                localInfoFile.add(
                                        getInfo(
                                                filePath,
                                                uri,
                                                getFileName(filePath),
                                                ThumbnailType.getThumbnailScaleType(this.mCr, uri),
                                                f.lastModified(),
                                                FileUtil.getMime(getExtension(filePath))
                                        )
                                );
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("");
                    }
                }
            }
        }catch(Exception e){
            Mes.e(e.toString());
        }
    }

    /**
     * ファイル名のみ取得する
     * @param fullPath ファイル名を含むフルパス
     * @return ファイル名
     */
    private static String getFileName(String fullPath) {
        // Returns the text after the last '/': "/a/b/c.jpg" gives "c.jpg", "c.jpg" comes back as
        // is, and null or "" gives null.
        if((fullPath != null && !"".equals(fullPath))) {
            try {
                int pos = fullPath.lastIndexOf("/");
                if(pos < 0) return fullPath;
                return fullPath.substring(pos + 1);
            }catch(Exception e) {
                Mes.e(e.toString());
            }
        }
        return null;
    }

    /**
     * ファイルパスから拡張子を取得する
     * @param exc ファイル名を含むフルパス
     * @return "."付きの拡張子
     */
    private static String getExtension(String exc){
        // Returns "." plus the text after the last '.', e.g. "/a/b/photo.JPG" gives ".JPG"; with
        // no '.' the whole input comes back, and a null input makes lastIndexOf throw so null is
        // returned.
        try{
            int pos = exc.lastIndexOf(".");
            if(pos < 0) return exc;
            return "." + exc.substring(pos + 1);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * 構造体変数のセット
     * @param mUri
     * @param mFileName
     * @param mThumbType サムネスケールタイプ
     * @param mLastModified  Date.getTime()
     * @param mMime Mime
     * @return 構造体変数
     */
    private InfoFile getInfo(Uri mUri, String mFileName, int mThumbType, long mLastModified, String mMime) {
        // Builds an unselected entry with no full path; used by the MediaStore scan.
        InfoFile info = new InfoFile();
        info.mFileName = mFileName;
        info.mThumbType = mThumbType;
        info.mIsSelect = false;
        info.mUri = mUri;
        info.mLastModified = mLastModified;
        info.mMime= mMime;
        info.mFullPath = null;
        return info;
    }

    /**
     * 構造体変数のセット
     * @param mUri
     * @param mFileName
     * @param mThumbType サムネスケールタイプ
     * @param mLastModified  Date.getTime()
     * @param mMime Mime
     * @return 構造体変数
     */
    private InfoFile getInfo(String mFullPath,Uri mUri, String mFileName, int mThumbType, long mLastModified, String mMime) {
        // Same as above with the full path set; used by the disk scan.
        InfoFile info = getInfo(mUri, mFileName, mThumbType, mLastModified, mMime);
        info.mFullPath = mFullPath;
        return info;
    }

    /**
     * ContentResolverセット
     * @param cr ContentResolver
     * @return このインスタンス
     */
    public FileList setContentResolver(ContentResolver cr) throws IllegalArgumentException{
        // No null check here; make() returns ERROR_PARAM while it is null.
        this.mCr = cr;
        return this;
    }

    /**
     * ListTypeセット
     * @param listType ファイルリストのタイプ
     * @return このインスタンス
     */
    public FileList setListType(int listType){
        // Expected to be FILE_TYEP_IMG or FILE_TYEP_DOC; the value is not checked until make().
        this.mListType = listType;
        return this;
    }

    /**
     * minTimeセット
     * @param minTime 更新日付の最小値
     * @return このインスタンス
     */
    public FileList setMinTime(long minTime) {
        // Bounds are inclusive epoch milliseconds; if minTime is greater than maxTime no entry
        // passes the filter.
        this.mMinTime = minTime;
        return this;
    }

    /**
     * maxTimeセット
     * @param maxTime 更新日付の最大値
     * @return このインスタンス
     */
    public FileList setMaxTime(long maxTime) {
        this.mMaxTime = maxTime;
        return this;
    }

    /**
     * rootPathセット
     * @param rootPath ルートパス
     * @return このインスタンス
     */
    public FileList setRootPath(String rootPath) throws IllegalArgumentException{
        // Throws IllegalArgumentException on Android 10 and later, where make() reads MediaStore
        // instead of a path.
        if (MobileDeviceUtil.isOverAndroid10()){
            //パラメータエラー
            throw new IllegalArgumentException("");
        }
        this.mRootPath = rootPath;
        return this;
    }

    /**
     * oldRootPathセット
     * @param oldRootPath 旧仕様のルートパス
     * @return このインスタンス
     */
    public FileList setOldRootPath(String oldRootPath)throws IllegalArgumentException{
        // Same Android 10 restriction as setRootPath; a null or empty old path just skips the
        // second scan.
        if (MobileDeviceUtil.isOverAndroid10()){
            //パラメータエラー
            throw new IllegalArgumentException("");
        }
        this.mRootPathOld = oldRootPath;
        return this;
    }

} // end of class
