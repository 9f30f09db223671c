/*
 * Resizes a bitmap to the requested width and height with filtering disabled, so each output pixel
 * copies a nearby source pixel.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/*
 最近傍法による補間クラス
 */
public class NearestNeighbor extends ResizeMethod implements ResizeImage {

    @Override
    public Bitmap resize(Bitmap bitmap, Pair<Integer, Integer> size) {
        Bitmap resultBitmap;

        resultBitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, false);

        return resultBitmap;
    }
}
