package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingDir;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Image Creation
 */
public class MakeImage {

    /**
     * Quality values for Bitmap.compress on its 0 to 100 scale; PNG output ignores them.
     */
    public static final int QUALITY_LOW = 75;
    public static final int QUALITY_MID = 90;
    public static final int QUALITY_MAX = 100;

    private static final String path_sd = Environment.getExternalStorageDirectory()
            .getPath();

    /**
     * JPEG形式(拡張子がpngの場合はPNG形式)で画像ファイル(Bitmap)を保存する
     * Save an image file (Bitmap) in JPEG format (PNG format if the extension is png)
     *
     * @param resolver コンテントリゾルバ<br>Content resolver
     * @param uri 保存先のURI<br>Destination URI
     * @param bmp 保存する画像ファイル<br>Image file to be saved
     * @param quality 圧縮品質<br>Compression quality
     * @return uri
     * @throws Exception Exceptionなエラー<br>Exception errors
     */
    public static Uri SaveImageData(ContentResolver resolver, Uri uri, Bitmap bmp, int quality) throws Exception {
        String err = null;
        boolean result_flg = false;

        // A null resolver or bitmap and unavailable external storage both throw before the target
        // is opened. Every later failure is collected in err and thrown only after the stream is
        // closed.
        if (resolver == null || bmp == null) {
            throw new Exception("Illegal parm.");
        }

        if (!HandlingDir.getAvailableExternalStorage()) {
            Mes.e("");
            throw new Exception("External-storage cant used.");
        }

        OutputStream fos = null;
        try {
            fos = resolver.openOutputStream(uri);
            String fileName = HandlingFile.getFileName(resolver, uri);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            String ext = HandlingFile.getExtension(fileName);
            // PNG is chosen when the extension is "png" or ".png" in any letter case;
            // otherwise JPEG is written.
            if (ext != null && (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase(".png"))) {
                format = Bitmap.CompressFormat.PNG;
            }
            // A recycled bitmap is not written and ends in "failed compress.".
            if (!bmp.isRecycled() && bmp.compress(format, quality, fos)) {
                result_flg = true;
            }
        } catch (Exception e) {
            err = e.toString();
        } catch (OutOfMemoryError e) {
            System.gc();
            err = e.toString();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                // A close failure replaces any earlier error message.
                err = e.toString();
            }
        }

        // An error message takes precedence over the compress result.
        if (err != null) {
            throw new Exception(err);
        }

        if (result_flg == false) {
            throw new Exception("failed compress.");
        }

        return uri;
    }

    /**
     * Bitmap に対して 180度の回転を行ったExif なしの Bitmap を返却する
     * Return Exif none of performed the rotation of 180 degrees with respect to Bitmap Bitmap
     *
     * @param src 回転するBitmap<br> Bitmap to spin
     * @param deg 180度の回転<br> 180 degrees rotation
     * @return 回転された Bitmap<br> Is rotated Bitmap
     */
    public static Bitmap doneRotate180(Bitmap src, float deg) {
        // Rotates by deg (callers here pass 180) with filtering on, into a new bitmap; the source
        // bitmap is not recycled.
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);

        Bitmap rImage = Bitmap
                .createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return rImage;
    }

    /**
     * Get the width of the Bitmap
     *
     * @param resolver コンテントリゾルバ<br>Content resolver
     * @param uri URI
     * @return Bitmap幅<br>Bitmap width
     */
    public static int getWidth(ContentResolver resolver, Uri uri) {
        int width = 0;

        BitmapFactory.Options option = getOption(resolver, uri);
        if (option == null) {
            // 0 when the resolver or URI is missing or the stream cannot be opened.
            return 0;
        }

        width = option.outWidth;
        return width;
    }

    /**
     * Get the height of the Bitmap
     *
     * @param resolver コンテントリゾルバ<br> Content resolver
     * @param uri URI
     * @return Bitmap高さ<br> Bitmap height
     */
    public static int getHeight(ContentResolver resolver, Uri uri) {
        int height = 0;

        BitmapFactory.Options option = getOption(resolver, uri);
        if (option == null) {
            return 0;
        }

        height = option.outHeight;
        return height;
    }

    /**
     * Get the size of Bitmap
     *
     * @param resolver コンテントリゾルバ<br>Content resolver
     * @param uri URI
     * @return Bitmap [0]幅 [1] 高さ<br>[0] Bitmap Width [1] Height
     */
    public static int[] getPixels(ContentResolver resolver, Uri uri) {
        int[] pixels = {0, 0};
        BitmapFactory.Options option = getOption(resolver, uri);
        if (option == null) {
            return pixels;
        }

        pixels[0] = option.outWidth;
        pixels[1] = option.outHeight;
        return pixels;
    }

    /**
     * Get the Bitmap.Options
     *
     * @param resolver コンテントリゾルバ<br>Content resolver
     * @param uri URI
     * @return オプション<br> Option
     */
    private static BitmapFactory.Options getOption(ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            return null;
        }

        // This is a reference comparison, so only the Uri.EMPTY instance itself is rejected.
        if (uri == Uri.EMPTY) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream input = null;
        try {
            // 画像サイズを測る
            // Measure image size
            options.inJustDecodeBounds = true;
            input = resolver.openInputStream(uri);
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated. If the stream cannot be decoded, they are set to -1, so callers can get
            // -1 rather than 0.
            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                // 閉じられなくても結果には影響しない
                // A failed close does not affect the result
            }
        }
        return options;
    }
}
