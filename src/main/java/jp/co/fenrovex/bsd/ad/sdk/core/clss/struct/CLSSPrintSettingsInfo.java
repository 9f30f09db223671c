/*
 * Holds one print job's settings as flat numeric fields, each tagged with a @SaveDevice annotation
 * that names a key string and a default value. The constructor runs init, which passes set the
 * same default for every field that its annotation declares, so a new instance and the annotation
 * defaults agree. Callers can then change single fields through the getters and setters, or
 * replace all of them with one positional set call. The key strings are compile-time constants,
 * which is what lets the annotations refer to them before they are declared.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Definition of CLSSPrintSettingsInfo structure.<br>
 * Print settings information.
 */

public class CLSSPrintSettingsInfo {

    /**
     * Int fields default to 0xFFFF, which is 65535 and not -1, because only the low 16 bits of the
     * int are set. init assigns that same number, so a fresh object and the annotation default
     * match.
     */
    @SaveDevice(key = PREF_CLSSPS_PAPER_SIZE, defInt = 0xFFFF)
    public int papersize;
    @SaveDevice(key = PREF_CLSSPS_MEDIA_TYPE, defInt = 0xFFFF)
    public int mediatype;
    @SaveDevice(key = PREF_CLSSPS_BORDERLESS_PRINT, defInt = 0xFFFF)
    public int borderlessprint;
    @SaveDevice(key = PREF_CLSSPS_COLOR_MODE, defInt = 0xFFFF)
    public int colormode;
    @SaveDevice(key = PREF_CLSSPS_DUPLEX_PRINT, defInt = 0xFFFF)
    public int duplexprint;
    @SaveDevice(key = PREF_CLSSPS_QUALITY, defInt = 0xFFFF)
    public int quality;
    @SaveDevice(key = PREF_CLSSPS_INPUT_BIN, defInt = 0xFFFF)
    public int inputbin;
    @SaveDevice(key = PREF_CLSSPS_PAPER_GAP, defInt = 0xFFFF)
    public int papergap;
    @SaveDevice(key = PREF_CLSSPS_LOAD_MEDIA_TYPE, defInt = 0xFFFF)
    public int loadmediatype;
    @SaveDevice(key = PREF_CLSSPS_MULTITRAY_TYPE, defInt = 0xFFFF)
    public int multitraytype;
    @SaveDevice(key = PREF_CLSSPS_MULTITRAY_POS, defInt = 0xFFFF)
    public int multitraypos;
    @SaveDevice(key = PREF_CLSSPS_QUALITY_DETAIL_SETTINGS, defInt = 0xFFFF)
    public int quality_detail;
    @SaveDevice(key = PREF_CLSSPS_CUSTOM_PAPERTYPE_SETTINGS, defInt = 0xFFFF)
    public int custom_papertype;
    @SaveDevice(key = PREF_CLSSPS_PRINT_PURPOSE_SETTINGS, defInt = 0xFFFF)
    public int print_purpose;
    @SaveDevice(key = PREF_CLSSPS_PRINTCOLORMODE_INTENT_SETTINGS, defInt = 0xFFFF)
    public int printcolormode_intent;
    @SaveDevice(key = PREF_CLSSPS_PAPER_ORIENT_SETTINGS, defInt = 0xFFFF)
    public int paper_orient;
    /**
     * printarea_left and printarea_top default to 0x7FFFFFFF, which is Integer.MAX_VALUE
     * (2147483647), the largest value their int type can hold.
     */
    @SaveDevice(key = PREF_CLSSPS_PRINTAREA_LEFT_SETTINGS, defInt = 0x7FFFFFFF)
    public int printarea_left;
    @SaveDevice(key = PREF_CLSSPS_PRINTAREA_TOP_SETTINGS, defInt = 0x7FFFFFFF)
    public int printarea_top;
    /**
     * The print-area width and height are long because their default, 0xFFFFFFFFL (4294967295), is
     * above Integer.MAX_VALUE and would not fit in an int.
     */
    @SaveDevice(key = PREF_CLSSPS_PRINTAREA_WIDTH_SETTINGS, defLong = 0xFFFFFFFFL)
    public long printarea_width;
    @SaveDevice(key = PREF_CLSSPS_PRINTAREA_HEIGHT_SETTINGS, defLong = 0xFFFFFFFFL)
    public long printarea_height;
    @SaveDevice(key = PREF_CLSSPS_ROLLFIT_SETTINGS, defInt = 0xFFFF)
    public int rollfit;
    @SaveDevice(key = PREF_CLSSPS_PAPER_SAVE_SETTINGS, defInt = 0xFFFF)
    public int paper_save;
    @SaveDevice(key = PREF_CLSSPS_GRAYSCALE_THROUGH_MODE_SETTINGS, defInt = 0xFFFF)
    public int grayscale_through_mode;
    @SaveDevice(key = PREF_CLSSPS_ROTATE_SETTINGS, defInt = 0xFFFF)
    public int rotate;
    @SaveDevice(key = PREF_CLSSPS_FIT_PAGE_SETTINGS, defInt = 0xFFFF)
    public int fit_page;
    @SaveDevice(key = PREF_CLSSPS_RENDERING_RESOLUTION_SETTINGS, defInt = 0xFFFF)
    public int rendering_resolution;
    /**
     * The custom paper width and height are long for the same reason: their 0xFFFFFFFFL default
     * needs 32 unsigned bits.
     */
    @SaveDevice(key = PREF_CLSSPS_PAPERSIZE_CUSTOM_WIDTH_SETTINGS, defLong = 0xFFFFFFFFL)
    public long papersize_custom_width;
    @SaveDevice(key = PREF_CLSSPS_PAPERSIZE_CUSTOM_HEIGHT_SETTINGS, defLong = 0xFFFFFFFFL)
    public long papersize_custom_height;
    /**
     * Unlike the other fields, this one is private and is reached only through getSpotcolorFilter
     * and setSpotcolorFilter. Its initializer runs before the constructor body, and init then
     * writes the same 0xFFFFFFFFL again.
     */
    @SaveDevice(key = PREF_CLSSPS_SPOTCOLOR_FILTER_SETTINGS, defLong = 0xFFFFFFFFL)
    private long spotcolor_filter = 0xFFFFFFFFL;
    @SaveDevice(key = PREF_CLSSPS_IMAGECORRECTION, defInt = 0xFFFF)
    public int imagecorrection;
    @SaveDevice(key = PREF_CLSSPS_SHARPNESS, defInt = 0xFFFF)
    public int sharpness;
    @SaveDevice(key = PREF_CLSSPS_PRINTSCALING, defInt = 0xFFFF)
    public int printscaling;
    @SaveDevice(key = PREF_CLSSPS_BORDERLESSEXTENSION, defInt = 0xFFFF)
    public int borderlessextension;

