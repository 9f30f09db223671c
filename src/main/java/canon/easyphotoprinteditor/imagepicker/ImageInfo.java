/*
 * Holds one picker entry, either a local media-store image (source "local") or a cloud image
 * identified by source, id, MIME type and update date, and hands out BitmapLoader subclasses that
 * produce its square thumbnail and its full display bitmap. Local loaders read the image size and
 * path through getLocalFileInfo and the EXIF rotation through getOrientation. They use the
 * URI-based variant on API 29 and later and the file-path variant before it, and both results are
 * cached on the instance after the first successful read. Cloud display loading downloads the file
 * through the CloudConnect singleton and reports failures back to the ImagePickerActivity.
 * cancelDownloadDisplayImageBitmap shares the isZoomDownloading and isCanceled flags with that
 * loader, so a cancelled download is not reported as an error.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import canon.easyphotoprinteditor.CloudConnect;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppDataManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class ImageInfo {
    String mImageName;
    private Uri mImageUri;
    private Uri mThumbnailImageUri;
    private String mSource;
    String mMimeType;
    private String mImageId;
    /**
     * True only while the cloud display loader is blocked inside getCloudContent;
     * cancelDownloadDisplayImageBitmap acts only when it is true.
     */
    private boolean isZoomDownloading = false;
    /**
     * Read after getCloudContent returns null to tell a cancel apart from a failure; it is reset
     * at the start of each cloud display load.
     */
    private boolean isCanceled = false;
    private Date mUpdateDate;
    /**
     * Created once by getThumbnailImage and then reused, so the source must be set before the
     * first call or the wrong kind of loader is kept.
     */
    private BitmapLoader mThumbnaile;
    private final ImagePickerActivity mContext;
    /**
     * EXIF result shared by both getOrientation overloads, so the first successful read wins,
     * whichever path or URI it came from.
     */
    private ExifRotateInfo exifRotateInfo = null;
    /**
     * Filled lazily by getLocalFileInfo and kept even when reading failed, in which case width and
     * height stay 0.
     */
    private LocalFileInfo localFileInfo;

    public ImageInfo(ImagePickerActivity context) {
        mContext = context;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * Local images key the shared thumbnail cache by media-store id, and cloud images key it by
     * the thumbnail URI string.
     */
    public BitmapLoader getThumbnailImage() {
        if (mThumbnaile != null) {
            return mThumbnaile;
        }
        if ("local".equals(mSource)) {
            mThumbnaile = new BitmapLoader(BitmapLoader.getThumbnailCache(), mContext) {
                @Override
                public String cacheKey() {
                    // The key goes through getLocalContentImageId, so a local entry needs a
                    // numeric mImageId or parseLong throws.
                    return "thumb_" + getLocalContentImageId();
                }

                @Override
                protected Bitmap loadBitmap() {
                    LocalFileInfo lfi = getLocalFileInfo();
                    ExifRotateInfo exifRotate;
                    // From API 29 the EXIF data is read through the content URI; before that it is
                    // read through the file path taken from the media-store DATA column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
                        exifRotate = getOrientation();
                    } else {
                        exifRotate = getOrientation(lfi.localOriginalPath);
                    }
                    int orientation = exifRotate.getOrientation();
                    boolean reflection = exifRotate.isReflected();
                    Bitmap bitmap = null;
                    int dotIndex = mImageName.lastIndexOf('.');
                    String fileExt = "";
                    // Requiring dotIndex > 0 means a name that begins with its only dot, such as
                    // ".png", is treated as having no extension.
                    if (dotIndex > 0) {
                        fileExt = mImageName.substring(dotIndex + 1).toLowerCase();
                    }
                    if (fileExt.endsWith("png")) // PNG is decoded from the original, others use the system thumbnail
                    {
                        bitmap = getDisplayBitmapFromLocalPath(mImageUri, lfi.width, lfi.height, orientation, reflection, 256);
                    } else {
                        // Non-PNG files take the system thumbnail by media-store id, with the EXIF
                        // orientation and reflection passed along.
                        bitmap = getBitmapThumbnailFromContentResolver(getLocalContentImageId(), orientation, reflection);
                    }
                    return squareThumbnail(bitmap);
                }
            };
        } else {
            mThumbnaile = new BitmapLoader(BitmapLoader.getThumbnailCache(), mContext) {
                @Override
                public String cacheKey() {
                    // A null key is returned when no thumbnail URI is set; ImageViewLazyLoader
                    // then lets a new load replace any earlier one on the same view.
                    if (mThumbnailImageUri != null) {
                        return mThumbnailImageUri.toString();
                    } else {
                        return null;
                    }
                }

                @Override
                protected Bitmap loadBitmap() {
                    // Without a thumbnail URI the placeholder drawable is returned directly and is
                    // not cropped.
                    if (mThumbnailImageUri == null) {
                        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.imgae_picture);
                    }
                    return squareThumbnail(getBitmapFromNetworkUri(mThumbnailImageUri));
                }
            };
        }
        return mThumbnaile;
    }

    /**
     * Center-crops to a square on the shorter side. For 400x300 the x offset is 200-150=50, giving a
     * 300x300 square. A missing or zero-sized bitmap falls back to the placeholder drawable, so the
     * loaders never return null.
     */
    private Bitmap squareThumbnail(Bitmap bitmap) {
        if (bitmap == null) return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.imgae_picture);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.imgae_picture);
        if (height <= width) {
            return Bitmap.createBitmap(bitmap, (width/2)-(height/2), 0, height, height);
        } else {
            return Bitmap.createBitmap(bitmap, 0, (height/2)-(width/2), width, width);
        }
    }

    /**
     * Does nothing unless a cloud download is in flight. isCanceled is set before
     * CloudConnect.cancel() so the loader treats the null path from the aborted download as a
     * cancel, not an error.
     */
    public void cancelDownloadDisplayImageBitmap() {
        if (isZoomDownloading) {
            isZoomDownloading = false;
            isCanceled = true;
            CloudConnect.getInstance().cancel();
        }
    }

    /**
     * Returns a new loader on each call, built with a null cache, for the zoom view.
     */
    public BitmapLoader getDisplayImageBitmap() {
        if ("local".equals(mSource)) {
            return new BitmapLoader(null, mContext) {
                @Override
                protected Bitmap loadBitmap() {
                    // Nothing is decoded when the activity has no current zoom image.
                    if (mContext.getCurrentZoomImage() == null) return null;
                    LocalFileInfo lfi = getLocalFileInfo();
                    ExifRotateInfo exifRotate;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
                        exifRotate = getOrientation();
                    } else {
                        exifRotate = getOrientation(lfi.localOriginalPath);
                    }
                    int orientation = exifRotate.getOrientation();
                    boolean reflection = exifRotate.isReflected();
                    return getDisplayBitmapFromLocalPath(mImageUri, lfi.width, lfi.height, orientation, reflection);
                }
            };
        } else {
            return new BitmapLoader(null, mContext) {
                @Override
                protected Bitmap loadBitmap() {
                    ImageInfo curImage = mContext.getCurrentZoomImage();
                    if (curImage == null) return null;
                    // Stops when the zoom view has already moved to another image, so only the
                    // image on screen is downloaded.
                    if (!ImageInfo.this.equals(curImage)) {
                        EPPLog.d("BitmapLoader. canceled DownloadDisplayImageBitmap 1");
                        return null;
                    }
                    String dirPath;
                    CloudConnect cloudConnect;
                    cloudConnect = CloudConnect.getInstance();
                    // The flags are reset before the blocking download so a cancel that arrives
                    // during it can be detected afterwards.
                    isCanceled = false;
                    isZoomDownloading = true;
                    EppDataManager.clearErrorJson();
                    // The update date becomes a 14-digit long of year, month, day, hour, minute
                    // and second; a time of 09:05:03 ends the number with 090503.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String strUpdateDate = sdf.format(mUpdateDate);
                    long updateDate = Long.parseLong(strUpdateDate);
                    dirPath = cloudConnect.getCloudContent(mSource, mImageId, updateDate, mMimeType, null);
                    // Cleared as soon as the call returns, so a later cancel request no longer
                    // reaches CloudConnect.cancel().
                    isZoomDownloading = false;
                    if (dirPath == null) {
                        if(!isCanceled) {
                            mContext.onError(false);
                        } else {
                            EPPLog.d("BitmapLoader. canceled DownloadDisplayImageBitmap 2");
                        }
                        return null;
                    }
                    // The downloaded file's EXIF data is read by path on every API level, which
                    // also fills the shared exifRotateInfo cache.
                    ExifRotateInfo exifRotate  = getOrientation(dirPath);
                    Bitmap bmp = getDisplayBitmapFromDownloadPath(dirPath, exifRotate.getOrientation(), exifRotate.isReflected());
                    // A download that cannot be decoded is reported with onError(true), unlike the
                    // download failure above, which uses onError(false).
                    if (bmp == null) {
                        mContext.onError(true);
                    }
                    return bmp;
                }
            };
        }
    }

    /**
     * Pairs an ImageInfo with selection flags. Equality and hash come only from the wrapped
     * ImageInfo, which inherits Object identity equality, so two wrappers of the same instance are
     * equal whatever their flags.
     */
    public static class SelectImageInfo {
        public boolean isSelected;
        public boolean isUsed;

        public SelectImageInfo(ImageInfo imageInfo, boolean isSelected, boolean isUsed) {
            this.isSelected = isSelected;
            this.isUsed = isUsed;
            mImageInfo = imageInfo;
        }

        public ImageInfo mImageInfo;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectImageInfo that = (SelectImageInfo) o;
            return mImageInfo.equals(that.mImageInfo);
        }

        @Override
        public int hashCode() {
            return mImageInfo.hashCode();
        }
    }

    public void setImageName(String name) {
        mImageName = name;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public String getImageId() {
        return mImageId;
    }

    public void setImageId(String imageId) {
        mImageId = imageId;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Local entries store the media-store row id in mImageId; parseLong throws
     * NumberFormatException for a non-numeric id.
     */
    public long getLocalContentImageId() {
        return Long.parseLong(mImageId);
    }

    public void setLocalContentImageId(long imageId) {
        mImageId = Long.toString(imageId);
    }

    /**
     * A missing date is reported as the epoch instead of null.
     */
    public Date getUpdateDate() {
        return mUpdateDate == null ? new Date(0) : mUpdateDate;
    }

    /**
     * Only local images have a known size and others report 0; the first call may query the
     * content resolver.
     */
    public int getWidth(){
        int width = 0;
        if("local".equals(mSource)) {
            width = getLocalFileInfo().width;
        }
        return width;
    }

    public int getHeight(){
        int height = 0;
        if("local".equals(mSource)) {
            height = getLocalFileInfo().height;
        }
        return height;
    }

    public void setUpdateDate(Date updateDate) {
        mUpdateDate = updateDate;
    }

    public void setThumbnailImageUri(Uri uri) {mThumbnailImageUri = uri;}

    /**
     * Reads the EXIF orientation from a file path. On IOException a default (0 degrees, not
     * reflected) is returned without caching, so the next call tries again.
     */
    public ExifRotateInfo getOrientation(String fileName) {
        if (exifRotateInfo != null) {
            return exifRotateInfo;
        } else {
            try {
                ExifInterface exif = new ExifInterface(fileName);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                exifRotateInfo = getExifRotate(rotation);
                return exifRotateInfo;
            } catch (IOException e) {
                return new ExifRotateInfo();
            }
        }
    }

    /**
     * Same as the path overload, but it opens mImageUri through the content resolver and the
     * descriptor is closed by try-with-resources. Errors are logged and yield an uncached default.
     */
    public ExifRotateInfo getOrientation() {
        if (exifRotateInfo != null) {
            return exifRotateInfo;
        } else {
            try (ParcelFileDescriptor parcelDescriptor = mContext.getContentResolver().openFileDescriptor(mImageUri, "r")) {
                FileDescriptor fileDescriptor = parcelDescriptor.getFileDescriptor();
                ExifInterface exif = new ExifInterface(fileDescriptor);
                int rotationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                exifRotateInfo = getExifRotate(rotationTag);
                return exifRotateInfo;
            } catch (IOException e) {
                EPPLog.e("getOrientation error " + e);
                return new ExifRotateInfo();
            }
        }
    }

    /**
     * Maps an EXIF orientation tag to a rotation in degrees and a mirror flag; normal, undefined
     * and unknown tags give 0 and false. For example, ORIENTATION_TRANSVERSE becomes 90 degrees
     * plus a mirror.
     */
    private ExifRotateInfo getExifRotate(int exifRotateTag) {
        ExifRotateInfo exifRotateInfo = new ExifRotateInfo();
        exifRotateInfo.orientation = 0;
        exifRotateInfo.isReflected = false;
        switch (exifRotateTag) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotateInfo.orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotateInfo.orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotateInfo.orientation = 270;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                exifRotateInfo.isReflected = true;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                exifRotateInfo.orientation = 270;
                exifRotateInfo.isReflected = true;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                exifRotateInfo.orientation = 90;
                exifRotateInfo.isReflected = true;
                break;
            // A vertical flip is expressed as a horizontal mirror combined with a 180 degree turn.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                exifRotateInfo.orientation = 180;
                exifRotateInfo.isReflected = true;
                break;
        }
        return exifRotateInfo;
    }

    /**
     * Decodes only the image bounds (inJustDecodeBounds), so no pixels are allocated. The result
     * is cached on the first call even if reading failed.
     */
    private LocalFileInfo getLocalFileInfo() {
        if (localFileInfo != null) {
            return localFileInfo;
        }
        localFileInfo = new LocalFileInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
            try {
                ParcelFileDescriptor parcelDescriptor = mContext.getContentResolver().openFileDescriptor(mImageUri, "r");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(parcelDescriptor.getFileDescriptor(), null, options);
                localFileInfo.width = options.outWidth;
                localFileInfo.height = options.outHeight;
                // On API 29 and later no file path is kept; callers use the URI-based
                // getOrientation instead.
                localFileInfo.localOriginalPath = null;
                parcelDescriptor.close();
            } catch (Exception ignored) {
            }
        } else {
            // Before API 29 the path comes from the DATA column of the media-store row; with no
            // row the path stays empty and the size stays 0.
            Cursor c = mContext.getContentResolver().query(mImageUri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    localFileInfo.localOriginalPath = c.getString(0);
                    // Bounds are decoded only for a non-null, non-empty path.
                    if (localFileInfo.localOriginalPath != null && localFileInfo.localOriginalPath.length() > 0) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(localFileInfo.localOriginalPath, options);
                            localFileInfo.width = options.outWidth;
                            localFileInfo.height = options.outHeight;
                        } catch (Exception ignored) {
                        }
                    }
                }
                c.close();
            }
        }
        return localFileInfo;
    }

    @Override
    public String toString() {
        return mImageUri.toString();
    }

    /**
     * The defaults (empty path, 0 x 0) remain whenever the lookup fails.
     */
    private static class LocalFileInfo {
        private String localOriginalPath = "";
        private int width = 0;
        private int height = 0;
    }

    /**
     * The defaults mean no rotation and no mirroring, and they are the fallback whenever EXIF
     * cannot be read.
     */
    public static class ExifRotateInfo {
        private int orientation = 0;
        private boolean isReflected = false;

        public int getOrientation() {
            return orientation;
        }

        public boolean isReflected() {
            return isReflected;
        }
    }
}
