package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

/**
 * Decodes a crop rectangle of an image and scales it to fit inside thumbWidth x thumbHeight with
 * the aspect ratio kept.
 */
class TrimmedThumbnailBitmapCreator {

    /**
     * Returns null when the bounds cannot be read, when both decodes fail, or on IOException or
     * OutOfMemoryError.
     */
    static Bitmap create(int deviceWidth,
                         int deviceHeight,
                         int thumbWidth,
                         int thumbHeight,
                         Rect cropRect,
                         StreamGetterStrategy streamGetterStrategy,
                         FilepathGetterStrategy filepathGetterStrategy) {

        // Get bitmap options without decode
        BitmapFactory.Options options = BitmapOptionsCreator.getActualBitmapOptions(streamGetterStrategy);
        // Returns null if null
        if (options == null) {

            return null;
        }
        // Whether sampling is allowed for this image
        boolean canSample = BitmapOptionsCreator.canSample(streamGetterStrategy, options.outWidth, options.outHeight);

        // Get decode options
        BitmapFactory.Options decodeOptions = getOptionsForDecodingScaledBitmap(
                Math.abs(cropRect.width()),
                Math.abs(cropRect.height()),
                thumbWidth,
                thumbHeight,
                canSample
        );

        InputStream is = null;
        try {
            // region extraction
            Bitmap decodedAreaBitmap;

            // --------- Get a stream ----------

            is = streamGetterStrategy.getInputStream();

            // ------------ decoding ---------------

            // Obtain an area
            decodedAreaBitmap = BitmapDecoder.decodeRegion(is, decodeOptions, cropRect);
            // If decoding fails, decode via a temporary file
            if (decodedAreaBitmap == null) {

                // Closed and set to null before the fallback so the finally block does not close
                // it again.
                is.close();
                is = null;

                // --------- Once closed and decode using the original file ----------

                decodedAreaBitmap = BitmapDecoder.decodeRegionViaTemporaryFile(streamGetterStrategy.getContentResolver(),
                        streamGetterStrategy.getUri(), filepathGetterStrategy, decodeOptions, deviceWidth, deviceHeight,
                        options.outWidth, options.outHeight, cropRect, canSample);
                if (decodedAreaBitmap == null) {
                    Mes.e("");

                    return null;
                }
            }

            // ------------ resize ---------------

            // Scale factors that fit the bitmap into the thumbnail size
            float scaleX = (float) thumbWidth / (float) decodedAreaBitmap.getWidth();
            float scaleY = (float) thumbHeight / (float) decodedAreaBitmap.getHeight();
            // Adopt the smaller one
            float scale = Math.min(scaleX, scaleY);
            // For example, a 4000x3000 region into 400x400 gives scaleX 0.1 and scaleY 0.133. The
            // 0.1 factor is used, giving 400x300. The casts truncate, to at least 1, and a region
            // smaller than the thumbnail is enlarged.
            return Bitmap.createScaledBitmap(
                    decodedAreaBitmap,
                    Math.max(1, (int) (scale * decodedAreaBitmap.getWidth())),
                    Math.max(1, (int) (scale * decodedAreaBitmap.getHeight())),
                    true
            );
        } catch (OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
            return null;
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * Get the options to decode the scaled Bitmap.
     * Although called "Scaled Bitmap", it does not scale at this stage.
     * Scaling is done after decoding.
     */
    private static BitmapFactory.Options getOptionsForDecodingScaledBitmap(
            int originalWidth, int originalHeight, int thumbWidth, int thumbHeight, boolean canSample) {

        // When canSample is false, inSampleSize keeps its default, so the region decodes at full
        // resolution.
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (canSample) {
            int samplingSize = 1;
            // A zero thumbnail side would divide by zero, so the size stays 1 and only a warning
            // is logged.
            if (thumbWidth != 0 && thumbHeight != 0) {
                // Integer division rounds down. For example, 4000x3000 into 400x400 gives max(10,
                // 7) = 10.
                samplingSize = Math.max(originalWidth / thumbWidth, originalHeight / thumbHeight);
                // Keep the sampling size at least 1
                if (samplingSize < 1) {
                    // A region smaller than the thumbnail makes the division 0.
                    samplingSize = 1;
                }
            } else {
                Mes.w("");
            }

            // Use the larger of the sampling size and the safety sampling size
            int ns0 = samplingSize;
            int ns1 = ImageUtil.getSafetySamplingSize(thumbWidth, thumbHeight);
            Mes.v("samplingSize: " + ns0 + ", safetySamplingSize: " + ns1);
            // The larger value wins, so the safety size can only shrink the decode further.
            options.inSampleSize = Math.max(ns0, ns1);
        }

        // Option to scale with corrected colors
        options.inDither = true;

        return options;
    }
}
