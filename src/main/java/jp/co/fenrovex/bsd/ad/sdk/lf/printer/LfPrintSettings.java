/*
 * Holds the options for one large-format print job: integer codes for paper, layout, colour and
 * quality, plus the print area, roll width and job identity strings. Fields marked with
 * SaveFunction carry a preference key and a default; the unmarked fields have no key here and
 * travel between objects only through the copy constructor. Most members are plain getters and
 * setters. fixPaperSize, rotatePrintArea and rotateCustomPaper derive new values from fields
 * already held, and getDuplex, getMediaType and getMismatchMode return constants instead of stored
 * values.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;

/**
 * Information input by the user in the print function settings screen.
 */
public class LfPrintSettings implements PrintSettings {
    /**
     * Each of these strings is the key given to one field's SaveFunction annotation further down.
     */
    private static final String PREF_PRINT_SETTING_COPIES = "lf_print_copies";

    private static final String PREF_PRINT_SETTING_PAPER_SIZE = "lf_print_papersize";

    private static final String PREF_PRINT_SETTING_PAPER_ORIENT = "lf_print_paperorient";

    private static final String PREF_PRINT_SETTING_CUSTOM_WIDTH = "lf_print_custom_width";

    private static final String PREF_PRINT_SETTING_CUSTOM_HEIGHT = "lf_print_custom_height";

    private static final String PREF_PRINT_SETTING_BORDER = "lf_print_border";

    private static final String PREF_PRINT_SETTING_COLOR = "lf_print_color";

    private static final String PREF_PRINT_SETTING_QUALITY = "lf_print_quality";

    private static final String PREF_PRINT_SETTING_INPUT_BIN = "lf_print_input_bin";

    private static final String PREF_PRINT_SETTING_IMAGE_ROTATE = "lf_print_image_rotate";

    private static final String PREF_PRINT_SETTING_FIT_PAGE = "lf_print_fit_page";

    private static final String PREF_PRINT_SETTING_RESOLUTION = "lf_print_resolution";

    private static final String PREF_PRINT_SETTING_ROLLFIT = "lf_print_resolution_rollfit";

    private static final String PREF_PRINT_SETTING_PAPER_SAVE = "lf_print_paper_save";

    private static final String PREF_PRINT_SETTING_GRAY_SCALE_THROUGH =
            "lf_print_gray_scale_through";

    private static final String PREF_PRINT_SETTING_COLOR_MODE_INTENT =
            "lf_print_color_mode_intent";

    // print settings

    /**
     * [COMMON] Number of copies
     */
    @SaveFunction(defInt = 1, key = PREF_PRINT_SETTING_COPIES)
    private int mCopies = 1;

    /**
     * [COMMON] paperSize
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_PAPER_SIZE)
    private int mSize = -1;

    /**
     * [COMMON] orient portrait or landscape
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_PAPER_ORIENT)
    private int mOrient = -1;

    /**
     * [COMMON] custom paper width
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_CUSTOM_WIDTH)
    private int mCustomWidth = -1;

    /**
     * [COMMON] custom paper height
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_CUSTOM_HEIGHT)
    private int mCustomHeight = -1;

    /**
     * [COMMON] borderless or border
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_BORDER)
    private int mBorder = -1;

    /**
     * [COMMON] color or monochrome
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_COLOR)
    private int mColor = -1;

    /**
     * [COMMON] print quality
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_QUALITY)
    private int mQuality = 0xffff;

    /**
     * Input bin
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_INPUT_BIN)
    private int mInputBin = -1;

    /**
     * Image rotation
     */
    @SaveFunction(defInt = 2, key = PREF_PRINT_SETTING_IMAGE_ROTATE)
    private int mImageRotate = 2;

    /**
     * Fit to page
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_FIT_PAGE)
    private int mFitPage = -1;

    /**
     * Resolution
     */
    @SaveFunction(defInt = 1, key = PREF_PRINT_SETTING_RESOLUTION)
    private int mResolution = 1;