    /**
     * Every field starts at its default through init. Because init is protected, a subclass's
     * override of it is what runs here.
     */
    public CLSSPrintSettingsInfo()
    {
        init();
    }

    /**
     * The annotations above can name these constants before they are declared, because static
     * final String fields with literal initializers are compile-time constants. Renaming a
     * constant requires its annotation to change as well, or compilation fails.
     */
    private static final String PREF_CLSSPS_PAPER_SIZE = "_clsscr_paper_size";
    private static final String PREF_CLSSPS_MEDIA_TYPE = "_clsscr_media_type";
    private static final String PREF_CLSSPS_BORDERLESS_PRINT = "_clsscr_borderless_print";
    private static final String PREF_CLSSPS_COLOR_MODE = "_clsscr_color_mode";
    private static final String PREF_CLSSPS_DUPLEX_PRINT = "_clsscr_duplex_print";
    private static final String PREF_CLSSPS_QUALITY = "_clsscr_duplex_quality";
    private static final String PREF_CLSSPS_INPUT_BIN = "_clsscr_duplex_input_bin";
    private static final String PREF_CLSSPS_PAPER_GAP = "_clsscr_duplex_paper_gap";
    private static final String PREF_CLSSPS_LOAD_MEDIA_TYPE = "_clsscr_duplex_load_media_type";
    private static final String PREF_CLSSPS_MULTITRAY_TYPE = "_clsscr_multitray_type";
    private static final String PREF_CLSSPS_MULTITRAY_POS = "_clsscr_multitray_pos";
    private static final String PREF_CLSSPS_QUALITY_DETAIL_SETTINGS = "_clsscr_available_quality_detail";
    private static final String PREF_CLSSPS_CUSTOM_PAPERTYPE_SETTINGS = "_clsscr_available_custom_papertype";
    private static final String PREF_CLSSPS_PRINT_PURPOSE_SETTINGS = "_clsscr_available_print_purpose";
    private static final String PREF_CLSSPS_PRINTCOLORMODE_INTENT_SETTINGS = "_clsscr_available_printcolormode_intent";
    private static final String PREF_CLSSPS_PAPER_ORIENT_SETTINGS = "_clsscr_available_paper_orient";
    private static final String PREF_CLSSPS_PRINTAREA_LEFT_SETTINGS = "_clsscr_available_printarea_left";
    private static final String PREF_CLSSPS_PRINTAREA_TOP_SETTINGS = "_clsscr_available_printarea_top";
    private static final String PREF_CLSSPS_PRINTAREA_WIDTH_SETTINGS = "_clsscr_available_printarea_width";
    private static final String PREF_CLSSPS_PRINTAREA_HEIGHT_SETTINGS = "_clsscr_available_printarea_height";
    private static final String PREF_CLSSPS_ROLLFIT_SETTINGS = "_clsscr_available_rollfit";
    private static final String PREF_CLSSPS_PAPER_SAVE_SETTINGS = "_clsscr_available_paper_save";
    private static final String PREF_CLSSPS_GRAYSCALE_THROUGH_MODE_SETTINGS = "_clsscr_available_grayscale_through_mode";
    private static final String PREF_CLSSPS_ROTATE_SETTINGS = "_clsscr_available_rotate";
    private static final String PREF_CLSSPS_FIT_PAGE_SETTINGS = "_clsscr_available_fit_page";
    private static final String PREF_CLSSPS_RENDERING_RESOLUTION_SETTINGS = "_clsscr_available_rendering_resolution";
    private static final String PREF_CLSSPS_PAPERSIZE_CUSTOM_WIDTH_SETTINGS = "_clsscr_available_ papersize_custom_width";
    private static final String PREF_CLSSPS_PAPERSIZE_CUSTOM_HEIGHT_SETTINGS = "_clsscr_available_papersize_custom_height";
    private static final String PREF_CLSSPS_SPOTCOLOR_FILTER_SETTINGS = "_clsscr_available_spotcolor_filter";
    private static final String PREF_CLSSPS_IMAGECORRECTION = "_clsscr_imagecorrection";
    private static final String PREF_CLSSPS_SHARPNESS = "_clsscr_sharpness";
    private static final String PREF_CLSSPS_PRINTSCALING = "_clsscr_printscaling";
    private static final String PREF_CLSSPS_BORDERLESSEXTENSION = "_clsscr_borderlessextension";


