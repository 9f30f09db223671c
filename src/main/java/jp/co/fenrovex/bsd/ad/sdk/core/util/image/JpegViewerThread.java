package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;

/**
 * <p>非同期イメージビュー取得クラス</p>
 * <p>Retrieve the image of async</p>
 */
public class JpegViewerThread extends AsyncTask<Void, Void, Boolean> {
    //applicationのエラーが発生したことを知らせる
    public static final int MESSENGER_APP_ERROR = 2;
    //表示の切り替わり
    public static final int MESSENGER_PROGRESS = 1;
    /**
     * 緩衝加工するBitmapクラス
     * Class of pounding process is done
     */
    private static class BitmapInfo {
        // ID
        public int id;
        // 作成したBitmap
        public Bitmap bmp;
        // 正常に緩衝加工できたかのフラグ
        public boolean isCorrect;
    }

    /**
     * JPEG情報クラス
     * Class of JPEG information
     */
    protected static class JpegInfo {
        // ID
        public int id;
        // 幅
        public int width;
        // 高さ
        public int height;
        //　Scale Type
        public int mode;
        // 180度回転
        public boolean flg_rotate;

        /**
         * コンストラクタ
         *
         * @param id     ID
         * @param width  　幅
         * @param height 高さ
         */
        JpegInfo(int id, int width, int height, int mode, boolean flg_rotate) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.flg_rotate = flg_rotate;
        }
    }

    // ハンドラー
    // Handler
    protected Handler mHandler = null;

    // 実行中のフラグ
    // Flag of running
    protected boolean mIsExecute;

    // 終了リクエスト
    // End of request
    protected boolean mIsStop;

    // イメージ番号
    //　Image table
    protected Stack<JpegInfo> mRequestStack = new Stack<>();

    // JPEGファイルのURIリスト
    // URIs of the JPEG files
    protected ArrayList<Uri> mList = new ArrayList<>();

    // 作成取得用Bitmap
    // Bitmap for creating Acquisition
    protected BitmapInfo mBmpInfo = null;

    // 起動 再開リクエスト
    // Start / restart of requests
    protected boolean mIsReStart;

    // Activity
    protected Activity mActivity;

    // パスワード
    //Password
    protected String mPwd;

    /**
     * Chooses load_imgWithExif over load_img. The worker reads it for each request it takes, so a
     * change applies from the next request picked up.
     */
    private boolean mIsLoadImgWithExif = false;

    protected CallBack mCallback;

    // キャッシュ
    //Cache
    public HashMap<Integer, SoftReference<Bitmap>> cache = new HashMap<>();
    private static final int ORIENTATION_NONE = 0;
    private static final int ORIENTATION_90 = 90;
    private static final int ORIENTATION_180 = 180;
    private static final int ORIENTATION_270 = 270;

    /**
     * デフォルトコンストラクタ
     * Default constructor
     */
    public JpegViewerThread() {
        super();
        mPwd = null;
    }

    /**
     * コンストラクタ
     * パスワードの指定を行います
     * <p>Constructor
     * Setting the password</p>
     *
     * @param password パスワード<br>Password
     */
    public JpegViewerThread(String password) {
        super();
        mPwd = password;
    }

    /**
     * The garbage collector can clear a soft reference at any time. Null therefore comes back both
     * for an unknown id and for a bitmap that was collected.
     */
    public Bitmap getCache(int id) {
        if (cache.get(id) != null) {
            return cache.get(id).get();
        } else {
            return null;
        }
    }

    /**
     * The first bitmap stored for an id is kept. Later calls for that id are ignored, even after
     * its reference has been cleared.
     */
    public void setCache(int id, Bitmap bmp) {
        if (cache.containsKey(id)) {
            return;
        }
        SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bmp);
        cache.put(id, softRef);

    }

    /**
     * スレッド開始前に毎回呼び出される
     * Called each time before the thread start
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Every run starts with no stop or restart pending and no cancel callback.
        mIsStop = false;

        synchronized (this) {
            mIsReStart = false;
        }
        mCallback = null;
    }

    /**
     * スレッドメインルーチン
     * Thread main routine
     *
     * @param params スレッド実行時に最初に渡されるパラメータ<br>Parameters passed first when you run the thread
     * @return 実行状態(成功/失敗)<br>Execution state (Success / Failure)
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        // 例外処理： スレッドが動作中でないのにこの関数がコールされた
        // Exception handler: If this function is called even though the thread is not running
        if (!mIsExecute) {
            // close() clears mIsExecute. Returning false here ends the task through onPostExecute,
            // which sends MESSENGER_APP_ERROR unless the activity is finishing.
            Mes.e("");
            return false;
        }
        return loop_make_img();
    }

    /**
     * 座っているJPEG要求の、メインループの読み込み受付処理を行う
     * Receives the mainloop of the request for loading of sitting in the JPEG
     *
     * @return 実行状態(成功/失敗)<br>Execution state (Success / Failure)
     */
    protected Boolean loop_make_img() {
        JpegInfo jpeg_info;

        // The inner loop drains the request stack, then the worker sleeps until request() or
        // my_cancel() wakes it. It returns true only on a stop request, and false as soon as a
        // load throws, which ends the task.
        while (true) {
            while (true) {
                if (mIsStop == false) {
                    // 例外処理
                    if (mRequestStack.size() == 0) {
                        break;
                    }
                    if (mIsStop) {
                        return true;
                    }
                    // close() can clear the stack between the size check and the pop. A null entry
                    // just runs the checks again.
                    jpeg_info = request_pop();
                    if (jpeg_info == null) {
                        continue;
                    }
                    if (!mIsLoadImgWithExif) {
                        if (!load_img(jpeg_info)) {
                            // システムエラー
                            // System error
                            return false;
                        }
                    } else {
                        if (!load_imgWithExif(jpeg_info)) {
                            return false;
                        }
                    }
                    // onProgressUpdate then tells the handler a result is ready; the receiver
                    // reads it with getBitmap(id).
                    publishProgress();
                } else {
                    return true;
                }
            }
            try {
                synchronized (this) {
                    // 新しいパラメータが設定されるのを待つ
                    // Wait for setting a new parameter
                    while (mIsReStart == false && mIsStop == false) {
                        this.wait();
                    }
                    mIsReStart = false;
                }
            } catch (InterruptedException ex) {
                // An interrupt restarts the outer loop, which checks the stop flag and the stack
                // again before waiting.
                continue;
            }
        }
    }

    /**
     * JPEGファイルを加工し、Bitmapオブジェクトを作成する
     * 加工結果は setBitmap() を使って設定する
     * process the JPEG file, create a Bitmap object
     * Processing result is set using setBitmap ()
     *
     * @param jpeg_info : JPEG情報を指定します<br>Specifies the JPEG information
     * @return 実行状態(成功/失敗)<br>Execution state (Success / Failure)
     */
    protected boolean
    load_img(JpegInfo jpeg_info) {

        boolean isCorrect = false;
        Bitmap bmp = null;

        // Bitmap 作成
        // Create a Bitmap
        try {
            BitmapCreator creator = new BitmapCreator(mActivity.getContentResolver(), mList.get(jpeg_info.id), mPwd);
            // Mode 0 fits the whole image inside width x height; any other mode fills that area
            // and crops.
            if (jpeg_info.mode == 0) {
                //JPEG読み出し: Scale Type = FIT_CENTER
                bmp = creator.createCenterInsideBitmap(jpeg_info.width, jpeg_info.height);
            } else {
                //JPEG読み出し: Scale Type = CENTER_CROP
                bmp = creator.createCenterCroppedBitmap(jpeg_info.width, jpeg_info.height);
            }
            if (bmp != null && jpeg_info.flg_rotate) {
                bmp = MakeImage.doneRotate180(bmp, 180);
            }
            // A null from the creator is not fatal. A placeholder icon is stored with isCorrect
            // false and the loop goes on. Only a thrown exception or error makes this return false
            // and stop the task.
            if (bmp != null) {
                isCorrect = true;
            } else {
                Mes.e("");
                bmp = BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.ic_delete);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            System.gc();
            bmp = null;
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            System.gc();
            bmp = null;
        }

        if (bmp != null) {
            // Bitmap が作成できたので設定
            //A Bitmap was created
            setBitmap(jpeg_info.id, bmp, isCorrect);
            return true;
        } else {
            // 画像の生成はできなかった
            // The image could not be generated
            return false;
        } // end if
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        // 上位の呼び出し元に、Bitmap が完成したことを通知する
        // To notify the higher-level source, the Bitmap is complete
        if (mIsStop == false) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSENGER_PROGRESS);
            }
        }
    }

    /**
     * スレッドが終了した時に呼び出される
     *
     * @param result 実行状態<br>Execution state
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // close() runs first, so request, getBitmap and isCorrectBitmap already return false or
        // null when the handler or callback reacts.
        close();

        if (!result) {
            Mes.e("");
            // 失敗したのでエラー通知
            // Error notification because it failed
            if (!mActivity.isFinishing()) {
                // No error message is sent while the activity is finishing.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSENGER_APP_ERROR);
                }
            }
        } else {
            // キャンセルされた時はメッセージを飛ばさない
            if (mCallback != null) {
                // Only my_cancel(cb) with a non-null cb sets mCallback. That call leaves the task
                // uncancelled, so it ends here and the callback runs.
                mCallback.viewerCallBack();
            }
        }
    }

    /**
     * Called when the task has been cancelled.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel(true), onPostExecute is not called. No callback or error message is sent on
        // this path.
        close();
    }

    /**
     * リソース解放
     * スレッドの終了時、キャンセル時にコールされます<br>
     * Resource release
     * Called when the thread finishes or is cancelled</p>
     */
    protected synchronized void close() {
        mIsExecute = false;
        mRequestStack.clear();
    }

    /**
     * Bitmapを設定する
     * Set the Bitmap
     *
     * @param bmp : 設定するBitmap<br>Bitmap to be set
     */
    protected synchronized void
    setBitmap(int id, Bitmap bmp, boolean isCorrect) {
        // Only the latest result is held, and each finished load replaces it. getBitmap returns
        // null for any id except the last one loaded.
        mBmpInfo = new BitmapInfo();
        mBmpInfo.id = id;
        mBmpInfo.bmp = bmp;
        mBmpInfo.isCorrect = isCorrect;
    }

    /**
     * 処理対象のJPEG情報を取得
     * Get the target JPEG information
     *
     * @return JpegInfo JPEG情報<br>JPEG information
     */
    protected synchronized JpegInfo
    request_pop() {
        // JPEG読み出し中にリクエストがクリアされる場合もある
        // 例外処理
        // You may clear the request in the middle of the JPEG reading
        // exception
        if (mRequestStack.size() == 0) {
            return null;
        }
        return mRequestStack.pop();
    }

    /**
     * 処理のキャンセル
     * Processing of cancellation
     */
    public void my_cancel() {
        my_cancel(null);
    }

    /**
     * 処理のキャンセル
     * Processing of cancellation
     */
    public void my_cancel(CallBack cb) {
        // 実行中でない場合、コールバックのみ呼び出す
        // If not running, only invoke the callback
        if (!mIsExecute) {
            // When the task is not running, the callback runs at once on the calling thread and
            // nothing else happens.
            if (cb != null) {
                cb.viewerCallBack();
            }
            return;
        }
        // The callback is stored before the stop check, so a repeated call replaces an earlier
        // callback.
        mCallback = cb;
        try {
            synchronized (this) {
                // 既にリクエストタスクが止まっている場合は実行しない
                // It does not work with a request task has already stopped
                if (mIsStop) {
                    return;
                }
                // リクエストタスクを止める
                // Stop the task request
                mIsStop = true;
                // This wakes the worker if it is waiting for a request; its loop then sees mIsStop
                // and returns true.
                this.notifyAll();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        // キャンセルのシステム終了をトリガーとして、サブスレッドを終了しない場合のみ実行
        // Executes only when you do not exit the thread sub as a trigger to quit the cancel system
        if (!isCancelled() && cb == null) {
            // With a callback, the task is left to finish so onPostExecute can run it. Without
            // one, it is cancelled and ends in onCancelled instead.
            cancel(true);
        }
    }

    /**
     * JPEG JPEG読み出しリクエスト
     * JPEG read request JPEG
     *
     * @param id          JPEGのファイルリストへのインデックス<br>Index into a file list of JPEG
     * @param width       読み出す幅<br>Read width
     * @param height      読み出す高さ<br>Height that you want to read
     * @param mode        画像スケーリングモード<br>Image scaling mode
     * @param flg_rotate  180度回転<br>Rotate 180 degrees
     * @return 実行状態(成功/失敗)<br>Execution state (Success / Failure)
     */
    public boolean
    request(int id, int width, int height, int mode, boolean flg_rotate) {
        synchronized (this) {
            // 例外処理： 実行中でなければ何もしない
            // An exception: do nothing if not running
            if (!mIsExecute) {
                return false;
            }
            // 例外処理： 引数エラー
            // An exception: the argument error
            if (id < 0 || width <= 0 || height <= 0 || mode < 0) {
                // Rejects a negative id or mode and a zero or negative width or height.
                return false;
            }
            JpegInfo jpeg_info = new JpegInfo(id, width, height, mode, flg_rotate);
            // Pending requests are discarded, so only the newest is loaded. A load already in
            // progress still finishes and reports.
            mRequestStack.clear();
            mRequestStack.push(jpeg_info);

            try {
                synchronized (this) {
                    // This wakes the worker if it is waiting after draining the stack.
                    mIsReStart = true;
                    this.notifyAll();
                }
            } catch (Exception ex) {
                Mes.e(ex.toString());
            }
            return true;
        }
    }

    /** サブスレッドの起動
     * startup subthread
     * @param activity Activity
     * @param handler  Handler
     * @param bmp_info URIs of the JPEG files
     */
    public void my_execute(Activity activity, Handler handler, ArrayList<Uri> bmp_info) {
        if (activity == null) {
            return;
        }
        mActivity = activity;

        mHandler = handler;

        // The list is copied, so later changes to bmp_info do not affect loading.
        mList.clear();
        for (int i = 0; i < bmp_info.size(); i++) {
            mList.add(bmp_info.get(i));
        }

        // 実処理の準備
        // Preparation of actual processing
        mRequestStack.clear();

        // This is set before the task starts, so doInBackground and request() see it as running.
        mIsExecute = true;

        // サブスレッド起動
        // Sub-thread startup
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 画像ファイルへのパスを取得
     * Get the path to the image file
     *
     * @param id        JPEGファイルリストへのインデックス<br>Index into the JPEG file list
     * @return 画像ファイルへのパス<br>Path to the image file
     */
    public Uri getPath(int id) {
        if (mIsExecute == false) {
            return null;
        }

        if (mList == null) {
            return null;
        }

        // Accepts only id from 0 to size - 1; with 3 URIs, id 3 gives null.
        if (id + 1 > mList.size() || id < 0) {
            return null;
        }

        return mList.get(id);
    }

    /**
     * 要求したJPEG読み出しの結果を取得
     * 結果が null ならJPEG読み出しは未だ完了していない
     * Get the results of the JPEG reading the request
     * result is null then JPEG reading is not yet complete
     *
     * @param id        JPEGファイルリストへのインデックス<br>Index into the JPEG file list
     * @return Bitmap : JPEGの読み出し結果<br>JPEG read results Bitmap
     */
    public synchronized Bitmap
    getBitmap(int id) {
        // 実行されている AsyncTAsk がない
        if (mIsExecute == false) {
            return null;
        }
        if (mBmpInfo == null) {
            return null;
        }
        // 読み出し結果は異なる
        // The read result is different
        if (id != mBmpInfo.id) {
            // The held result belongs to another request. For example, once image 2 has loaded,
            // getBitmap(1) returns null.
            return null;
        }
        return mBmpInfo.bmp;
    }

    public synchronized boolean
    isCorrectBitmap(int id) {
        // 実行されている AsyncTAsk がない
        if (mIsExecute == false) {
            return false;
        }
        if (mBmpInfo == null) {
            return false;
        }
        // 読み出し結果は異なる
        // The read result is different
        if (id != mBmpInfo.id) {
            return false;
        }
        return mBmpInfo.isCorrect;
    }

    /**
     * Get a faint image
     * @param id       Index
     * @param width    Width
     * @param height   Height
     * @param isRotate Rotate 180 degrees
     * @return Image
     */
    public Bitmap getIndistinctBmp(int id, int width, int height, boolean isRotate) {
        if (mList == null || mActivity == null) {
            return null;
        }

        if (mList.size() <= id) {
            return null;
        }

        Bitmap bmp = null;
        Bitmap cacheBmp=null;
        try {
            cacheBmp = getCache(id);
            if (cacheBmp == null) {
                cacheBmp = makeIndistinctBmp(id,  width,  height);
            }
            // The rotated copy is returned while the cache keeps the unrotated bitmap, so each
            // call rotates again.
            if(cacheBmp!=null && isRotate){
                cacheBmp=MakeImage.doneRotate180(cacheBmp, 180);
            }
            bmp = cacheBmp;

        } catch (Exception e) {
            Mes.e(e.toString());
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            System.gc();
            // Out of memory yields the placeholder icon; any other exception yields null.
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.ic_delete);
        }

        return bmp;
    }

    /**
     * Like getIndistinctBmp, but applies the EXIF orientation of the source URI instead of a fixed
     * 180-degree turn. The orientation is read again on every call, and the cached bitmap stays
     * untransformed.
     */
    public Bitmap getIndistinctBmpWithExif(int id, int width, int height) {
        if (mList == null || mActivity == null) {
            return null;
        }

        if (mList.size() <= id) {
            return null;
        }

        Bitmap bmp = null;
        try {
            bmp = getCache(id);
            if (bmp == null) {
                bmp = makeIndistinctBmp(id, width, height);
            }
            if (bmp != null) {
                int orientation = readExifOrientation(mList.get(id));
                // NORMAL and UNDEFINED need no transform, so no new bitmap is made for them.
                if (orientation != ExifInterface.ORIENTATION_UNDEFINED && orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix m = exifOrientationToMatrix(orientation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                }
            }
        } catch (Exception e) {
            // Any failure, including reading the EXIF data, yields null; out of memory yields the
            // placeholder icon.
            bmp = null;
            Mes.e(e.toString());
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            System.gc();
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.ic_delete);
        }
        return bmp;
    }

    /**
     * Always decodes center-inside, whatever mode requests use, and caches the result under id.
     * Exceptions from decoding reach the caller.
     */
    private Bitmap makeIndistinctBmp(int id, int width, int height) throws Exception {
        Bitmap bmp = null;
        BitmapCreator creator = new BitmapCreator(mActivity.getContentResolver(), mList.get(id), mPwd);

        bmp = creator.createCenterInsideBitmap(width, height);
        if (bmp == null) {
            return null;
        }
        setCache(id, bmp);

        return bmp;
    }

    public int getTotal() {
        if (mList == null) {
            return 0;
        }
        return mList.size();
    }

    public void setIsLoadImgWithExif(boolean flg){
        mIsLoadImgWithExif = flg;
    }
    public boolean getIsLoadImgWithExif(){
        return mIsLoadImgWithExif;
    }

    /**
     * Same flow as load_img, except the EXIF orientation of the source replaces the flg_rotate
     * flag.
     */
    private boolean
    load_imgWithExif(JpegInfo jpeg_info) {
        boolean isCorrect = false;
        Bitmap bmp = null;
        try {
            BitmapCreator creator = new BitmapCreator(mActivity.getContentResolver(), mList.get(jpeg_info.id), mPwd);
            if (jpeg_info.mode == 0) {
                bmp = creator.createCenterInsideBitmap(jpeg_info.width, jpeg_info.height);
            } else {
                bmp = creator.createCenterCroppedBitmap(jpeg_info.width, jpeg_info.height);
            }
            if (bmp != null) {
                int orientation = readExifOrientation(mList.get(jpeg_info.id));
                if(orientation != ExifInterface.ORIENTATION_UNDEFINED && orientation != ExifInterface.ORIENTATION_NORMAL){
                    Matrix m = exifOrientationToMatrix(orientation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                }
            }
            if (bmp != null) {
                isCorrect = true;
            } else {
                Mes.e("");
                bmp = BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.ic_delete);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            System.gc();
            bmp = null;
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            System.gc();
            bmp = null;
        }

        if (bmp != null) {
            setBitmap(jpeg_info.id, bmp, isCorrect);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the EXIF orientation of the image at uri, NORMAL when the tag is missing. The stream is
     * closed before returning.
     */
    private int readExifOrientation(Uri uri) throws IOException {
        try (InputStream input = mActivity.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
    }

    /**
     * Exifの回転情報を、Matrixの回転情報に変換する メソッド
     * Rotation information about Exif, a method to convert the rotation information of the Matrix
     *
     * @param orientation Exif orientation フィールド値Exif orientation value
     * @return Matrix 回転・反転を設定したMatrix<br>Matrix with rotation and flip applied
     */
    private static Matrix exifOrientationToMatrix(final int orientation) {
        // Rotation is applied first, then a vertical flip. Example: FLIP_HORIZONTAL gives 180
        // degrees plus the flip, so (x, y) becomes (-x, -y) and then (-x, y), a left-right mirror.
        // TRANSPOSE gives 270 plus the flip, and TRANSVERSE gives 90 plus the flip.
        Matrix matrix = new Matrix();
        // Rotation 角度を取得する
        int degrees = parseOrientation(orientation);
        // 反転の指示の有無を取得する
        boolean flip = parseFlip(orientation);

        // Rotation 回転を指示する場合
        matrix.postRotate(degrees);

        // 反転を指示する場合
        if (flip) {
            matrix.postScale(1, -1);
        }

        return matrix;
    }

    /**
     * 反転に関する情報判定
     * Information about the inversion judgment
     *
     * @param orientation Exifの回転情報 TagName（ExifInterface.TAG_ORIENTATION）
     *                    Rotation information about Exif TagName (ExifInterface.TAG_ORIENTATION)
     * @return boolean 反転が必要な場合TRUE、不要な場合FALSE
     *                    TRUE if a flip is needed, otherwise FALSE
     */
    private static boolean parseFlip(final int orientation) {
        boolean ret;

        // Only the four mirrored orientations need the flip; all others, including unknown values,
        // do not.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                ret = true;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_ROTATE_270:
            default:
                ret = false;
        }

        return ret;
    }

    /**
     * Exif の回転情報を解析して、Rotation 角度を取得する
     * Orientationタグの入力値に対する回転情報を取得する処理に対応
     * analyte the rotation information about Exif, get the Rotation angle
     * orientation processes to obtain rotational information for an input value of the tag
     *
     * @param orientation Exif orientation フィールド値Exif orientation value
     * @return int Rotation 角度 (0, 90, 180, 270)Rotation angle (0,90,180,270)
     */
    private static int parseOrientation(final int orientation) {
        int degrees;

        // Unknown values map to 0 degrees. Together with parseFlip, they give an identity matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                degrees = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                degrees = 0;
        }

        return degrees;
    }

    public interface CallBack {
        void viewerCallBack();
    }

}
