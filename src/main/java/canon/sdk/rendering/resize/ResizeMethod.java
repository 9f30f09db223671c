/*
 * Chooses a resize strategy by name and forwards resize calls to it.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/*
リサイズ補間の基底クラス
 */
public class ResizeMethod {
    private ResizeImage resizeImage = null;

    /**
     * Any name other than Bilinear, unknown names included, selects nearest neighbor; a null type
     * throws NullPointerException.
     */
    public void setMethod(String type) {
        if(type.equals("NearestNeighbor")) {
            resizeImage = new NearestNeighbor();
        } else if(type.equals("Bilinear")) {
            resizeImage = new Bilinear();
        } else {
            resizeImage = new NearestNeighbor();
        }
    }

    public Bitmap resize(Bitmap bitmap, Pair<Integer, Integer>  size) {
        // Returns null until setMethod has been called.
        if (resizeImage == null) {
            return null;
        }

        return resizeImage.resize(bitmap, size);
    }
}
