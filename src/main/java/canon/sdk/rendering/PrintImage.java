/*
 * Wraps one source image file for printing: it classifies the file, then decodes, downsizes and
 * writes derived copies (a raw temporary file, a PNG, a BMP, JPEG or PNG data-URI thumbnails and a
 * params.xml holding the final size) next to a file URL built from a random identifier.
 * Construction only picks the type and the output file names. A loading step (loadBitmap,
 * shrinkAndSaveAsRaw or createImageToPNG) must run before the methods that read mBitmap or mSize,
 * such as saveAsBitmap and thumbnailDataURI for non-JPEG types, and saveParams. JPEG files take
 * libjpeg paths in Bmp that work from the file path, while other types are decoded into a Bitmap
 * first. A static one-permit semaphore lets only one shrinkAndSaveAsRaw or createImageToPNG
 * conversion run at a time across all instances.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.resize.ResizeMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Object representing an image.  It handles loading, caching, downsizing
 *
 */
public class PrintImage {

    private static final String TAG = PrintImage.class.getName();

    /**
     * Pixel-area cap (width times height) used when no usable maximum is given; both
     * getSmallImageSize overloads shrink to this area while keeping the aspect ratio.
     */
    private  static final int DEFAULT_IMAGE_MAX_SIZE = 8000000;

    /**
     * Smallest accepted value of the string maximum in getSmallImageSize(Bitmap, String); smaller
     * or unparsable values fall back to the DEFAULT_IMAGE_MAX_SIZE rule.
     */
    private static final int MINIMUM_PIXELS = 32;

    /**
     * JPEG quality for Bitmap.compress in the thumbnail encoders, also handed to
     * Bmp.createThumbJpeg.
     */
    private static final int QUALITY = 100;

/*
 * static semaphore
 */
    static final Semaphore semaphoe = new Semaphore(1, false);

    /**
     * Supported image types.
     */
    public enum  ImageType {
        /**
         * JPEG is given only to .jpeg/.jpg files judged sRGB and takes the libjpeg paths; PNG gets
         * an "asis_" identifier and PNG outputs; System covers every other file and is decoded
         * with FileUtil.getBitmap; Decoded is set only by the identifier constructor.
         */
        JPEG,
        PNG,
        System,
        Decoded;


        /**
         * Returns an ImageType enumeration which describes the type of the image at the specified
         * path.  The type is determined from the file extension and whether the image is sRGB.
         * @param imageLocation
         * @return an ImageType which describes the type of the image at the specified path
         */
        static ImageType fromFile(File imageLocation) {

            // The extension is lower-cased, so "Photo.JPG" matches "jpg"; PNG is decided from the
            // extension alone, before any sRGB check reads the file.
            String extension = FileUtil.getExtension(imageLocation).toLowerCase();

            if( extension.equals("png") ) {
                return PNG;
            }

            // Starts true so that, if isSRGB cannot find the file, a .jpg or .jpeg name still
            // yields JPEG.
            boolean isSystemSupported = true;

            try {
                isSystemSupported = FileUtil.isSRGB(imageLocation);
            } catch (FileNotFoundException e) {
                SDKCustomLog.printStackTrace(e);
            }

            // A JPEG extension becomes JPEG when sRGB and System otherwise; any extension other
            // than "png" and those in jpegExtensions falls through to System as well.
            for( String jpeg_ext : jpegExtensions) {
                if(isSystemSupported && jpeg_ext.equals(extension))
                    return JPEG;
                else if(!isSystemSupported && jpeg_ext.equals(extension))
                    return System;
            }

            return System;
        }

    }

    /**
     * File extensions recognised as JPEG.
     */
    private static final  String[] jpegExtensions = { "jpeg", "jpg" };


    /**
     * Original image file.
     */
    private File mOriginalFile;


    /**
     * ImageType of the image.
     */
    public final ImageType imageType;

    /**
     * the identifier associated with this image.
     */
    public final String identifier;

