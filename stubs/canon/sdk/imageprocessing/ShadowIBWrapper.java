/*
 * Stand-in for the natives of canon.sdk.imageprocessing.IBWrapper (libibhandler, which can't be had
 * here): a Robolectric shadow registered in src/test/resources/robolectric.properties. Setup keeps each
 * image by its id (size, the raw file createImage wrote, the output paths, the short size to show it at,
 * and the Exif orientation read back through IBWrapper.jGetExifOrientation); the processing parameters
 * set for an id are kept and read back. The processing passes the pixels through: exec writes the image
 * as a JPEG shrunk to the short size and reports it through IBWrapper.jSetOutputJpegPath, execFinal
 * writes it whole as the BMP rendering reads. No undo history is kept, so "back" and "forward" are never
 * possible.
 */
package canon.sdk.imageprocessing;

import android.graphics.Bitmap;

import canon.sdk.rendering.CAPException;
import canon.sdk.rendering.Config;
import canon.sdk.rendering.StandInImages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IBWrapper.class)
public class ShadowIBWrapper {
    /** The largest side libjpeg (and Android's JPEG encoder) can write. */
    private static final int JPEG_MAX_DIMENSION = 65500;
    private static final Map<String, Image> IMAGES = new ConcurrentHashMap<>();

    private static final class Image {
        int width, height, orientation;
        String raw, bmp, jpeg;
        double shortSize;
        final Map<String, int[]> settings = new ConcurrentHashMap<>();
    }

    @Implementation
    protected boolean jIbhSetup(String id, int inputImageWidth, int inputImageHeight, String orignalTmpFilePath,
                                String bmpFilePath, String tmpFilePath, double reqShortSize, int retPathType,
                                int rateOfScaleDown) {
        Image image = new Image();
        image.width = inputImageWidth;
        image.height = inputImageHeight;
        image.raw = orignalTmpFilePath;
        image.bmp = bmpFilePath;
        image.jpeg = tmpFilePath;
        image.shortSize = reqShortSize;
        image.orientation = IBWrapper.jGetExifOrientation();
        IMAGES.put(id, image);
        return true;
    }

    @Implementation
    protected void jIbhFreeAllMemory() {
        IMAGES.clear();
    }

    @Implementation
    protected boolean jIbhExecNormal(String id) {
        try {
            Image image = image(id);
            Bitmap bitmap = StandInImages.readRaw(image.raw, image.width, image.height);
            StandInImages.writeJpeg(StandInImages.scaleShortSide(bitmap, image.shortSize), image.jpeg,
                    Config.CREATE_IMAEG_JPEG_QUALITY);
            IBWrapper.jSetOutputJpegPath(image.jpeg);
            return true;
        } catch (CAPException e) {
            return false;
        }
    }

    @Implementation
    protected boolean jIbhExecFinal(String id) {
        try {
            Image image = image(id);
            Bitmap bitmap = StandInImages.readRaw(image.raw, image.width, image.height);
            StandInImages.writeBmp(StandInImages.pixels(bitmap, image.width, image.height), image.width,
                    image.height, image.bmp);
            return true;
        } catch (CAPException e) {
            return false;
        }
    }

    private static Image image(String id) throws CAPException {
        Image image = IMAGES.get(id);
        if (image == null) {
            throw new CAPException(CAPException.CAPResultCode.INVALIDPARAM.code, id);
        }
        return image;
    }

    @Implementation
    protected boolean jIbhSetAutoImageFixParam(String id, int processType, boolean autoRedEyeFlag, boolean expWBFlag,
                                               boolean crFlag, int sceneManualSetting) {
        return set(id, "autoImageFix", processType, autoRedEyeFlag ? 1 : 0, expWBFlag ? 1 : 0, crFlag ? 1 : 0,
                sceneManualSetting);
    }

    @Implementation
    protected boolean jIbhSetAutoRedeyeRemovalParam(String id, int processType, int manualLevel) {
        return set(id, "autoRedeyeRemoval", processType, manualLevel);
    }

    @Implementation
    protected boolean jIbhSetSepiaTransParam(String id, int processType, int manualLevel) {
        return set(id, "sepiaTrans", processType, manualLevel);
    }

    @Implementation
    protected boolean jIbhSetArtFilterParam(String id, int processType, int manualLevel) {
        return set(id, "artFilter", processType, manualLevel);
    }

    /** Fills autoRedEyeFlag, expWBFlag, IsBackOK, IsForwardOK, IsFuncOn. */
    @Implementation
    protected boolean jIbhGetAutoImageFixParam(String id, int[] paramList) {
        return get(id, "autoImageFix", 2, paramList);
    }

    /** Fills level, IsBackOK, IsForwardOK, IsFuncOn. */
    @Implementation
    protected boolean jIbhGetAutoRedeyeRemovalParam(String id, int[] paramList) {
        return get(id, "autoRedeyeRemoval", 1, paramList);
    }

    /** Fills filterNo, IsBackOK, IsForwardOK, IsFuncOn. */
    @Implementation
    protected boolean jIbhGetArtFilterParam(String id, int[] paramList) {
        return get(id, "artFilter", 1, paramList);
    }

    /** Keeps the process type first, then the values of one function. */
    private static boolean set(String id, String function, int... setting) {
        Image image = IMAGES.get(id);
        if (image == null) {
            return false;
        }
        image.settings.put(function, setting);
        return true;
    }

    /** The first values as set, then no back or forward, then whether the process type turns it on. */
    private static boolean get(String id, String function, int values, int[] paramList) {
        Image image = IMAGES.get(id);
        if (image == null) {
            return false;
        }
        int[] setting = image.settings.getOrDefault(function, new int[values + 1]);
        System.arraycopy(setting, 1, paramList, 0, values);
        paramList[paramList.length - 1] = setting[0] != 0 ? 1 : 0;
        return true;
    }

    /** The pass-through handles any image of at least one pixel. */
    @Implementation
    protected int jIbhGetCIBImageSizeMIN() {
        return 1;
    }

    @Implementation
    protected int jIbhGetJpegDimensionMAX() {
        return JPEG_MAX_DIMENSION;
    }
}
