package canon.sdk.rendering;

import android.content.Context;

/**
 * Image Encoder using C Library
 */
public class LibBMPImageEncoder implements ProgressiveImageEncoder {

    /**
     * Initialize a BMP image file.
     */
    @Override
    public long initialize(final String path, final int width, final int height)
            throws CAPException {
        // This overload creates the file. The band-size overload returns 0 as the job id and
        // creates nothing.
        return BMPBuilder.initializeImage(path, width, height);
    }

    /**
     * Encode the given bitmap into BMP.
     */
    @Override
    public boolean appendBandsOfRow(
            final long jobId, final int x, final int y, final Rect[] sizes, final long[] source) throws CAPException {
        // sizes and source are parallel arrays; only each band's actual width and height are
        // passed on.
        final int[] width = new int[sizes.length];
        final int[] height = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            width[i] = sizes[i].actualWidth;
            height[i] = sizes[i].actualHeight;
        }
        return BMPBuilder.appendBandImagesOfRow(jobId, x, y, source, width, height);
    }

    /**
     * Finish processing.
     */
    @Override
    public boolean finalize(final long jobId, final Context context)
            throws CAPException {
        // The context is not used for BMP.
        return BMPBuilder.finalizeImage(jobId);
    }

    /**
     * Band-based initialization is not supported for BMP.
     */
    @Override
    public long initialize(
            final String path,
            final int width,
            final int height,
            final int band_width,
            final int band_height) throws CAPException {
        // inhibit band width/height if BMP format is used.
        return 0;
    }

}
