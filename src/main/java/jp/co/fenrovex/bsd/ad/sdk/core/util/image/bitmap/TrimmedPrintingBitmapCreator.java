package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Decodes the trimmed region of an image for printing, and falls back to a temporary-file decode
 * when decoding from the stream yields nothing.
 */
class TrimmedPrintingBitmapCreator {

    /**
     * Returns null when the image bounds cannot be read, when both decodes fail, or on IOException
     * or OutOfMemoryError. A stream opened here is closed before returning.
     */
    static Bitmap create(int deviceWidth,
                         int deviceHeight,
                         Rect trimmedRect,
                         StreamGetterStrategy streamGetterStrategy,
                         FilepathGetterStrategy filepathGetterStrategy,
                         int rotate,
                         boolean reverse) {

        // Bitmap options obtained without decode
        BitmapFactory.Options options = BitmapOptionsCreator.getActualBitmapOptions(streamGetterStrategy);
        // If it is null, it returns null
        if (options == null) {
            return null;
        }
        // Whether sampling is allowed for this image
        boolean canSample = BitmapOptionsCreator.canSample(streamGetterStrategy, options.outWidth, options.outHeight);

        // Get decode options
        // Specify the option to decode cropped planes
        BitmapFactory.Options cropOptions = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                Math.abs(trimmedRect.width()),
                Math.abs(trimmedRect.height()),
                Math.abs(trimmedRect.width()),
                Math.abs(trimmedRect.height()),
                canSample
        );

        InputStream is = null;
        try {
            // --------- Get a stream ----------

            is = streamGetterStrategy.getInputStream();

            // ------------ decoding ---------------

            // Obtain an area
            // In case of failure, decode it via a temporary file
            Bitmap bitmap = OpaqueBitmapDecoder.decodeRegion(is, cropOptions, trimmedRect, rotate, reverse);
            if (bitmap != null) {
                return bitmap;
            }

            // --------- once closes and decodes using the original file ----------

            is.close();
            is = null;

            // The first stream is closed and set to null before this call so the finally block
            // does not close it again; this fallback works from the resolver and URI, not that
            // stream.
            bitmap = OpaqueBitmapDecoder.decodeRegionViaTemporaryFile(streamGetterStrategy.getContentResolver(),
                    streamGetterStrategy.getUri(), filepathGetterStrategy, cropOptions, deviceWidth, deviceHeight,
                    options.outWidth, options.outHeight, trimmedRect, canSample);

            return bitmap;
        } catch (OutOfMemoryError | IOException e) {
            // OutOfMemoryError is caught as well, so a region too large to decode returns null
            // instead of ending the process.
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
}
