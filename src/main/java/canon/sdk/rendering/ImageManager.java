package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image manager
 */
public class ImageManager {
    /**
     * Suffix for small size image
     */
    public static final String SMALL_IMAGE_SUFFIX = "_small";
    /**
     * Suffix for original size image
     */
    public static final String ORIGINAL_IMAGE_SUFFIX = "_org";
    /**
     * Clean up images which are not used
     */
    public static final int CLEANUP_GARGABE_MODE_ALL = 0;
    /**
     * Clean up images which are not used except images' parameters
     */
    public static final int CLEANUP_GARGABE_MODE_EXCEPT_IMAGE = 1;
    private static final String TAG = ImageManager.class.getName();

    /**
     * Calculates image URL and stores into the directory held by this {@link Context}.
     *
     * @param ePS         The {@link JSONObject} of the image
     * @param callBack    The {@link CallbackContext} for communication
     * @param activity    The activity which is running now
     * @throws JSONException         failed to parse of the response data
     * @throws IOException           unable to allocate required disk storage
     * @throws URISyntaxException    failed to parse the specified URI
     * @throws CAPException          unable to complete processing
     * @throws OutOfMemoryError      there is no more memory
     * @throws IllegalArgumentException  the value specified as an input is invalid
     * @throws InterruptedException      the thread was interrupted while it was sleeping or waiting for the result
     */
    public void createImage(JSONObject ePS, final CallbackContext callBack, Activity activity)
            throws JSONException, IOException, URISyntaxException, CAPException, OutOfMemoryError, IllegalArgumentException, InterruptedException {
        String imageUrl = ePS.getString("url");
        PerformanceLogger.getInstance().start("createImage start");

        if (imageUrl.contains("file:///android_asset/")) {
            String absolutePath = FileUtil.getImageFilesDir(activity).getAbsolutePath();
            File file = new File(imageUrl);
            String destPath = absolutePath + "/" + file.getName();
            AssetManager assets = activity.getAssets();
            PerformanceLogger.getInstance().lap("copyAssetsFile url:" + imageUrl + " start");
            FileUtil.copyAssetsFile(imageUrl.split("file:///android_asset/")[1], destPath, assets);
            PerformanceLogger.getInstance().lap("copyAssetsFile url:" + imageUrl + " end");
            // From here on imageUrl points at the copy, not the asset.
            imageUrl = "file://" + destPath;
        }

        // If messageinprint corrects Orientation
        if (activity.getPackageName().indexOf("messageinprint") >= 0) {
            ExifInterface exif = new ExifInterface(Uri.parse(imageUrl).getPath());
            // A missing tag gives 0, which is ORIENTATION_UNDEFINED, so such images are skipped.
            int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Normal or undefined orientation needs no correction.
            if (attribute != ExifInterface.ORIENTATION_NORMAL && attribute != ExifInterface.ORIENTATION_UNDEFINED) {
                Matrix matrix = new Matrix();
                Bitmap bmObj = BitmapFactory.decodeFile(Uri.parse(imageUrl).getPath());
                // Mirrored and transposed values are flipped, and turned where needed.
                switch (attribute) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(270);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }

                // The corrected image is written into the images directory under the same file
                // name. A file already there, such as a copied asset, is overwritten, and imageUrl
                // now points at the result.
                imageUrl = "file://" + FileUtil.getImageFilesDir(activity).getAbsolutePath() + "/" + new File(imageUrl).getName();
                Bitmap b = Bitmap.createBitmap(bmObj, 0, 0, bmObj.getWidth(), bmObj.getHeight(), matrix, true);
                File file = new File(Uri.parse(imageUrl).getPath());

                OutputStream fOut = new BufferedOutputStream(new FileOutputStream(file));
                b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
                ExifInterface exifParam = new ExifInterface(Uri.parse(imageUrl).getPath());
                // The orientation tag is reset so that later readers do not turn the already
                // rotated pixels again.
                exifParam.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exifParam.saveAttributes();
            }
        }

        // shortSize goes to the IB step as a double but is cut to int for the PNG and thumbnail
        // sizes.
        final double shortSize = ePS.getDouble("shortSize");
        final int imageSizeUpperLimit = ePS.getInt("imageSizeUpperLimit");

        SDKCustomLog.d(TAG, "createImage: shortSize=" + shortSize + " " + imageUrl);
        PrintImage printImage = new PrintImage(new File(Uri.parse(imageUrl).getPath()), activity);

        String imageData;
        Pair<Integer, Integer> sizeImage = null;
        if (printImage.imageType == PrintImage.ImageType.PNG) {
            imageData = printImage.createImageToPNG(imageSizeUpperLimit, (int) shortSize, activity);
            sizeImage = printImage.getSize();
            printImage.clean();
        } else {
            printImage.shrinkAndSaveAsRaw(imageSizeUpperLimit);
            printImage.saveParams(activity);

            final IBWrapper jni = new IBWrapper(activity);
            jni.setImageToIB(printImage, shortSize);

            sizeImage = printImage.getSize();
            final String identifier = printImage.identifier;
            URL iu = PrintImage.calculateImageURLWithIdentifier(identifier,activity);

            // The thumbnail paths derive from the identifier's image URL: <path>_orig.tmp is read
            // and <path>_thumb.jpg is written. The suffixes kept by cleanUp match these names.
            imageData = printImage.createThumbnailJpeg(iu.getPath() + "_orig.tmp", iu.getPath() + "_thumb.jpg", (int) shortSize, sizeImage.first, sizeImage.second);
            printImage.clean();        
        }

