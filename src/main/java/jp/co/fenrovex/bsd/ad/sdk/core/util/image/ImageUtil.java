/*
 * Helpers for choosing a BitmapFactory sample size from image bounds or from memory figures.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class ImageUtil {

    /* TODO 実装途中 / 呼び出してない */
    private static final float MEMORY_USAGE_PERCENTAGE = 0.25f;

    /**
     * Returns -1 when the bounds cannot be read; otherwise delegates to the dimension overload,
     * which returns 1 for any size.
     */
    public static int getSafetySamplingSize(ContentResolver resolver, Uri dataUri) {

        BitmapFactory.Options options = getBitmapOptions(resolver, dataUri);
        if (options == null) {
            return -1;
        }

        return getSafetySamplingSize(options.outWidth, options.outHeight);
    }

    public static int getSafetySamplingSize(int imageWidth, int imageHeight) {

        // 現状は常に 1 を返す
        return 1;
    }

    /**
     * Doubles the sample size until the required memory divided by its square fits. For example,
     * required 1000 and available 100 try 1 (1000), 2 (250), then 4 (62), returning 4.
     */
    public static int getSamplingSize(long requiredMemorySize, long availableMemorySize) {

        // TODO 100%を使い切るべきか
        int sampleSize;
        for (sampleSize = 1; requiredMemorySize / ((long) sampleSize * sampleSize) > availableMemorySize; sampleSize *= 2);

        return sampleSize;
    }

    private static BitmapFactory.Options getBitmapOptions(ContentResolver resolver, Uri dataUri) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only bounds are decoded, so outWidth and outHeight are filled without loading pixels; a
        // failed open or decode is logged and returns null.
        options.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            is = resolver.openInputStream(dataUri);
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {}
            }
        }
        return options;
    }
}
