package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.util.Pair;

/**
 * Java side of the native image helpers. The JPEG size query hands back its result through the
 * static jSetWidthHeightFromJpeg, not through a return value.
 */
public class Bmp {

    /**
     * These are shared by every caller and hold the last size the native side reported, so
     * concurrent size queries can read each other's values.
     */
    private static int mWidth, mHeight;

    /**
     * Saves a 8-bit BMP.
     *
     * @param bitmap the bitmap to be saved.
     * @param url    the file to save the image
     */
    static native boolean saveBitmap(Bitmap bitmap, String url) throws CAPException;

    /**
     * Saves Alpha 8bit.
     *
     * @param bitmap the bitmap to be saved.
     * @param url    the file to save the image
     */
    static native boolean saveBitmapWithA(Bitmap bitmap, String url) throws CAPException;

    /**
     * Saves as RAW.
     *
     * @param bitmap the bitmap to be saved.
     * @param url    the file to save the image
     */
    static native boolean saveRaw(Bitmap bitmap, String url) throws CAPException;

    static native boolean shrinkAndSaveRaw(Bitmap bitmap, String url, int destWidth, int destHeight, int printQuality, int imageProcessingControl) throws CAPException;
    /**
     * decode jpeg
     * @param bitmap the bitmap to be decoded
     * @param fileUrl jepg file
     * @return true if decoding is successful
     * @throws CAPException
     */
    static native boolean decodeJpegWithLibJpeg(Bitmap bitmap, String fileUrl) throws CAPException;

    /**
     * Save jpg to bmp
     * @param rawUrl raw file(input file)
     * @param jpegUrl where the bmp to be saved
     * @return true if save is successful
     */
    static native boolean saveBitmapWithLibJpeg(String rawUrl, String jpegUrl) throws CAPException;

    /**
     * Save jpg to bmp with 8bit alpha channel.
     * @param rawUrl raw file(input file)
     * @param jpegUrl where the bmp to be saved
     * @return true if save is successful
     */
    static native boolean saveBitmapWithLibJpegWithA(String rawUrl, String jpegUrl) throws CAPException;

    /**
     * Change jpeg size from source.jpeg to destination.raw
     *
     * @param sourceUrl      jpeg file(input file)
     * @param destinationUrl raw file(output file)
     * @param drawWidth      destination draw width
     * @param drawHeight     destination draw height
     * @return true if the converting is successful
     * @throws CAPException
     */
    static native boolean shrinkAndSaveToRawWithLibJpeg(String sourceUrl, String destinationUrl, int drawWidth, int drawHeight) throws CAPException;

    /**
     * Change jpeg size from source.jpeg to destination.raw
     *
     * @param sourceUrl      jpeg file(input file)
     * @param destinationUrl raw file(output file)
     * @return true if the converting is successful
     * @throws CAPException
     */
    static native boolean saveBitmapToRawWithLibJpeg(String sourceUrl, String destinationUrl) throws CAPException;

    /**
     * create thumbnail file from sourceUrl to desUrl
     *
     * @param sourceUrl    source file
     * @param destUrl      destination file
     * @param multiScaling multi scaling, if value is bigger then 1, create image with multiScaling*(getScalingWidth*getScalingHeight)
     * @param printMediaSizeWidth print media's width
     * @param printMediaSizeHeight print media's height
     * @param orientation orientation of the print
     * @return true if the create is successful
     */
    static native boolean createThumbJpeg(String sourceUrl,
                                          String destUrl,
                                          int multiScaling,
                                          int printMediaSizeWidth,
                                          int printMediaSizeHeight,
                                          int orientation,
                                          int printQuality);

    /**
     * Reads the width and height of a jpeg; the result is passed back through jSetWidthHeightFromJpeg.
     *
     * @param url source file
     * @return true if successful
     * @throws CAPException
     */
    static native boolean getWidthHeightFromJpegWithLibJpeg(String url) throws CAPException;

    /**
     * get image width and height from jpeg
     *
     * @param url source file
     * @return width, height of media
     * @throws CAPException
     */
    public static Pair<Integer, Integer> getWidthHeightFromJpeg(String url) throws CAPException {
        // The size comes back through jSetWidthHeightFromJpeg. If the native query fails, a
        // FAILED CAPException is thrown instead of a size.
        if (!Bmp.getWidthHeightFromJpegWithLibJpeg(url)) {
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "getWidthHeightFromJpeg failed");
        }
        return new Pair<Integer, Integer>(mWidth, mHeight);
    }

    /**
     * Native code calls this by name, so its name, its parameter types and its static modifier
     * must not change.
     */
    public static void jSetWidthHeightFromJpeg(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