    /**
     * Thumbnail
     */
    public String thumbnailBase64Data;


    private File mImageFile;
    private File mThumbnailFile;
    private Bitmap mBitmap;
    /**
     * Width and height in pixels of the current image, (0,0) until loadBitmap, shrinkAndSaveAsRaw
     * or createImageToPNG sets it; saveParams and the params.xml write in createImageToPNG read
     * it.
     */
    Pair<Integer, Integer> mSize = new Pair<Integer, Integer> (0,0);
    /**
     * file: URL of a path named by identifier in the image files directory; saveAsBitmap and
     * shrinkAndSaveAsRaw append "_orig.bmp" or "_orig.tmp" to its path to name their outputs.
     */
    private URL mURL;




    /**instance of print image
     *
     * @param originalFile
     * @param context
     * @throws IOException
     * @throws CAPException
     */
    public PrintImage(File originalFile, Context context) throws IOException, CAPException, OutOfMemoryError {
        mOriginalFile = originalFile;
        imageType = ImageType.fromFile(originalFile);

        // PNG images get an "asis_" prefix plus a PNG original and PNG thumbnail file; other types
        // get only a .jpg thumbnail name, so mImageFile is set only for PNG.
        if(imageType ==  ImageType.PNG) {
            identifier = "asis_" + UUID.randomUUID().toString();
            mImageFile = new File(FileUtil.getImageFilesDir(context), identifier + "_orig.png");
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail" + ".png");
        } else {
            identifier = UUID.randomUUID().toString();
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail" + ".jpg");
        }

        mURL = calculateImageURLWithIdentifier(identifier, context);
    }


    /**
     *
     * @param identifier
     * @param context
     * @throws IOException
     */
    public PrintImage(String identifier, Context context) throws IOException {
        // Rebuilds an image from an existing identifier: the URL and thumbnail name match those
        // the File constructor derives for a non-PNG image with the same identifier, but no
        // original file is kept, so methods reading mOriginalFile need the other constructor.
        this.identifier = identifier;

        mURL = calculateImageURLWithIdentifier(identifier, context);

        imageType = ImageType.Decoded;
        mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail" + ".jpg");
    }


