package canon.sdk.rendering;

import android.content.Context;

/**
 * An interface to tag all progressive image encoders.
 *
 */
public interface ProgressiveImageEncoder {

    /**
     *  Initializes an image of the specified size with the specified name at the specified path.
     * @param path
     * @param width
     * @param height
     * @return a pointer to the encoder thus created
     * @throws CAPException
     */
    long initialize(String path, int width, int height) throws CAPException;

    /**
     * Initializes an image of the specified size with the specified name at the specified path with a thumbnail.
     * @param path
     * @param width
     * @param height
     * @param thumbnailWidth
     * @param thumbnailHeight
     * @return  a pointer to the encoder thus created
     * @throws CAPException
     */
    long initialize(String path, int width, int height, int thumbnailWidth, int thumbnailHeight) throws CAPException;

    /**
     * Appends the specified bands to the image.
     * @param encoderPointer
     * @param pageNumber
     * @param numBands
     * @param bands
     * @param content
     * @return  true  on success or an exception on error.
     * @throws CAPException
     */
    boolean appendBandsOfRow(long encoderPointer, int pageNumber, int numBands, Rect[] bands, long[] content) throws CAPException;

    /**
     * Finalizes the image and closes the file so that no more bands may be added.
     * @param encoderPointer
     * @param context
     * @return
     * @throws CAPException
     */
    boolean finalize(long encoderPointer, Context context) throws CAPException;
}
