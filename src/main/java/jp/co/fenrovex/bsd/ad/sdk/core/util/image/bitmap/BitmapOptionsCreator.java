package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

class BitmapOptionsCreator {
    /**
     * The BitmapFactory.Options to calculate the width, height, MIME type of
     * the Bitmap object associated to this Uri object.
     */
    static BitmapFactory.Options getActualBitmapOptions(final StreamGetterStrategy getter) {
        // Holds only the bounds, with no pixels. Null when the stream cannot be opened or the size
        // is below 1. inJustDecodeBounds stays true in the returned options.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        if (readBitmapOptions(getter, options) == false) {
            return null;
        }
        return options;
    }

    /**
     * The BitmapFactory.Options to create mutable bitmap
     *
     * @param srcWidth
     *            the width of the original bitmap
     * @param srcHeight
     *            the height of the original bitmap
     * @param dstWidth
     *            the width of the destination view
     * @param dstHeight
     *            the height of the destination view
     * @param sampled
     *            whether if this method sets the sampling size
     */
    static BitmapFactory.Options getOptionsForDecodingMutableBitmap(final int srcWidth,
            final int srcHeight, final int dstWidth, final int dstHeight, final boolean sampled) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Asks the decoder to convert into sRGB.
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        if (sampled) {
            // BYTE_PER_PIXEL is a long, so these byte counts are computed in long and cannot
            // overflow int. For example, 30000 * 4 * 30000 = 3.6e9.
            final int samplingSize = ImageUtil.getSamplingSize(srcWidth * BYTE_PER_PIXEL * srcHeight,
            		dstWidth * BYTE_PER_PIXEL * dstHeight);
            final int safetySamplingSize = ImageUtil.getSafetySamplingSize(dstWidth, dstHeight);
            
            Mes.v("samplingSize: " + samplingSize + ", safetySamplingSize: " + safetySamplingSize);

            // The larger sample size wins, so the stricter of the two limits applies.
            options.inSampleSize = Math.max(samplingSize, safetySamplingSize);
        }
        options.inMutable = true;

        return options;
    }

    /**
     * Reads the bounds at inSampleSize 2, so the reported size is the halved one. True only if
     * that halved size is smaller than the destination in both dimensions.
     */
    static boolean canSample(final StreamGetterStrategy getter, final int dstWidth, final int dstHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        final boolean result = readBitmapOptions(getter, options)
                && options.outWidth < dstWidth && options.outHeight < dstHeight;

        Mes.v("canSample ? " + result);
        return result;
    }

    /**
     * Decodes bounds only and always closes the stream. The given options keep inJustDecodeBounds
     * set to true, so they cannot be reused unchanged to decode pixels.
     */
    private static boolean readBitmapOptions(final StreamGetterStrategy getter,
            final BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = getter.getInputStream();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Mes.e(e.toString());
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        if (options.outWidth < 1 || options.outHeight < 1) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * Constants
     */
    private static final long BYTE_PER_PIXEL = 4;
}
