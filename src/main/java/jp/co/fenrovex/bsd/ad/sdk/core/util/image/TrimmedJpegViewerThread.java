/*
 * Extends JpegViewerThread so that images flagged for trimming are cut to their trimming rectangle
 * before scaling, while other images load through the parent. Callers must use the ImageData
 * overload of my_execute. It keeps the list and passes its original Uris to the parent in the same
 * order, so each JpegInfo id indexes both lists.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;

/**
 * トリミング情報を考慮するビットマップ作成スレッド。
 *
 */
public class TrimmedJpegViewerThread extends JpegViewerThread {

    private ContentResolver mResolver;
    private List<ImageData> mImages = null;

    /**
     * このクラスでは使用できない実行関数です。
     */
    @Override
    public void my_execute(Activity activity, @SuppressWarnings("rawtypes") Handler handler, ArrayList<Uri> uriList) {
        // The Uri-only overload is blocked because load_img needs the ImageData list, which only
        // the other overload sets.
        throw new RuntimeException("cannot use this method.");
    }

    /**
     * トリミング情報を考慮する実行関数。
     * @param activity handlerを持っているアクティビティ
     * @param handler 画像がセットし終わった際に空メッセージを投げるハンドラ
     * @param images トリミングしたい画像リスト
     */
    @SuppressWarnings("unchecked")
    public void my_execute(Activity activity, @SuppressWarnings("rawtypes") Handler handler, List<ImageData> images) {
        if (images == null || activity == null) {
            return;
        }

        // トリミング処理のために使用するので代入
        mImages = images;
        // The resolver is kept for the BitmapCreator that getTrimmedBitmap builds.
        mResolver = activity.getContentResolver();

        // 本体のViewerThread用の引数に直すためuri群を整理
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (ImageData image : images) {
            uris.add(image.getOriginalUri());
        }

        // 本体のViewerThreadを実行する
        super.my_execute(activity, handler, uris);
    }
    /**
     * トリミング情報を考慮する読み込み関数。
     * @param jpegInfo JpegInfoクラス
     * @return 取得できたかを返します（ビットマップが無い場合は取得できなかったことになります）
     */
    @Override
    protected boolean load_img(JpegInfo jpegInfo) {
        // Items without trimming are loaded entirely by the parent.
        if (!mImages.get(jpegInfo.id).getTrimmingEnabled()) {
            return super.load_img(jpegInfo);
        }

        Bitmap bitmap = null;
        boolean readResult = false;
        try {
            bitmap  = getTrimmedBitmap(jpegInfo.id, jpegInfo.width, jpegInfo.height);
            // Rotation is applied after trimming, so the rectangle refers to the unrotated
            // original.
            if (bitmap != null && jpegInfo.flg_rotate) {
                bitmap = MakeImage.doneRotate180(bitmap, 180);
            }

            if (bitmap != null) {
                readResult = true;
            } else {
                Mes.e("");
                readResult = false;
                // If decoding fails, the platform delete icon is stored instead, with readResult
                // false so the entry counts as not read.
                bitmap = BitmapFactory.decodeResource(
                        super.mActivity.getResources(),
                        android.R.drawable.ic_delete);
            }
        } catch (OutOfMemoryError e) {
            // After out-of-memory nothing is stored, and the method returns false.
            readResult = false;
            bitmap = null;
            Mes.e(e.toString());
            System.gc();
        }

        if (bitmap == null) {
                return false;
        }
        setBitmap(jpegInfo.id, bitmap, readResult);

        return true;
    }

    /**
     * トリミング範囲を考慮した読み込み関数。
     * 　※使用時にはトリミングを実行するかの判断は済んでいる前提
     * @param index 読み込む対象のインデックス
     * @param screenWidth 何pix以下に変換したいかの横pix
     * @param scrrenHeight 何pix以下に変換したいかの縦pix
     * @return トリミング後のビットマップ
     */
    private Bitmap getTrimmedBitmap(int index, int screenWidth, int scrrenHeight) {

        // エラー処理
        if (index < 0 || mImages.size() <= index) {
            return null;
        }

        // A zero target size is refused before any decoding starts.
        if (screenWidth == 0 || scrrenHeight == 0) {
            return null;
        }

        // 画像の取得
        ImageData imageData = mImages.get(index);
        if (!imageData.getTrimmingEnabled()) {
            return null;
        }
        if (imageData.getTrimmingRect() == null) {
            return null;
        }

        Rect rect = new Rect();
        // roundOut widens the rectangle to whole pixels, so a left edge of 10.4 and a right edge
        // of 50.2 become 10 and 51.
        imageData.getTrimmingRect().roundOut(rect);

        BitmapCreator creator = new BitmapCreator(mResolver, imageData.getOriginalUri());
        // BitmapCreator reads the original Uri using the rectangle and the target size. A null
        // result makes load_img fall back to the delete icon.
        return creator.createTrimmedThumbnailBitmap(screenWidth, scrrenHeight, rect);
    }
}