    /**
     * Resets all 33 fields by calling set with each annotation's default, in set's parameter
     * order. That order is 16 ints at 0xFFFF, then printarea_left and top at 0x7FFFFFFF, then the
     * two print-area sizes at 0xFFFFFFFFL, then six ints at 0xFFFF. After those come the two
     * custom paper sizes at 0xFFFFFFFFL, four ints at 0xFFFF, and spotcolor_filter at 0xFFFFFFFFL.
     * Adding a field means adding a parameter to set and a value here at the same position.
     */
    protected void init()
    {
        set(0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0x7FFFFFFF,
                0x7FFFFFFF,
                0xFFFFFFFFL,
                0xFFFFFFFFL,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFFFFFFL,
                0xFFFFFFFFL,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFF,
                0xFFFFFFFFL);
    }

    /**
     * Assigns all 33 fields by position. The parameter order differs from the declaration order:
     * spotcolor_filter comes last, after borderlessextension, even though its field is declared
     * before imagecorrection. Many neighbouring parameters share the type int or long, so swapped
     * arguments still compile and land in the wrong field.
     */
    public void set(int papersize, int mediatype, int borderlessprint, int colormode,
                    int duplexprint, int quality, int inputbin, int papergap, int loadmediatype, int multitraytype,
                    int multitraypos, int quality_detail, int custom_papertype, int print_purpose, int printcolormode_intent,
                    int paper_orient, int printarea_left, int printarea_top, long printarea_width, long printarea_height,
                    int rollfit, int paper_save, int grayscale_through_mode, int rotate, int fit_page, int rendering_resolution,
                    long papersize_custom_width, long papersize_custom_height, int imagecorrection, int sharpness, int printscaling,
                    int borderlessextension, long spotcolor_filter) {
        // Each argument goes straight into its field with no range check, so a 0 or a negative
        // value is stored as given.
        this.papersize = papersize;
        this.mediatype = mediatype;
        this.borderlessprint = borderlessprint;
        this.colormode = colormode;
        this.duplexprint = duplexprint;
        this.quality = quality;
        this.inputbin = inputbin;
        this.papergap = papergap;
        this.loadmediatype = loadmediatype;
        this.multitraytype = multitraytype;
        this.multitraypos = multitraypos;
        this.quality_detail = quality_detail;
        this.custom_papertype = custom_papertype;
        this.print_purpose = print_purpose;
        this.printcolormode_intent = printcolormode_intent;
        this.paper_orient = paper_orient;
        // The left and top offsets are int parameters while the width and height after them are
        // long, matching the field types and their defaults.
        this.printarea_left = printarea_left;
        this.printarea_top = printarea_top;
        this.printarea_width = printarea_width;
        this.printarea_height = printarea_height;
        this.rollfit = rollfit;
        this.paper_save = paper_save;
        this.grayscale_through_mode = grayscale_through_mode;
        this.rotate = rotate;
        this.fit_page = fit_page;
        this.rendering_resolution = rendering_resolution;
        this.papersize_custom_width = papersize_custom_width;
        this.papersize_custom_height = papersize_custom_height;
        this.spotcolor_filter = spotcolor_filter;
        this.imagecorrection = imagecorrection;
        this.sharpness = sharpness;
        this.printscaling = printscaling;
        this.borderlessextension = borderlessextension;
    }