        final JSONObject retval = new JSONObject();
        retval.put("id", printImage.identifier);
        retval.put("imageData", imageData);
        retval.put("width", sizeImage.first);
        retval.put("height", sizeImage.second);
        System.out.println("(width, height) : (" + sizeImage.first + ", " + sizeImage.second + ")");
        System.gc();
        PerformanceLogger.getInstance().stop("createImage id:" + printImage.identifier + " end");
        callBack.success(retval);
    }

    /**
     * Create a directory where images are stored
     *
     * @param context   The {@link Context} we're running in
     * @return true if required directory is created
     * @throws IOException unable to allocate required disk storage
     */
    public static boolean createImageDir(final Context context)
            throws IOException {
        // mkdirs returns false when the directory already exists, as well as on failure.
        return FileUtil.getImageFilesDir(context).mkdirs();
    }

    /**
     * Removes images which is not used by any SVG.
     *
     * @param context The {@link Context}, or this Method may not work correctly.
     * @throws IOException unable to allocate required disk storage
     * @throws CAPException unable to complete processing
     */
    public static void cleanUnusedImages(final Context context)
            throws IOException, CAPException {
        final Set<String> imageIdSet = ImageManager.getImageIdSet(context);
        final File cacheDir = FileUtil.getImageFilesDir(context);
        final File[] files = cacheDir.listFiles();
        if (files != null) {
            for (final File f : files) {
                // A file is kept when its name merely contains an ID, so derived files such as
                // id_small, id_org or id_thumb.jpg survive with their image. Only files whose
                // delete succeeds are logged.
                if (!ImageManager.doesContainsImageId(f.getName(), imageIdSet) && f.delete()) {
                    SDKCustomLog.d(TAG, "Delete unused image " + f.getName());
                }
            }
        }
    }

    /**
     * Removes images/psf which is not used by any SVG.
     *
     * @param context The {@link Context}, or this Method may not work correctly.
     * @param mode 0: delete all files / 1: delete all files except for psf data
     * @throws IOException unable to allocate required disk storage
     * @throws CAPException unable to complete processing
     */
    public static void cleanUp(final Context context, int mode)
            throws IOException, CAPException {
        final Set<String> imageIdSet = ImageManager.getImageIdSet(context);
        final File cacheDir = FileUtil.getImageFilesDir(context);
        final File[] files = cacheDir.listFiles();
        if (files != null) {
            for (final File f : files) {
                // Mode CLEANUP_GARGABE_MODE_EXCEPT_IMAGE keeps the _orig.tmp, _params.xml and
                // _orig.png files of unreferenced images. Any other mode value deletes them, as
                // CLEANUP_GARGABE_MODE_ALL does.
                if (!ImageManager.doesContainsImageId(f.getName(), imageIdSet)) {

                    // Save psf data
                    if (mode == CLEANUP_GARGABE_MODE_EXCEPT_IMAGE) {
                        if (f.getName().endsWith("_orig.tmp")) {
                            SDKCustomLog.d(TAG, "raw " + f.getName());
                            continue;
                        }

                        // psf_param
                        if (f.getName().endsWith("_params.xml")) {
                            SDKCustomLog.d(TAG, "params " + f.getName());
                            continue;
                        }
                        if (f.getName().endsWith("_orig.png")) {
                            SDKCustomLog.d(TAG, "orig.png " + f.getName());
                            continue;
                        }
                    }

                    if (f.delete()) {
                        SDKCustomLog.d(TAG, "Delete unused image " + f.getName());
                    }
                }
            }
        }
    }

    /**
     * Returns a set of image IDs which can be retrieved by the given context.
     *
     * @param context The {@link Context}, or this Method may not work correctly.
     * @return The set which contains image IDs
     * @throws IOException unable to allocate required disk storage
     * @throws CAPException unable to complete processing
     */
    public static Set<String> getImageIdSet(final Context context)
            throws IOException, CAPException {
        final Set<String> imageIdSet = new HashSet<String>();
        // Only the SVGs returned for the arguments 0 and 50 contribute IDs; images used only by
        // SVGs outside that list count as unused.
        final SVG[] svgList = SVG.getSVGList(context, 0, 50).items;
        for (final SVG svg : svgList) {
            Collections.addAll(imageIdSet, svg.imageIdList);
        }
        return imageIdSet;
    }

    /**
     * Checks whether the {@code imageIdSet} contains the given {@code imageId}.
     *
     * @param imageId The id of image to search in {@code imageIdSet}
     * @param imageIdSet  The set which is searched for {@code imageId}
     * @return true if the {@code imageIdSet} contains the given {@code imageId}; false otherwise
     */
    public static boolean doesContainsImageId(String imageId, final Set<String> imageIdSet) {
        for (final String id : imageIdSet) {
            SDKCustomLog.d(TAG, "imageId " + id + "with " + imageId);
            // This is a substring match, not equality; an empty ID in the set matches every name.
            if (imageId.indexOf(id) != -1) {
                return true;
            }
        }
        return false;
    }
}
