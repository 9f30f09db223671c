package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

/**
 * Scan Settings
 */
public class ScanSettings {

    /** Scan type: Text/Line drawing document */
    public static final int TYPE_TEXT  = 0;
    /** Scan type: Photographic paper */
    public static final int TYPE_PHOTO = 1;

    /** Scan color: RGB */
    public static final int COLOR_RGB = 0;
    /** Scan color: Gray */
    public static final int COLOR_GRAY = 1;

    /** Scan Paper Size (type:book) Card */
    public static final int PAPER_SIZE_FOR_BOOK_CARD = 0;
    /** Scan Paper Size (type:book) L, landscape */
    public static final int PAPER_SIZE_FOR_BOOK_LANDSCAPE_L = 1;
    /** Scan Paper Size (type:book) L, portrait */
    public static final int PAPER_SIZE_FOR_BOOK_PORTRAIT_L = 2;
    /** Scan Paper Size (type:book) 4" x 6", landscape */
    public static final int PAPER_SIZE_FOR_BOOK_LANDSCAPE_4X6 = 3;
    /** Scan Paper Size (type:book) 4" x 6", portrait */
    public static final int PAPER_SIZE_FOR_BOOK_PORTRAIT_4X6 = 4;
    /** Scan Paper Size (type:book) Hagaki, landscape */
    public static final int PAPER_SIZE_FOR_BOOK_LANDSCAPE_HAGAKI = 5;
    /** Scan Paper Size (type:book) Hagaki, portrait */
    public static final int PAPER_SIZE_FOR_BOOK_PORTRAIT_HAGAKI = 6;
    /** Scan Paper Size (type:book) 2L, landscape */
    public static final int PAPER_SIZE_FOR_BOOK_LANDSCAPE_2L = 7;
    /** Scan Paper Size (type:book) 2L, portrait */
    public static final int PAPER_SIZE_FOR_BOOK_PORTRAIT_2L = 8;
    /** Scan Paper Size (type:book) A5 */
    public static final int PAPER_SIZE_FOR_BOOK_A5 = 9;
    /** Scan Paper Size (type:book) B5 */
    public static final int PAPER_SIZE_FOR_BOOK_B5 = 10;
    /** Scan Paper Size (type:book) A4 */
    public static final int PAPER_SIZE_FOR_BOOK_A4 = 11;
    /** Scan Paper Size (type:book) Statement */
    public static final int PAPER_SIZE_FOR_BOOK_STATEMENT = 12;
    /** Scan Paper Size (type:book) Letter */
    public static final int PAPER_SIZE_FOR_BOOK_LETTER = 13;

    /** Scan Paper Size (type:book, list type under A5) Card */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_CARD = 0;
    /** Scan Paper Size (type:book, list type under A5) L, landscape */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_LANDSCAPE_L = 1;
    /** Scan Paper Size (type:book, list type under A5) L, portrait */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_PORTRAIT_L = 2;
    /** Scan Paper Size (type:book, list type under A5) 4" x 6", landscape */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_LANDSCAPE_4X6 = 3;
    /** Scan Paper Size (type:book, list type under A5) 4" x 6", portrait */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_PORTRAIT_4X6 = 4;
    /** Scan Paper Size (type:book, list type under A5) Hagaki, landscape */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_LANDSCAPE_HAGAKI = 5;
    /** Scan Paper Size (type:book, list type under A5) Hagaki, portrait */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_PORTRAIT_HAGAKI = 6;
    /** Scan Paper Size (type:book, list type under A5) 2L, landscape */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_LANDSCAPE_2L = 7;
    /** Scan Paper Size (type:book, list type under A5) 2L, portrait */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_PORTRAIT_2L = 8;
    /** Scan Paper Size (type:book, list type under A5) A5 */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_A5 = 9;
    /** Scan Paper Size (type:book, list type under A5) Statement */
    public static final int PAPER_SIZE_UNDER_A5_FOR_BOOK_STATEMENT = 10;

