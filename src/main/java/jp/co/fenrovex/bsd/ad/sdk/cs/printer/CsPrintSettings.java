package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;

/**
 * Store the printer setting information.<br>
 */
public class CsPrintSettings implements PrintSettings {

    /** Preference : Auto paper select setting. */
    private static final String PREF_PRINT_SETTING_AUTO = "print_auto_setting";

    /** Preference : Printing borderless. */
    private static final String PREF_PRINT_SETTING_BORDER = "print_border";

    /** Preference : Border extension setting. */
    private static final String PREF_PRINT_SETTING_BORDERLESSEXTENSION = "_clsscr_borderlessextension";

    /** Preference : Print color setting. */
    private static final String PREF_PRINT_SETTING_COLOR = "print_color";

    /** Preference : Print count setting. */
    private static final String PREF_PRINT_SETTING_COPIES = "print_copies";

    /** Preference : Custom paper type setting. */
    private static final String PREF_PRINT_SETTING_CUSTOM_PAPERTYPE_SETTINGS = "custom_papertype";

    /** Preference : Duplex setting. */
    private static final String PREF_PRINT_SETTING_DUPLEX = "print_duplex";

    /** Preference : Fit page setting. */
    private static final String PREF_PRINT_SETTING_FIT_PAGE_SETTINGS = "_clsscr_available_fit_page";

    /** Preference : Gray scale through mode setting. */
    private static final String PREF_PRINT_SETTING_GRAYSCALE_THROUGH_MODE_SETTINGS = "_clsscr_available_grayscale_through_mode";

    /** Preference : Image correction setting. */
    private static final String PREF_PRINT_SETTING_IMAGECORRECTION = "_clsscr_imagecorrection";

    /** Preference : Input bin setting. */
    private static final String PREF_PRINT_SETTING_INPUT_BIN = "print_input_bin";

    /** Preference : Paper type setting. */
    private static final String PREF_PRINT_SETTING_LOAD_MEDIA_TYPE = "print_load_media_type";

    /** Preference : Printer media setting. */
    private static final String PREF_PRINT_SETTING_MEDIA = "print_media";

    /** Preference : Multi tray paper select setting. */
    private static final String PREF_PRINT_SETTING_MULTITRAY_POS = "print_multitray_pos";

    /** Preference : Multi tray paper type setting. */
    private static final String PREF_PRINT_SETTING_MULTITRAY_TYPE = "print_multitray_type";

    /** Preference : Custom paper height setting. */
    private static final String PREF_PRINT_SETTING_PAPERSIZE_CUSTOM_HEIGHT_SETTINGS = "_clsscr_available_papersize_custom_height";

    /** Preference : Custom paper width setting. */
    private static final String PREF_PRINT_SETTING_PAPERSIZE_CUSTOM_WIDTH_SETTINGS = "_clsscr_available_ papersize_custom_width";

    /** Preference : Paper gap detection setting. */
    private static final String PREF_PRINT_SETTING_PAPER_GAP = "print_paper_gap";

    /** Preference : Paper Orientation setting. */
    private static final String PREF_PRINT_SETTING_PAPER_ORIENT_SETTINGS = "paper_orient";

    /** Preference : Paper save setting. */
    private static final String PREF_PRINT_SETTING_PAPER_SAVE_SETTINGS = "_clsscr_available_paper_save";

    /** Preference : Printer paper size setting. */
    private static final String PREF_PRINT_SETTING_PAPER_SIZE = "print_papersize";

    /** Preference : Print area height setting. */
    private static final String PREF_PRINT_SETTING_PRINTAREA_HEIGHT_SETTINGS = "printarea_height";

    /** Preference : Print area left setting. */
    private static final String PREF_PRINT_SETTING_PRINTAREA_LEFT_SETTINGS = "printarea_left";

    /** Preference : Print area top setting. */
    private static final String PREF_PRINT_SETTING_PRINTAREA_TOP_SETTINGS = "printarea_top";

    /** Preference : Print area width setting. */
    private static final String PREF_PRINT_SETTING_PRINTAREA_WIDTH_SETTINGS = "printarea_width";

    /** Preference : Print color mode intent setting. */
    private static final String PREF_PRINT_SETTING_PRINTCOLORMODE_INTENT_SETTINGS = "printcolormode_intent";

    /** Preference : Print scaling setting. */
    private static final String PREF_PRINT_SETTING_PRINTSCALING = "_clsscr_printscaling";

    /** Preference : Print purpose setting. */
    private static final String PREF_PRINT_SETTING_PRINT_PURPOSE_SETTINGS = "print_purpose";

