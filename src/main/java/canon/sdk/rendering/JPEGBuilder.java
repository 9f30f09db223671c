package canon.sdk.rendering;

/**
 * Write a memory-based image grid into a JPEG file
 */
public class JPEGBuilder {

    /**
     * JPEG image file creation initialization
     *
     * @param path   The path of jpeg image file to create
     * @param width  Width of jpeg image file to create
     * @param height Height of jpeg image file to create
     * @return job id
     * @throws CAPException unable to complete processing
     */
    static native long initializeImage(String path, int width, int height)
            throws CAPException;

    /**
     * JPEG image file creation initialization
     *
     * @param path   The path of jpeg image file to create
     * @param width  Width of jpeg image file to create
     * @param height Height of jpeg image file to create
     * @param bandWidth    Width of band images in jpeg image
     * @param bandHeight   Height of band images in jpeg image
     * @return job id
     * @throws CAPException unable to complete processing
     */
    static native long initializeImage(String path, int width, int height, int bandWidth, int bandHeight)
            throws CAPException;

    /**
     * Write and add the image band image in time series at the location specified
     *
     * @param jobId  Job id retrieved in initializeImage calling
     * @param x      The left upper x-coordinate of the area of the band image pasted to jpeg image
     * @param y      The left upper y-coordinate of the area of the band image pasted to jpeg image
     * @param imgIds The memory-based image BufferedImageobject
     * @param w      Width of band images in jpeg image
     * @param h      Height of band images in jpeg image
     * @return true if success.
     * @throws CAPException unable to complete processing
     */
    static native boolean appendBandImagesOfRow(long jobId, int x, int y, long[] imgIds, int[] w, int[] h)
            throws CAPException;

    /**
     * Close JPEG image file
     *
     * @param jobId Job id retrieved in initializeImage calling
     * @return true if success.
     * @throws CAPException unable to complete processing
     */
    static native boolean finalizeImage(long jobId)
            throws CAPException;

}
