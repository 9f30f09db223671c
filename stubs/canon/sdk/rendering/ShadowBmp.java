/*
 * Stand-in for the natives of canon.sdk.rendering.Bmp (its native library can't be had here): a
 * Robolectric shadow registered in src/test/resources/robolectric.properties. It saves bitmaps as BMP,
 * shrinks images into the raw files createImage passes on (see StandInImages), reads a JPEG's size and
 * hands it back through Bmp.jSetWidthHeightFromJpeg, and writes thumbnails whose shorter side is no
 * longer than the size asked for. Only the natives that callers use are here.
 */
package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bmp.class)
public class ShadowBmp {

    @Implementation
    protected static boolean saveBitmap(Bitmap bitmap, String url) throws CAPException {
        StandInImages.writeBmp(StandInImages.pixels(bitmap, bitmap.getWidth(), bitmap.getHeight()),
                bitmap.getWidth(), bitmap.getHeight(), url);
        return true;
    }

    /** Called with the source size and the size to shrink to (PrintImage.shrinkAndSaveAsRaw). */
    @Implementation
    protected static boolean shrinkAndSaveRaw(Bitmap bitmap, String url, int sourceWidth, int sourceHeight,
                                              int destWidth, int destHeight) throws CAPException {
        StandInImages.writeRaw(StandInImages.scale(bitmap, destWidth, destHeight), url);
        return true;
    }

    @Implementation
    protected static boolean shrinkAndSaveToRawWithLibJpeg(String sourceUrl, String destinationUrl, int drawWidth,
                                                           int drawHeight) throws CAPException {
        StandInImages.writeRaw(StandInImages.scale(StandInImages.decode(sourceUrl), drawWidth, drawHeight), destinationUrl);
        return true;
    }

    @Implementation
    protected static boolean getWidthHeightFromJpegWithLibJpeg(String url) throws CAPException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw StandInImages.error(CAPException.CAPResultCode.FILEOPEN, url);
        }
        Bmp.jSetWidthHeightFromJpeg(bounds.outWidth, bounds.outHeight);
        return true;
    }

    /** Called with the raw file, the thumbnail, its shorter side, the raw size, subsampling and quality. */
    @Implementation
    protected static boolean createThumbJpeg(String sourceUrl, String destUrl, int shortSize, int width, int height,
                                             int subsampling, int quality) {
        try {
            Bitmap image = StandInImages.readRaw(sourceUrl, width, height);
            StandInImages.writeJpeg(StandInImages.scaleShortSide(image, shortSize), destUrl, quality);
            return true;
        } catch (CAPException e) {
            return false;
        }
    }
}