    /** Preference : Quality setting. */
    private static final String PREF_PRINT_SETTING_QUALITY = "print_quality";

    /** Preference : Quality detail setting. */
    private static final String PREF_PRINT_SETTING_QUALITY_DETAIL_SETTINGS = "quality_detail";

    /** Preference : Rendering resolution setting. */
    private static final String PREF_PRINT_SETTING_RENDERING_RESOLUTION_SETTINGS = "_clsscr_available_rendering_resolution";

    /** Preference : Rollfit setting. */
    private static final String PREF_PRINT_SETTING_ROLLFIT_SETTINGS = "rollfit";

    /** Preference : Rotation setting. */
    private static final String PREF_PRINT_SETTING_ROTATE_SETTINGS = "_clsscr_available_rotate";

    /** Preference : Same size setting. */
    private static final String PREF_PRINT_SETTING_SAME_SIZE = "print_same_size";

    /** Preference : Image sharpness setting. */
    private static final String PREF_PRINT_SETTING_SHARPNESS = "_clsscr_sharpness";

    /** Same Size : Setting OFF. */
    public static final int SAME_SIZE_SETTING_OFF = 0;

    /** Same Size : Setting ON. */
    public static final int SAME_SIZE_SETTING_ON = 1;

    // / Settings
    /** Print Copies. */
    @SaveFunction(key = PREF_PRINT_SETTING_COPIES, defInt = 1)
    private int mCopies = 1;

    /** Paper size. */
    @SaveFunction(key = PREF_PRINT_SETTING_PAPER_SIZE, defInt = 0xFFFF)
    private int mSize = -1;

    /** Paper type. */
    @SaveFunction(key = PREF_PRINT_SETTING_MEDIA, defInt = 0xFFFF)
    private int mMedia = -1;

    /** Borderless setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_BORDER, defInt = 0xFFFF)
    private int mBorder = -1;

    /** Color setting to print. */
    @SaveFunction(key = PREF_PRINT_SETTING_COLOR, defInt = 0xFFFF)
    private int mColor = -1;

    /** Duplex printing setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_DUPLEX, defInt = 0xFFFF)
    private int mDuplex = -1;

    /** Auto select setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_AUTO, defInt = 0xFFFF)
    private int mAutoSetting = -1;

    /** Print Quality. */
    @SaveFunction(key = PREF_PRINT_SETTING_QUALITY, defInt = 0xFFFF)
    private int mQuality = -1;

    /** Input Bin setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_INPUT_BIN, defInt = 0xFFFF)
    private int mInputBin = -1;

    /** Paper gap detection. */
    @SaveFunction(key = PREF_PRINT_SETTING_PAPER_GAP, defInt = 0xFFFF)
    private int mPaperGap = -1;

    /** Loaded paper type. */
    @SaveFunction(key = PREF_PRINT_SETTING_LOAD_MEDIA_TYPE, defInt = 0xFFFF)
    private int mLoadMediaType = -1;

    /** Multi tray paper type. */
    @SaveFunction(key = PREF_PRINT_SETTING_MULTITRAY_TYPE, defInt = 0xFFFF)
    private int mMultiTrayType = -1;

    /** Multi tray position setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_MULTITRAY_POS, defInt = 0xFFFF)
    private int mMultiTrayPos = -1;

    /** Image correction setting. */
    @SaveFunction(key = PREF_PRINT_SETTING_IMAGECORRECTION, defInt = 0xFFFF)
    private int mImagecorrection = 0xFFFF;

    /** Sharpness. */
    @SaveFunction(key = PREF_PRINT_SETTING_SHARPNESS, defInt = 0xFFFF)
    private int mSharpness = 0xFFFF;

    /** Print scaling. */
    @SaveFunction(key = PREF_PRINT_SETTING_PRINTSCALING, defInt = 0xFFFF)
    private int mPrintscaling = 0xFFFF;

    /** Borderless extension. */
    @SaveFunction(key = PREF_PRINT_SETTING_BORDERLESSEXTENSION, defInt = 0xFFFF)
    private int mBorderlessextension = 0xFFFF;

    /** Print color mode intent. */
    @SaveFunction(key = PREF_PRINT_SETTING_PRINTCOLORMODE_INTENT_SETTINGS, defInt = 0xFFFF)
    private int mPrintColorModeIntent = 0xFFFF;

    /** Same size setting.<br>
     * 0: OFF<br>
     * 1: ON.
     */
    @SaveFunction(key = PREF_PRINT_SETTING_SAME_SIZE, defInt = 0)
    private int mSameSize = 0;

