/*
 * Holds one album entry for the image picker and builds a single BitmapLoader for its thumbnail
 * the first time one is asked for. For the "local" source, the loader reads the MediaStore image
 * set by setLocalContentImageId. It looks up the image's EXIF orientation and file extension,
 * decodes either a downsampled PNG or a resolver thumbnail, and crops the result to a centered
 * square. For any other source, the loader downloads the image at the URI set by
 * setThumbnailImageUri. Both loaders share the process-wide thumbnail cache and read the id or URI
 * when a bitmap is requested, so set these before asking the loader for its bitmap.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.ContentUris;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import canon.easyphotoprinteditor.EPPLog;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

public class AlbumInfo {
    /**
     * "local" selects the MediaStore loader; any other value, null included, selects the network
     * loader.
     */
    private final String mSource;
    private String mAlbumName;
    private String mAlbumId;
    private String mAlbumVolume;
    private Uri mThumbnailImageUri;
    /**
     * Created once by getThumbnaile and returned on every later call; mSource is final, so the
     * chosen loader kind never changes.
     */
    private BitmapLoader mThumbnaile;
    /**
     * MediaStore row id, appended to EXTERNAL_CONTENT_URI for every query; it defaults to 0 until
     * setLocalContentImageId is called.
     */
    private long mLocalContentImageId;
    private final ContextWrapper mContextWrapper;
    /**
     * Memoized result of getLocalFileInfo, kept even when the size lookup failed and left zeros.
     */
    private LocalFileInfo localFileInfo;

    public AlbumInfo(String source, ContextWrapper contextWrapper){
        mContextWrapper = contextWrapper;
        mSource = source;
    }

    public String getSource(){
        return mSource;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumName) {
        mAlbumId = albumName;
    }

    public String getAlbumVolume() {
        return mAlbumVolume;
    }

    public void setAlbumVolume(String albumVolume) {
        mAlbumVolume = albumVolume;
    }

    /**
     * Creates the loader on the first call only; the anonymous subclasses read the current id or
     * URI when loadBitmap or cacheKey runs, not when the loader is created.
     */
    public BitmapLoader getThumbnaile() {
        if (mThumbnaile != null) {
            // reuse the loader created before.
            return mThumbnaile;
        }

        // defined sub classes
        if ("local".equals(mSource)){
            // local from MediaStore.
            mThumbnaile = new BitmapLoader(BitmapLoader.getThumbnailCache(), mContextWrapper) {
                @Override
                protected Bitmap loadBitmap() {
                    // get orientation for rotating image thumbnail.
                    ExifRotateInfo exifRotateInfo = getOrientation();
                    // Here orientation is 0, 90, 180 or 270 from getExifRotate; 0 means the bitmap
                    // is not rotated.
                    int orientation = exifRotateInfo.getOrientation();
                    boolean isReflected = exifRotateInfo.isReflected();

                    // If it is a png file, make a bitmap from local path.
                    Bitmap bitmap;
                    // getExtension lowercases its result, so "photo.PNG" also takes this branch;
                    // PNGs are decoded from the file itself rather than through the resolver
                    // thumbnail.
                    if (getExtension().equals("png")) {
                        LocalFileInfo localFileInfo = getLocalFileInfo();
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                mLocalContentImageId);
                        // The 256 limit gives a power-of-two sample size: for a 4000x3000 PNG,
                        // halves 2000 and 1500 allow doubling to 8, giving a 500x375 decode. If
                        // the stored size is 0x0, getSampleSize returns 1 and the whole file is
                        // decoded.
                        bitmap = getDisplayBitmapFromLocalPath(uri, localFileInfo.width, localFileInfo.height,
                                orientation, isReflected, 256);

                    } else {
                        // generated thumbnail from ContentResolver
                        bitmap = getBitmapThumbnailFromContentResolver(mLocalContentImageId, orientation, isReflected);
                    }

                    // A null here reaches BitmapLoader.getBitmap, whose cache ignores nulls, so
                    // the next request tries the load again.
                    if (bitmap == null) return null;

                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    // A zero dimension is returned as is, skipping the square crop below.
                    if (bitmapWidth == 0 || bitmapHeight == 0 ){
                        return bitmap;
                    }else if (bitmapHeight > bitmapWidth){
                        // Portrait crops a width-sized square from the vertical middle: a 300x500
                        // bitmap gives y = 250 - 150 = 100 and a 300x300 result.
                        return Bitmap.createBitmap(bitmap, 0, (bitmapHeight / 2) - (bitmapWidth / 2), bitmapWidth, bitmapWidth);
                    }else{
                        // Landscape crops a height-sized square from the horizontal middle: a
                        // 500x300 bitmap gives x = 250 - 150 = 100.
                        return Bitmap.createBitmap(bitmap, (bitmapWidth / 2) - (bitmapHeight / 2), 0, bitmapHeight, bitmapHeight);
                    }
                }

                @Override
                public String cacheKey() {
                    // The key depends only on the content id, so every AlbumInfo showing the same
                    // MediaStore image shares one cache entry.
                    return "thumb_" + mLocalContentImageId;
                }
            };
        }else{
            // network album
            mThumbnaile = new BitmapLoader(BitmapLoader.getThumbnailCache(), mContextWrapper) {
                @Override
                protected Bitmap loadBitmap() {
                    // Without a URI, cacheKey is also null, so getBitmap skips the cache and calls
                    // this method on every request.
                    if (mThumbnailImageUri == null) return null;
                    return getBitmapFromNetworkUri(mThumbnailImageUri);
                }
                @Override
                public String cacheKey() {
                    if (mThumbnailImageUri != null){
                        return mThumbnailImageUri.toString();
                    }else{
                        return null;
                    }
                }
            };
        }

        return mThumbnaile;
    }

    public void setLocalContentImageId(long contentId) {
        mLocalContentImageId = contentId;
    }

    public void setThumbnailImageUri(Uri uri) {
        mThumbnailImageUri = uri;
    }

    @Override
    public String toString() {
        // Debug text of album id and content id only.
        return mAlbumId + ", " + mLocalContentImageId;
    }

    /**
     * Turns the image's EXIF orientation tag into degrees plus a mirror flag. On Q and later, the
     * tag is read through a file descriptor from the resolver; on older releases, it is read from
     * the file path in the DATA column. An IOException on either path yields the default of 0
     * degrees with no mirroring.
     */
    private ExifRotateInfo getOrientation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                Uri originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mLocalContentImageId);
                parcelFileDescriptor = mContextWrapper.getContentResolver().openFileDescriptor(originalUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                // get content item EXIF info.
                ExifInterface exifInterface = new ExifInterface(fileDescriptor);
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                ExifRotateInfo exifRotateInfo = getExifRotate(exifOrientation);
                // Closing here covers the success path; the catch block closes the descriptor when
                // reading the EXIF data fails.
                parcelFileDescriptor.close();
                return exifRotateInfo;
            } catch (IOException e) {
                closeable(parcelFileDescriptor);
                return new ExifRotateInfo();
            }
        }else{
            try {
                Uri originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mLocalContentImageId);
                Cursor cursor = mContextWrapper.getContentResolver().query(originalUri, new String[]{MediaStore.Images.ImageColumns.DATA }, null, null, null);
                String filePath = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Column 0 is the DATA path, the only column requested in the projection.
                        filePath = cursor.getString( 0 );
                    }
                    cursor.close();
                }
                // get content item EXIF info.
                ExifInterface exifInterface = new ExifInterface(filePath);
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                return getExifRotate(exifOrientation);
            }catch (IOException e){
                // ignore
            }
            return new ExifRotateInfo();
        }
    }

    /**
     * Maps an EXIF orientation value to a clockwise rotation for rotateBitmap, which mirrors
     * horizontally first when isReflected is set. Other values, including ORIENTATION_NORMAL and
     * ORIENTATION_UNDEFINED, keep 0 and false.
     */
    private ExifRotateInfo getExifRotate(int parameter) {
        ExifRotateInfo exifRotateInfo = new ExifRotateInfo();
        switch (parameter){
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
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip equals a horizontal mirror followed by a 180 degree turn.
                exifRotateInfo.orientation = 180;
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
        }
        return exifRotateInfo;
    }

    /**
     * Returns the lowercased text after the last dot of DISPLAY_NAME; for example, "IMG_1.JPG"
     * gives "jpg". It gives "" when no row is found, the name is null, there is no dot, or the
     * only dot is at index 0, as in ".png".
     */
    private String getExtension(){
        String extensionStr = "";
        Uri originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mLocalContentImageId);
        Cursor cursor = mContextWrapper.getContentResolver().query(originalUri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                extensionStr = cursor.getString( 0 );
                if (extensionStr == null) extensionStr = "";
            }
            cursor.close();
        }
        // A trailing dot, as in "a.", gives "" through the substring below.
        int lastDotPos = extensionStr.lastIndexOf('.');
        if( lastDotPos > 0 ) {
            extensionStr = extensionStr.substring( lastDotPos + 1 ).toLowerCase();
        }else{
            extensionStr = "";
        }
        return extensionStr;
    }

    /**
     * Finds the image's pixel size by decoding bounds only, so no pixel data is loaded. On Q and
     * later, it reads through a file descriptor and sets no path. On older releases, it reads the
     * DATA path first and decodes the bounds from that file. Errors are ignored, leaving 0x0.
     */
    private LocalFileInfo getLocalFileInfo(){
        if (localFileInfo != null) return localFileInfo;

        // The field is assigned before the lookup, so a failed lookup is memoized too and is not
        // retried by later calls.
        localFileInfo = new LocalFileInfo();

        ParcelFileDescriptor parcelFileDescriptor = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mLocalContentImageId);
                parcelFileDescriptor = mContextWrapper.getContentResolver().openFileDescriptor(originalUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                localFileInfo.width = options.outWidth;
                localFileInfo.height = options.outHeight;

                localFileInfo.localOriginalPath = null;
                bitmap.recycle();

            } catch (Exception e){
                // ignore
            }finally {
                // Runs on both the success and the exception path, so the descriptor is released
                // either way.
                closeable(parcelFileDescriptor);
            }
        }else {
            Uri originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mLocalContentImageId);
            Cursor cursor = mContextWrapper.getContentResolver().query(originalUri, new String[]{MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    localFileInfo.localOriginalPath = cursor.getString( 0 );

                    // Skips the bounds decode when DATA is null or empty, leaving width and height
                    // at 0.
                    if (localFileInfo.localOriginalPath != null && localFileInfo.localOriginalPath.length() > 0) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(localFileInfo.localOriginalPath, options);
                            localFileInfo.width = options.outWidth;
                            localFileInfo.height = options.outHeight;

                            bitmap.recycle();
                        } catch (Exception e){
                            // ignore
                        }
                    }
                }
                // The cursor is closed whether or not a row was read.
                cursor.close();
            }
        }

        return localFileInfo;
    }

    /**
     * Closes a possibly null resource and only logs an IOException, so it can be used from catch
     * and finally blocks.
     */
    private void closeable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ignored) {
                EPPLog.d("Exception while closing file input stream.");
            }
        }
    }

    /**
     * The defaults, 0 degrees and no mirroring, mean no transform; this is also what the error
     * paths return.
     */
    private static class ExifRotateInfo{
        private int orientation = 0;
        private boolean isReflected = false;

        public int getOrientation() {
            return orientation;
        }

        public boolean isReflected() {
            return isReflected;
        }
    }

    private static class LocalFileInfo{
        /**
         * Defaults to "", but the Q branch sets it to null.
         */
        private String localOriginalPath = "";
        private int width = 0;
        private int height = 0;
    }
}
