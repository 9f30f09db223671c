/*
 * Upscales a 2×1 black-and-white bitmap to 8×1 with each named method and checks whether grey
 * pixels appear: Bilinear must blend, NearestNeighbor and Lanczos must not, and a ResizeMethod
 * with no method set returns null.
 */
package canon.sdk.rendering.resize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class ResizeMethodTest {

    private static Bitmap blackWhite() {
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(1, 0, Color.WHITE);
        return b;
    }

    /**
     * The test pixels are grey-scale, so only the red channel is checked, and only row 0 because
     * the height is 1. Any value strictly between 0 and 255 counts as grey.
     */
    private static boolean hasGrey(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            int red = Color.red(b.getPixel(x, 0));
            if (red > 0 && red < 255) return true;
        }
        return false;
    }

    private static Bitmap resize(String type) {
        ResizeMethod method = new ResizeMethod();
        method.setMethod(type);
        return method.resize(blackWhite(), new Pair<>(8, 1));
    }

    @Test
    public void bilinearSmoothsAndNearestNeighborCopiesPixels() {
        Bitmap smooth = resize("Bilinear");
        assertEquals(8, smooth.getWidth());
        assertEquals(1, smooth.getHeight());
        assertTrue(hasGrey(smooth));
        assertTrue(!hasGrey(resize("NearestNeighbor")));
        // Lanczos is expected to keep pure black and white for this two-pixel input.
        assertTrue(!hasGrey(resize("Lanczos")));
    }

    @Test
    public void noMethodChosenGivesNull() {
        assertNull(new ResizeMethod().resize(blackWhite(), new Pair<>(8, 1)));
    }
}
