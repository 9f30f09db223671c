/*
 * Bridges Cordova plugin calls to the native ibhandler library. setImageToIB registers an image's
 * size and derived work files, the set and get methods exchange per-image settings keyed by the
 * JSON field print-image-id, exec runs the normal pass and returns the output JPEG to the
 * callback, and execFinal runs the final pass. Static state links the steps: setImageToIB stores
 * the ExifInterface read by most jGetExif accessors, and exec reads the path stored by
 * jSetOutputJpegPath. A one-permit static semaphore serializes setup, exec and the parameter calls
 * across all instances, while execFinal, freeIBAllMemory and the size getters bypass it.
 */
package canon.sdk.imageprocessing;

import android.app.Activity;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Pair;

import canon.sdk.rendering.CAPException;
import canon.sdk.rendering.PerformanceLogger;
import canon.sdk.rendering.PrintImage;
import canon.sdk.rendering.SDKCustomLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBWrapper {
    private static final String TAG = IBWrapper.class.getCanonicalName();
    static {
        // Runs once when the class initializes, so the native methods are bound before any
        // instance exists. A missing library makes class initialization throw
        // UnsatisfiedLinkError.
        System.loadLibrary("ibhandler");
    }

    /**
     * Static, so it is shared by all instances. It is written only by jSetOutputJpegPath and read
     * by exec, which therefore needs it set before it runs.
     */
    private static String mJpegPath;
    /**
     * Static and replaced on each setImageToIB call, so the Exif accessors describe the image of
     * the latest setup. While it is still null they throw NullPointerException.
     */
    private static ExifInterface mExifInterface;
    /**
     * Selects what exec replies with. The value 0 sends the JPEG as a base64 data URI, and any
     * other value sends mJpegPath itself.
     */
    private int mRetDataType = 0;
    public Activity mActivity;

    /**
     * Holds a single permit and is static, so every instance shares it. Guarded methods release it
     * in finally only when acquire succeeded, so an interrupt while waiting never adds a spare
     * permit.
     */
    static final Semaphore semaphoe = new Semaphore(1);

    public IBWrapper(Activity activity) {
        mActivity = activity;
    }

    public void reset(JSONArray json, CallbackContext callback) throws IBException {}
    /**
     * Returns false on failure, which setImageToIB turns into a CAPException. The three path
     * arguments are built by setImageToIB from the image's URL path.
     */
    private native boolean jIbhSetup(String id, int inputImageWidth, int inputImageHeight, String orignalTmpFilePath, String bmpFilePath, String tmpFilePath, double reqShortSize, int retPathType, int rateOfScaleDown);
    private native void jIbhFreeAllMemory();
    private native boolean jIbhExecNormal(String id);
    private native boolean jIbhExecFinal(String id);
    private native boolean jIbhSetAutoImageFixParam(String id, int processType, boolean autoRedEyeFlag, boolean expWBFlag, boolean crFlag, int sceneManualSetting);
    private native boolean jIbhSetAutoRedeyeRemovalParam(String id, int processType, int manualLevel);
    private native boolean jIbhSetSepiaTransParam(String id, int processType, int manualLevel);
    private native boolean jIbhSetArtFilterParam(String id, int processType, int manualLevel);
    /**
     * Each getter fills the caller's int array in place and returns false on failure. The Java
     * callers size the array at 5 or 4 and read fixed slots.
     */
    private native boolean jIbhGetAutoImageFixParam(String id, int[] paramList);
    private native boolean jIbhGetAutoRedeyeRemovalParam(String id, int[] paramList);
    private native boolean jIbhGetArtFilterParam(String id, int[] paramList);

    private native int jIbhGetCIBImageSizeMIN();
    private native int jIbhGetJpegDimensionMAX();

    public static void jSetOutputJpegPath(String path) {
        mJpegPath = path;
    }

    /**
     * An absent tag yields the default ORIENTATION_NORMAL (1), and together with the correction
     * below the result is never 0.
     */
    public static int jGetExifOrientation() {
        int ret = mExifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // 0(未定義)の場合はNormal(=1)に補正する
        if (ret == 0) {
            ret = ExifInterface.ORIENTATION_NORMAL;
        }
        return ret;
    }

    public static int jGetExifGamma() {
        // ガンマ値はExifから取得せず常に0を返す
        return 0;
    }

    /**
     * The string accessors return whatever getAttribute yields, which is null when the tag is
     * missing, so callers must handle null.
     */
    public static String jGetExifWhitePoint() {
        return mExifInterface.getAttribute(ExifInterface.TAG_WHITE_POINT);
    }

    public static String jGetExifPrimaryChromaticities() {
        return mExifInterface.getAttribute(ExifInterface.TAG_PRIMARY_CHROMATICITIES);
    }

    public static String jGetExifYCbCrCoefficients() {
        // Looked up by its literal tag name rather than an ExifInterface constant. The result is
        // null when the tag is not found.
        return mExifInterface.getAttribute("YCbCrCoefficients");
    }

    public static String jGetExifExifVersion() {
        return mExifInterface.getAttribute(ExifInterface.TAG_EXIF_VERSION);
    }

    public static String jGetExifDateTimeOriginal() {
        return mExifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
    }

    public static String jGetExifExposureTime() {
        return mExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
    }

    /**
     * The integer accessors fall back to 0 when the tag is missing or unparsable, so a returned 0
     * cannot be told apart from a stored 0.
     */
    public static int jGetExifFlash() {
        return mExifInterface.getAttributeInt(
                    ExifInterface.TAG_FLASH, 0);
    }

    public static int jGetExifExposureMode() {
        return mExifInterface.getAttributeInt(
                        ExifInterface.TAG_EXPOSURE_MODE, 0);
    }

    public static int jGetExifSceneCaptureType() {
        return mExifInterface.getAttributeInt(
                        ExifInterface.TAG_SCENE_CAPTURE_TYPE, 0);
    }

    public static int jGetExifWhiteBalance() {
        return mExifInterface.getAttributeInt(
                        ExifInterface.TAG_WHITE_BALANCE, 0);
    }

    public static int jGetExifCustomRendered() {
        return mExifInterface.getAttributeInt(
                        ExifInterface.TAG_CUSTOM_RENDERED, 0);
    }

    public static int jGetExifISO() {
        return mExifInterface.getAttributeInt(
                        ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
    }

    public static String jGetExifFileSource() {
        return mExifInterface.getAttribute(ExifInterface.TAG_FILE_SOURCE);
    }

    public static int jGetExifColorSpace() {
        return mExifInterface.getAttributeInt(
                ExifInterface.TAG_COLOR_SPACE, 0);
    }

    /**
     * Under the semaphore, records the image's Exif data, derives three work files beside the
     * image's URL path and passes them with the image size to native setup. For a URL path
     * /data/img/abc the files are /data/img/abc_orig.tmp, /data/img/abc.bmp and /data/img/abc.jpg.
     * A false setup result becomes a CAPException with the FAILED code, while IOException and
     * InterruptedException are logged and rethrown unchanged.
     */
    public void setImageToIB(PrintImage image, double reqShortSize) throws CAPException, IOException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String uuid = image.identifier;
            URL imgUrl = PrintImage.calculateImageURLWithIdentifier(uuid, this.mActivity);
            // Stored before jIbhSetup runs, so an Exif accessor called during setup already sees
            // this image.
            mExifInterface = image.getExifData();
            String orignalTmpFilePath = imgUrl.getPath() + "_orig.tmp";
            String bmpFilePath = imgUrl.getPath() + ".bmp";
            String tmpFilePath = imgUrl.getPath() + ".jpg";
            Pair<Integer, Integer> size = image.getSize();
            int inputImageWidth = size.first;
            int inputImageHeight = size.second;
            int retPathType = 1;
            int rateOfScaleDown = 100;
            // reqShortSize is truncated only for the log text, so 1200.7 logs as 1200. The native
            // call receives the full double.
            PerformanceLogger.getInstance().lap("IB Setup   id:" + uuid + " shortSize:" + (int)reqShortSize + " start");
            // image.identifier is the same value as uuid. Later calls pass the print-image-id from
            // their JSON argument in this same id position.
            boolean setupResult = jIbhSetup(image.identifier, inputImageWidth, inputImageHeight, orignalTmpFilePath, bmpFilePath, tmpFilePath, reqShortSize, retPathType, rateOfScaleDown);
            PerformanceLogger.getInstance().lap("IB Setup   id:" + uuid + " shortSize:" + (int)reqShortSize + " end");

            if (!setupResult) {
                SDKCustomLog.d(TAG, "jIbhSetup failed");
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetup failed");
            }
        } catch(IOException e) {
            SDKCustomLog.d(TAG, "setImageToIB IOException");
            throw e;
        } catch(InterruptedException e) {
            SDKCustomLog.d(TAG, "setImageToIB InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Runs without taking the semaphore, so it is not serialized against setup, exec or the
     * parameter calls.
     */
    public void freeIBAllMemory() {
        jIbhFreeAllMemory();
    }

    /**
     * Reads a whole file into an array sized from File.length() using a single read call. A read
     * returning -1 becomes a CAPException. An empty file gives a zero-length array, because
     * reading into an empty buffer returns 0 rather than -1.
     */
    public byte[] convImageToByte(String path) throws CAPException, IOException {
        File src_file = new File(path);
        byte[] ret = new byte[(int) src_file.length()];
        FileInputStream fileIs = null;
        try {
            fileIs = new FileInputStream(src_file);
            BufferedInputStream bufIs = new BufferedInputStream(fileIs);
            if (bufIs.read(ret) == -1) {
                SDKCustomLog.d(TAG, "convImageToByte read failed");
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "convImageToByte read failed");
            }
            bufIs.close();
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "convImageToByte IOException");
            throw e;
        } finally {
            // Closing the underlying stream here also covers the path where read throws before
            // bufIs.close() is reached.
            if (fileIs != null) {
                fileIs.close();
            }
        }
        return ret;
    }

    /**
     * Under the semaphore, reads print-image-id from the first array element, runs the native
     * normal pass, then answers the callback with the JPEG at mJpegPath. A false native result
     * stops the timer with a failed label and throws CAPException before the callback is reached,
     * so the callback is not called on that failure.
     */
    public void exec(JSONArray json, CallbackContext callback) throws CAPException, IOException, InterruptedException, JSONException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String id = null;
            try {
                id = json.getJSONObject(0).getString("print-image-id");
                // Uses start and stop on the performance logger here, where setup and execFinal
                // record laps.
                PerformanceLogger.getInstance().start("execNormal id:" + id + " start");
                boolean execResult = jIbhExecNormal(id);
                if (!execResult) {
                    SDKCustomLog.d(TAG, "jIbhExecNormal failed");
                    PerformanceLogger.getInstance().stop("execNormal id:" + id + " failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhExecNormal failed");
                }
                PerformanceLogger.getInstance().stop("execNormal id:" + id + " end");
            } catch(JSONException e) {
                SDKCustomLog.d(TAG, "exec readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                if (mRetDataType == 0) {
                    // Base64.DEFAULT wraps its output with line breaks, so the data URI sent to
                    // the callback contains newlines. A null mJpegPath makes new File throw
                    // NullPointerException before any reply is sent.
                    String encodedImage = "data:image/jpeg;base64," + Base64.encodeToString(convImageToByte(mJpegPath), Base64.DEFAULT);
                    json_ret.put("imageData", encodedImage);
                    callback.success(encodedImage);
                } else {
                    json_ret.put("imageData", mJpegPath);
                    // A non-zero mode replies with only the path string, leaving the caller to
                    // read the file.
                    callback.success(mJpegPath);
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "exec crateJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "exec InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Runs the final native pass for id without the semaphore and without a callback. Failure is
     * reported only through the thrown CAPException, after a failed lap is logged.
     */
    public void execFinal(String id) throws CAPException {
        PerformanceLogger.getInstance().lap("execFinal  id:" + id + " start");
        boolean execFinal = jIbhExecFinal(id);
        if (!execFinal) {
            SDKCustomLog.d(TAG, "jIbhExecFinal failed");
            PerformanceLogger.getInstance().lap("execFinal  id:" + id + " failed");
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhExecFinal failed");
        }
        PerformanceLogger.getInstance().lap("execFinal  id:" + id + " end");
    }

    /**
     * Reads print-image-id, processType, autoRedEyeFlag, expWBFlag, crFlag and sceneManualSetting
     * from the first array element. A missing or mistyped key throws JSONException, which is
     * logged and rethrown while finally still releases the semaphore. On success the callback
     * receives {"code":0,"ret":"OK","id":<id>}.
     */
    public void ibhSetAutoImageFixParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String id = null;
            try {
                JSONObject json_args = json.getJSONObject(0);
                id = json_args.getString("print-image-id");
                // The CAPException thrown here is not a JSONException, so it bypasses the inner
                // catch and leaves through the outer finally.
                if (!jIbhSetAutoImageFixParam(id, json_args.getInt("processType"), json_args.getBoolean("autoRedEyeFlag"), json_args.getBoolean("expWBFlag"), json_args.getBoolean("crFlag"), json_args.getInt("sceneManualSetting"))) {
                    SDKCustomLog.d(TAG, "jIbhSetAutoImageFixParam failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetAutoImageFixParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("code", 0);
                json_ret.put("ret", "OK");
                json_ret.put("id", id);
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam crateJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Same flow as ibhSetAutoImageFixParam, except the level comes from the JSON key data and a
     * native failure throws without a log line.
     */
    public void ibhSetAutoRedeyeRemovalParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String id = null;
            try {
                JSONObject json_args = json.getJSONObject(0);
                id = json_args.getString("print-image-id");
                if (!jIbhSetAutoRedeyeRemovalParam(id, json_args.getInt("processType"), json_args.getInt("data"))) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetAutoRedeyeRemovalParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("code", 0);
                json_ret.put("ret", "OK");
                json_ret.put("id", id);
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam crateJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Sepia variant of the same set flow. The JSON key data supplies the manual level, and the
     * reply carries the same code, ret and id fields.
     */
    public void ibhSetSepiaTransParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String id = null;
            try {
                JSONObject json_args = json.getJSONObject(0);
                id = json_args.getString("print-image-id");
                if (!jIbhSetSepiaTransParam(id, json_args.getInt("processType"), json_args.getInt("data"))) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhSetSepiaTransParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetSepiaTransParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("code", 0);
                json_ret.put("ret", "OK");
                json_ret.put("id", id);
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetSepiaTransParam createJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhSetSepiaTransParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Art-filter variant of the same set flow, with data passed as manualLevel.
     */
    public void ibhSetArtFilterParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            String id = null;
            try {
                JSONObject json_args = json.getJSONObject(0);
                id = json_args.getString("print-image-id");
                if (!jIbhSetArtFilterParam(id, json_args.getInt("processType"), json_args.getInt("data"))) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhSetArtFilterParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetArtFilterParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("code", 0);
                json_ret.put("ret", "OK");
                json_ret.put("id", id);
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhSetArtFilterParam createJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhSetArtFilterParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Asks native code to fill five ints for the image, then reports the flags as the strings
     * "true" or "false" rather than JSON booleans. Only the exact value 1 maps to "true", so a
     * slot holding 2 is reported as "false".
     */
    public void ibhGetAutoImageFixParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            // Java zero-fills the array, so any slot the native side leaves untouched reads back
            // as "false".
            int paramList[] = new int[5];
            try {
                if (!jIbhGetAutoImageFixParam(json.getJSONObject(0).getString("print-image-id"), paramList)) {
                    SDKCustomLog.d(TAG, "jIbhGetAutoImageFixParam failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhGetAutoImageFixParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("autoRedEyeFlag", paramList[0] == 1 ? "true" : "false");
                json_ret.put("expWBFlag", paramList[1] == 1 ? "true" : "false");
                json_ret.put("IsBackOK", paramList[2] == 1 ? "true" : "false");
                json_ret.put("IsForwardOK", paramList[3] == 1 ? "true" : "false");
                json_ret.put("IsFuncOn", paramList[4] == 1 ? "true" : "false");
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam crateJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Uses four slots. Slot 0 is passed through as the integer level, and slots 1 to 3 become
     * "true" or "false" strings under the same exactly-1 rule.
     */
    public void ibhGetAutoRedeyeRemovalParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            int paramList[] = new int[4];
            try {
                if (!jIbhGetAutoRedeyeRemovalParam(json.getJSONObject(0).getString("print-image-id"), paramList)) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhGetAutoRedeyeRemovalParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("level", paramList[0]);
                json_ret.put("IsBackOK", paramList[1] == 1 ? "true" : "false");
                json_ret.put("IsForwardOK", paramList[2] == 1 ? "true" : "false");
                json_ret.put("IsFuncOn", paramList[3] == 1 ? "true" : "false");
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam crateJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    /**
     * Same slot layout as the red-eye getter, with slot 0 reported as the integer filterNo.
     */
    public void ibhGetArtFilterParam(JSONArray json, CallbackContext callback) throws CAPException, JSONException, InterruptedException {
        boolean acquired = false;
        try {
            semaphoe.acquire();
            acquired = true;
            int paramList[] = new int[4];
            try {
                if (!jIbhGetArtFilterParam(json.getJSONObject(0).getString("print-image-id"), paramList)) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhGetArtFilterParam failed");
                }
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetArtFilterParam readJson JSONException");
                throw e;
            }

            JSONObject json_ret = new JSONObject();
            try {
                json_ret.put("filterNo", paramList[0]);
                json_ret.put("IsBackOK", paramList[1] == 1 ? "true" : "false");
                json_ret.put("IsForwardOK", paramList[2] == 1 ? "true" : "false");
                json_ret.put("IsFuncOn", paramList[3] == 1 ? "true" : "false");
                callback.success(json_ret);
            } catch( JSONException e ) {
                SDKCustomLog.d(TAG, "ibhGetArtFilterParam createJson JSONException");
                throw e;
            }
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "ibhGetArtFilterParam InterruptedException");
            throw e;
        } finally {
            if (acquired) {
                semaphoe.release();
            }
        }
    }

    //getter
    public int getCIBImageSizeMIN(){
        // Both size queries call straight into native code without taking the semaphore.
        return jIbhGetCIBImageSizeMIN();
    }
    public int getJpegDimensionMAX(){
        return jIbhGetJpegDimensionMAX();
    }
}
