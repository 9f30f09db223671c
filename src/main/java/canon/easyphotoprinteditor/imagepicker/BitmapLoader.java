/*
 * A base class for bitmaps that are loaded on demand and kept in an in-memory LRU cache under a
 * key the subclass provides. Subclasses implement loadBitmap and may override cacheKey. getBitmap
 * checks the cache, calls loadBitmap on a miss and stores any non-null result, while a null key
 * bypasses the cache completely. The protected helpers fetch an image over HTTP with OkHttp, get
 * MediaStore thumbnails, or decode a local file downsampled by a power of two and then mirrored
 * and rotated. One static thumbnail cache, measured in bytes, is created on first use and shared
 * by all callers.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;

import canon.easyphotoprinteditor.EPPLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

abstract public class BitmapLoader {
    /**
     * This is a byte budget, because sizeOf returns getByteCount: a 256x256 ARGB_8888 bitmap uses
     * 262144 bytes, so about 40 of them fit.
     */
    public static final int THUMBNAIL_CACHE_SIZE = 10 * 1024 * 1024;

    private final BitmapCache mCache;
    private final Context mContextWrapper;

    private static BitmapCache mThumbnailCache;
    /**
     * Creates the shared cache on the first call; later calls return the same instance.
     */
    public static BitmapCache getThumbnailCache(){
        if (mThumbnailCache == null){
            mThumbnailCache = createMemoryCache(THUMBNAIL_CACHE_SIZE);
        }
        return mThumbnailCache;
    }

    public interface BitmapCache{
        Bitmap getBitmapFromCache(String key);

        void addBitmapToCache(String key, Bitmap value);
    }

    /**
     * Wraps an LruCache whose entries are weighed by bitmap byte count, so least recently used
     * bitmaps are evicted once the total passes maxMemory.
     */
    public static BitmapCache createMemoryCache(int maxMemory) {
        final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxMemory)  {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        return new BitmapCache() {
            @Override
            public Bitmap getBitmapFromCache(String key) {
                return bitmapCache.get(key);
            }

            @Override
            public void addBitmapToCache(String key, Bitmap value) {
                // LruCache.put rejects null values, so failed loads are simply not cached.
                if (value == null) return;
                bitmapCache.put(key, value);
            }
        };
    }

    public BitmapLoader(BitmapCache cache, Context context){
        mCache = cache;
        mContextWrapper = context;
    }

    /**
     * Only looks up the cache and never calls loadBitmap, so it returns null on a miss or a null
     * key.
     */
    public Bitmap getCachedBitmap(){
        String key = cacheKey();
        if (key != null && mCache != null){
            return mCache.getBitmapFromCache(key);
        }else{
            return null;
        }
    }

    /**
     * On a miss, the result of loadBitmap is returned either way, but only a non-null result is
     * stored, so a failed load is tried again on the next call.
     */
    public Bitmap getBitmap(){
        String key = cacheKey();
        if (key != null && mCache != null){
            Bitmap bitmap = mCache.getBitmapFromCache(key);
            if (bitmap != null) return bitmap;

            bitmap = loadBitmap();
            mCache.addBitmapToCache(key, bitmap);
            return bitmap;
        }else{
            return loadBitmap();
        }
    }

    /**
     * Downloads and decodes an image with a GET request. It reuses the OkHttpClient of an
     * ImagePickerActivity context and creates a new client for any other context. A non-success
     * status, a missing body or any exception gives null.
     */
    protected Bitmap getBitmapFromNetworkUri(Uri uri){
        try {
            OkHttpClient client;
            if (mContextWrapper instanceof ImagePickerActivity) {
                client = ((ImagePickerActivity)mContextWrapper).getOkHTTPClient();
            }else{
                client = new OkHttpClient();
            }
            URL url;
            url = new URL(uri.toString());
            final Request requestForImage = new Request.Builder()
                .url(url)
                .get()
                .build();
            final Response responseForImage;

            responseForImage = client.newCall(requestForImage).execute();
            if (!responseForImage.isSuccessful()) {
                // failed to download.
                responseForImage.close();
                return null;
            }

            ResponseBody body = responseForImage.body();
            if (body == null) return null;

            InputStream stream = body.byteStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                // The stream and body are closed in finally, so they are released even when
                // decoding throws.
                stream.close();
                body.close();
            }
            return bitmap;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On Q and later, the thumbnail is requested from the resolver and the orientation arguments
     * are not used. Before Q, the MINI_KIND thumbnail is rotated here when orientation is
     * non-zero. If no bitmap is obtained, the placeholder drawable is decoded instead.
     */
    protected Bitmap getBitmapThumbnailFromContentResolver(long contentId, int orientation, boolean isReflected){
        // generated thumbnail from ContentResolver
        ContentResolver contentResolver = mContextWrapper.getContentResolver();
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentId);
                final float densty = mContextWrapper.getResources().getDisplayMetrics().density;
                // The size is 128 dp in pixels: a density of 3.0 requests a 384x384 thumbnail.
                int size = (int) (128 * densty);

                bitmap = contentResolver.loadThumbnail(uri, new Size(size, size), null);
                EPPLog.d("load thumbnail : " + bitmap.toString() + " uri : " + uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap != null && orientation != 0) {
                bitmap = rotateBitmap(bitmap, orientation, isReflected);
            }
        }

        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(mContextWrapper.getResources(), R.drawable.imgae_picture);
        }
        return bitmap;
    }

    private final static int DISPLAY_IMAGE_PIXEL = 1500;
    /**
     * Uses the 1500 pixel display limit.
     */
    protected Bitmap getDisplayBitmapFromLocalPath(Uri imageUri, int imageWidth, int imageHeight, int orientationParam, final boolean isReflected) {
        return getDisplayBitmapFromLocalPath(imageUri, imageWidth, imageHeight, orientationParam, isReflected, DISPLAY_IMAGE_PIXEL);
    }

    /**
     * The sample size comes from the caller's imageWidth and imageHeight rather than from the
     * file, so wrong dimensions change how much the image is downsampled. A decode failure or any
     * exception gives null, and the descriptor is closed in finally.
     */
    protected Bitmap getDisplayBitmapFromLocalPath(Uri imageUri, int imageWidth, int imageHeight, int orientationParam, final boolean isReflected, int displayPixel) {
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = getSampleSize(imageWidth, imageHeight, displayPixel);
            option.inJustDecodeBounds = false;

            ParcelFileDescriptor parcelFileDescriptor = mContextWrapper.getContentResolver().openFileDescriptor(imageUri, "r");
            try {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, option);
                if (bitmap == null) {
                    // bitmap decode error.  cannot get thumbnail.
                    EPPLog.e("BitmapFactory.decodeFileDescriptor failed.");
                    return null;
                }

                // adjust image orientation
                if (orientationParam != 0) {
                    bitmap = rotateBitmap(bitmap, orientationParam, isReflected);
                }

                return bitmap;
            } finally {
                parcelFileDescriptor.close();
            }
        } catch (Exception e){
            EPPLog.e("BitmapLoader.getResizeBitmapFromLocalPath failed." , e);
            return null;
        }
    }

    /**
     * Decodes the file twice: first for bounds only to choose the sample size, then for pixels.
     */
    protected Bitmap getDisplayBitmapFromDownloadPath(String downloadPath, int orientationParam, final boolean isReflected){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(downloadPath, options);

            int width = options.outWidth;
            int height = options.outHeight;

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = getSampleSize(width, height, DISPLAY_IMAGE_PIXEL);
            option.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(downloadPath, option);

            // adjust image orientation
            if (orientationParam != 0) {
                bitmap = rotateBitmap(bitmap, orientationParam, isReflected);
            }
            return bitmap;
        } catch (Exception e){
            EPPLog.e("BitmapLoader.getResizeBitmapFromDownloadPath failed." , e);
            return null;
        }
    }

    /**
     * Picks the largest power of two that keeps both decoded sides at least displayPixel. For
     * 4000x3000 with a limit of 1500, the halves are 2000 and 1500, so the size doubles once to 2,
     * giving 2000x1500. The result is 1 when both sides fit within the limit, or when the smaller
     * side's half is already below it; for example, 4000x1000 gives 1.
     */
    private int getSampleSize(int width, int height, int displayPixel) {
        if (height <= displayPixel && width <= displayPixel) {
            return 1;
        }

        int halfHeight = height / 2;
        int halfWidth = width / 2;
        int inSampleSize = 1;

        while( (halfHeight / inSampleSize) >= displayPixel &&
                (halfWidth / inSampleSize) >= displayPixel) {
            inSampleSize = inSampleSize * 2;
        }
        return inSampleSize;
    }


    /**
     * The reflection is set as scale(-1, 1) before the rotation is appended. With rotation 0 the
     * input is returned unchanged, even when isReflected is true.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientationParam, boolean isReflected) {
        Matrix matrix = new Matrix();
        if (isReflected) {
            matrix.setScale(-1, 1);
        }

        if (orientationParam != 0 && bitmap != null) {
            matrix.postRotate(orientationParam);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }else{
            return bitmap;
        }
    }

    /**
     * The default null key turns off caching for subclasses that don't override it.
     */
    public String cacheKey(){
        return null;
    }

    /**
     * Runs on whatever thread calls getBitmap; returning null signals failure and leaves the cache
     * unchanged.
     */
    abstract protected Bitmap loadBitmap();
}
