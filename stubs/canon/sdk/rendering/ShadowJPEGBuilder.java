/*
 * Stand-in for the natives of canon.sdk.rendering.JPEGBuilder (its native library can't be had here): a
 * Robolectric shadow registered in src/test/resources/robolectric.properties. It puts the rows of band
 * pixels together (see StandInImages) and writes them as one JPEG of the given quality with Android's
 * Bitmap.compress; the subsampling is left to that encoder.
 */
package canon.sdk.rendering;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JPEGBuilder.class)
public class ShadowJPEGBuilder {

    @Implementation
    protected static long initializeImage(String path, int width, int height, int subsampling, int quality)
            throws CAPException {
        return StandInImages.open(path, width, height, quality);
    }

    /** Called with the image width, the row height, and each band's pixels, width and height. */
    @Implementation
    protected static boolean appendBandImagesOfRow(long jobId, int width, int rowHeight, long[] bands, int[] widths,
                                                   int[] heights) throws CAPException {
        return StandInImages.appendRow(jobId, rowHeight, bands, widths, heights);
    }

    @Implementation
    protected static boolean finalizeImage(long jobId) throws CAPException {
        StandInImages.Rows rows = StandInImages.close(jobId);
        StandInImages.writeJpeg(rows.image, rows.path, rows.quality);
        return true;
    }
}