    // Getter / Setter
    public int getPapersize() {
        // The accessors read and write fields that are also public, so callers may bypass them.
        // Either route sees the same value.
        return papersize;
    }

    public void setPapersize(int papersize) {
        // Setters store the argument unchecked; passing 0xFFFF writes back the same value that
        // init assigns.
        this.papersize = papersize;
    }

    public int getMediatype() {
        return mediatype;
    }

    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public int getBorderlessprint() {
        return borderlessprint;
    }

    public void setBorderlessprint(int borderlessprint) {
        this.borderlessprint = borderlessprint;
    }

    public int getColormode() {
        return colormode;
    }

    public void setColormode(int colormode) {
        this.colormode = colormode;
    }

    public int getDuplexprint() {
        return duplexprint;
    }

    public void setDuplexprint(int duplexprint) {
        this.duplexprint = duplexprint;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getInputbin() {
        return inputbin;
    }

    public void setInputbin(int inputbin) {
        this.inputbin = inputbin;
    }

    public int getPapergap() {
        return papergap;
    }

    public void setPapergap(int papergap) {
        this.papergap = papergap;
    }

    public int getLoadmediatype() {
        return loadmediatype;
    }

    public void setLoadmediatype(int loadmediatype) {
        this.loadmediatype = loadmediatype;
    }

    public int getMultitraytype() {
        return multitraytype;
    }

    public void setMultitraytype(int multitraytype) {
        this.multitraytype = multitraytype;
    }

    public int getMultitraypos() {
        return multitraypos;
    }

    public void setMultitraypos(int multitraypos) {
        this.multitraypos = multitraypos;
    }

    public int getQuality_detail() {
        return quality_detail;
    }

    public void setQuality_detail(int quality_detail) {
        this.quality_detail = quality_detail;
    }

    public int getCustom_papertype() {
        return custom_papertype;
    }

    public void setCustom_papertype(int custom_papertype) {
        this.custom_papertype = custom_papertype;
    }

    public int getPrint_purpose() {
        return print_purpose;
    }

    public void setPrint_purpose(int print_purpose) {
        this.print_purpose = print_purpose;
    }

    public int getPrintcolormode_intent() {
        return printcolormode_intent;
    }

    public void setPrintcolormode_intent(int printcolormode_intent) {
        this.printcolormode_intent = printcolormode_intent;
    }

    public int getPaper_orient() {
        return paper_orient;
    }

    public void setPaper_orient(int paper_orient) {
        this.paper_orient = paper_orient;
    }

    public int getPrintarea_left() {
        return printarea_left;
    }

    public void setPrintarea_left(int printarea_left) {
        this.printarea_left = printarea_left;
    }

    public int getPrintarea_top() {
        return printarea_top;
    }

    public void setPrintarea_top(int printarea_top) {
        this.printarea_top = printarea_top;
    }

    public long getPrintarea_width() {
        // Returns the full long, so a width above Integer.MAX_VALUE, such as the 0xFFFFFFFFL
        // default, comes back unchanged.
        return printarea_width;
    }

    public void setPrintarea_width(long printarea_width) {
        this.printarea_width = printarea_width;
    }

    public long getPrintarea_height() {
        return printarea_height;
    }

    public void setPrintarea_height(long printarea_height) {
        this.printarea_height = printarea_height;
    }

    public int getRollfit() {
        return rollfit;
    }

    public void setRollfit(int rollfit) {
        this.rollfit = rollfit;
    }

    public int getPaper_save() {
        return paper_save;
    }

    public void setPaper_save(int paper_save) {
        this.paper_save = paper_save;
    }

    public int getGrayscale_through_mode() {
        return grayscale_through_mode;
    }

    public void setGrayscale_through_mode(int grayscale_through_mode) {
        this.grayscale_through_mode = grayscale_through_mode;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getFit_page() {
        return fit_page;
    }

    public void setFit_page(int fit_page) {
        this.fit_page = fit_page;
    }

    public int getRendering_resolution() {
        return rendering_resolution;
    }

    public void setRendering_resolution(int rendering_resolution) {
        this.rendering_resolution = rendering_resolution;
    }

    public long getPapersize_custom_width() {
        return papersize_custom_width;
    }

    public void setPapersize_custom_width(long papersize_custom_width) {
        this.papersize_custom_width = papersize_custom_width;
    }

    public long getPapersize_custom_height() {
        return papersize_custom_height;
    }

    public void setPapersize_custom_height(long papersize_custom_height) {
        this.papersize_custom_height = papersize_custom_height;
    }

    /**
     * imagecorrection, sharpness, printscaling and borderlessextension are stored as int, but
     * their getters return long. The int widens without change, so the default reads back as
     * 65535L, and a negative int stays negative.
     */
    public long getImagecorrection() { return imagecorrection; }

    public void setImagecorrection(int imagecorrection) { this.imagecorrection = imagecorrection; }

    public long getSharpness() { return sharpness; }

    public void setSharpness(int sharpness) { this.sharpness = sharpness; }

    public long getPrintscaling() { return printscaling; }

    public void setPrintscaling(int printscaling) { this.printscaling = printscaling; }

    public long getBorderlessextension() { return borderlessextension; }

    public void setBorderlessextension(int borderlessextension) { this.borderlessextension = borderlessextension; }

    /**
     * The only accessor pair for the private spotcolor_filter field. It takes and returns a long,
     * so values up to 0xFFFFFFFFL pass through intact.
     */
    public long getSpotcolorFilter() {
        return spotcolor_filter;
    }

    public void setSpotcolorFilter(long spotcolor_filter) {
        this.spotcolor_filter = spotcolor_filter;
    }
}
