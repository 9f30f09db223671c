/*
 * Resizes a bitmap to the requested width and height with filtering enabled, giving smoother
 * interpolated output.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/*
バイリニア法による補間クラス
 */
public class Bilinear extends ResizeMethod implements ResizeImage {

    @Override
    public Bitmap resize(Bitmap bitmap, Pair<Integer, Integer> size) {
        Bitmap resultBitmap;

        resultBitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, true);

        return resultBitmap;
    }

}
