/*
 * Contract to resize a bitmap to a width and height pair and return the result.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/*
リサイズ補間のインターフェース
リサイズ処理を実装させるためのインターフェース
 */
public interface ResizeImage {
    public Bitmap resize (Bitmap bitmap, Pair<Integer, Integer>size);
}
