package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Describe a SVG band and its relative infos band's area, URL.
 */
public class BandSVG {

    private static final String TAG = BandSVG.class.getName();

    /**
     * Identifies the Band.
     */
    public final String identifier;
    /**
     * The strings of SVG.
     */
    public final String mContent;
    /**
     * The area of the Band.
     */
    public final Rect frame;
    /**
     * The width of the parity lines necessary to create a 8-dots print.
     */
    public final int parityLineWidth;

    /**
     * The URL of the saved bitmap image file.
     */
    private URL mImageURL;

    /**
     * The URL of the HTML file wrapping the SVG
     */
    private URL mURL;

    public BandSVG(String identifier, Rect frame, String content, int parityLineWidth) {
        this.identifier = identifier;
        this.frame = frame;
        this.parityLineWidth = parityLineWidth;
        this.mContent = content;
    }

    /**
     * Edges and size are cast to int, which drops the fraction: a left of 12.9 becomes 12 and -0.5
     * becomes 0.
     */
    public BandSVG(String identifier, String content, float left, float top, float right, float bottom, float width, float height, int parityLineWidth) {
        this.identifier = identifier;
        this.frame = new Rect((int) left, (int) top, (int) right, (int) bottom, (int) width, (int) height);
        this.mContent = content;
        this.parityLineWidth = parityLineWidth;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Gets the URL of SVG String
     *
     * @return URL Locate-URL of SVG
     */
    public URL getURL() {
        return mURL;
    }

    /**
     * Prepares BandSVG.
     *
     * @throws IOException
     */
    public void prepare(Context context) throws IOException {
        File rendererDir = FileUtil.getRendererDir(context);
        // The HTML file is named after identifier in the renderer directory, so two bands with the
        // same identifier write to the same file.
        File dest = new File(rendererDir, identifier + ".html");

        // wrap mContent in html
        String html = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset='utf-8'/>" +
                "</head>" +
                "<body style=\"margin: 0px;\">" + mContent  + "</body></html>";

        // mURL is set only here, so getURL returns null until prepare has succeeded.
        mURL = FileUtil.saveString(html, dest, context);
    }

    /**
     * Removes the written html and image files.
     */
    public void clean() {
        // remove html file
        if (mURL != null) {
            // The file is located from the path part of the URL.
            File svgFile = new File(mURL.getPath());
            if (svgFile.exists()) {
                if (FileUtil.delete(svgFile)) {
                    SDKCustomLog.d(TAG, "cleanup " + mURL);
                }
            }
            // This is cleared even when the delete fails, so a later clean() will not retry the
            // HTML file.
            mURL = null;
        }
        // remove image file of geometry adjusted
        removeBitmap();
    }

    public Bitmap getBitmap() {
        try {
            // A missing file gives null. mImageURL is set only by saveBitmap, so call that first.
            return FileUtil.getBitmap(new File(mImageURL.getPath()));
        } catch (FileNotFoundException e) {
            SDKCustomLog.d(TAG, "File not found: " + mImageURL.getPath());
            return null;
        }
    }

    /**
     * Saves the Bitmap of this band to an image file and recycles it.
     *
     * @return <code>true</code> if the file is generated successfully. <code>false</code> otherwise.
     * @throws IOException
     */
    public boolean saveBitmap(Bitmap bitmap, Context context) throws IOException {
        // The image is saved in the same directory as the HTML, named after identifier with no
        // extension.
        mImageURL = FileUtil.saveBitmap(bitmap, new File(FileUtil.getRendererDir(context), identifier), context);
        // The bitmap is recycled once saved, so the caller must not draw or read it afterwards.
        bitmap.recycle();
        return true;
    }

    /**
     * Removes the image file related to this Bitmap of this band.
     *
     * @return <code>true</code> if the file is removed successfully. <code>false</code> otherwise.
     */
    public boolean removeBitmap() {
        // False covers both cases: no image was ever saved, or the file is already gone. mImageURL
        // is left set either way.
        if (mImageURL == null) {
            return false;
        }

        File image = new File(mImageURL.getPath());
        if (image.exists()) {
            return FileUtil.delete(image);
        } else {
            return false;
        }
    }
}