    /**
     * load bitmap database needs
     * @param thumbnailSize
     * @return
     * @throws FileNotFoundException
     */
    public String thumbnailDataURI(final float thumbnailSize) throws FileNotFoundException{
        String returnData;
        // JPEG thumbnails are decoded at the requested size straight from the original file and
        // need no prior load; every other type scales mBitmap, so a load method must have run
        // first.
        switch (this.imageType) {
            case JPEG:
                Bitmap jpegBitmap = FileUtil.getScaledBitmap(mOriginalFile, (int) thumbnailSize);

                SDKCustomLog.d(TAG, "thumbnail size: " + jpegBitmap.getWidth() + "x"+jpegBitmap.getHeight());
                returnData = createThumbnailBase64Data(jpegBitmap);
                break;

            default:

                returnData = createThumbnailBase64Data(mBitmap, thumbnailSize);
                break;
        }
        return returnData;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * load bitmap database needs
     * @param thumbnailSize
     * @param performSampling
     * @return
     */
    public String thumbnailDataURI(final float thumbnailSize, boolean performSampling){

        // Scales mBitmap for every image type, so mBitmap must already be loaded.
        return createThumbnailBase64Data(mBitmap, thumbnailSize);
    }


    public void saveAsBitmap() throws CAPException {

        // Output is the identifier path plus "_orig.bmp"; JPEG is converted by libjpeg from the
        // original file, while other types write mBitmap, which must already be loaded.
        String bmpFile = mURL.getPath() + "_orig.bmp";

            switch (this.imageType) {
                case JPEG:
                    Bmp.saveBitmapWithLibJpeg(mOriginalFile.getPath(), bmpFile);
                    break;

                default:
                    Bmp.saveBitmap(mBitmap, bmpFile);
                    break;
        }
    }

    public Pair<Integer, Integer> getWidthHeightFromFile(String filePath){
        Integer width=0, height=0;
        // inJustDecodeBounds makes decodeFile read only the header and fill outWidth/outHeight
        // without allocating pixels; if the file cannot be decoded, the sizes come back as -1.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        width = o.outWidth;
        height = o.outHeight;

        return new Pair<Integer, Integer> (width, height);

    }



    /**
     * Shrinks the original into a raw temporary file named by the identifier path plus
     * "_orig.tmp", sizing it with getSmallImageSize(int, int, int): imageMaxSize 0 means the
     * 8,000,000-pixel default, 1 keeps the source size, and any other value is a pixel-area cap.
     */
    public void shrinkAndSaveAsRaw(int imageMaxSize) throws CAPException, FileNotFoundException, InterruptedException {

        String rawFile = mURL.getPath() + "_orig.tmp";

        Pair<Integer, Integer> imageSize;


        // IBWrapper supplies the dimension limits checked before any pixel data is decoded, so an
        // out-of-range target fails with a FAILED CAPException without loading the image.
        IBWrapper ibWrapper = new IBWrapper(null);
        boolean acquired = false;

        // The default label comes first, but a switch matches by value, so JPEG still reaches its
        // own branch; every other type decodes the whole file into mBitmap before shrinking.
        switch (this.imageType) {
            default:

                try {
                    // Blocks until the single static permit is free; acquired records success so
                    // the finally block releases only a permit actually taken, and an interrupt
                    // during the wait propagates without a release.
                    PrintImage.semaphoe.acquire();
                    acquired = true;


                    // Header-only read, so the range checks below run before the full decode.
                    Pair<Integer, Integer> sourceImageSize = getWidthHeightFromFile(mOriginalFile.getPath());

                    imageSize = getSmallImageSize(sourceImageSize.first, sourceImageSize.second, imageMaxSize);


                    // Both target sides must lie between IBWrapper's minimum image size and its
                    // JPEG maximum dimension; either check failing throws before any pixels are
                    // decoded.
                    if (imageSize.first < ibWrapper.getCIBImageSizeMIN() || imageSize.second < ibWrapper.getCIBImageSizeMIN()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                                "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                    }

                    if (imageSize.first > ibWrapper.getJpegDimensionMAX() || imageSize.second > ibWrapper.getJpegDimensionMAX()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                                "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                    }


                    PerformanceLogger.getInstance().lap(
                            "shrinkAndSaveRaw " +
                                    sourceImageSize.first + " x " + sourceImageSize.second +
                                    " (" + sourceImageSize.first*sourceImageSize.second + "pixel)" +
                                    " -> " +
                                    imageSize.first + " x " + imageSize.second +
                                    " (" + imageSize.first*imageSize.second + "pixel)" +
                                    " start");

                    // initialize
                    mBitmap = FileUtil.getBitmap(mOriginalFile);

                    // The native call receives both the source and the target sizes and writes the
                    // shrunk pixels to rawFile; mBitmap keeps the full-size decode afterward.
                    Bmp.shrinkAndSaveRaw(mBitmap, rawFile,
                            sourceImageSize.first,
                            sourceImageSize.second,
                            imageSize.first,
                            imageSize.second
                    );


                    PerformanceLogger.getInstance().lap("shrinkAndSaveRaw end");

                    // mSize changes only after the write, so a thrown exception leaves the
                    // previous size in place.
                    mSize = imageSize;
                } catch (InterruptedException e) {
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw InterruptedException");
                    throw e;
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw CAPException");
                    throw e;

                } finally {

                    if (acquired) {
                        PrintImage.semaphoe.release();
                    }

                }

                break;

            case JPEG:

                try {

                    PrintImage.semaphoe.acquire();
                    acquired = true;


                    // Dimensions come from the JPEG through Bmp rather than BitmapFactory, and the
                    // conversion below reads the file path directly, so mBitmap is not touched in
                    // this branch.
                    Pair<Integer, Integer> sourceImageSize = Bmp.getWidthHeightFromJpeg(mOriginalFile.getPath());



                    imageSize = getSmallImageSize(sourceImageSize.first, sourceImageSize.second, imageMaxSize);



                    if (imageSize.first < ibWrapper.getCIBImageSizeMIN() || imageSize.second < ibWrapper.getCIBImageSizeMIN()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                                "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                    }

                    if (imageSize.first > ibWrapper.getJpegDimensionMAX() || imageSize.second > ibWrapper.getJpegDimensionMAX()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                                "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                    }

                    PerformanceLogger.getInstance().lap(
                            "shrinkAndSaveToRawWithLibJpeg " +
                                    sourceImageSize.first + " x " + sourceImageSize.second +
                                    " (" + sourceImageSize.first*sourceImageSize.second + "pixel)" +
                                    " -> " +
                                    imageSize.first + " x " + imageSize.second +
                                    " (" + imageSize.first*imageSize.second + "pixel)" +
                                    " start");

                    // libjpeg decodes and scales in one step into rawFile, given only the target
                    // size.
                    Bmp.shrinkAndSaveToRawWithLibJpeg(mOriginalFile.getPath(), rawFile,
                            imageSize.first,
                            imageSize.second);

                    PerformanceLogger.getInstance().lap("shrinkAndSaveToRawWithLibJpeg end");

                    mSize = imageSize;
                } catch (InterruptedException e) {
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw InterruptedException");
                    throw e;
                } catch (CAPException e) {
                   SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw CAPException");
                    throw e;

                } finally {
                    if (acquired) {
                        PrintImage.semaphoe.release();
                    }

                }
                break;
        }



    }

    /**
     * Converts the original into a scaled PNG at mImageFile plus a PNG thumbnail, returns the
     * thumbnail as a base64 PNG data URI and records the scaled size in params.xml, all while
     * holding the static semaphore. The switch has only a default label, so every image type takes
     * this path.
     */
    public String createImageToPNG(int imageMaxSize, int thumbnailSize, Context context) throws CAPException, FileNotFoundException, InterruptedException, IOException {

        IBWrapper ibWrapper = new IBWrapper(null);
        Pair<Integer, Integer> imageSize;
        String res = null;

        Bitmap bitmap;
        boolean acquired = false;

        try {
            try {
                PrintImage.semaphoe.acquire();
                acquired = true;

                Pair<Integer, Integer> sourceImageSize = getWidthHeightFromFile(mOriginalFile.getPath());

                // For example, a 4000x3000 source with imageMaxSize 0 has 12,000,000 pixels, above
                // the 8,000,000 default, so the target is 3265x2449.
                imageSize = getSmallImageSize(sourceImageSize.first, sourceImageSize.second, imageMaxSize);


                if (imageSize.first < ibWrapper.getCIBImageSizeMIN() || imageSize.second < ibWrapper.getCIBImageSizeMIN()) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                            "createImageToPNG : out of range(CIB::IMAGESIZE_MIN) error");
                }

                if (imageSize.first > ibWrapper.getJpegDimensionMAX() || imageSize.second > ibWrapper.getJpegDimensionMAX()) {
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                            "createImageToPNG : out of range(JPEG_MAX_DIMENSION) error");
                }

                // The full-size decode stays in mBitmap only until the scaled copy replaces it
                // below.
                bitmap = FileUtil.getBitmap(mOriginalFile);
                mBitmap = bitmap;

                // mSize is set before the files are written, so a later failure leaves it at the
                // target size.
                mSize = imageSize;

                PerformanceLogger.getInstance().lap(
                        "createImageToPNG " +
                                imageSize.first + " x " + imageSize.second +
                                " (" + imageSize.first*imageSize.second + "pixel)" +
                                " start");
                switch (this.imageType) {
                    default:
                        {

                        // filter true requests bilinear filtering; from here on, mBitmap holds the
                        // scaled copy.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageSize.first, imageSize.second, true);
                        mBitmap = scaledBitmap;


                        FileUtil.saveBitmapToPNG(scaledBitmap,  mImageFile, context);

                        }

                        // The thumbnail is re-read from the PNG just written and scaled by
                        // FileUtil to thumbnailSize, rather than taken from the in-memory scaled
                        // bitmap.
                        bitmap = FileUtil. getScaledBitmap(mImageFile, thumbnailSize);

                    FileUtil.saveBitmapToPNG(bitmap, mThumbnailFile, context);

                    // The data URI encodes the thumbnail file's bytes; Base64.DEFAULT inserts line
                    // breaks into the output.
                    byte[] imageByte = CgapUtil.convImageToByte(mThumbnailFile. getPath());
                    res = "data:image/" + "png" + ";base64," + Base64.encodeToString(imageByte, Base64.DEFAULT);

                        break;

                }

                File path = FileUtil.getImageFilesDir(context);
                String thumbnailParamFileName = "params.xml";
                // Same params.xml write as saveParams, with mSize holding the scaled size.
                SVG.saveImageParams(path.getAbsolutePath(), identifier, thumbnailParamFileName, mSize.first, mSize.second);

                PerformanceLogger.getInstance().lap("createImagePNG end");

            } catch (IOException e) {
                SDKCustomLog.d(TAG, "createImagePNG IOException");
                throw e;
            } catch (InterruptedException e) {
                SDKCustomLog.d(TAG, "createImagePNG InterruptedException");
                throw e;
            } catch (CAPException e) {
                SDKCustomLog.d(TAG, "createImagePNG CAPException");
                throw e;

            }
        } finally {

            if (acquired) {
                PrintImage.semaphoe.release();
            }

        }

        return res;
    }

    /**
     * Delegates thumbnail creation to Bmp with the given source and destination paths, size,
     * color, a fixed 1 and QUALITY, then reads the thumb file back and returns it as a JPEG data
     * URI.
     */
    public String createThumbnailJpeg(String org, String thumb, int width, int height, int color) throws CAPException, IOException {

        Bmp.createThumbJpeg(org, thumb, width, height, color, 1, QUALITY);

        byte[] imageByte = CgapUtil.convImageToByte(thumb);
        String res = "data:image/" + "jpeg" + ";base64," + Base64.encodeToString(imageByte, Base64.DEFAULT);

        return res;
    }



    /**
     * Loads the original into mBitmap at full size, then shrinks it with the sampling method named
     * by imageSamplingMethod when getSmallImageSize(Bitmap, String) gives a narrower width.
     */
    public void loadBitmap(String imageMaxSize, String imageSamplingMethod) throws CAPException, FileNotFoundException, IllegalArgumentException {

        switch (this.imageType) {
            default:
                mBitmap = FileUtil.getBitmap(mOriginalFile);
                mSize = new Pair<Integer, Integer> (mBitmap.getWidth(), mBitmap.getHeight());

                break;

            case JPEG:

                mSize = FileUtil.getBitmapSize(mOriginalFile);

                // The ARGB_8888 bitmap is allocated at the file's size before libjpeg fills it, so
                // its dimensions are fixed even if decoding fails.
                mBitmap = Bitmap.createBitmap(mSize.first.intValue(), mSize.second.intValue(), Bitmap.Config.ARGB_8888);

                boolean decodeResult = Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath());

                if(decodeResult) {
                    System.out.println("decode success");
                } else {
                    System.out.println("decode failed");
                    // On decode failure the bitmap is released and a FAILED CAPException is thrown
                    // before the resize step, and mSize keeps the full file size.
                    mBitmap.recycle();
                    mBitmap = null;
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code,
                            "loadBitmap : decode failed");
                }
                break;
        }


        // For example, "2000" on a 4000x3000 image gives 2666x2000 and triggers a resize; "1"
        // gives the source size and no resize.
        Pair<Integer, Integer> imageSize = getSmallImageSize(mBitmap, imageMaxSize);

        // Only the width is compared: a target at least as wide as the image leaves mBitmap and
        // mSize unchanged.
        if (mBitmap.getWidth() > imageSize.first) {

            ResizeMethod resizeMethod = new ResizeMethod();
            resizeMethod.setMethod(imageSamplingMethod);
            mBitmap = resizeMethod.resize(mBitmap, imageSize);
            mSize = new Pair<Integer, Integer> (imageSize.first, imageSize.second);
        }
    }

