package canon.sdk.rendering;

/**
 * Java side of the native calls that build one image file from band bitmaps. initializeImage
 * returns the handle the other two calls take, and bands are appended one row at a time.
 */
public class BMPBuilder {

    /**
     * Initializes an image file.
     *
     * @param bmpFileUrl the URL of Shared-on-memory
     * @param width      the width of the image file
     * @param height     the height of the image file
     */
    static native long initializeImage(String bmpFileUrl, int width, int height) throws CAPException;

    /**
     * Finalizes an image file.
     *
     * @param imageHandler the handler of Shared-on-memory
     */
    static native boolean finalizeImage(long imageHandler) throws CAPException;


    /**
     * Append all Bitmaps from a row to an image file.
     *
     * @param imageHandler the handler of Shared-on-memory
     * @param numBands     num of bands in this row
     * @param bandHandles  the bands to be appended to the memory
     */
    static native boolean appendBandImagesOfRow(
            long imageHandler,
            int rowIndex,
            int numBands,
            long[] bandHandles,
            int[] top,
            int[] left) throws CAPException;
}
