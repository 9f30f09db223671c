/*
 * Builds thumbnails by delegating to ScaledBitmapCreator and, for scaleType 3, cropping the centre
 * of the scaled result to the requested size. OutOfMemoryError from either step gives null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Creating a thumbnail bitmap.
 */
class ThumbnailBitmapCreator {

    /**
     * `scaleType` 3 covers the requested size and then crops the centre. Any other value
     * returns the scaled bitmap as it is.
     */
    static Bitmap create(int scaleType,
                         int width,
                         int height,
                         StreamGetterStrategy streamGetterStrategy) {
        try {
            Bitmap bitmap = ScaledBitmapCreator.create(scaleType, width, height,
                    streamGetterStrategy);

            if(bitmap == null) {
                Mes.e("");
                return null;
            } else if(scaleType == 3) {
                // crop the centre of the picture to the requested size
                return createCroppedBitmap(bitmap, width, height);
            }
            return bitmap;
        } catch(OutOfMemoryError e) {
            Mes.e(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Crops a centred box of width × height. If that box is larger than the bitmap on either side,
     * it is shrunk with its aspect ratio kept until it fits. Example: a 200×150 bitmap and a
     * 400×200 request give ratio max(2, 1.33) = 2, so the crop is 200×100 at left 0, top 25. The
     * crop is not scaled back up.
     */
    private static Bitmap createCroppedBitmap(Bitmap fitBitmap, int width, int height) {
        Bitmap bitmap = fitBitmap;

        // If any side of the bitmap or the request is zero, the bitmap is returned uncropped. This
        // also rules out dividing by zero in the ratio.
        if(!((bitmap.getWidth() == 0) || (bitmap.getHeight() == 0) || (width == 0) || (height == 0))){
            int cropWidth = width;
            int cropHeight = height;

            if((cropWidth > bitmap.getWidth()) || (cropHeight > bitmap.getHeight())) {
                float ratio = Math.max((float) cropWidth / (float) bitmap.getWidth(),
                        (float) cropHeight / (float) bitmap.getHeight());
                cropWidth = (int) ((float) cropWidth / ratio);
                cropHeight = (int) ((float) cropHeight / ratio);
            }

            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();

            int cropLeft;
            int cropTop;

            // Integer halving puts any odd leftover pixel on the right or bottom side.
            cropLeft = (oldWidth  - cropWidth ) / 2;
            cropTop = (oldHeight - cropHeight) / 2;

            bitmap = Bitmap.createBitmap(bitmap,  cropLeft, cropTop, cropWidth, cropHeight);
        }
        return bitmap;
    }

}
