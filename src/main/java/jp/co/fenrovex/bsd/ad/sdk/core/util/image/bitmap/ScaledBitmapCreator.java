package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

/**
 * Creating a reduced Bitmap.
 */
class ScaledBitmapCreator {

    /**
     * With `scaleType` 0 the picture fits inside width × height; otherwise it covers that
     * area. For example, 400×300 into 200×200 becomes 200×150 when fitting and 266×200 when
     * covering.
     */
    static Bitmap create(int scaleType,
                         int width,
                         int height,
                         StreamGetterStrategy strategy) {
        BitmapFactory.Options options =
                BitmapOptionsCreator.getActualBitmapOptions(strategy);
        if(options == null) {
            return null;
        }
        options = getOptionsForDecodingScaledBitmap(scaleType,
                options.outWidth, options.outHeight, width, height);

        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = strategy.getInputStream();
            bitmap = BitmapDecoder.decode(stream, options);
            // create a bitmap of picture size harmonized with view size
            if(bitmap == null) {
                Mes.e("");
            } else {
                float widthRatio = (float) width / bitmap.getWidth();
                float heightRatio = (float) height / bitmap.getHeight();
                float ratio;
                // 0: fit the whole picture inside the view, otherwise fill the view
                if(scaleType == 0) {
                    ratio = Math.min(widthRatio, heightRatio);
                } else {
                    ratio = Math.max(widthRatio, heightRatio);
                }

                // Sizes are truncated, so they may be one pixel short of the target, and are at least 1.
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) (bitmap.getWidth() * ratio)),
                        Math.max(1, (int) (bitmap.getHeight() * ratio)),
                        true);
            }
        } catch(OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
            bitmap = null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    Mes.e(e.toString());
                }
            }
        }

        return bitmap;
    }

    /**
     * With scaleType 0 the larger quotient is used, so the picture fits; otherwise the smaller, so
     * both sides stay at least the target. For example, 4000×3000 into 1000×1000 gives 4 or 3. A
     * zero target keeps 1 and avoids dividing by zero.
     */
    private static BitmapFactory.Options getOptionsForDecodingScaledBitmap(int scaleType,
                                                                           int bitmapWidth,
                                                                           int bitmapHeight,
                                                                           int maxWidth,
                                                                           int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int samplingSize = 1;
        if (maxWidth == 0 || maxHeight == 0) {
            Mes.w("");
        } else {
            if(scaleType == 0) {
                samplingSize = Math.max(bitmapWidth / maxWidth, bitmapHeight / maxHeight);
            } else {
                samplingSize = Math.min(bitmapWidth / maxWidth, bitmapHeight / maxHeight);
            }
        }
        if(samplingSize < 1) {
            samplingSize = 1;
        }
        int safetySize = ImageUtil.getSafetySamplingSize(maxWidth, maxHeight);
        Mes.v("samplingSize: " + samplingSize + ", safetySamplingSize: " + safetySize);

        // Never below the `ImageUtil` safety value. BitmapFactory may round this down to a power
        // of two.
        options.inSampleSize = Math.max(samplingSize, safetySize);
        options.inDither = true;

        return options;
    }

}