    /** Paper size list type for book scanning: default */
    public static final int PAPER_SIZE_LIST_TYPE_DEFAULT = 0;
    /** Paper size list type for book scanning: under A5 */
    public static final int PAPER_SIZE_LIST_TYPE_UNDER_A5 = 1;

    /** Scan Paper Size (type:adf) A4 */
    public static final int PAPER_SIZE_FOR_ADF_A4 = 0;
    /** Scan Paper Size (type:adf) Letter */
    public static final int PAPER_SIZE_FOR_ADF_LETTER = 1;

    /** Scan Document Size (Single-sided document) */
    public static final int DUPLEX_SIMPLEX = 0;
    /** Scan Document Size (Double-sided document / Flip on long edge) */
    public static final int DUPLEX_LONG_EDGE = 1;
    /** Scan Document Size (Double-sided document / Flip on short edge) */
    public static final int DUPLEX_SHORT_EDGE = 2;

    /** Save file format: JPEG */
    public static final int FORMAT_JPEG = 0;
    /** Save file format: PDF */
    public static final int FORMAT_PDF = 1;

    /** Scanner settings: Scan type */
    private static final String PREF_SCANNER_SETTING_TYPE = "type";
    /** Scanner settings: Scan color */
    private static final String PREF_SCANNER_SETTING_COLOR = "color";
    /** Scanner settings: Paper size for book scanning */
    private static final String PREF_SCANNER_SETTING_PS_BOOK = "book";
    /** Scanner settings: Paper size type for book scanning */
    private static final String PREF_SCANNER_SETTING_PS_BOOK_LIST_TYPE = "booklisttype";
    /** Scanner settings: Paper size for ADF scanning */
    private static final String PREF_SCANNER_SETTING_PS_ADF = "adf";
    /** Scanner settings: Document size (duplex) */
    private static final String PREF_SCANNER_SETTING_DUPLEX = "duplex";
    /** Scanner settings: Save file format */
    private static final String PREF_SCANNER_SETTING_FORMAT = "format";

    /** Scan type (TYPE_TEXT, TYPE_PHOTO, ...) */
    @SaveFunction(key = PREF_SCANNER_SETTING_TYPE)
    private int mType = -1;
    /** Scan color (COLOR_RGB, COLOR_GRAY, ...) */
    @SaveFunction(key = PREF_SCANNER_SETTING_COLOR)
    private int mColor = -1;
    /**
     * Paper size (PAPER_SIZE_FOR_BOOK_CARD, PAPER_SIZE_FOR_BOOK_LANDSCAPE_L, ...)
     * for book scanning
     */
    @SaveFunction(key = PREF_SCANNER_SETTING_PS_BOOK)
    private int mPaperSizeForBook = -1;
    /**
     * Paper size type (PAPER_SIZE_LIST_TYPE_DEFAULT, ...)
     * for book scanning
     */
    @SaveFunction(key = PREF_SCANNER_SETTING_PS_BOOK_LIST_TYPE)
    private int mPaperSizeForBookListType = -1;
    /** Paper size (PAPER_SIZE_FOR_ADF_A4, PAPER_SIZE_FOR_ADF_LETTER, ...) for ADF scanning */
    @SaveFunction(key = PREF_SCANNER_SETTING_PS_ADF)
    private int mPaperSizeForAdf = -1;
    /** Document duplex (DUPLEX_SIMPLEX, DUPLEX_LONG_EDGE, ...) */
    @SaveFunction(key = PREF_SCANNER_SETTING_DUPLEX)
    private int mDuplex = -1;
    /** File format (FORMAT_JPEG, FORMAT_PDF, ...) */
    @SaveFunction(key = PREF_SCANNER_SETTING_FORMAT)
    private int mFormat = -1;

    /**
     * Constructor
     */
    public ScanSettings() {
    }

