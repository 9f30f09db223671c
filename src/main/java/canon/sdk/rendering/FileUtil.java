package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File Utility Class
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getName();

    /**
     * File Utility Class
     */
    public FileUtil() {
    }

    /**
     * Get the cache directory of the application this {@link Context} belongs to.
     *
     * @param context The {@link Context} we are running in
     * @return The cache directory of the application this {@link Context} belongs to.
     */
    public static File getCacheDir(final Context context) {
        return context.getCacheDir();
    }

    /**
     * Get the application's data directory
     *
     * @param context The {@link Context} we are running in
     * @return The data directory associated with the application
     */
    public static File getFilesDir(final Context context) {
        return context.getFilesDir();
    }

    /**
     * Get the directory associated for the renderer files
     *
     * @param context The {@link Context} we are running in
     * @return The directory where renderer files are placed
     */
    public static File getRendererDir(final Context context) {
        // This only builds the path; unlike the image and SVG directories, this directory is not
        // created here.
        return new File(FileUtil.getFilesDir(context), "renderer");
    }

    /**
     * Get the directory associated for the log files
     *
     * @param context The {@link Context} we are running in
     * @return The directory where logs are placed
     */
    public static File getLogDir(final Context context) {
        // This only builds the path; the directory is not created here.
        return new File(FileUtil.getFilesDir(context), "log");
    }

    /**
     * Get the image files directory of the application this {@link Context} belongs to.
     *
     * @param context The {@link Context} we are running in
     * @return The image files directory of the application.
     * @throws IOException unable to allocate required disk storage
     */
    public static File getImageFilesDir(final Context context)
            throws IOException {
        final File dir = new File(getFilesDir(context), "images");
        // mkdir creates one level only, so this relies on the files directory already existing.
        return createDirIfNotExist(dir, context);
    }

    /**
     * Get the svg files directory of the application this {@link Context} belongs to.
     *
     * @param context The {@link Context} we are running in
     * @return The svg files directory of the application.
     * @throws IOException unable to allocate required disk storage
     */
    public static File getSVGFilesDir(final Context context)
            throws IOException {
        final File dir = new File(getFilesDir(context), "svgs");
        return createDirIfNotExist(dir, context);
    }

    /**
     * Create a directory which requested
     *
     * @param dir     The directory to be created
     * @param context The {@link Context} we are running in
     * @return The directory requested
     * @throws IOException unable to allocate required disk storage
     */
    public static File createDirIfNotExist(File dir, Context context) throws IOException {
        // mkdir is tried only when dir is not already a directory. If a plain file holds the path,
        // that first mkdir fails, the file is deleted and mkdir is tried once more; only the
        // second failure throws. An existing directory is returned untouched.
        if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdir()) {
            if (dir.delete()) {
                SDKCustomLog.d(TAG, "Delete dir");
            }
            if (!dir.mkdir()) {
                throw new IOException("Failed to create dir");
            }
        }
        return dir;
    }

    /**
     * Delete the file held in this directory.
     *
     * @param file The file in this directory to be deleted
     * @return true if the file has successfully been deleted
     */
    public static boolean delete(File file) {
        return file.delete();
    }

    /**
     * Save a String to a file in the specified file.
     *
     * @param string  UTF-8 String to be saved
     * @param file    File to store the String in
     * @param context The {@link Context} we are running in
     * @return URL if the String has successfully been saved to a file; null otherwise
     * @throws IOException unable to allocate required disk storage
     */
    public static URL saveString(String string, File file, final Context context)
            throws IOException {
        // The old file is removed first. The result of removeFile is ignored, and FileOutputStream
        // truncates any file that is still there.
        removeFile(file.getAbsolutePath());
        PrintWriter output = null;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            final String charset = "UTF-8";
            // The charset is given explicitly so the bytes are UTF-8 whatever the platform default
            // is.
            output = new PrintWriter(new OutputStreamWriter(outputStream, charset));
            output.append(string);
        } finally {
            try {
                if (output != null) {
                    // Closing the PrintWriter flushes it and closes the wrapped streams, so the
                    // second close below only matters when the writer was never built.
                    output.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final IOException e) {
                SDKCustomLog.d(TAG, "Failed to close output stream");
            }
        }
        try {
            SDKCustomLog.d(TAG, "Save string to " + file.getAbsolutePath());
            return new URL("file://" + file.getAbsolutePath());
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    /**
     * Convert the image file pointed by the file into a {@link Bitmap}.
     *
     * @param file The file of an image
     * @return The {@link Bitmap} which is the given image converted
     * @throws FileNotFoundException the file cannot be found
     * @throws OutOfMemoryError      there is no more memory
     */
    public static Bitmap getBitmap(File file) throws FileNotFoundException, OutOfMemoryError {
        // The decoder is asked for sRGB and ARGB_8888 but may still return another config; the
        // check below enforces ARGB_8888 on the result.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), op);
        if (bitmap == null) {
            throw new FileNotFoundException("Failed to decode " + file.getAbsolutePath());
        }

        if (bitmap.getConfig() == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            SDKCustomLog.d(TAG, "Bitmap Config is not ARGB_8888. So convert it.");
            // The copy is an immutable ARGB_8888 bitmap. The decoded one is recycled at once,
            // since only the copy is returned.
            Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
            bitmap = tempBitmap;
        }

        if (bitmap.getConfig() != null) {
            SDKCustomLog.d(TAG, "Bitmap Config is " + bitmap.getConfig().name());
        } else {
            SDKCustomLog.d(TAG, "bitmap config is none");
        }
        SDKCustomLog.d(TAG, "Get bitmap " + bitmap + " from " + file.getAbsolutePath());
        return bitmap;
    }

    /**
     * Return size of image of the file
     *
     * @param file The file of target image
     * @return Image size
     * @throws FileNotFoundException the file cannot be found
     */
    public static Pair<Integer, Integer> getBitmapSize(File file) throws FileNotFoundException {
        final BitmapFactory.Options op = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated and no bitmap is returned, but outWidth
        // and outHeight are filled in. They stay -1 when the file cannot be decoded.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), op);
        int height = op.outHeight;
        int width = op.outWidth;
        // The pair is (width, height), in that order.
        return new Pair<>(width, height);
    }

    /**
     * Return whether image of the file is sRGB
     *
     * @param file The file of target image
     * @return Return whether image of the file is sRGB; true if the color space is unknown.
     * @throws FileNotFoundException the file cannot be found
     */
    public static boolean isSRGB(File file)
            throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        // A null color space, including the case of a file that could not be decoded, counts as
        // sRGB.
        ColorSpace colorSpace = options.outColorSpace;
        if (colorSpace != null) {
            SDKCustomLog.d(TAG, file.getPath() + " outColorSpace: " + colorSpace.toString());
            return colorSpace.isSrgb();
        }
        return true;
    }

    /**
     * Decodes and scales a {@link Bitmap} from a given file at a specified {@code reqSize}
     *
     * @param file The file to decode
     * @param reqSize The requested size
     * @return The decoded and scaled Bitmap
     * @throws FileNotFoundException the file cannot be found
     * @see BitmapFactory.Options#inSampleSize
     */
    public static Bitmap getScaledBitmap(File file, final int reqSize) throws FileNotFoundException {
        final Pair<Integer, Integer> size = getBitmapSize(file);
        int width = size.first;
        int height = size.second;

        // Calculate inSampleSize
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size follows the shorter side. For 4000x3000 with reqSize 1000 it is
        // round(3000/1000) = 3, which the decoder rounds down to a power of two, 2, giving
        // 2000x1500. When only the long side exceeds reqSize the result can be 0 or 1, and both
        // mean no subsampling: 2000x400 gives round(0.4) = 0.
        if (height > reqSize || width > reqSize) {
            if (width > height) {
                options.inSampleSize = Math.round((float) height / (float) reqSize);
            } else {
                options.inSampleSize = Math.round((float) width / (float) reqSize);
            }
        }
        // Only the color space is requested here; the config is left to the decoder.
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Save a {@link Bitmap} to a file in the specified file.
     *
     * @param bitmap  The {@link Bitmap} to be saved
     * @param file    File to store the {@link Bitmap} in
     * @param context The {@link Context} we are running in
     * @return URL of the file the {@link Bitmap} has been saved to
     * @throws IOException unable to allocate required disk storage
     */
    public static URL saveBitmap(Bitmap bitmap, File file, final Context context) throws IOException {
        FileOutputStream fileOutputStream = null;
        URL retval = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // JPEG keeps no alpha channel, so transparent pixels lose their transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            retval = new URL("file://" + file.getAbsolutePath());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e) {
                    // A close failure is only logged; the URL is still returned.
                    SDKCustomLog.printStackTrace(e);
                }
            }
        }
        SDKCustomLog.d(TAG, "Save bitmap to " + retval);
        return retval;
    }

    /**
     * Save a {@link Bitmap} to a file in the specified file.
     *
     * @param bitmap  The {@link Bitmap} to be saved
     * @param file    File to store the {@link Bitmap} in
     * @param context The {@link Context} we are running in
     * @return URL of the file the {@link Bitmap} has been saved to
     * @throws IOException unable to allocate required disk storage
     */
    public static URL saveBitmapToPNG(Bitmap bitmap, File file, final Context context)
            throws IOException {
        FileOutputStream fileOutputStream = null;
        URL retval = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, and the quality value of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            retval = new URL("file://" + file.getAbsolutePath());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e) {
                    SDKCustomLog.printStackTrace(e);
                }
            }
        }
        SDKCustomLog.d(TAG, "Save bitmap to " + retval);
        return retval;
    }

    /**
     * Remove a file pointed by the path
     *
     * @param path The path of the file to be deleted
     * @return true if successfully deleted the file
     */
    public static boolean removeFile(String path) {
        final File file = new File(path);
        // A missing file counts as removed, so false means an existing file could not be deleted.
        if (file.exists()) {
            return FileUtil.delete(file);
        }
        return true;
    }

    /**
     * Copy from input file to output file
     *
     * @param input  The file to be copied  @NotNull
     * @param output The file to copy from input to output file    @NotNull
     * @throws IOException unable to allocate required disk storage
     */
    public static void copyFile(File input, File output)
            throws IOException {
        // The input is opened before the output, so a missing source leaves the destination
        // untouched. An existing destination is overwritten, and its parent directory must already
        // exist.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(input);
            out = new FileOutputStream(output);
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    SDKCustomLog.printStackTrace(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    SDKCustomLog.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Copy file from asset directory which puts the files supplied with apk as resources.
     *
     * @param srcFileName The fine name of the file located in apk asset directory
     * @param destPath The desired destination path after copied
     * @param assets The {@link AssetManager} of apk
     * @throws IOException unable to allocate required disk storage
     */
    public static void copyAssetsFile(String srcFileName, String destPath, AssetManager assets)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        File destFile = new File(destPath);
        try {
            in = assets.open(srcFileName);
            // srcFileName is relative to the assets root, such as "img/a.jpg". The destination is
            // overwritten if present.
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (  in != null ) {
                try { in.close();  } catch (final IOException e) {
                    SDKCustomLog.printStackTrace(e);
                }
            }
            if ( out != null ) {
                try {
                    out.close();
                } catch (final IOException e) {
                    SDKCustomLog.printStackTrace(e); }
            }
        }
    }

    /**
     * Open input stream for src file/resource.
     *
     * @param src The name and path of src file
     * @param activity The activity which is running now
     * @return The input stream class
     * @throws IOException unable to allocate required disk storage
     */
    public static InputStream openInputStream(final Uri src, final Activity activity) throws IOException {
        final String scheme = src.getScheme();
        // Only the file and content schemes are handled; any other scheme, or none, gives null.
        // Comparing against the literal first keeps a null scheme from throwing.
        if ("file".equals(scheme)) {
            return new FileInputStream(src.getPath());
        } else if ("content".equals(scheme)) {
            return activity.getContentResolver().openInputStream(src);
        } else
            return null;
    }

    /**
     * Copy file from src file/resource to dest file.
     *
     * @param src The name and path of src file/resource
     * @param dest The desired destination path after copied
     * @param activity The activity which is running now
     * @return true:If successfully copied file / false:If failed to copy file
     * @throws NullPointerException null is specified as input stream
     * @throws IOException unable to allocate required disk storage
     */
    public static boolean copy(Uri src, File dest, final Activity activity) throws IOException,NullPointerException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = openInputStream(src,activity);
            // A null stream becomes a NullPointerException, which the IOException handler below
            // does not catch, so it reaches the caller. I/O failures are logged and give false
            // instead, and dest may then be left partly written.
            if (is == null) {
                throw new NullPointerException();
            }
            os = new FileOutputStream(dest);
            byte[] buf = new byte[256];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
            return false;
        } finally {

            try {
                if (os != null) {
                    os.close();
                }
            } catch (final IOException ee) {
                SDKCustomLog.d(TAG, "Failed to close");
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException e) {
                SDKCustomLog.d(TAG, "Failed to close");
            }
        }
        return true;
    }

    /**
     * Clean the directory where temporary files are gathered.
     *
     * @param tmp The temporary directory
     */
    public static void cleanDir(File tmp) {
        // Only direct children are deleted. File.delete fails on a non-empty subdirectory, which
        // is then logged and kept. listFiles gives null when tmp is not a directory.
        final File[] files = tmp.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.delete()) {
                    SDKCustomLog.d(TAG, "Delete temporary file: " + file.getAbsolutePath());
                } else {
                    SDKCustomLog.d(TAG, "Failed to delete temporary file: " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Return extension of a file passed
     *
     * @param file The file which extension we want to learn of
     * @return The extension without the period; empty if there is none
     */
    public static String getExtension(File file) {
        String name =file.getName();
        int periodIndex = name.lastIndexOf('.');
        // Requiring an index above 0 means a leading dot is not an extension: ".nomedia" gives "",
        // "a.tar.gz" gives "gz", and "a." gives "".
        if (periodIndex > 0)
            return name.substring(periodIndex + 1);
        return "";
    }
}
