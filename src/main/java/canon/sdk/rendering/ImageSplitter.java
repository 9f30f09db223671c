package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is to split an image into multiple images with defined rectangles.
 */
public class ImageSplitter {
    /**
     * This function splits the given {@code src} image into some sub images by dividing {@code src} image with {@code rects}.
     *
     * @param src   Source image to be splitted
     * @param rects Rectangles used to divide src image
     * @param id Id of src image used to calculate URL of file name of result image
     * @param context   The {@link Context} we are running in
     * @return URLs of each divided images
     * @throws IOException unable to allocate required disk storage
     * @throws CAPException unable to complete processing
     */
    public static List<URL> splitImage(final Bitmap src, final RectF[] rects, final String id, final Context context)
            throws IOException, CAPException {
        final List<URL> urls = new ArrayList<URL>();
        for (int i = 0; i < rects.length; i++) {
            final RectF r = rects[i];
            // Rect coordinates are truncated toward zero, so left 10.7 becomes 10 and width 99.9
            // becomes 99. createBitmap throws IllegalArgumentException when a part runs past src
            // or has zero width or height.
            final Bitmap part = Bitmap.createBitmap(src, (int) r.left, (int) r.top, (int) r.width(), (int) r.height());
            final URL dst = PrintImage.calculateImageURLWithIdentifier(id + "_part_" + i, context);
            // Each part is saved and, unless it is src itself, recycled before the next is cut, so at
            // most one part is held in memory. URLs come back in rect order, named id_part_i.
            try {
                Bmp.saveBitmap(part, dst.getPath());
            } finally {
                if (part != src) {
                    part.recycle();
                }
            }
            urls.add(dst);
        }
        return urls;
    }
}
