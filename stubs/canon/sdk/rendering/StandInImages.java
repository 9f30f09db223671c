/*
 * Stand-in helpers shared by the native stand-ins of the rendering area (ShadowSVG, ShadowBmp,
 * ShadowJPEGBuilder, ShadowBMPBuilder, ShadowIBWrapper): the raw image files the natives pass to each
 * other, JPEG through Android's Bitmap.compress, BMP through javax.imageio, scaling, the pixel handles of
 * captured bands and the images the builders assemble from rows of bands.
 */
package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class StandInImages {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, int[]> PIXELS = new ConcurrentHashMap<>();
    private static final Map<Long, Rows> IMAGES = new ConcurrentHashMap<>();

    private StandInImages() {
    }

    static CAPException error(CAPException.CAPResultCode code, String name) {
        return new CAPException(code.code, name);
    }

    static Bitmap decode(String path) throws CAPException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw error(CAPException.CAPResultCode.FILEOPEN, path);
        }
        return bitmap;
    }

    public static int[] pixels(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** Shrinks so that the shorter side becomes shortSide; a size of 0 or more than the shorter side keeps it. */
    public static Bitmap scaleShortSide(Bitmap bitmap, double shortSide) {
        double shorter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (shortSide <= 0 || shortSide >= shorter) {
            return bitmap;
        }
        double ratio = shortSide / shorter;
        return scale(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio));
    }

    /** Raw files hold the ARGB pixels, four bytes each, row by row; their size travels beside them. */
    static void writeRaw(Bitmap bitmap, String path) throws CAPException {
        int[] pixels = pixels(bitmap, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4);
        bytes.asIntBuffer().put(pixels);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes.array());
        } catch (IOException e) {
            throw error(CAPException.CAPResultCode.FILEOPEN, path);
        }
    }

    public static Bitmap readRaw(String path, int width, int height) throws CAPException {
        byte[] bytes = new byte[width * height * 4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(bytes);
        } catch (IOException e) {
            throw error(CAPException.CAPResultCode.FILEOPEN, path);
        }
        int[] pixels = new int[width * height];
        ByteBuffer.wrap(bytes).asIntBuffer().get(pixels);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static void writeJpeg(Bitmap bitmap, String path, int quality) throws CAPException {
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw error(CAPException.CAPResultCode.FAILED, path);
            }
        } catch (IOException e) {
            throw error(CAPException.CAPResultCode.FILEOPEN, path);
        }
    }

    public static void writeBmp(int[] pixels, int width, int height, String path) throws CAPException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            if (!ImageIO.write(image, "bmp", new File(path))) {
                throw error(CAPException.CAPResultCode.FAILED, path);
            }
        } catch (IOException e) {
            throw error(CAPException.CAPResultCode.FILEOPEN, path);
        }
    }

    /** Keeps a copy of the top-left width x height pixels of a captured band; returns its handle. */
    static long keepPixels(Bitmap bitmap, int width, int height) throws CAPException {
        if (width <= 0 || height <= 0 || width > bitmap.getWidth() || height > bitmap.getHeight()) {
            throw error(CAPException.CAPResultCode.INVALIDPARAM, "bitmapToPixels");
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        PIXELS.put(handle, pixels(bitmap, width, height));
        return handle;
    }

    /** An image put together from rows of bands, written out when finished. */
    static final class Rows {
        final String path;
        final int quality;
        final Bitmap image;
        int top;

        private Rows(String path, int width, int height, int quality) {
            this.path = path;
            this.quality = quality;
            this.image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    static long open(String path, int width, int height, int quality) throws CAPException {
        if (width <= 0 || height <= 0) {
            throw error(CAPException.CAPResultCode.INVALIDPARAM, path);
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        IMAGES.put(handle, new Rows(path, width, height, quality));
        return handle;
    }

    /** Places the bands left to right below the rows before; their pixel handles are used up. */
    static boolean appendRow(long handle, int rowHeight, long[] bands, int[] widths, int[] heights) throws CAPException {
        Rows rows = IMAGES.get(handle);
        if (rows == null) {
            throw error(CAPException.CAPResultCode.SEQUENCE, "appendBandImagesOfRow");
        }
        int left = 0;
        for (int i = 0; i < bands.length; i++) {
            int[] pixels = PIXELS.remove(bands[i]);
            if (pixels == null || left + widths[i] > rows.image.getWidth() || rows.top + heights[i] > rows.image.getHeight()) {
                throw error(CAPException.CAPResultCode.INVALIDPARAM, "appendBandImagesOfRow");
            }
            rows.image.setPixels(pixels, 0, widths[i], left, rows.top, widths[i], heights[i]);
            left += widths[i];
        }
        rows.top += rowHeight;
        return true;
    }

    static Rows close(long handle) throws CAPException {
        Rows rows = IMAGES.remove(handle);
        if (rows == null) {
            throw error(CAPException.CAPResultCode.SEQUENCE, "finalizeImage");
        }
        return rows;
    }
}
