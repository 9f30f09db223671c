/*
 * Adapts ProgressiveImageEncoder to JPEGBuilder by passing the context handle through and
 * splitting each band Rect into plain width and height arrays. Only the five-argument initialize
 * opens an image; the three-argument one returns 0 without calling JPEGBuilder.
 */
package canon.sdk.rendering;

import android.content.Context;

public class LibJPEGImageEncoder implements ProgressiveImageEncoder {

    /*
     * (non-Javadoc)
     * @see canon.sdk.rendering.ProgressiveImageEncoder#initialize(java.lang.String, int, int)
     */
    @Override
    public long initialize(String imagePath, int width, int height) throws CAPException{
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see canon.sdk.rendering.ProgressiveImageEncoder#appendBandsOfRow(long, int, int, canon.sdk.rendering.Rect[], long[])
     */
    @Override
    public boolean appendBandsOfRow(long context, int width, int height, Rect[] rectsOfRow, long[] ptrsToPixelsOfRow) throws CAPException{

        // Both arrays have one entry per band, matched by index with ptrsToPixelsOfRow.
        int[] actualWidthsOfRow = new int[rectsOfRow.length];
        int[] actualHeightsOfRow = new int[rectsOfRow.length];

        for (int i = 0; i < rectsOfRow.length; i++) {

            actualWidthsOfRow[i] = rectsOfRow[i].actualWidth;
            actualHeightsOfRow[i] = rectsOfRow[i].actualHeight;
        }

        return JPEGBuilder.appendBandImagesOfRow(context, width, height, ptrsToPixelsOfRow, actualWidthsOfRow, actualHeightsOfRow);
    }

    /*
     * (non-Javadoc)
     * @see canon.sdk.rendering.ProgressiveImageEncoder#finalize(long, android.content.Context)
     */
    @Override
    public boolean finalize(long context, Context activityForLowMemoryCheck) throws CAPException{

        // The context argument is ignored; only the handle is passed on.
        return JPEGBuilder.finalizeImage(context);
    }

    /*
     * (non-Javadoc)
     * @see canon.sdk.rendering.ProgressiveImageEncoder#initialize(java.lang.String, int, int, int, int)
     */
    @Override
    public long initialize(String imagePath, int width, int height, int numberOfComponents, int quality) throws CAPException{
        // The handle returned here is the context expected by appendBandsOfRow and finalize.
        return JPEGBuilder.initializeImage(imagePath, width, height, numberOfComponents, quality);
    }

}