    /**
     * RollFit
     */
    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_ROLLFIT)
    private int mRollFit = -1;

    /**
     * Declared apart from the other keys, but used the same way, as the annotation key of
     * mPrintPurpose below.
     */
    private static final String PREF_PRINT_SETTING_PRINT_PURPOSE =
            "lf_print_resolution_print_purpose";

    /**
     * Print paper gap
     */
    private int mPaperGap = 0xffff;

    /**
     * Media type for using manual tray
     */
    private int mLoadMediaType = 0xffff;

    /**
     * Use bin
     */
    private int mMultiTrayType = 0xffff;

    /**
     * Use bin position
     */
    private int mMultiTrayPos = 0xffff;

    /**
     * Detailed quality
     */
    private int mQualityDetail = 0xffff;

    /**
     * Custom paper type
     */
    private int mCustomPaperType = 0xffff;

    /**
     * paper auto rotate settting.
     */
    private boolean mAutoRotateSet = true;

    /**
     * Annotation key for mSpotcolorFilter at the end of the field list.
     */
    private static final String PREF_PRINT_SETTING_SPOTCOLOR_FILTER = "lf_print_spotcolor_filter";

    /**
     * The print area rectangle is zero until setPrintArea is called; rotatePrintArea later swaps
     * only its width and height.
     */
    private int mPrintAreaLeft = 0;

    private int mPrintAreaTop = 0;

    private int mPrintAreaWidth = 0;

    private int mPrintAreaHeight = 0;

    /**
     * Unlike the other dimensions this is a long, and it is written only by setRollPaperWidth and
     * the copy constructor.
     */
    private long mRollPaperWidth = 0;

    /**
     * Stays 0 until fixPaperSize stores the original size code here before it replaces mSize.
     */
    private int mActualSizeOrRollFit = 0;

    @SaveFunction(defInt = 1, key = PREF_PRINT_SETTING_PRINT_PURPOSE)
    private int mPrintPurpose = 1;

    private int mCustomheightRecommented = 0;

    /**
     * 0xffff until setCalcedRotate stores a computed rotation.
     */
    private int mCalcedRotate = 0xffff;

    /**
     * The job identity strings stay null unless they are set, and no method here checks them for
     * null.
     */
    private String mJobName = null;

    private String mUserName = null;

    private String mComputerName = null;

    private String mJobKey = null;

    private boolean mThroughMode = false;

    /**
     * Held as a long because 0xffffffff, the default here and in the annotation, does not fit a
     * positive int.
     */
    @SaveFunction(defLong = 0xFFFFFFFFL, key = PREF_PRINT_SETTING_SPOTCOLOR_FILTER)
    private long mSpotcolorFilter = 0xffffffffL;

    /**
     * Leaves every field at its declared initializer, for example one copy, mImageRotate 2,
     * mAutoRotateSet true and a spot colour filter of 0xffffffff.
     */
    public LfPrintSettings() {

    }

    /**
     * Copies field by field, so a caller can change the copy without touching the source; a null
     * source throws IllegalArgumentException. A field added to the class must also be added here,
     * or copies will keep its initializer instead of the source value.
     */
    public LfPrintSettings(LfPrintSettings old) {

        if (old == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }

        mCopies = old.mCopies;
        mSize = old.mSize;
        mOrient = old.mOrient;
        mCustomWidth = old.mCustomWidth;
        mCustomHeight = old.mCustomHeight;
        mCustomheightRecommented = old.mCustomheightRecommented;
        mBorder = old.mBorder;
        mColor = old.mColor;
        mQuality = old.mQuality;
        mInputBin = old.mInputBin;
        mImageRotate = old.mImageRotate;
        mFitPage = old.mFitPage;
        mResolution = old.mResolution;
        mRollFit = old.mRollFit;
        mPaperGap = old.mPaperGap;
        mLoadMediaType = old.mLoadMediaType;
        mMultiTrayType = old.mMultiTrayType;
        mMultiTrayPos = old.mMultiTrayPos;
        mQualityDetail = old.mQualityDetail;
        mCustomPaperType = old.mCustomPaperType;

        // Derived layout state is copied as well: the print area, the roll width and the
        // fixPaperSize result. A copy taken after fixPaperSize therefore still pairs the replaced
        // size with its original code.
        mPrintAreaLeft = old.mPrintAreaLeft;
        mPrintAreaTop = old.mPrintAreaTop;
        mPrintAreaWidth = old.mPrintAreaWidth;
        mPrintAreaHeight = old.mPrintAreaHeight;
        mRollPaperWidth = old.mRollPaperWidth;
        mActualSizeOrRollFit = old.mActualSizeOrRollFit;
        mPrintPurpose = old.mPrintPurpose;

        // The strings are shared by reference, which is enough because Java strings are immutable.
        mJobName = old.mJobName;
        mUserName = old.mUserName;
        mComputerName = old.mComputerName;
        mJobKey = old.mJobKey;

        mPaperSave = old.mPaperSave;
        mGrayScaleThroughMode = old.mGrayScaleThroughMode;
        mColorModeIntent = old.mColorModeIntent;

        mThroughMode = old.mThroughMode;
        mAutoRotateSet = old.mAutoRotateSet;

        // Copying mCalcedRotate keeps any rotation already computed, instead of resetting it to
        // 0xffff.
        mCalcedRotate = old.mCalcedRotate;
        mSpotcolorFilter = old.mSpotcolorFilter;
    }

    public void setRollPaperWidth(long rollPaperWidth) {
        mRollPaperWidth = rollPaperWidth;
    }

    public long getRollPaperWidth() {
        return mRollPaperWidth;
    }

    /**
     * Rewrites only the two size codes 0xEFFF and 0xEFFE. Example: with mSize 0xEFFE,
     * mActualSizeOrRollFit becomes 0xEFFE and mSize becomes 0x51. Any other size returns at once
     * and leaves both fields unchanged. A second call does nothing, because 0x51 fails the test.
     */
    public void fixPaperSize() {
        if (mSize != 0xEFFF && mSize != 0xEFFE) {
            return;
        }

        // The original code must be saved before mSize is overwritten, otherwise it is lost.
        mActualSizeOrRollFit = mSize;
        mSize = 0x51;
    }

    /**
     * Returns 0 unless fixPaperSize has replaced one of its two size codes, in which case it
     * returns that original code.
     */
    public int getActualSizeOrRollFit() {
        return mActualSizeOrRollFit;
    }

    /**
     * Get mGrayScaleThroughMode.
     *
     * @return mGrayScaleThroughMode value.
     */
    public int getGrayScaleThroughMode() {
        return mGrayScaleThroughMode;
    }

    /**
     * Set mGrayScaleThroughMode.
     *
     * @param value mGrayScaleThroughMode new value.
     */
    public void setPrefPrintSettingGrayScaleThrough(int value) {
        mGrayScaleThroughMode = value;
    }

    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_GRAY_SCALE_THROUGH)
    private int mGrayScaleThroughMode = 0xffff;

    /**
     * Get paper save mode.
     *
     * @return paper save mode.
     */
    public int getpaperSave() {
        return mPaperSave;
    }

    /**
     * Set paper save mode.
     *
     * @param paperSave paper save mode.
     */
    public void setPaperSave(int paperSave) {
        mPaperSave = paperSave;
    }

    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_PAPER_SAVE)
    private int mPaperSave = 0xffff;

    public int getColorModeIntent() {
        return mColorModeIntent;
    }

    /**
     * Set mode intent of color mode.
     *
     * @param colorModeIntent mode intent of color mode.
     */
    public void setColorModeIntent(int colorModeIntent) {
        mColorModeIntent = colorModeIntent;
    }

    @SaveFunction(defInt = 65535, key = PREF_PRINT_SETTING_COLOR_MODE_INTENT)
    private int mColorModeIntent = 0xffff;

    public int getPrintPurpose() {
        return mPrintPurpose;
    }

    public void setPrintPurpose(int printPurpose) {
        mPrintPurpose = printPurpose;
    }

    public int getPrintAreaLeft() {
        return mPrintAreaLeft;
    }

    public int getPrintAreaTop() {
        return mPrintAreaTop;
    }

    public int getPrintAreaWidth() {
        return mPrintAreaWidth;
    }

    public int getPrintAreaHeight() {
        return mPrintAreaHeight;
    }

    /**
     * Stores the four values as given, with no range or sign check.
     */
    public void setPrintArea(int left, int top, int width, int height) {
        mPrintAreaLeft = left;
        mPrintAreaTop = top;
        mPrintAreaWidth = width;
        mPrintAreaHeight = height;
    }

    /**
     * Leaves left and top alone. Example: a 100 x 50 area at (10, 20) becomes 50 x 100 at (10,
     * 20), and a second call restores it.
     */
    public void rotatePrintArea() {
        int temp = mPrintAreaWidth;
        mPrintAreaWidth = mPrintAreaHeight;
        mPrintAreaHeight = temp;
    }

    /**
     * Swaps only width and height; mCustomheightRecommented is not touched. Two unset values of -1
     * stay -1 after the swap.
     */
    public void rotateCustomPaper() {
        int temp = mCustomWidth;
        mCustomWidth = mCustomHeight;
        mCustomHeight = temp;
    }

    public void setRollFit(int rollFit) {
        mRollFit = rollFit;
    }

    public int getRollFit() {
        return mRollFit;
    }

    public int getCustomPaperType() {
        return mCustomPaperType;
    }

    public int getQualityDetail() {
        return mQualityDetail;
    }

    public int getMultiTrayPos() {
        return mMultiTrayPos;
    }

    public int getMultiTrayType() {
        return mMultiTrayType;
    }

    public int getLoadMediaType() {
        return mLoadMediaType;
    }

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        mCopies = copies;
    }

    /**
     * After fixPaperSize has run on 0xEFFF or 0xEFFE this returns 0x51; getActualSizeOrRollFit
     * still holds the original code.
     */
    public int getSize() {
        return mSize;
    }

    public int getOrient() {
        return mOrient;
    }

    /**
     * Reflects any swap made by rotateCustomPaper since the size was set.
     */
    public int getCustomWidth() {
        return mCustomWidth;
    }

    public int getCustomHeight() {
        return mCustomHeight;
    }

    /**
     * Sets the size code and orientation together; the custom width and height are left as they
     * were.
     */
    public void setDefinedSize(int size, int orient) {
        mSize = size;
        mOrient = orient;
    }

    /**
     * Changes only the custom dimensions; the size code in mSize is not updated.
     */
    public void setCustomSize(int width, int height) {
        mCustomWidth = width;
        mCustomHeight = height;
    }

    public int getPaperGap() {
        return mPaperGap;
    }

    public int getBorder() {
        return mBorder;
    }

    public void setBorder(int border) {
        mBorder = border;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getInputBin() {
        return mInputBin;
    }

    /**
     * Does not reset mActualSizeOrRollFit, so a value left by an earlier fixPaperSize remains
     * after a new size is set.
     */
    public void setSize(int size) {
        mSize = size;
    }

    public void setInputBin(int bin) {
        mInputBin = bin;
    }

    public int getImageRotate() {
        return mImageRotate;
    }

    public void setImageRotate(int rotate) {
        mImageRotate = rotate;
    }

    public int getFitPage() {
        return mFitPage;
    }

    public void setFitPage(int fitPage) {
        mFitPage = fitPage;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public void setOrient(int orient) {
        mOrient = orient;
    }

    /**
     * Get print document name.
     *
     * @return print document name.
     */
    public String getJobName() {
        return mJobName;
    }

    /**
     * Get user name.
     *
     * @return user name.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Get computer name.
     *
     * @return computer name.
     */
    public String getComputerName() {
        return mComputerName;
    }

    /**
     * Set computer name.
     *
     * @param computerName computer name
     */
    public void setComputerName(String computerName) {
        mComputerName = computerName;
    }

    /**
     * Set user name.
     *
     * @param userName user name
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Set print document name.
     *
     * @param jobName print document name
     */
    public void setJobName(String jobName) {
        mJobName = jobName;
    }

    /**
     * Set session KeyString.
     *
     * @param jobKey session KeyString
     */
    public void setJobKey(String jobKey) {
        mJobKey = jobKey;
    }

    /**
     * Get session KeyString.
     *
     * @return session KeyString
     */
    public String getJobKey() {
        return mJobKey;
    }

    /**
     * set flag when set auto rotate.
     *
     * @param autoRotate set flag.
     */
    public void setAutoRotateSet(boolean autoRotate) {
        mAutoRotateSet = autoRotate;
    }

    /**
     * get flag when set auto rotate.
     *
     * @return mAutoRotateSet.
     */
    public boolean getAutoRotateSet() {
        return mAutoRotateSet;
    }

    /**
     * Get mThroughMode.
     *
     * @return mThroughMode.
     */
    public boolean getThroughMode() {
        return mThroughMode;
    }

    /**
     * Set mThroughMode.
     *
     * @param throughMode ThroughMode.
     */
    public void setThroughMode(boolean throughMode) {
        mThroughMode = throughMode;
    }

    /**
     * Set mCustomheightRecommented. it's value is custom height recommented.
     *
     * @param value custom height recommented.
     */
    public void setCustomheightRecommented(int value) {
        mCustomheightRecommented = value;
    }

    /**
     * Get mCustomheightRecommented. it's value is custom height recommented.
     *
     * @return mCustomheightRecommented.
     */
    public int getCustomheightRecommented() {
        return mCustomheightRecommented;
    }

    /**
     * Set calculated rotate value.
     *
     * @param calcedRotate calculated rotate value.
     */
    public void setCalcedRotate(int calcedRotate) {
        mCalcedRotate = calcedRotate;
    }

    /**
     * Get calculated rotate value.
     *
     * @return calculated rotate value.
     */
    public int getCalcedRotate() {
        return mCalcedRotate;
    }

    /**
     * Get spotcolorFilter.
     *
     * @return SpotcolorFilter.
     */
    public long getSpotcolorFilter() {
        return mSpotcolorFilter;
    }

    /**
     * Set spotcolorFilter.
     *
     * @param spotcolorFilter spotcolorFilter.
     */
    public void setSpotcolorFilter(long spotcolorFilter) {
        mSpotcolorFilter = spotcolorFilter;
    }

    /**
     * These three return fixed values whatever the fields hold: duplex 0xffff, media type 0x1b and
     * mismatch mode 1. None of them is stored, copied or given a preference key.
     */
    public int getDuplex() {
        return 0xffff;
    }

    public int getMediaType() {
        return 0x1b;
    }

    public int getMismatchMode() {
        return 1;
    }
}
