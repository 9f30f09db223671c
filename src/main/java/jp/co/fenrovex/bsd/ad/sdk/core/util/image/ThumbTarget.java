/*
 * Describes one item for ThumbMakeThread: its source Uri, its last-modified time and a rotation
 * flag. It also holds a package-visible thumbnail Uri that ThumbMakeThread fills in once a
 * thumbnail file is found or saved.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.net.Uri;

/**
 * サムネイル生成画像ターゲット
 */
public class ThumbTarget {


    /** uri */
    private Uri mUri;

    /** 画像の最終更新日付 */
    private long     mLastModify;

    /**
     * When true, thumbnails made from this item are rotated by 180 degrees.
     */
    private boolean mIs180Rotate;


    /** サムネイルURI */
    Uri                 mThumbUri;

    /**
     * ThumbTargetコンストラクタ
     * @param uri
     * @param lastModify
     * @param Is180Rotate
     */
    public ThumbTarget(Uri uri, long lastModify, boolean Is180Rotate) {
        mUri = uri;
        mLastModify = lastModify;
        mIs180Rotate = Is180Rotate;
    }
    /***
     * URIGET
     * @return
     */
    public Uri getUri() {
        return mUri;
    }

    public long  getLastModify() {
        return mLastModify;
    }

    public boolean getIs180Rotate () {
        return mIs180Rotate;
    }

}
