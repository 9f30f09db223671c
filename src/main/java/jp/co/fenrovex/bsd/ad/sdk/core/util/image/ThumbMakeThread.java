/*
 * Generates and caches 100×100 thumbnails for a list of media items on a background AsyncTask, and
 * refreshes a list adapter as they appear. Callers start it with execute, then report the visible
 * rows through request. Requests go onto a stack that the worker drains before each step of a
 * sequential pass over the list; that pass only finds or writes thumbnail files and does not cache
 * them. After the pass, the worker sleeps on this object's monitor until request sets the restart
 * flag or my_cancel sets the stop flag. Bitmaps are kept in an index-keyed cache that is halved
 * when memory runs out, and getBitmap reads from that cache.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 * サムネイル画像作成スレッド
 *
 */

public class ThumbMakeThread extends AsyncTask < Void, Boolean, Void > {

    /** このフラグがtrueになったら途中で処理終了 */
    private boolean mIsTaskStop;

    /** このフラグがtrueチェックで現在処理が動いているかチェック */
    private boolean mIsExecute;

    /** 表示更新を間引くためのカウンタ */
    private int mCount;

    /** 一覧ListViewのアダプタ */
    private BaseAdapter mAdapter;

    /** サムネイル対象のリスト */
    private ArrayList< ThumbTarget > mList =
        new ArrayList< ThumbTarget >();

    /** リクエストスタックにあるもの全てを抽出したもの */
    private ArrayList < Integer > mRequestTmp =
        new ArrayList < Integer > ();

    /** リクエストスタック */
    private Stack < Integer > mRequestStack =
        new Stack < Integer > ();

    /** BitmapCacheクラス */
    private BitmapCache mBtmCache = new BitmapCache();

    /** 表示してるものの先頭 */
    private int mStart = 0;

    /** 表示してるものの終端 */
    private int mEnd = 0;

    /** キャッシュの数 */
    private int mCacheSize;

    /** 何回分の更新ごとに表示を更新するか */
    public static final int THUMB_VIEW_UNIT = 3;

    /** リクエスト待ちから処理を再開するか */
    private boolean mIsReStart;

    /** 表示している画像の数 */
    private int mViewNumPic;

    /** 起動時に更新する */
    private ContentResolver mCr;

    /** メモリーオーバ通知フラグ */
    private boolean mIsOutOfMemory;

