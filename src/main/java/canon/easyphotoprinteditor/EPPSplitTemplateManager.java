/*
 * Prepares a PNG template for splitting and hands the work to a native routine. splitPNG reads its
 * parameters from a JSON string and makes sure the output directory exists. It copies an image
 * given as an android_asset URL into that directory so the native side gets a real file path. It
 * then calls splitPNGNative and returns its JSONArray, or null on any failure.
 */
package canon.easyphotoprinteditor;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template information management class.
 */
public class EPPSplitTemplateManager {

    /**
     * Gives the extension after the last dot, for example "archive.tar.gz" gives "gz"; a name
     * without a dot gives an empty string.
     */
    private String getSuffix(File file) {
        String fileName = file.getName(); // test.png
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos != -1) {
            return fileName.substring(dotPos + 1); // png
        } else {
            return "";
        }
    }

    /**
     * Gives the name before the last dot, for example "archive.tar.gz" gives "archive.tar"; a name
     * without a dot is returned whole.
     */
    private String getFileName(File file) {
        String fileName = file.getName(); // test.png
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos != -1) {
            return fileName.substring(0, dotPos); // test
        } else {
            return fileName;
        }

    }

    // Copy an asset file to a plain file path.
    private boolean copyAssetsFile(String srcPath, String destPath, AssetManager mgr) {
        File destFile = new File(destPath);

        // Both streams are closed by try-with-resources, and the file is copied in 1 KB chunks.
        // Any IOException, such as a missing asset, yields false.
        try (InputStream in = mgr.open(srcPath);
             OutputStream output = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int readByte = 0;
            while ((readByte = in.read(buffer)) != -1) {
                output.write(buffer, 0, readByte);
            }
            return true;
        }
        catch (IOException ex) {
            EPPLog.d("file open error(copyAssetsFile)");
        }
        return false;
    }

    /**
     * Returns the same File whether or not mkdirs succeeded.
     */
    public File createSplitDirectory(File templateDir){
        if(!templateDir.exists()){
            templateDir.mkdirs();
        }
        return templateDir;
    }

    public JSONArray splitPNG(String argJsonStr,AssetManager mgr,File templateDir) throws Exception {
        JSONArray resultArray = null;
        int width = 0;
        int height = 0;
        int overlap = 0;

        try {
            try {
                // getInt, getString and getBoolean throw when a key is missing or has the wrong
                // type, so every key read here is required, and any absence ends in a null result.
                JSONObject jsonObject = new JSONObject(argJsonStr);
                width = jsonObject.getInt("width");
                height = jsonObject.getInt("height");
                overlap = jsonObject.getInt("overlap");
                String path = jsonObject.getString("path");
                int aspectFlag = jsonObject.getInt("aspectflag");
                int oneBlockSize = jsonObject.getInt("oneBlockSize");
                boolean isPreview = jsonObject.getBoolean("isPreview");

                templateDir = createSplitDirectory(templateDir);
                File srcFile = new File(path);

                if (path.contains("file:///android_asset/")) {
                    //assets file copy to cache dir -> read cache file
                    File cacheFile = new File(templateDir + "/" + getFileName(srcFile) + "_org" + "." + getSuffix(srcFile));
                    String retision = path.split("file:///android_asset/")[1]; //remove file header
                    if (!copyAssetsFile(retision, cacheFile.getPath(), mgr)) {
                        return null;
                    }
                    srcFile = new File(cacheFile.getPath());
                }
                resultArray = splitPNGNative(width,
                        height,
                        overlap,
                        srcFile.getAbsolutePath(),
                        templateDir.getAbsolutePath(),
                        aspectFlag,
                        oneBlockSize,
                        isPreview);
            }
            catch (Exception ex){
                throw ex;
            }
        }
        catch (Throwable th){
            // The outer catch takes any Throwable, including errors from the native call, so no
            // exception reaches the caller and failure shows only as null.
            resultArray = null;
        }
        return resultArray;
    }

    /**
     * Implemented in native code; it receives absolute paths of the source image and the output
     * directory.
     */
    public native JSONArray splitPNGNative(int width, int height, int overlap, String img_path, String template_path, int aspectflag, int oneBlockSize,boolean isPreview);
}
