/*
 * Holds one source image and the edits to apply before printing: the source URI, an optional
 * trimming rectangle and frame orientation, a print rotation and mirror flag, and an output file
 * URI in the work directory where processed results are written. Format and JPEG header data stay
 * unknown until readyImageProcess fills them from JpegInfo. Pixel dimensions are read lazily and
 * cached by getImageSize. ImageProcessor reads the trimming, rotation and reverse settings and
 * writes to the output URI. As a Parcelable, writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;

public class ImageData implements Parcelable {

	public static final int IMAGE_DATA_ROTATE_0 = 0;
	public static final int IMAGE_DATA_ROTATE_90 = 90;
	public static final int IMAGE_DATA_ROTATE_180 = 180;
	public static final int IMAGE_DATA_ROTATE_270 = 270;

	/**
	 * FORMAT_UNKNOWN is the starting value and the only one that lets readyImageProcess run.
	 */
	public static final int FORMAT_PRINTABLE = 0;
	public static final int FORMAT_NON_PRINTABLE = 1;
	public static final int FORMAT_UNKNOWN = -1;

	private static final boolean DEFAULT_TRIMMING_ENABLED = false;
	private static final RectF DEFAULT_TRIMMING_RECT = null;
	private static final int DEFAULT_FRAME_ORIENTATION = 0;
	private Uri mOriginalUri;
	private boolean mTrimmingEnabled;
	private boolean mImageEdited;
	private RectF mTrimmingRect;
	private int mTrimmingOrientation;
	private int mOriginalImageHeight;
	private int mOriginalImageWidth;
	private JpegInfo mOriginalJpegInfo;
	/**
	 * Fixed at construction and kept across parcelling; trim and convertToJpeg write here and
	 * deleteOutputFile removes it.
	 */
	private Uri mOutputUri;
	private int mRotateSpecific = IMAGE_DATA_ROTATE_0;
	public boolean mReverse = false;
	private int mOriginalImageFormat = FORMAT_UNKNOWN;

	public static class TrimmingOrientation {
		public static final int PORTRAIT = DEFAULT_FRAME_ORIENTATION;
		public static final int LANDSCAPE = 1;
	}

	public ImageData(Uri originalUri) {
		this(originalUri, DEFAULT_TRIMMING_ENABLED, DEFAULT_TRIMMING_RECT, DEFAULT_FRAME_ORIENTATION);
	}

	/**
	 * Only this constructor picks the output file name; the Parcel constructor restores the one
	 * already chosen, so a parcelled copy points at the same output file.
	 */
	public ImageData(Uri originalUri, boolean trimmingEnabled, RectF trimmingRect, int trimmingOrientation) {
		mOriginalUri = originalUri;
		mTrimmingEnabled = trimmingEnabled;
		mTrimmingRect = trimmingRect;
		mTrimmingOrientation = trimmingOrientation;
		mOutputUri = Uri.fromFile(new File(FileDefine.WORK_DIR + "/"
				+ FileUtil.createImageDataOutputFileName()));
	}

	/**
	 * Reads fields in the order writeToParcel writes them, with booleans as ints where 1 is true;
	 * reordering either side shifts every later field.
	 */
	private ImageData(Parcel source) {
		mOriginalUri = source.readParcelable(getClass().getClassLoader());
		mTrimmingEnabled = (source.readInt() == 1);
		mTrimmingRect = source.readParcelable(getClass().getClassLoader());
		mTrimmingOrientation = source.readInt();
		mOutputUri = source.readParcelable(getClass().getClassLoader());
		mOriginalJpegInfo = source.readParcelable(JpegInfo.class.getClassLoader());
		mOriginalImageFormat = source.readInt();
		mOriginalImageWidth = source.readInt();
		mOriginalImageHeight = source.readInt();
		mImageEdited = (source.readInt() == 1);
		mRotateSpecific = source.readInt();
		mReverse = (source.readInt() == 1);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mOriginalUri, 0);
		dest.writeInt(mTrimmingEnabled ? 1 : 0);
		dest.writeParcelable(mTrimmingRect, 0);
		dest.writeInt(mTrimmingOrientation);
		dest.writeParcelable(mOutputUri, 0);
		dest.writeParcelable(mOriginalJpegInfo, 0);
		dest.writeInt(mOriginalImageFormat);
		dest.writeInt(mOriginalImageWidth);
		dest.writeInt(mOriginalImageHeight);
		dest.writeInt(mImageEdited ? 1 : 0);
		dest.writeInt(mRotateSpecific);
		dest.writeInt(mReverse ? 1 : 0);
	}

	public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
		@Override
		public ImageData createFromParcel(Parcel source) {
			return new ImageData(source);
		}

		@Override
		public ImageData[] newArray(int size) {
			return new ImageData[size];
		}
	};

	// /////////////////////////////
	// Getter
	// /////////////////////////////

	public Uri getOriginalUri() {
		return mOriginalUri;
	}

	public boolean getTrimmingEnabled() {
		return mTrimmingEnabled;
	}

	public RectF getTrimmingRect() {
		return mTrimmingRect;
	}

	public int getTrimmingOrientation() {
		return mTrimmingOrientation;
	}

	public JpegInfo getOriginalJpegInfo() {
		return mOriginalJpegInfo;
	}

	public Uri getOutputUri() {
		return mOutputUri;
	}

	// /////////////////////////////
	// Setter
	// /////////////////////////////

	public void setTrimmingEnabled(boolean trimmingEnabled) {
		mTrimmingEnabled = trimmingEnabled;
		// Disabling also drops the rectangle, but enabling keeps whatever is set, and
		// ImageProcessor.trim rejects an enabled instance whose rectangle is null.
		if (!trimmingEnabled) {
			mTrimmingRect = null;
		}
	}

	public void setTrimmingRect(RectF trimmingRect) {
		mTrimmingRect = trimmingRect;
	}

	public void setTrimmingOrientation(int trimmingOrientation) {
		mTrimmingOrientation = trimmingOrientation;
	}

	public int getOriginalImageFormat() {
		return mOriginalImageFormat;
	}

	// /////////////////////////////
	// Other
	// /////////////////////////////

	public void initializeTrimmingSettings() {
		// Same values the single-argument constructor uses: trimming off, no rectangle, portrait
		// (0).
		mTrimmingEnabled = false;
		mTrimmingRect = DEFAULT_TRIMMING_RECT;
		mTrimmingOrientation = DEFAULT_FRAME_ORIENTATION;
	}

	public boolean isPrintableFormat() {
		// TODO 印刷可能なJPEGフォーマットか判定する || UriからJpegInfoを生成するようにする
		throw new RuntimeException();
	}

	public void deleteOutputFile() {
		try {
			// Exceptions are logged through Mes.e and not rethrown.
			File outputFile = new File(mOutputUri.getPath());
			if (outputFile.exists()) {
				outputFile.delete();
			}
		} catch (Exception error) {
			Mes.e(error.toString());
		}
	}


    /**
     * Runs at most once: the first call leaves the format PRINTABLE or NON_PRINTABLE, and later
     * calls return at once. NON_PRINTABLE covers three cases: a null JpegInfo (unreadable, or not
     * parsed as JPEG), a missing baseline frame header, and a baseline that fails the printable
     * color-space check.
     */
    public void readyImageProcess(ContentResolver resolver) {

        if (mOriginalImageFormat != FORMAT_UNKNOWN) {
            return;
        }

        mOriginalJpegInfo = JpegInfo.readFrom(resolver, mOriginalUri);

        if (mOriginalJpegInfo == null
                || mOriginalJpegInfo.getBaselineInfo() == null
                || !IJPrinterJpegSpec.hasPrintableColorSpace(mOriginalJpegInfo.getBaselineInfo())) {
            mOriginalImageFormat = FORMAT_NON_PRINTABLE;
        } else {
            mOriginalImageFormat = FORMAT_PRINTABLE;
        }

    }

    public boolean needsEditingProcess() {
		return mTrimmingEnabled;
	}


    /**
     * Null in gives null out; otherwise one URI per element, in list order.
     */
    public static ArrayList<Uri> extractOriginalUri(List<ImageData> imageDataList) {

        if (imageDataList == null) {
            return null;
        }

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (ImageData imageData : imageDataList) {
            uriList.add(imageData.getOriginalUri());
        }

        return uriList;
    }

    /**
     * Each URI gets a new ImageData with default trimming and its own output URI; null in gives
     * null out.
     */
    public static List<ImageData> fromUriArrayList(List<Uri> uriList) {

        if (uriList == null) {
            return null;
        }

        ArrayList<ImageData> imageDataList = new ArrayList<ImageData>();
        for (Uri uri : uriList) {
            imageDataList.add(new ImageData(uri));
        }

        return imageDataList;
    }

	/**
	 * @return the mImageEdited
	 */
	public boolean getImageEdited() {
	    return mImageEdited;
	}

	/**
	 * @param imageEdited the mImageEdited to set
	 */
	public void setImageEdited(boolean imageEdited) {
	    mImageEdited = imageEdited;
	}

	/**
	 * Stores the bounds straight into the enclosing instance's width and height fields; finish is
	 * what getImageSize polls.
	 */
	private class BitmapLoadRunnable implements Runnable {

		private Context mContext;
		public boolean finish = false;

		public BitmapLoadRunnable(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			try {
				getImageSize();
			} catch (Exception e) {
			} finally {
				// 読み込みに失敗しても待機側を終了させる
				finish = true;
			}
		}

		private void getImageSize() throws Exception {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			InputStream is = null;
			is = mContext.getContentResolver().openInputStream(mOriginalUri);
			BitmapFactory.decodeStream(is, null, options);
			if (is != null) {
				is.close();
			}

			// Reached only if opening and decoding did not throw, so a thrown failure leaves the
			// cached dimensions unchanged.
			mOriginalImageWidth = options.outWidth;
			mOriginalImageHeight = options.outHeight;

			finish = true;
		}
	}

	/**
	 * 元画像のサイズ取得
	 */
	public RectF getImageSize(Context context) {
		// Nonzero width and height mean an earlier call already read them. Otherwise the calling
		// thread starts the loader and sleeps in 50 ms steps until finish is set, blocking for the
		// whole read. After a failed read the rectangle carries whatever dimensions are left in
		// the fields, zero if never read. Null comes back only when an exception escapes starting
		// the thread or the wait.
		if (0 != mOriginalImageHeight
				&& 0 != mOriginalImageWidth) {
			return new RectF(0, 0, mOriginalImageWidth,
					mOriginalImageHeight);
		} else {
			try {
				BitmapLoadRunnable bitmapLoader = new BitmapLoadRunnable(context);
				Thread t = new Thread(bitmapLoader);
				t.start();

				while (!bitmapLoader.finish) {
					Util.sleep(50);
				}
				return new RectF(0, 0, mOriginalImageWidth,
						mOriginalImageHeight);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * 印刷時の回転を設定
	 * @param rotate
	 * 	IMAGE_DATA_ROTATE_0
	 * 	IMAGE_DATA_ROTATE_90
	 * 	IMAGE_DATA_ROTATE_180
	 * 	IMAGE_DATA_ROTATE_270
	 */
	public void setRotateSpecific(int rotate) {
		// Any value other than 0, 90, 180 or 270 is ignored, so 45 keeps the previous rotation.
		switch (rotate) {
		case IMAGE_DATA_ROTATE_0:
		case IMAGE_DATA_ROTATE_90:
		case IMAGE_DATA_ROTATE_180:
		case IMAGE_DATA_ROTATE_270:
			mRotateSpecific = rotate;
			break;
		default:
			break;

		}
	}

	public int getRotateSpecific() {
		return mRotateSpecific;
	}

	/**
	 * 印刷時の反転を設定
	 */
	public void setReverse(boolean bool) {
		mReverse = bool;
	}

	public boolean getReverse() {
		return mReverse;
	}
}