    /**
     * Same loading as the two-argument form without any resize; a failed JPEG decode only logs and
     * returns, leaving mBitmap as the allocated bitmap and mSize at the file size, with no
     * exception.
     */
    public void loadBitmap() throws CAPException, FileNotFoundException, IllegalArgumentException {

        switch (this.imageType) {
            default:
                mBitmap = FileUtil.getBitmap(mOriginalFile);
                mSize = new Pair<Integer, Integer> (mBitmap.getWidth(), mBitmap.getHeight());

                break;

            case JPEG:

                mSize = FileUtil.getBitmapSize(mOriginalFile);

                mBitmap = Bitmap.createBitmap(mSize.first.intValue(), mSize.second.intValue(), Bitmap.Config.ARGB_8888);

                boolean decodeResult = Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath());

                if(decodeResult) {
                    System.out.println("decode success");
                } else {
                    System.out.println("decode failed");
                    return;
                }
                break;
        }



    }

    /**
     * Writes mSize into params.xml under the identifier in the image files directory; with no
     * prior load, it writes (0,0).
     */
    public void saveParams(Context context) throws IOException, CAPException {

        File path = FileUtil.getImageFilesDir(context);
        String thumbnailParamFileName = "params.xml";
        SVG.saveImageParams(path.getAbsolutePath(), identifier, thumbnailParamFileName, mSize.first.intValue(), mSize.second.intValue());
    }

    /**
     * Determines the dimensions of the modified screen from image dimensions and returns with width and height
     * @param image
     * @param imageMaxSize
     * @return  dstImage rectangular image with modified dimensions
     */
    private Pair<Integer, Integer> getSmallImageSize(Bitmap image, String imageMaxSize) {

        // Computes a target size from a string maximum: a parsed value of at least 32, other than
        // 1, goes to the shorter side with the aspect ratio kept, "1" keeps the source size, and
        // anything else takes the fallback below.
        double srcHeight = image.getHeight();
        double srcWidth = image.getWidth();

        double ratio = (srcWidth / srcHeight);

        double dstHeight = 0;
        double dstWidth = 0;

        boolean isNotSupportedVal = false;
        int imageMaxSizeValInteger = 0;

        // String to Integer;
        try {
            imageMaxSizeValInteger = Integer.parseInt(imageMaxSize);
            if (imageMaxSizeValInteger < MINIMUM_PIXELS )
                isNotSupportedVal = true;
        } catch (  NumberFormatException e) {
            isNotSupportedVal = true;
        }

        // "0" parses to 0, under MINIMUM_PIXELS, and "null" throws NumberFormatException, so both
        // also end in the fallback, which replaces these zeros.
        if (imageMaxSize.equals("0") || imageMaxSize.equals("null")) {
            dstWidth = 0;
            dstHeight =0;
        } else if (imageMaxSize.equals("1") && isNotSupportedVal == false) {
            dstWidth = srcWidth;
            dstHeight = srcHeight;
        } else {
            // For example, "2000" on 3000x4000 (portrait, ratio 0.75) gives width 2000 and height
            // 2000 / 0.75 = 2666.67.
            if (srcWidth < srcHeight) {
                dstWidth = imageMaxSizeValInteger;
                dstHeight = dstWidth / ratio;
            } else {
                dstHeight = imageMaxSizeValInteger;
                dstWidth = dstHeight * ratio;
            }
        }

        // Fallback: images with at least 8,000,000 pixels shrink to that area at the same ratio;
        // smaller ones keep their size, so this branch does not enlarge.
        if (isNotSupportedVal == true) {
            if (srcWidth * srcHeight >= DEFAULT_IMAGE_MAX_SIZE) {
                dstHeight =  Math.sqrt( DEFAULT_IMAGE_MAX_SIZE / ratio);
                dstWidth = dstHeight * ratio;
            } else {
                dstHeight =  (int)srcHeight;
                dstWidth = (int)srcWidth;
            }
        }
        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        // The casts truncate toward zero, so 2666.67 becomes 2666.
        return new Pair<Integer, Integer> ((int)dstWidth, (int)dstHeight);
    }

    /**
     * Computes a target whose pixel area is at most a cap, keeping the aspect ratio and never
     * enlarging. imageMaxSize 0 uses the 8,000,000 default, 1 uses the source's own area so
     * nothing shrinks, and any other value is the cap itself. For example, 4000x3000 with 0 gives
     * ratio 1.333, height sqrt(8,000,000 / 1.333) = 2449.49 and width 3265.99, returned as
     * 3265x2449.
     */
    private Pair<Integer, Integer> getSmallImageSize(int source_width, int source_height, int imageMaxSize) throws CAPException {

        double srcHeight = source_height;
        double srcWidth = source_width;

        double ratio = (srcWidth / srcHeight);

        double dstHeight = srcHeight;
        double dstWidth = srcWidth;

        double reqImageMax = DEFAULT_IMAGE_MAX_SIZE;

        // devices with 1.5 GB of RAM or less reject very large input images
        if (CgapUtil.getRAMSize() <= 1.6106127E09F) {
            // On low-RAM devices, an input over 30,000,000 pixels fails with MEMORY_ERROR before
            // any sizing.
            if( source_height * source_width > 30000000) {
                SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw Input imageSize is too large");
                throw new CAPException(CAPException.CAPResultCode.MEMORY_ERROR.code,
                            "Input imageSize is too large");
            }
        }

        if (imageMaxSize == 0) {
                reqImageMax = DEFAULT_IMAGE_MAX_SIZE;
        } else if (imageMaxSize == 1) {

                reqImageMax = source_width * source_height;
        } else {
                reqImageMax = imageMaxSize;
        }


        // Only a source above the cap is shrunk; at or below it, the source size is returned as
        // is.
        if (source_width * source_height > reqImageMax) {
                dstHeight = Math.sqrt(reqImageMax / ratio);
                dstWidth = dstHeight * ratio;
        }

        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        return new Pair<Integer, Integer> ((int)dstWidth, (int)dstHeight);
    }

    /**
     * Frees the pixel memory and drops the reference; the isRecycled check makes a second call a
     * no-op, and later reads of mBitmap need a fresh load.
     */
    public void clean() {


        if(mBitmap!=null && !mBitmap.isRecycled()){
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    public Pair<Integer, Integer> getSize() {
        return mSize;
    }

    /**
     * Builds a file: URL for identifier inside FileUtil.getImageFilesDir without creating any
     * file; this class appends suffixes to its path to name outputs.
     */
    public static URL calculateImageURLWithIdentifier(String identifier, Context context) throws IOException {

        File imageFile;

        imageFile = new File(FileUtil.getImageFilesDir(context), identifier);

        return   new URL("file://" + imageFile.getAbsolutePath());
    }

    /**
     * Float width and height returned by createThumbnailSize, left unrounded.
     */
    static class Size {
        public float width, height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Same scaling as createThumbnailBase64Data without drawing: 0 keeps the image size, otherwise
     * the shorter side becomes thumbnailSize. For example, 200 on 4000x3000 gives 266.67x200, and
     * a square image gets thumbnailSize on both sides.
     */
    public static Size createThumbnailSize(final Bitmap image, final float thumbnailSize) {

        Size dstImage;
        if (thumbnailSize == 0) {
            dstImage = new Size(image.getWidth(), image.getHeight());
        } else {
            final float THUMBNAIL_SIZE = thumbnailSize;

            float srcWidth = image.getWidth();
            float srcHeight = image.getHeight();
            float ratio = (srcWidth / srcHeight);

            float dstWidth;
            float dstHeight;
            // the shorter side gets the thumbnail size
            if (srcWidth > srcHeight) {

                dstHeight = THUMBNAIL_SIZE;
                dstWidth = THUMBNAIL_SIZE * ratio;
            } else {

                dstWidth = THUMBNAIL_SIZE;
                dstHeight = THUMBNAIL_SIZE / ratio;
            }
            dstImage = new Size(dstWidth, dstHeight);
        }
        return dstImage;
    }

    /**
     * Resizes the image in the bitmap and converts it into a jpeg data URI
     * @param bitmap
     * @param thumbnailSize
     * @return the resized jpeg data URI
     */
    public String createThumbnailBase64Data(Bitmap bitmap, final float thumbnailSize) {
        String resultThumbnailData;
        // A zero size encodes the bitmap as is, without scaling.
        if (thumbnailSize == 0) {
            resultThumbnailData = createThumbnailBase64Data(bitmap);

            return resultThumbnailData;
        }

        final float THUMBNAIL_SIZE = thumbnailSize;

        float srcWidth = (float)bitmap.getWidth();
        float srcHeight = (float)bitmap.getHeight();
        float ratio = (srcWidth / srcHeight);

        float dstWidth = 0;
        float dstHeight = 0;

        // the shorter side gets the thumbnail size
        if (srcWidth > srcHeight) {

            dstHeight = THUMBNAIL_SIZE;
            dstWidth = THUMBNAIL_SIZE * ratio;
        } else {

            dstWidth = THUMBNAIL_SIZE;
            dstHeight = THUMBNAIL_SIZE / ratio;
        }
        Bitmap original = bitmap;
        // For example, 200 on 4000x3000 scales to 266x200 after the int casts.
        Bitmap thumbmnail_jpeg_bitmap = Bitmap.createScaledBitmap(original, (int) dstWidth, (int) dstHeight, true);
        resultThumbnailData = createThumbnailBase64Data(thumbmnail_jpeg_bitmap);
        // createScaledBitmap can return the same object when the size is unchanged, so only a
        // distinct copy is recycled and the caller's bitmap stays usable.
        if (thumbmnail_jpeg_bitmap != original) {
            thumbmnail_jpeg_bitmap.recycle();
        }


        System.out.println("Bitmap : " + bitmap.getWidth() + "x" + bitmap.getHeight());
        System.out.println("Succeeded in create thumbnail for " + dstWidth + "x" + dstHeight);

        return resultThumbnailData;
    }


    /**
     * creates a thumbnailBase64Data
     * @param bitmap
     * @return
     */
    public String createThumbnailBase64Data(Bitmap bitmap) {
        // Compresses the whole bitmap to JPEG at QUALITY in memory and prefixes the base64 text
        // with a JPEG data-URI header, so PNG sources also come out as JPEG.
        String result;
        ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpegOutputStream);
        byte[] imageByte = jpegOutputStream.toByteArray();

        result = "data:image/" + "jpeg" + ";base64," + Base64.encodeToString(imageByte, Base64.DEFAULT);

        return result;
    }

    /**
     * Reads the EXIF tags from the original file on each call, which requires the File constructor
     * because only it sets mOriginalFile.
     */
    public ExifInterface getExifData() throws IOException {
        return new ExifInterface(mOriginalFile.getAbsolutePath());

    }
}
