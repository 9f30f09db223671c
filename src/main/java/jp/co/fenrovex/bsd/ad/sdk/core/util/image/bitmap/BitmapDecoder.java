package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * The class which supports to decode the Bitmap object.
 */
public class BitmapDecoder {
    /**
     * Returns null if decoding fails or the reported size is below 1 in either dimension. The
     * stream is left open for the caller to close.
     */
    static Bitmap decode(final InputStream is, final BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        if (bitmap == null || options.outWidth < 1 || options.outHeight < 1) {
            Mes.e("failed to decode bitmap.");
            return null;
        }
        return bitmap;
    }

    /**
     * Decodes a raw data described by this Uri object as a Bitmap object. <br>
     * <b>******** NOTE ********</b><br>
     * If the width and/or height of the decoded bitmap is smaller than 1, this method
     * proceeds as failure.
     *
     * @param cr
     *            the ContentResolver to decode the Bitmap object
     * @param uri
     *            the Uri stored the raw data to decode.
     * @param options
     *            the BitmapFactory.Options to decode the Bitmap object
     *
     * @return the Bitmap object associated to this Uri object.
     */
    public static Bitmap decode(final ContentResolver cr, final Uri uri,
            final BitmapFactory.Options options) {
        // The stream is always closed, and any exception is logged and turned into null. With
        // inJustDecodeBounds set, the bitmap is null but the reported size is filled in, so the
        // size check alone decides failure.
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (options.outWidth < 1 || options.outHeight < 1) {
                Mes.e("failed to decode bitmap.");
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exception) {
                    Mes.e(exception.toString());
                }
            }
        }
    }


    /**
     * Returns a bitmap the size of bounds, pre-filled white. The whole stream is decoded and drawn
     * shifted by (-left, -top), so the bounds origin lands at (0, 0) and any part outside the
     * image stays white. For example, bounds (100, 50, 400, 250) give a 300x200 bitmap with the
     * image drawn at (-100, -50). Returns null when the stream does not decode.
     */
    static Bitmap decodeRegion(final InputStream is, final BitmapFactory.Options options,
            final Rect bounds) {
        final int width = bounds.right - bounds.left;
        final int height = bounds.bottom - bounds.top;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);

        canvas.drawRect(0, 0, width, height, fillPaint);
        final Bitmap bmp = BitmapFactory.decodeStream(is);
        if (bmp == null) {
            Mes.e("failed to decode bitmap.");
            bitmap.recycle();
            return null;
        }
        canvas.drawBitmap(bmp, 0 - bounds.left, 0 - bounds.top, fillPaint);

        return bitmap;
    }

    /**
     * Decodes the whole image as a mutable bitmap, sampled when requested, and writes it as a
     * temporary JPEG. It then cuts the region out of that file and deletes the file. Returns null
     * if the first decode or the JPEG write fails.
     */
    static Bitmap decodeRegionViaTemporaryFile(final ContentResolver cr, final Uri uri,
            final FilepathGetterStrategy filepathGetter, final BitmapFactory.Options options,
            final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight,
            final Rect bounds, final boolean sampled) {
        final BitmapFactory.Options backup = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                srcWidth, srcHeight, dstWidth, dstHeight, sampled);
        InputStream is = null;
        Bitmap bitmap;

        try {
            is = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, backup);
            if (bitmap == null || backup.outWidth < 1 || backup.outHeight < 1) {
                Mes.e("failed to decode bitmap.");
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        final Uri temporaryFileUri = filepathGetter.getTemporaryFileUri();
        final boolean result = HandlingFile.writeAsJpegFile(cr, bitmap, temporaryFileUri);
        if (result) {
            Bitmap decodedBitmap = null;

            if (sampled) {
                // Bounds are in source pixels, so they are divided by the sample size. The last
                // two values are the right and bottom edges, as Rect expects, not a width and
                // height. For example, with inSampleSize 2, (101, 50, 401, 250) becomes (51, 25,
                // 201, 125).
                final int sampledX = Math.round((float) bounds.left / backup.inSampleSize);
                final int sampledY = Math.round((float) bounds.top / backup.inSampleSize);
                final int sampledRight = Math.round((float) bounds.right / backup.inSampleSize);
                final int sampledBottom = Math.round((float) bounds.bottom / backup.inSampleSize);

                decodedBitmap = BitmapDecoder.decodeRegion(cr, temporaryFileUri, options,
                        new Rect(sampledX, sampledY, sampledRight, sampledBottom));
            } else {
                decodedBitmap = BitmapDecoder.decodeRegion(cr, temporaryFileUri, options, bounds);
            }

            // We can remove the Uri because our temporary files are not shared.
            try {
                new File(temporaryFileUri.getPath()).delete();
            } catch (Exception e) {
                Mes.e(e.toString());
            }

            return decodedBitmap;
        } else {
            Mes.e("failed to write as a JPEG file.");
            return null;
        }
    }

    /**
     * Decodes the Bitmap object that is only a part of Bitmap associated to this Uri object, in the
     * rectangle represented by the bounds parameter.
     *
     * @param cr
     *            the ContentResolver to decode the Bitmap object
     * @param uri
     *            the Uri stored the raw data to decode.
     */
    private static Bitmap decodeRegion(final ContentResolver cr, final Uri uri,
            final BitmapFactory.Options options, final Rect bounds) {
        // OutOfMemoryError is caught as well, so a region too large to allocate yields null
        // instead of propagating.
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            Bitmap decodedBitmap = decodeRegion(is, options, bounds);
            return decodedBitmap;
        } catch (IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exception) {
                    Mes.e(exception.toString());
                }
            }
        }
    }
}
