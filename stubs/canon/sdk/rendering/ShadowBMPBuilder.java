/*
 * Stand-in for the natives of canon.sdk.rendering.BMPBuilder (its native library can't be had here): a
 * Robolectric shadow registered in src/test/resources/robolectric.properties. It puts the rows of band
 * pixels together (see StandInImages) and writes them as one BMP.
 */
package canon.sdk.rendering;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BMPBuilder.class)
public class ShadowBMPBuilder {

    @Implementation
    protected static long initializeImage(String bmpFileUrl, int width, int height) throws CAPException {
        return StandInImages.open(bmpFileUrl, width, height, 0);
    }

    /** Called with the image width, the row height, and each band's pixels, width and height. */
    @Implementation
    protected static boolean appendBandImagesOfRow(long imageHandler, int width, int rowHeight, long[] bands,
                                                   int[] widths, int[] heights) throws CAPException {
        return StandInImages.appendRow(imageHandler, rowHeight, bands, widths, heights);
    }

    @Implementation
    protected static boolean finalizeImage(long imageHandler) throws CAPException {
        StandInImages.Rows rows = StandInImages.close(imageHandler);
        int w = rows.image.getWidth();
        int h = rows.image.getHeight();
        StandInImages.writeBmp(StandInImages.pixels(rows.image, w, h), w, h, rows.path);
        return true;
    }
}