    /**
     * スレッド開始時処理
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Starting at 1 lets two throttled progress updates pass, and the third one refreshes the
        // adapter.
        mCount = 1;
        // 停止フラグをリセットする
        mIsTaskStop = false;

        synchronized(this) {
            mIsReStart = false;
        }

        // キャッシュ作り直し
        mBtmCache.init(mCacheSize);

        // メモリーオーバー通知フラグをリセットする。
        mIsOutOfMemory = false;
    }

    /**
     *  バックグラウンド処理
     */
    @Override
    protected Void doInBackground(Void... param) {
        // 全部に回してキャッシュの作成とか考える
        for (int i = 0; i < mList.size(); i++) {
            if (mIsTaskStop) return null;
            // リクエストスタックに割り込むものがないかチェックして
            // あるなら優先的にそっちをやる
            while (mRequestStack.size() != 0) {
                if (mIsTaskStop) return null;
                try {
                    // Each call pops one index. On out-of-memory, gc_proc1 shrinks the cache and
                    // refills the stack so the loop retries. If that fails, gc_proc2 drops the
                    // cache and the task ends for good.
                    make_request();
                } catch (OutOfMemoryError e) {
                    Mes.e(e.toString());
                    if (gc_proc1()) continue;
                    gc_proc2();
                    return null;
                }
            }
            // NotifyDataSetChangeさせる
            publishProgress(true);

            if (mIsTaskStop) return null;
            // リクエストスタックになければ一覧順にバックグラウンドで実行
            try {
                // With false, the bitmap returned here is thrown away. What matters is the side
                // effect: a thumbnail file may be found or saved and its Uri stored on the target.
                getThumb(i, false);
            } catch (OutOfMemoryError e) {
                Mes.e(e.toString());
                // Out-of-memory here only skips this index, and the pass goes on to the next one.
                System.gc();
            }
        }
        // Once the sequential pass ends, the task stays alive only to serve requests until it is
        // stopped.
        while (!mIsTaskStop) {
            // リクエストに応えるのに終始する
            while (mRequestStack.size() != 0) {
                if (mIsTaskStop) return null;
                try {
                    make_request();
                } catch (OutOfMemoryError e) {
                    Mes.e(e.toString());
                    if (gc_proc1()) continue;
                    gc_proc2();
                    return null;
                }
            }

            // NotifyDataSetChangeさせる
            publishProgress(true);

            try {
                synchronized (this) {
                    // The loop guards against spurious wake-ups. request sets mIsReStart and
                    // my_cancel sets mIsTaskStop, each before calling notifyAll.
                    while (!mIsReStart && !mIsTaskStop) {
                        wait();
                    }
                    // Consuming the flag means several requests made while the worker was busy
                    // cause only one extra round.
                    mIsReStart = false;
                }
            } catch (InterruptedException e) {}
        }
        return null;
    }
    @Override
    protected void onProgressUpdate(Boolean... isFinish) {
        if (!(mIsTaskStop) && (mAdapter != null)) {
            // true always refreshes. With false, mCount goes 1→2 and then 2→3, returning early
            // each time; the third call refreshes and resets the count to 1.
            if ((mCount < THUMB_VIEW_UNIT) && (!isFinish[0])) {
                mCount++;
                return;
            }
            mAdapter.notifyDataSetChanged();
            mCount = 1;
        }
    }
    /**
     * 終了時処理
     */
    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        // Both normal completion and cancellation go through endproc, so the cache is freed either
        // way.
        endproc();
    }

    /**
     * 強制終了時処理
     */
    @Override
    protected void onCancelled () {
        super.onCancelled();
        endproc();
    }

    /**
     * 終了処理
     */
    private void endproc() {
        // With mIsExecute false, getBitmap returns null, and request, setAdapter and make_request
        // do nothing.
        mIsExecute = false;
        clear();
    }

    /**
     * Last resort after gc_proc1 gives up. The caller then returns, so the task ends with the flag
     * that getOutOfMemory reports.
     */
    private void gc_proc2() {

        // もう無理なのでキャッシュを全解放する
        mBtmCache.free();

        // 表示かえて
        if (mAdapter != null) {
            publishProgress(true);
        }

        // 処理を何もしないように設定
        mIsOutOfMemory = true;
    }

    /**
     * メモリー構成変えてでも落ちないようにする
     */
    private boolean gc_proc1() {


        // キャッシュを半分にして表示数を下回るなら諦める
        if ((mCacheSize /= 2) < mViewNumPic) {
            // Example with 12 visible rows and a cache of 200: four failures take the size to 100,
            // 50, 25 and 12. A fifth gives 6, which is below 12, so recovery stops. The halved
            // size is kept even then.
            Mes.e("");
            return false;
        }

        // キャッシュ解放
        mBtmCache.free();

        // 表示かえて
        if (mAdapter != null) {
            // Refreshes so that rows stop showing images that were just freed.
            publishProgress(true);
        }

        try {
            mBtmCache.init(mCacheSize);
            synchronized (this) {
                // リクエストキューに再度放り込む
                mRequestStack.clear();
                // mRequestTmp holds every index pushed since the last clear, including ones
                // already served. All of them are queued again in their original push order, so
                // the freed images get rebuilt.
                for (int i = 0; i < mRequestTmp.size(); i++) {
                    mRequestStack.push(mRequestTmp.get(i));
                }
            }
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            return false;
        }

        return true;
    }

    /**
     * リクエスト対応
     *
     * @return 無事終わったらtrue
     */
    private boolean make_request()
    {
        // Returns false once endproc has run; the callers ignore the result.
        if (!mIsExecute) {
            // スレッド停止中
            return false;
        }
        int index;
        if (mRequestStack.size() == 0) return true;
        index = request_pop();
        // -1が帰ってきたらリクエストキュー見た直後にクリアされちゃった場合
        // つまりもう一番下にはまだ到達してないけど破棄になった場合
        if (index < 0) return true;
        // true makes getThumb return the bitmap even when it has to create and save a new
        // thumbnail file.
        Bitmap requestImage = getThumb(index, true);
        if (requestImage == null) {
            return false;
        }

        mBtmCache.setImage(index, requestImage);

        // リクエストに応えて画像だしたからアダプタ更新する
        if (!((mStart <= index) && (index < mEnd))) {
            // mEnd comes from request as an inclusive end, but the range check above excludes it.
            // For request(10, 14), the stack pops 10 to 14 first: 10 to 13 give throttled updates,
            // and 14, the last visible row, forces a refresh. Prefetched indices outside the range
            // give no update. For request(index), start equals end, so that index always forces
            // one refresh.
            if (index == mEnd) {
                publishProgress(true);
            }
        } else {
            publishProgress(false);
        }

        return true;

    }

    /**
     * サムネイルを生成する
     *
     * @param index サムネイルUri配列数
     * @return サムネイル画像のBitmapデータ
     */
    private Bitmap getThumb(int index, boolean rtnBitmap) {
        // Lookup order is the cache, then the target's remembered thumbnail Uri, then a searched
        // thumbnail file, and only then generating a new one from the original.
        Bitmap thumbnailImage = null;
        if (index < 0) {
            return thumbnailImage;
        }

        if (index + 1 > mList.size()) {
            return thumbnailImage;
        }

        thumbnailImage = getBitmap(index);
        if (thumbnailImage != null) {
            return thumbnailImage;
        } else {
            String fileName = null;

            Uri mUri = mList.get(index).getUri();
            Uri mThumbUri = mList.get(index).mThumbUri;
            if (mThumbUri == null) {
                // Searches by the item's file name and last-modified time. A hit is stored on the
                // target, so later calls skip the search.
                fileName = HandlingFile.getFileName(mCr, mList.get(index).getUri());
                mThumbUri = HandlingFile.searchThumbFile(fileName,
                                                         mList.get(index).getLastModify());
                if (mThumbUri == null) {
                    // Makes the next throttled progress update refresh the adapter at once.
                    mCount = THUMB_VIEW_UNIT;
                    return makeThumb(mList.get(index), rtnBitmap);
                } else {
                    mList.get(index).mThumbUri = mThumbUri;
                }
            }

            try {
                BitmapCreator creator = new BitmapCreator(mCr, mThumbUri);
                // Decodes the stored thumbnail file at 100×100. An exception is logged and null is
                // returned.
                thumbnailImage = creator.createThumbnailBitmap(0,
                                                               100,
                                                               100);
            } catch (Exception e) {
                Mes.e(e.toString());
            }
            return thumbnailImage;
        }
    }

    /**
     * サムネイルを作る
     *
     * @param target サムネイル対象
     * @return サムネイル画像のBitmapデータ
     */
    private Bitmap makeThumb(ThumbTarget target, boolean rtnBitmap) {
        Bitmap thumbnailImage = null;
        if (target == null) {
            return thumbnailImage;
        }
        if (target.getUri() == null) {
            return thumbnailImage;
        }
        String fileName = HandlingFile.getFileName(mCr, target.getUri());

        // With no save location, the bitmap is decoded from the original and returned even when
        // rtnBitmap is false, and nothing is saved.
        Uri saveUri = HandlingFile.makeThumbUri(fileName, target.getLastModify());
        if (saveUri == null) {
            try {
                BitmapCreator creator = new BitmapCreator(mCr, target.getUri());
                thumbnailImage = creator.createThumbnailBitmap(ThumbnailType.getThumbnailScaleType(mCr, target.getUri()),
                                                               100,
                                                               100);
                if (target.getIs180Rotate()) {
                    // Rotation is applied before the image is returned or saved, so saved
                    // thumbnails already carry it.
                    thumbnailImage = MakeImage.doneRotate180(thumbnailImage, 180);
                }
                return thumbnailImage;
            } catch (Exception e) {
                Mes.e(e.toString());
            } catch (OutOfMemoryError e) {
                Mes.e(e.toString());
                System.gc();
            }
            return null;
        }

        try {
            BitmapCreator creator = new BitmapCreator(mCr, target.getUri());
            thumbnailImage = creator.createThumbnailBitmap(ThumbnailType.getThumbnailScaleType(mCr, target.getUri()),
                                                           100,
                                                           100);
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        if (thumbnailImage == null) {
            Mes.e("");
            return null;
        }

        try {
            if (target.getIs180Rotate()) {
                thumbnailImage = MakeImage.doneRotate180(thumbnailImage, 180);
            }
            // The Uri returned by the save becomes the target's thumbnail Uri, so getThumb decodes
            // that file next time.
            target.mThumbUri = MakeImage.SaveImageData(mCr, saveUri, thumbnailImage,90);
        } catch(Exception e) {
            Mes.e(e.toString());
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            // On out-of-memory, the bitmap is recycled and null is returned.
            if(thumbnailImage != null){
                thumbnailImage.recycle();
                thumbnailImage = null;
            }
            System.gc();
        }

        // Without rtnBitmap the caller only needed the file, so the bitmap is not returned.
        if (!rtnBitmap) {
            return null;
        }
        return thumbnailImage;
    }


    /**
     * スレッド停止
     */
    public  void my_cancel() {
        // Does nothing before execute has started the task or after it has ended.
        if (!mIsExecute) {
            return;
        }
        try {
            synchronized(this) {
                if (mIsTaskStop) {
                    return;
                }
                // Setting the flag under the monitor and then calling notifyAll wakes the idle
                // wait in doInBackground so it can return.
                mIsTaskStop = true;
                notifyAll();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        if ((this.getStatus()   == AsyncTask.Status.RUNNING) &&
            (this.isCancelled() != true)) {
            // cancel(true) also interrupts the worker thread, and onCancelled then runs endproc.
            this.cancel(true);
        }
    }

    /**
     * スレッド実行関数
     * @param adapter
     * @param uriList
     * @param cr
     */
    public void execute(ContentResolver cr,
                         BaseAdapter adapter,
                         ArrayList < ThumbTarget > uriList)
    {
        // Null or empty input leaves the task unstarted. mIsExecute stays false, so every public
        // call stays inert.
        if ((uriList == null) || (adapter == null) || (cr == null)) {
            return;
        }

        if (uriList.size() == 0) {
            return;
        }

        // The cache holds at most 200 bitmaps; a list of 50 items gets a cache of 50.
        mCacheSize = Math.min(uriList.size(), 200);

        // The list itself is copied, but the ThumbTarget objects are shared, so thumbnail Uris
        // found here are written onto the caller's targets.
        clear();

        mList.clear();
        // リクエストされたListをコピーする
        for (int i = 0; i < uriList.size(); i++) {
            mList.add(uriList.get(i));
        }

        mAdapter = adapter;

        // Set before starting, so request and getBitmap work as soon as the task is queued.
        mIsExecute = true;
        mCr = cr;
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * アダプタの再設定
     *
     * @param adapter 設定するアダプタ
     */
    public void setAdapter(BaseAdapter adapter)
    {
        if (!mIsExecute) {
            return;
        }

        mAdapter = adapter;
    }
    /**
     * メモリーオーバーフロー通知用メソッド
     * ListViewでメモリーオーバーが発生しているかフラグのget関数
     * @return 表示ListView内でメモリーオーバーが発生しているか
     */
    public boolean getOutOfMemory() {
      return mIsOutOfMemory;
    }

    /**
     * キャッシュあるなら出す サムネイルをビットマップで取得する
     *
     * @param index 表示リストインデックス
     * @return 取得したBitmap（取得できない場合はnull）
     */
    public Bitmap getBitmap(int index)
    {
        if (!mIsExecute) {
            return null;
        }

        // Only returns what is already cached and never decodes anything.
        return mBtmCache.getImage(index);
    }

    /**
     * リクエスト関数(1つ)
     *
     * @param index リクエストがある位置
     */
    public void request(int index)
    {
        synchronized(this) {
            // Duplicates are detected through mRequestTmp; a duplicate index is ignored and the
            // worker is not woken.
            if (!mIsExecute || index < 0) {
                return;
            }

            // キューに入っているかチェックしてなければリクエスト
            if (!request_exist(index)) {
                // A single request narrows the visible range to that index, so make_request forces
                // an immediate refresh for it.
                mStart = index;
                mEnd   = index;
                request_push(index);
            } else {
                return;
            }

            try {
                synchronized(this) {
                    mIsReStart = true;
                    notifyAll();
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     * リクエスト関数(可視範囲一気に接続)
     *
     * @param start リクエストがある位置
     * @param end リクエストがある終端(可視の)
     */
    public void request (int start, int end)
    {
        synchronized(this) {
            if (!mIsExecute || start < 0) {
                return;
            }

            if (start > end) {
                return;
            }
            mStart = start;
            mEnd = end;
            mViewNumPic = end - start + 1;
            // 一度キュー空にする
            request_clear();

            //  まず前後余裕を見て先読みキューに入れる
            int a, b;
            // Prefetch depth per side. Example: a cache of 20 with rows 10 to 14 visible gives
            // (20−5)/2 = 7, so indices 3 to 9 and 15 to 21 are pushed where they exist. If there
            // are more visible rows than cache slots, the result is negative and nothing is
            // prefetched.
            int frameNum = (mCacheSize - ((end - start) + 1)) / 2;
            // Pushed farthest first, alternating before and after, so once the visible rows are
            // done the stack pops 15, 9, 16, 8 and so on.
            for (int i = frameNum; i >= 1; --i) {
                a = start - i;
                b = end  + i;
                if (a >= 0) {
                    request_push (a);
                }
                if (b < mList.size()) {
                    request_push (b);
                }
            }

            // 今度はみえてる画像をキューに入れる
            for (int i = end; i >= start; --i) {
                // Visible rows are pushed last, from end down to start, so they are popped first
                // in ascending order.
                request_push (i);
            }

            try {
                synchronized(this) {
                    mIsReStart = true;
                    notifyAll();
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }

        }
    }

    /**
     * リクエストあるポジションを入れる
     *
     * @param index
     */
    private void request_push (int index)
    {
        // 入れる
        mRequestStack.push(index);
        // mRequestTmp mirrors everything pushed since the last clear. It serves the duplicate
        // check in request and the refill in gc_proc1, and request_pop does not shrink it.
        mRequestTmp.add(index);
    }

    private boolean request_exist (int index)
    {
        // 存在チェック
        return mRequestTmp.contains(index);
    }

    private synchronized int request_pop ()
    {
        if (mRequestStack.size() == 0) {
            // -1 tells make_request that the stack was emptied between its size check and this
            // pop.
            return -1;
        }

        int ret = mRequestStack.pop();
        return ret;
    }

    private synchronized void request_clear ()
    {
        mRequestStack.clear();
        mRequestTmp.clear();
    }

    //クリア
    private synchronized void clear()
    {
        //スタックリセット
        mRequestStack.clear();
        mRequestTmp.clear();
        //キャッシュリセット
        mBtmCache.free();
    }
    /**
     * Runs getThumb on the caller's thread without checking mIsExecute. It may decode or create a
     * thumbnail file there, and the result is not added to the cache.
     */
    public Bitmap     getBitmapDirct(int index)
    {
        if (mList.size() < index + 1) {
            return null;
        }
        Bitmap tmp = getThumb(index, true);
        return tmp;
    }
    public String getFileName(int index)
    {
        int size = mList.size();
        if (size < index + 1) {
            return null;
        }
        Cursor cursor = null;
        try {
            String[] columns = { MediaStore.Images.Media.DISPLAY_NAME};
            // Reads DISPLAY_NAME from the item's own Uri, taking the first column of the first
            // row. No row gives null, and the cursor is closed in finally in every case.
            cursor = mCr.query(mList.get(index).getUri(), columns , null, null, null );
            if (cursor != null) {
                if( cursor.moveToFirst() ){
                    return cursor.getString(0);
                } else {
                    return null;
                }
            }
        } catch (NullPointerException e) {
            Mes.e(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
