/*
 * Turns an ImageData into a print-ready JPEG at its output URI, either by cropping the source to
 * the trimming rectangle or by re-encoding the whole image. BitmapCreator builds the bitmap and
 * MakeImage saves it at quality 100. Save failures are logged and reported as false rather than
 * thrown. trim throws IllegalArgumentException when trimming is off or the rectangle is null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;

public class ImageProcessor {

	private final ContentResolver mResolver;

	public ImageProcessor(ContentResolver resolver) {
		mResolver = resolver;
	}

	public boolean trim(ImageData imageData) {

		if (!imageData.getTrimmingEnabled() || imageData.getTrimmingRect() == null) {
			throw new IllegalArgumentException("Invalid ImageData to write trimmed file.");
		}

		Rect roundedTrimmingRect = new Rect();
		// roundOut grows the float rectangle to whole pixels, flooring left and top and ceiling
		// right and bottom, so 10.4,20.6,110.2,220.9 becomes 10,20,111,221 and no selected pixel
		// is lost.
		imageData.getTrimmingRect().roundOut(roundedTrimmingRect);
		BitmapCreator bitmapCreator = new BitmapCreator(mResolver, imageData.getOriginalUri());
		Bitmap trimmedBitmap = bitmapCreator.createTrimmedPrintingBitmap(roundedTrimmingRect,
    			imageData.getRotateSpecific(),imageData.getReverse());
		if (trimmedBitmap == null) {
			return false;
		}

		try {
			MakeImage.SaveImageData(mResolver,
            					imageData.getOutputUri(), trimmedBitmap, 100);
		} catch (Exception error) {
            Mes.e(error.toString());
            return false;
        }
		return true;
	}

	public boolean convertToJpeg(ImageData imageData) {
		try {
        	// /////////////////////////////
			// 画像フォーマットが既に印刷可能な場合も変換処理を行う
        	// /////////////////////////////
			if (imageData.getOriginalImageFormat() == ImageData.FORMAT_PRINTABLE) {
				Mes.w("Conversion is started still the original image is already printable.");
			}

			// /////////////////////////////
        	// 印刷用Bitmapの作成
        	// /////////////////////////////
			BitmapCreator bitmapCreator = new BitmapCreator(mResolver, imageData.getOriginalUri());
            Bitmap printingBitmap = bitmapCreator.createPrintingBitmap();
            if (printingBitmap == null) {
            	return false;
            }

            // /////////////////////////////
        	// JPEGファイルの作成
        	// /////////////////////////////
            Uri imageFileUri = MakeImage.SaveImageData(mResolver,
            		imageData.getOutputUri(), printingBitmap, 100);
            if (imageFileUri == null) {
            	return false;
            }

            // /////////////////////////////
        	// EXIFのOrientation情報の復元
        	// /////////////////////////////
            if (imageData.getOriginalJpegInfo() != null) {
            	// Copies the EXIF Orientation read from the source onto the new file; an exception
            	// here makes the method return false even though the JPEG was already written.
            	writeExifInformation(imageFileUri, imageData.getOriginalJpegInfo());
        	}

		} catch (OutOfMemoryError ome) {
			Mes.e(ome.toString());
            return false;
        } catch (Exception e) {
    		Mes.e(e.toString());
        	return false;
        }
		return true;
	}

	/**
	 * Returns false without touching the file when the source had no valid orientation (-1) or the
	 * descriptor cannot be opened. saveAttributes rewrites the file through the read-write
	 * descriptor, which is closed even if that fails.
	 */
	private boolean writeExifInformation(Uri imageFileUri, JpegInfo jpegInfo) throws IOException {

		int orientationTag = jpegInfo.getExifOrientation();
		if (orientationTag == -1) {
			return false;
		}

		// The descriptor stays open until the attributes are saved through it.
		ParcelFileDescriptor fd = mResolver.openFileDescriptor(imageFileUri, "rw");
		if (fd == null) {
			return false;
		}

		try {
			ExifInterface exif = new ExifInterface(fd.getFileDescriptor());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientationTag));
			exif.saveAttributes();
		} finally {
			fd.close();
		}
		return true;
	}
}