    /**
     * Constructor
     *
     * @param settings ScanSettings object
     */
    public ScanSettings(ScanSettings settings) {
        // Copies all seven settings. A field added to this class must also be copied here, or
        // copies will carry its -1 default.
        if (null == settings) {
            throw new IllegalArgumentException("settings cannot be null");
        }
        mType = settings.mType;
        mColor = settings.mColor;
        mPaperSizeForBook = settings.mPaperSizeForBook;
        mPaperSizeForBookListType = settings.mPaperSizeForBookListType;
        mPaperSizeForAdf = settings.mPaperSizeForAdf;
        mDuplex = settings.mDuplex;
        mFormat = settings.mFormat;
    }

    /**
     * Returns the scan type.
     *
     * @return Scan type (TYPE_TEXT, TYPE_PHOTO, ...)
     */
    public int getType() {
        // Every setting starts at -1, which matches none of the public constants and means not yet
        // set. Setters accept any int without range checks, so -1 or out-of-range values can be
        // stored and returned.
        return mType;
    }

    /**
     * Sets the scan type.
     *
     * @param type Scan type
     */
    public void setType(int type) {
        // Type and color constants both use 0 and 1, so a bare value does not say which setting it
        // belongs to.
        mType = type;
    }

    /**
     * Returns the scan color.
     *
     * @return Scan color (COLOR_RGB, COLOR_GRAY, ...)
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Sets the scan color.
     *
     * @param color Scan color
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Returns the paper size for book scanning.
     *
     * @return Paper size (PAPER_SIZE_FOR_BOOK_CARD, PAPER_SIZE_FOR_BOOK_LANDSCAPE_L, ...)
     */
    public int getPaperSizeForBook() {
        // The meaning of this value depends on getPaperSizeForBookListType(). Both book lists
        // agree on 0 to 9, but 10 is B5 in the default list and Statement in the under-A5 list,
        // and 11 to 13 exist only in the default list.
        return mPaperSizeForBook;
    }

    /**
     * Sets the paper size for book scanning.
     *
     * @param paperSize Paper size
     */
    public void setPaperSizeForBook(int paperSize) {
        // Set the list type together with this value. Changing only one can turn, for example, 10
        // from B5 into Statement.
        mPaperSizeForBook = paperSize;
    }

    /**
     * Returns the paper size type for book scanning.
     *
     * @return Paper size type (PAPER_SIZE_LIST_TYPE_DEFAULT, ...)
     */
    public int getPaperSizeForBookListType() {
        return mPaperSizeForBookListType;
    }

    /**
     * Sets the paper size type for book scanning.
     *
     * @param listType Paper size type
     */
    public void setPaperSizeForBookListType(int listType) {
        // 0 selects the default list and 1 the under-A5 list; other values match neither list.
        mPaperSizeForBookListType = listType;
    }

    /**
     * Returns the paper size for ADF scanning.
     *
     * @return Paper size (PAPER_SIZE_FOR_ADF_A4, PAPER_SIZE_FOR_ADF_LETTER, ...)
     */
    public int getPaperSizeForAdf() {
        // Only 0 (A4) and 1 (Letter) are defined. This list is separate from the book sizes, so 0
        // here is A4, not Card.
        return mPaperSizeForAdf;
    }

    /**
     * Sets the paper size for ADF scanning.
     *
     * @param paperSize Paper size
     */
    public void setPaperSizeForAdf(int paperSize) {
        mPaperSizeForAdf = paperSize;
    }

    /**
     * Returns the document duplex.
     *
     * @return Document duplex (DUPLEX_SIMPLEX, DUPLEX_LONG_EDGE, ...)
     */
    public int getDuplex() {
        return mDuplex;
    }

    /**
     * Sets the document duplex.
     *
     * @param duplex Document duplex
     */
    public void setDuplex(int duplex) {
        // 0 is single-sided, while 1 and 2 are double-sided, flipped on the long or short edge.
        mDuplex = duplex;
    }

    /**
     * Returns the file format.
     *
     * @return File format (FORMAT_JPEG, FORMAT_PDF, ...)
     */
    public int getFormat() {
        return mFormat;
    }

    /**
     * Sets the file format.
     *
     * @param format File format
     */
    public void setFormat(int format) {
        // 0 is JPEG and 1 is PDF; no other format is defined.
        mFormat = format;
    }


}
