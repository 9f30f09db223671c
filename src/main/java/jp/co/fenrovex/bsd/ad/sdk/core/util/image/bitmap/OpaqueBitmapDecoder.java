/*
 * Decodes images into opaque bitmaps by compositing any partly transparent pixel over white, and
 * can crop, rotate and mirror a region. decode and decodeRegion work on a caller's stream. The
 * ContentResolver variants open and close the stream around them. The temporary-file paths copy or
 * re-encode the source through a Uri that FilepathGetterStrategy supplies, decode from that copy
 * and then delete it. decodeRegionViaTemporaryFile first decodes the whole image, flattens its
 * alpha and writes it as JPEG. It then crops that JPEG with the caller's options.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Image decoder.
 */
class OpaqueBitmapDecoder {

    /**
     * Returns null when decoding fails. It also returns null when the bitmap has alpha but cannot
     * be flattened, for example because the decoded bitmap is immutable.
     */
    static Bitmap decode(InputStream stream, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        if ((bitmap == null) || (options.outWidth < 1) || (options.outHeight < 1)) {
            Mes.e("failed to decode bitmap.");
            return null;
        }
        // Bitmaps without alpha are returned as decoded. convertToOpaqueBitmap would report false
        // for them.
        if (bitmap.hasAlpha()) {
            if (convertToOpaqueBitmap(bitmap)) {
                return bitmap;
            } else {
                Mes.e("failed to convert to opaque bitmap.");
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Draws the decoded stream onto a white canvas the size of the region, shifted so the region's
     * top-left lands at the origin. The result is then optionally rotated by orientation degrees
     * and mirrored. Region coordinates are in full-resolution pixels and are divided by
     * inSampleSize.
     */
    static Bitmap decodeRegion(InputStream stream,
                               BitmapFactory.Options options,
                               Rect region,
                               int orientation,
                               boolean isHorizontalInverted) {
        // Example: region (100,50,500,350) with inSampleSize 2 gives a 200×150 canvas.
        int bmpWidth = calcBitmapLength(region.right - region.left, options.inSampleSize);
        int bmpHeight = calcBitmapLength(region.bottom - region.top, options.inSampleSize);

        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The white fill shows wherever the decoded image does not cover the canvas and behind any
        // transparent pixels.
        canvas.drawRect(0F, 0F, bmpWidth, bmpHeight, paint);

        // The whole stream is decoded with the given options; cropping happens by drawing at an
        // offset, not by a region decoder.
        Bitmap inBitmap = BitmapFactory.decodeStream(stream, null, options);
        if ((inBitmap == null) || (options.outWidth < 1) || (options.outHeight < 1)) {
            Mes.e("failed to decode bitmap.");
            // The canvas bitmap is already allocated, so it is released on failure.
            bitmap.recycle();
            return null;
        }

        // With region left 100, top 50 and inSampleSize 2, the image is drawn at (-50, -25), so
        // the region's corner lands at (0, 0).
        canvas.drawBitmap(inBitmap,
                calcBitmapLength(0 - region.left, options.inSampleSize),
                calcBitmapLength(0 - region.top, options.inSampleSize), paint);
        inBitmap.recycle();

        // Without rotation or mirroring the canvas bitmap is the result and no second copy is
        // made.
        if ((orientation == 0) && !isHorizontalInverted) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        if (orientation != 0) {
            matrix.postRotate(orientation);
        }
        if (isHorizontalInverted) {
            // preScale applies the mirror before the rotation, so the image is flipped
            // horizontally in its own frame and then rotated.
            matrix.preScale(-1.0f, 1.0f);

        }

        // Copies the whole canvas through the matrix; for 90 or 270 degrees the output's width and
        // height swap. Filtering is on for smoother rotation.
        Bitmap bmpOut = Bitmap.createBitmap(bitmap, 0, 0,
                calcBitmapLength(region.right - region.left, options.inSampleSize),
                calcBitmapLength(region.bottom - region.top, options.inSampleSize),
                matrix, true);
        bitmap.recycle();

        return bmpOut;
    }

    /**
     * Values of 0 or 1 leave the length as is. Division truncates toward zero, so -101 with size 2
     * gives -50.
     */
    private static int calcBitmapLength(int length, int inSampleSize) {
        if(inSampleSize > 1) {
            return length / inSampleSize;
        }
        return length;
    }

    /**
     * Fallback for when direct decoding fails: copies the Uri's content to a temporary file and
     * decodes from there. A failed copy returns null before any delete is attempted.
     */
    static Bitmap decodeViaTemporaryFile(ContentResolver resolver,
                                                 Uri uri,
                                                 FilepathGetterStrategy filepathStrategy,
                                                 BitmapFactory.Options options)
            throws IOException {

        Uri tempUri = filepathStrategy.getTemporaryFileUri();
        if(!HandlingFile.copyFile(resolver, uri, tempUri)) {
            Mes.e("failed to copy as a temporary file.");
            return null;
        }
        Bitmap bitmap = decode(resolver, tempUri, options);

        // Runs whether or not decoding succeeded, so the temporary copy is removed in both cases.
        // Errors while deleting are only logged.
        try {
            new File(tempUri.getPath()).delete();
        } catch(Exception e) {
            Mes.e(e.toString());
        }

        return bitmap;
    }

    /**
     * maxw, maxh, boxw and boxh only feed the whole-image decoding options. options and regionRect
     * drive the final crop. Every failure returns null.
     */
    static Bitmap decodeRegionViaTemporaryFile(ContentResolver resolver,
                                               Uri uri,
                                               FilepathGetterStrategy filepathStrategy,
                                               BitmapFactory.Options options,
                                               int maxw,
                                               int maxh,
                                               int boxw,
                                               int boxh,
                                               Rect regionRect,
                                               boolean twoStepsCroppingFlag) {

        if((resolver == null) || (uri == null)) {
            return null;
        }
        // options for decoding the whole image; the region itself is decoded with the given options
        BitmapFactory.Options decodingOptions = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(maxw, maxh,
                boxw, boxh, twoStepsCroppingFlag);

        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = resolver.openInputStream(uri);
            // Any exception while opening or decoding ends the method with null; the stream is
            // still closed in finally.
            bitmap = BitmapFactory.decodeStream(stream, null, decodingOptions);
            if ((bitmap == null) || (decodingOptions.outWidth < 1) || (decodingOptions.outHeight < 1)) {
                return null;
            }
        } catch(Exception e) {
            return null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    // ignore
                }
            }
        }

        Uri tempUri = filepathStrategy.getTemporaryFileUri();

        // When flattening the first decode fails, the raw source is copied to a second temporary
        // Uri, decoded again with fresh options and flattened again. That copy then becomes the
        // JPEG target.
        if (bitmap.hasAlpha()) {
            if (!convertToOpaqueBitmap(bitmap)) {
                Mes.v("failed to convert an original bitmap");
                Uri jpegTempUri = filepathStrategy.getTemporaryFileUri();

                try {
                    if (!HandlingFile.copyFile(resolver, uri, jpegTempUri)) {
                        Mes.e("failed to write as a JPEG file.");
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }

                // Cleared so the finally block below only closes the stream opened in this
                // attempt.
                stream = null;
                try {
                    // The options object is rebuilt because decodeStream writes outWidth,
                    // outHeight and other out fields into it. The inSampleSize used later for
                    // scaling regionRect comes from this object.
                    decodingOptions = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(maxw, maxh,
                            boxw, boxh, twoStepsCroppingFlag);
                    stream = resolver.openInputStream(jpegTempUri);
                    bitmap = BitmapFactory.decodeStream(stream, null, decodingOptions);
                    if ((bitmap == null) || (decodingOptions.outWidth < 1) || (decodingOptions.outHeight < 1)) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                if (!convertToOpaqueBitmap(bitmap)) {
                    return null;
                }

                // The JPEG is written over the raw copy, so later decoding and deletion use this
                // Uri.
                tempUri = jpegTempUri;
            }
        }

        // Re-encoding as JPEG stores a flattened image that the region decode then reads back.
        if (!HandlingFile.writeAsJpegFile(resolver, bitmap, tempUri)) {
            return null;
        }

        // The temporary JPEG holds the downsampled image, so the region is scaled into its pixel
        // space. Example: (400,200,1200,800) with inSampleSize 4 becomes (100,50,300,200);
        // Math.round rounds each quotient to the nearest integer.
        if (twoStepsCroppingFlag) {
            int left = Math.round((float) regionRect.left / decodingOptions.inSampleSize);
            int top = Math.round((float) regionRect.top / decodingOptions.inSampleSize);
            int right = Math.round((float) regionRect.right / decodingOptions.inSampleSize);
            int bottom = Math.round((float) regionRect.bottom / decodingOptions.inSampleSize);

            bitmap = decodeRegion(resolver, tempUri, options, new Rect(left, top, right, bottom));
        } else {
            bitmap = decodeRegion(resolver, tempUri, options, regionRect);
        }

        // Deletes the JPEG through its path, which assumes tempUri maps to a file on disk.
        try {
            new File(tempUri.getPath()).delete();
        } catch(Exception e) {
            Mes.e(e.toString());
        }

        return bitmap;
    }

    /**
     * Wraps decode(InputStream, Options) with opening and closing. OutOfMemoryError is caught with
     * IOException, so a too-large image yields null instead of propagating.
     */
    private static Bitmap decode(ContentResolver resolver,
                                         Uri uri,
                                         BitmapFactory.Options options) {
        Bitmap bitmap;
        InputStream stream = null;
        try {
            stream = resolver.openInputStream(uri);
            bitmap = decode(stream, options);
        } catch(IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch(Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return bitmap;
    }

    /**
     * Crops only, with no rotation or mirroring. Open, close and error handling are the same as in
     * the decode wrapper above.
     */
    private static Bitmap decodeRegion(ContentResolver resolver,
                                       Uri uri,
                                       BitmapFactory.Options options,
                                       Rect regionRect) {
        Bitmap bitmap;
        InputStream stream = null;
        try {
            stream = resolver.openInputStream(uri);
            bitmap = decodeRegion(stream, options, regionRect, 0, false);
        } catch(IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch(Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return bitmap;
    }

    /**
     * Rewrites the pixels in place and returns true. It returns false, leaving the bitmap
     * untouched, if the bitmap is immutable or has no alpha channel.
     */
    static boolean convertToOpaqueBitmap(Bitmap bitmap) {
        Mes.v("start : " + bitmap.toString());
        if(!bitmap.isMutable()) {
            Mes.w("bitmap was immutable");
            return false;
        }

        if(!bitmap.hasAlpha()) {
            Mes.w("bitmap hasn't alpha channel");
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One row at a time keeps the working buffer at width ints instead of width × height.
        int[] pixels = new int[width];
        for(int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            blendPixels(pixels);
            bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
        }
        Mes.v("end   : " + bitmap.toString());
        return true;
    }

    /**
     * Composites each pixel over white: channel = 255 × (1 − a) + c × a, with a = alpha / 255.
     * Fully opaque pixels are kept bit for bit.
     */
    private static void blendPixels(int[] pixels) {
        for(int i = 0; i < pixels.length; i++) {
            int pixelInt = pixels[i];
            int alpha = (pixelInt >>> 24) & 0xFF;

            if(alpha != 0xFF) {
                // Example: alpha 128 and red 200 give a ≈ 0.502, base ≈ 127.0 and red ≈ 227.4,
                // which is stored as 227. Alpha 0 gives pure white.
                float ratio = (float) alpha / 255F;
                float base = 255F * (1 - ratio);

                float r = base + (float) ((pixelInt >> 16) & 0xFF) * ratio;
                float g = base + (float) ((pixelInt >> 8) & 0xFF) * ratio;
                float b = base + (float) (pixelInt & 0xFF) * ratio;

                // Alpha is forced to 255 and the float channels are truncated, not rounded. Each
                // stays within 0 to 255 because base + c × a never exceeds 255.
                pixelInt = (0xFF << 24)
                        | ((int) r << 16)
                        | ((int) g << 8)
                        | (int) b;
            }
            pixels[i] = pixelInt;
        }
    }

}
