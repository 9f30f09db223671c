/*
 * Holds one SVG to be drawn: its identifier, size, content text and band list, the URL of a
 * temporary file and the URL of an image. prepare writes the content to "<identifier>.svg" in the
 * renderer directory. clean deletes that file and clears the cached bitmap. getBitmap returns the
 * cached bitmap if there is one, and otherwise loads the image file set by setImageURL.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/*
 * 描画に渡すSVG
 */
public class RenderingSVG {

    public final String identifier;
    public final float width;
    public final float height;
    private String mContent;
    private List<BandSVG> mBands;
    private URL mURL;
    private URL mImageURL;
    // bitmapのキャッシュ
    private Bitmap mBitmap;
    private final static String TAG = RenderingSVG.class.getName();

    /**
     * mURL and mImageURL start out null. prepare must run before clean can delete a file, and
     * setImageURL must run before getBitmap.
     */
    public RenderingSVG(String identifier, float width, float height, String content, List<BandSVG> bands) {
        this.identifier = identifier;
        this.width = width;
        this.height = height;
        mContent = content;
        mBands = bands;
    }

    public List<BandSVG> getBands() {
        return mBands;
    }

    /*
     * Saves the SVG content to "<identifier>.svg" in the renderer directory.
     */
    public void prepare(Context context) throws IOException {
        File tmpFile = new File(FileUtil.getRendererDir(context), identifier + ".svg");
        mURL = FileUtil.saveString(mContent, tmpFile, context);
    }

    public void clean() {
        // mURL is set to null after the delete, so calling clean a second time does not touch the
        // file again.
        if (mURL != null) {
            File tempFile = new File(mURL.getPath());
            if (tempFile.exists()) {
                if (tempFile.delete()) {
                    SDKCustomLog.d(TAG, "cleanup " + mURL);
                }
            }
            mURL = null;
        }

        clearBitmap();
    }

    /**
     * The loaded bitmap is never stored in mBitmap, so each call decodes the file again. A missing
     * file returns null instead of throwing.
     */
    public Bitmap getBitmap() {
        if (mBitmap != null) {
            return mBitmap;
        }
        Bitmap bitmap = null;
        try {
            bitmap = FileUtil.getBitmap(new File(mImageURL.getPath()));
        } catch (FileNotFoundException e) {
            SDKCustomLog.d(TAG, "File not found: " + mImageURL.getPath());
        }
        return bitmap;
    }

    public URL getImageURL() {
        return mImageURL;
    }

    public void setImageURL(URL url) {
        mImageURL = url;
    }

    /**
     * Only a bitmap that is not yet recycled gets recycled, and the reference is dropped in every
     * case.
     */
    public void clearBitmap() {
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
        }
        mBitmap = null;
    }
}