    // / Settings end

    /**
     * Constructor. <br>
     */
    public CsPrintSettings() {
    }

    /**
     * Constructor. <br>
     *
     * @param setting PrintSetting object to copy
     */
    public CsPrintSettings(final CsPrintSettings setting) {
        // A null source is rejected here instead of silently yielding an all-default copy.
        if (setting == null)
        {
            throw new IllegalArgumentException("settings cannot be null");
        }

        // / Copy the settings of the given object
        this.mCopies = setting.mCopies;
        // Every field under the Settings block must be copied here. A field added there without a
        // matching line here keeps its initial value in the copy rather than the source's value.
        this.mSize = setting.mSize;
        this.mMedia = setting.mMedia;
        this.mBorder = setting.mBorder;
        this.mColor = setting.mColor;
        this.mDuplex = setting.mDuplex;
        this.mAutoSetting = setting.mAutoSetting;
        this.mQuality = setting.mQuality;
        this.mInputBin = setting.mInputBin;
        this.mPaperGap = setting.mPaperGap;
        this.mLoadMediaType = setting.mLoadMediaType;
        this.mMultiTrayType = setting.mMultiTrayType;
        this.mMultiTrayPos = setting.mMultiTrayPos;
        this.mImagecorrection = setting.mImagecorrection;
        this.mSharpness = setting.mSharpness;
        this.mPrintscaling = setting.mPrintscaling;
        this.mBorderlessextension = setting.mBorderlessextension;
        this.mPrintColorModeIntent = setting.mPrintColorModeIntent;
        this.mSameSize = setting.mSameSize;
    }

    /**
     * Returns 1 on a new instance; stored and saved defaults are both 1 for this field.
     */
    public int getCopies() {
        return this.mCopies;
    }

    /**
     * Stored as given with no range check, so zero or negative counts pass through to whatever
     * reads them.
     */
    public void setCopies(final int copies) {
        this.mCopies = copies;
    }

    /**
     * A new instance returns -1 until a size is set.
     */
    public int getSize() {
        return this.mSize;
    }

    /**
     * Any int is accepted; no check against known paper sizes is made here.
     */
    public void setSize(final int size) {
        this.mSize = size;
    }

    /**
     * Get a media type setting.
     *
     * @return Media type setting.
     */
    public int getMedia() {
        // A new instance returns -1 until a media type is set.
        return this.mMedia;
    }

    /**
     * Media type setting.
     *
     * @param media Media type
     */
    public void setMedia(final int media) {
        // Stored unchecked; any int, including -1, is kept as given.
        this.mMedia = media;
    }

    /**
     * A new instance returns -1 until a color setting is set.
     */
    public int getColor() {
        return this.mColor;
    }

    public void setColor(final int color) {
        // Stored unchecked.
        this.mColor = color;
    }

    /**
     * Get a borderless setting.
     *
     * @return Borderless setting.
     */
    public int getBorder() {
        // A new instance returns -1 until a borderless setting is set.
        return this.mBorder;
    }

    /**
     * Borderless setting.
     *
     * @param border Borderless setting.
     */
    public void setBorder(final int border) {
        // Stored unchecked.
        this.mBorder = border;
    }

    public int getDuplex() {
        // A new instance returns -1 until set.
        return this.mDuplex;
    }

    public void setDuplex(final int duplex) {
        // Stored unchecked.
        this.mDuplex = duplex;
    }

    /**
     * Get a auto select setting.
     *
     * @return Auto select setting.
     */
    public int getAutoSetting() {
        // A new instance returns -1 until set.
        return this.mAutoSetting;
    }

    /**
     * Auto select setting.
     *
     * @param autoSetting Auto select setting.
     */
    public void setAutoSetting(final int autoSetting) {
        // Stored unchecked.
        this.mAutoSetting = autoSetting;
    }

    /**
     * Get print quality.
     *
     * @return Print Quality.
     */
    public int getQuality() {
        // A new instance returns -1 until set.
        return this.mQuality;
    }

    /**
     * Set print quality.
     *
     * @param quality quality
     */
    public void setQuality(final int quality) {
        // Stored unchecked.
        this.mQuality = quality;
    }

    /**
     * Get Input Bin.
     *
     * @return Input Bin.
     */
    public int getInputBin() {
        // A new instance returns -1 until set.
        return this.mInputBin;
    }

    /**
     * Set Input Bin.
     *
     * @param inputbin Input Bin
     */
    public void setInputBin(final int inputbin) {
        // Stored unchecked.
        this.mInputBin = inputbin;
    }

