/*
 * Value type for a saved SVG, holding its name, content, metadata JSON text, image ids and
 * thumbnail path, plus static entry points into the native "cnsvgutil" library. The public
 * Context-taking methods look up the app's SVG or image files directory and pass it to a native
 * overload that takes the directory explicitly. Save, load and delete first check that the name
 * resolves to a path inside the SVG directory. Storage, listing, banding, shrinking and rectangle
 * splitting all run in native code.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * SVG
 * SVGを保存する
*/

public class SVG {

    public final String name;
    public final String content;
    public final String metaDataJsonStr;
    public final String[] imageIdList;
    public final String thumbnailPath;

    public SVG(String name, String content, String metaDataJsonStr, String[] imageIdList, String thumbnailPath) {
        this.name = name;
        this.content = content;
        this.metaDataJsonStr = metaDataJsonStr;
        // The array is cloned, so later changes to the caller's array do not alter this SVG. A
        // null array throws NullPointerException here.
        this.imageIdList = imageIdList.clone();
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Serialize SVG as JSONObject
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", this.name);

        // A null content is left out of the JSON rather than written as null.
        if (content != null) {
            json.put("content", this.content);
        }

        // metaDataJsonStr must be valid JSON object text, or else this throws JSONException.
        json.put("metaData", new JSONObject(this.metaDataJsonStr));

        json.put("imageIdList", new JSONArray(this.imageIdList));
        json.put("thumbnailPath", this.thumbnailPath);

        return json;
    }

    /**
     * Saves the SVG into the SVG files directory.
     *
     * @throws IOException
     * @throws CAPException
     */
    public static boolean saveSVG(String content, String name, String metaDataJsonStr, String[] imageIdList, String thumbnailPath, Context context) throws IOException, CAPException {
        String dir = FileUtil.getSVGFilesDir(context).getAbsolutePath();
        // The name is checked before the native save runs, so a name resolving outside the
        // directory fails with an IOException.
        checkNameInDirectory(dir, name);
        return saveSVG(content, name, metaDataJsonStr, imageIdList, thumbnailPath, dir);
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links. For example, with base
     * /d/svg, the name "a" gives /d/svg/a and passes, "../b" gives /d/b and fails, and "." gives
     * /d/svg itself, which lacks the trailing separator, so it also fails.
     */
    private static void checkNameInDirectory(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid SVG name: " + name);
        }
    }

    /**
     * @param offset start index
     * @param count number of entries
     * @throws IOException
     * @throws CAPException
     */
    public static PaginatedSVGList getSVGList(Context context, int offset, int count) throws IOException, CAPException {
        // Listing takes no name, so no directory check is needed here.
        String dir = FileUtil.getSVGFilesDir(context).getAbsolutePath();
        return getSVGList(dir, offset, count);
    }

    /**
     * @throws IOException
     * @throws CAPException
     */
    public static SVG loadSVG(String name, Context context) throws IOException, CAPException {
        String dir = FileUtil.getSVGFilesDir(context).getAbsolutePath();
        checkNameInDirectory(dir, name);
        return loadSVG(dir, name);
    }

    /**
     * Deletes specified SVG.
     *
     * @throws IOException
     * @throws CAPException
     */
    public static boolean deleteSVG(String name, Context context) throws IOException, CAPException {
        String dir = FileUtil.getSVGFilesDir(context).getAbsolutePath();
        checkNameInDirectory(dir, name);
        return deleteSVG(dir, name);
    }

    /**
     * @param rangeWidth Width of BandSVG
     * @param rangeHeight Height of BandSVG
     * @param metaData SVG metadata
     *
     * @throws IOException
     * @throws CAPException
     */
    public static BandSVG[] process(String content, String metaData, int rangeWidth, int rangeHeight, float offsetX, float offsetY, float dpi, float ramSize, Context context) throws IOException, CAPException {
        // process, saveImageParams and getShrinkImageList all work in the image files directory,
        // not the SVG directory.
        String dir = FileUtil.getImageFilesDir(context).getAbsolutePath();
        return process(dir, content, metaData, rangeWidth, rangeHeight, offsetX, offsetY, dpi, ramSize);
    }

    /**
     * @throws IOException
     * @throws CAPException
     */
    public static void saveImageParams(String identifier, int width, int height, Context context) throws IOException, CAPException {
        // This overload takes no file name. RenderingImage calls the overload that takes a file
        // name, with "params_tmp.xml".
        String dir = FileUtil.getImageFilesDir(context).getAbsolutePath();
        saveImageParams(dir, identifier, width, height);
    }

    /**
     * @throws IOException
     * @throws CAPException
     */
    public static RenderingImage[] getShrinkImageList(String content, float dpi, int rangeWidth, float offsetX, float offsetY, float ramSize, Context context) throws IOException, CAPException {
        String dir = FileUtil.getImageFilesDir(context).getAbsolutePath();
        return getShrinkImageList(dir, content, dpi, rangeWidth, offsetX, offsetY, ramSize);
    }

    /**
     * @throws CAPException
     */
    static native boolean saveSVG(String content, String name, String metaDataJsonStr, String[] imageIdList, String thumbnailPath, String directory) throws CAPException;
    static native PaginatedSVGList getSVGList(String directory, int offset, int count);
    static native SVG loadSVG(String directory, String name) throws CAPException;
    static native boolean deleteSVG(String directory, String name) throws CAPException;
    static native BandSVG[] process(String directory, String content, String metaData, int rangeWidth, int rangeHeight, float offsetX, float offsetY, float dpi, float ramSize) throws CAPException;
    static native void saveImageParams(String directory, String identifier, int width, int height) throws CAPException;
    static native void saveImageParams(String directory, String identifier, String filename, int width, int height) throws CAPException;
    static native RenderingImage[] getShrinkImageList(String directory, String content, float dpi, int rangeWidth, float offsetX, float offsetY, float ramSize);
    static native void setRenderingParams(float smoothness, float contrast, float brightness, float ramSize);
    static native float[] getPrintSize(float width, float height, float dpi, float maxWidthCm) throws CAPException;
    /**
     * RenderingImage passes the target width and height and the RAM size here to get the
     * rectangles its image is split into.
     */
    public static native RectF[] splitRect(int x, int y, int width, int height, float ramSize);
    static native long bitmapToPixels(Bitmap bmp, int width, int height) throws CAPException;

    // Loads the native libraries used by the SVG utilities.
    static {
        // The static block runs on the class's first use, so the libraries are loaded before any
        // native call. A load failure throws UnsatisfiedLinkError at that point.
        System.loadLibrary("xml2");
        System.loadLibrary("cnsvgutil");
    }
}
