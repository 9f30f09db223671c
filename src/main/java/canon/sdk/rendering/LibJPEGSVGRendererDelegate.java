/*
 * Builds one JPEG file from rendered bands by collecting each band's rect and native pixel pointer
 * until a row spans the outer image's actual width, then passing that row to a
 * LibJPEGImageEncoder. initPostProcess opens the encoder under the renderer directory with the
 * image id as the file name, after which postProcessForBlock adds bands and finishPostProcess
 * closes the file and returns its absolute path. Appending and finalizing are bracketed by
 * PerformanceLogger lap calls. The activity is held weakly, and building the file path fails with
 * a CAPException if it has been collected.
 */
package canon.sdk.rendering;

import android.app.Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LibJPEGSVGRendererDelegate implements SVGRendererDelegate {

    private static final String TAG = LibJPEGSVGRendererDelegate.class.getName();

    private WeakReference<Activity      > mActivityRef    ;
    private String                         mId            ;
    private ProgressiveImageEncoder        mImageEncoder  ;
    /**
     * Handle from the five-argument initialize; it is 0 until initPostProcess and is shared by
     * every append and the finalize call.
     */
    private long                           mJpegContext = 0;
    private Rect                           mOuterRect     ;
    private ArrayList<Rect>                mRectsOfRow    ;
    /**
     * Matches mRectsOfRow by index; both lists hold only the bands of the row being filled.
     */
    private ArrayList<Long>                mPtrsToPixlesOfRow;

    /**
     * Constructor, constructs class with activity.
     * @param activity  : Reference activity
     */
    public LibJPEGSVGRendererDelegate(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
        mImageEncoder = new LibJPEGImageEncoder();
    }

    @Override
    public String[] preProcess(String payload) throws CAPException {
        
        // The payload is returned unchanged as the only page.
        String[] pages = { payload };

        return pages;
    }

    @Override
    public void initPostProcess(String imageId, Rect outerRect) throws CAPException {

        // The id and outer rect are stored before initializeResultImage, which needs both.
        mId = imageId;
        mRectsOfRow = new ArrayList<Rect>();
        mPtrsToPixlesOfRow = new ArrayList<Long>();
        mOuterRect = outerRect;

        initializeResultImage();
    }

    @Override
    public void postProcessForBlock(int indexX, int indexY, Rect rect, long ptrToPixels) throws CAPException {

        PerformanceLogger.getInstance().lap("imageEncoder appendBand start");
        // Row completion depends only on band widths; indexX and indexY play no part.
        appendBand(rect, ptrToPixels);
        PerformanceLogger.getInstance().lap("imageEncoder appendBand end");
    }

    @Override
    public String finishPostProcess(boolean isSuccess) throws CAPException {

        Activity     activity   = mActivityRef.get();

        // Finalize runs before the throw so the encoder context is closed even here; if finalize
        // fails, its exception is thrown instead.
        if (activity == null) {

            finalizeResultImage();
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "activity is null");
        }

        // Same directory and name as in initializeResultImage, so the returned path points at the
        // encoded file.
        File         resultFile = new File(FileUtil.getRendererDir(activity), mId);

        PerformanceLogger.getInstance().lap("imageEncoder finalize start");
        finalizeResultImage();
        PerformanceLogger.getInstance().lap("imageEncoder finalize end");

        return resultFile.getAbsolutePath();
    }

    /**
     * Create result image.
     * @throws CAPException 
     */
    private void initializeResultImage() throws CAPException {
        
        Activity     activity   = mActivityRef.get();

        if (activity == null) {

            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "activity is null");
        }

        File         resultFile = new File(FileUtil.getRendererDir(activity), mId);

        SDKCustomLog.d(TAG, "jpeg path " + resultFile.getAbsolutePath());
        // The encoder is given the outer rect's actual size, with 1 as the component count and 80
        // as the quality.
        mJpegContext = mImageEncoder.initialize(resultFile.getAbsolutePath(), mOuterRect.actualWidth, mOuterRect.actualHeight, 1, 80);
    }

    /**
     * Finalize result image file.
     *
     * @throws CAPException
     */
    private void finalizeResultImage() throws CAPException {
    
        Activity     activity   = mActivityRef.get();
    
        // The activity passed here may already be null.
        if (!mImageEncoder.finalize(mJpegContext,activity)) {

            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "failed to finalize jpeg");
        }
    }

    /**
     * When has full size of a row, append bands to result image file
     * @param rect   rect of band image
     * @param ptrToPixels  pointer to pixels of band image
     *
     * @throws CAPException
     */
    private void appendBand(Rect rect, long ptrToPixels) throws CAPException {

        mRectsOfRow.add(rect);
        mPtrsToPixlesOfRow.add(ptrToPixels);

        if (hasFullOfRow()) {

            // The encoder takes a primitive long[], so each pointer is unboxed.
            long[] ptrs = new long[mPtrsToPixlesOfRow.size()];

            for (int i = 0; i < mPtrsToPixlesOfRow.size(); i++) {

                ptrs[i] = mPtrsToPixlesOfRow.get(i);
            }

            Rect[] rects = mRectsOfRow.toArray(new Rect[0]);

            // The row height is taken from the first band, since hasFullOfRow rejects rows of
            // mixed heights.
            mImageEncoder.appendBandsOfRow(mJpegContext, mOuterRect.width, mRectsOfRow.get(0).actualHeight, rects, ptrs);

            // Clearing both lists starts the next row empty.
            mRectsOfRow.clear();
            mPtrsToPixlesOfRow.clear();
        }
    }

    /**
     * Check written band is full of a row.
     * @return True if all bands were written in a row,
     *         False if some bands will be written before finishing a row.
     * @throws CAPException 
     */
    private boolean hasFullOfRow() throws CAPException {

        // Safe to read index 0, because appendBand always adds a band before this runs.
        int height = mRectsOfRow.get(0).actualHeight;
        int sumActualWidth = 0;

        for (Rect rect : mRectsOfRow) {

            sumActualWidth += rect.actualWidth;
            if (height != rect.actualHeight) {

                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Band SVG of row are not same height");
            }
        }

        // For example, with an outer actualWidth of 800 and bands of 300, 300 and 200, only the
        // third call reaches 800 and returns true.
        return (sumActualWidth == mOuterRect.actualWidth);
    }
}