    /**
     * Obtain paper gap detection setting.
     *
     * @return paper gap detection setting
     */
    public int getPaperGap() {
        // A new instance returns -1 until set.
        return this.mPaperGap;
    }

    /**
     * Set paper gap detection setting.
     *
     * @param paperGap paper gap detection setting
     */
    public void setPaperGap(final int paperGap) {
        // Stored unchecked.
        this.mPaperGap = paperGap;
    }

    /**
     * Obtain paper type setting.
     *
     * @return paper type setting.
     */
    public int getLoadMediaType() {
        // A new instance returns -1 until set.
        return this.mLoadMediaType;
    }

    /**
     * Paper type setting.
     *
     * @param loadMediaType paper type
     */
    public void setLoadMediaType(final int loadMediaType) {
        // Stored unchecked.
        this.mLoadMediaType = loadMediaType;
    }

    /**
     * Obtain Multi tray paper type setting.
     *
     * @return Multi tray paper type setting.
     */
    public int getMultiTrayType() {
        // A new instance returns -1 until set.
        return this.mMultiTrayType;
    }

    /**
     * Set Multi tray paper type.
     *
     * @param multiTrayType Multi tray paper type
     */
    public void setMultiTrayType(final int multiTrayType) {
        // Stored unchecked.
        this.mMultiTrayType = multiTrayType;
    }

    /**
     * Get Multi tray paper select setting.
     * @return Multi tray paper select setting.
     */
    public int getMultiTrayPos() {
        // A new instance returns -1 until set.
        return this.mMultiTrayPos;
    }

    /**
     * Set Multi tray paper select.
     * @param multiTrayPos Multi tray select position
     */
    public void setMultiTrayPos(final int multiTrayPos) {
        // Stored unchecked.
        this.mMultiTrayPos = multiTrayPos;
    }

    /**
     * Set image correction.
     * @param imagecorrection image correction
     */
    public void setImagecorrection(final int imagecorrection) {
        // Stored unchecked; any int is accepted.
        this.mImagecorrection = imagecorrection;
    }

    /**
     * Get image correction.
     * @return image correction
     */
    public int getImagecorrection() {
        // Unlike the fields above, this one starts at 0xFFFF (65535), not -1, so a new instance
        // returns 65535.
        return this.mImagecorrection;
    }

    /**
     * Set image sharpness.
     * @param sharpness image sharpness
     */
    public void setSharpness(final int sharpness) {
        // Stored unchecked.
        this.mSharpness = sharpness;
    }

    /**
     * Get image sharpness.
     * @return image sharpness
     */
    public int getSharpness() {
        // A new instance returns 0xFFFF (65535), matching the field's initial value.
        return this.mSharpness;
    }

    /**
     * Set Print scaling.
     * @param printscaling Print scaling
     */
    public void setPrintscaling(final int printscaling) {
        // Stored unchecked.
        this.mPrintscaling = printscaling;
    }

    /**
     * Get Print scaling.
     * @return Print scaling
     */
    public int getPrintscaling() {
        // A new instance returns 0xFFFF (65535).
        return this.mPrintscaling;

    }
    /**
     * Set border extension.
     * @param borderlessextension borderlessextension
     */
    public void setBorderlessextension(final int borderlessextension) {
        // Stored unchecked.
        this.mBorderlessextension = borderlessextension;
    }

    /**
     * Get border extension.
     * @return borderlessextension
     */
    public int getBorderlessextension() {
        // A new instance returns 0xFFFF (65535).
        return this.mBorderlessextension;

    }

    /**
     * Set print color mode intent.
     * @param mode print color mode intent.
     */
    public void setColorModeIntent(final int mode) {
        // This setter pairs with getPrintColorModeIntent; both read and write the same field.
        // Stored unchecked.
        this.mPrintColorModeIntent = mode;
    }

    /**
     * Get print color mode intent.
     * @return print color mode intent.
     */
    public int getPrintColorModeIntent() {
        // A new instance returns 0xFFFF (65535).
        return this.mPrintColorModeIntent;
    }

    /**
     * Set special size same size setting.
     *
     * @param mode special size same size setting.
     */
    public void setSameSize(final int mode) {
        // Any int is stored. Values are not limited to SAME_SIZE_SETTING_OFF or
        // SAME_SIZE_SETTING_ON.
        this.mSameSize = mode;
    }

    /**
     * Get special size same size setting.
     *
     * @return special size same size setting.
     */
    public int getSameSize() {
        // A new instance returns 0, which equals SAME_SIZE_SETTING_OFF.
        return this.mSameSize;
    }
}
