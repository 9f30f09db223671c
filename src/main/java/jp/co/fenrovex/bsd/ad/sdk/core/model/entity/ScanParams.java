/*
 * Turns the integer choices held by a ScanSettings into stored scan options, then into the numeric
 * values and pixel sizes a scan command and a PDF need. Each option is kept as the name of an enum
 * constant: a public ...Curr setter maps an int code to a constant, and a private getter finds it
 * again by scanning the enum's values(), returning null when no name matches. The command-side
 * methods read those options back; window and PDF sizes come from a pixel table in getScansize,
 * indexed by paper size, resolution and axis. getResolution always yields DPI300, so every size
 * lookup reads the 300 dpi column. The duplex type passed to the constructor steers
 * getScanTypeParams between book and feeder modes.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.model.entity;

import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.Mfp;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScannerException;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ScanSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Class for Scan Parameters.
 */
public class ScanParams {
    /** Document Type */
    public enum TYPE {
        PHOTO, TEXT
    }

    /** Color mode */
    public enum COLORMODE {
        RGB, GRAY
    }

    /** Duplex */
    public enum BOTHSIDE {
        DISABLE, ENABLE_SHORT, ENABLE_LONG
    }

    /** Paper size(BOOK and ADF) */
    public enum SIZE {
        /**
         * Constants BOOKALL to LEGAL are listed in the same order as the rows of the getScansize
         * table (BOOKALL row 0 up to LEGAL row 15); NOT_SUPPORTED has no row, and getScansize
         * throws for it.
         */
        BOOKALL, CARD, LAND_L, PORT_L, LAND_4x6, PORT_4x6, LAND_HAGAKI, PORT_HAGAKI, LAND_2L, PORT_2L, A5, B5, A4, STATEMENT, LETTER, LEGAL, NOT_SUPPORTED
    }

    /** Paper size(BOOK only) */
    public enum SIZE_UNDER_A5 {
        /**
         * Omits B5, A4 and LETTER; setPapersizeUnderA5BookCurr still stores SIZE constants, not
         * constants of this enum.
         */
        BOOKALL, CARD, LAND_L, PORT_L, LAND_4x6, PORT_4x6, LAND_HAGAKI, PORT_HAGAKI, LAND_2L, PORT_2L, A5, STATEMENT, LEGAL, NOT_SUPPORTED
    }

    /** data format */
    public enum FORMAT {
        JPEG, PDF
    }

    /** Cut resolution */
    private enum RES {
        /**
         * Order matches the resolution columns of the getScansize table: DPI150 is column 0,
         * DPI300 is 1, DPI75 is 2, DPI600 is 3 and DPI9600 is 4.
         */
        DPI150, DPI300, DPI75, DPI600, DPI9600
    }

    /** data type */
    private String in_type;

    /** color mode */
    private String in_color;

    /** book paper size */
    private String in_book_size;

    /** ADF paper size */
    private String in_adf_size;

    /** Duplex */
    private String in_bothside;

    /** data format */
    private String in_format;
    
    /**
     * Holds the duplex type given to the constructor, or 0 from the one-argument constructor;
     * getScanTypeParams reads 1 as book-only and 3 as allowing two-sided feeder scans.
     */
    private int in_supported_duplex_=0;
    /**
     * Constructor.
     *
     * @param settings scan settings.
     */
    public ScanParams(ScanSettings settings) {
		// Passes 0 as the duplex type, which is neither 1 nor 3, so getScanTypeParams decides
		// between BOOK and ADF only from the defaultValue bit.
		this(settings, 0);
    }
    
    
    /**
     * Constructor.
     *
     * @param settings scan settings.
     * @param request supported duplex type.
     */
    public ScanParams(ScanSettings settings, int request) {
        // Settings are read once here and turned into stored names, so later changes to settings
        // are not seen by this object.
        if (settings == null)
            throw new IllegalArgumentException("settings cannot be null");
        // document type
        setTypeCurr(settings.getType());
        // color mode
        setColorCurr(settings.getColor());
        // paper size book
        switch (settings.getPaperSizeForBookListType()) {
            // List type 0 uses the full size list and 1 uses the list that ends at STATEMENT; any
            // other list type leaves the book size unset.
            case 0:
                setPapersizeBookCurr(settings.getPaperSizeForBook());
                break;
            case 1:
                // The same book size code can mean a different size in each list: code 10 is B5 in
                // the full list but STATEMENT in this one.
                setPapersizeUnderA5BookCurr(settings.getPaperSizeForBook());
                break;
        }
        // paper size ADF
        setPapersizeADFCurr(settings.getPaperSizeForAdf());
        // duplex
        setDuplexCurr(settings.getDuplex());
        // PC Scan data type
        setFormatCurr(settings.getFormat());
        
		in_supported_duplex_=request;
    }

    // ------- Scan Setting parameters -------//

    /**
     * @param typeCurr type kind
     */
    public void setTypeCurr(int typeCurr) {
        // Any unknown code falls back to TEXT, so unlike color, duplex and format, the type always
        // gets a value.
        switch (typeCurr) {
            case 0:
                this.setType(TYPE.TEXT);
                break;
            case 1:
                this.setType(TYPE.PHOTO);
                break;
            default:
                this.setType(TYPE.TEXT);
        }
    }

    /**
     * @param type document type
     */
    private void setType(TYPE type) {
        // Stores name() instead of the enum; getType turns it back by comparing names.
        this.in_type = type.name();
    }

    /**
     * @return document type
     */
    private TYPE getType() {
        // Linear search over values(); returns null when in_type holds a name that no TYPE
        // constant has.
        for (TYPE tmp : TYPE.values()) {
            if (in_type.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

    /**
     * @param colorCurr color mode kind
     */
    public void setColorCurr(int colorCurr) {
        // Codes other than 0 and 1 leave the color as it was, and unset if it was never set.
        switch (colorCurr) {
            case 0:
                setColormode(COLORMODE.RGB);
                break;
            case 1:
                setColormode(COLORMODE.GRAY);
                break;
            default:
                break;
        }
    }

    /**
     * @param colormode color mode
     */
    private void setColormode(COLORMODE colormode) {
        this.in_color = colormode.name();
    }

    /**
     * @return color mode
     */
    private COLORMODE getColormode() {
        for (COLORMODE tmp : COLORMODE.values()) {
            if (in_color.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

    /**
     * @return duplex kind
     */
    public int getDuplexCurr() {
    	return getDuplexCurr(getBothside());

    }

    /**
     * @return duplex kind
     */
    public int getDuplexCurr(BOTHSIDE boths) {
        // Reverses setDuplexCurr: DISABLE gives 0, ENABLE_LONG gives 1 and ENABLE_SHORT gives 2,
        // so the codes do not follow the enum's own order.
        if (boths == BOTHSIDE.DISABLE) {
            return 0;
        } else if (boths == BOTHSIDE.ENABLE_SHORT) {
            return 2;
        } else if (boths == BOTHSIDE.ENABLE_LONG) {
            return 1;
        } else {
            // Only a null argument reaches this branch; it calls Mes.e("") and answers 0, as for
            // DISABLE.
            Mes.e("");
            return 0;
        }
    }

    /**
     * @param duplex duplex kind
     */
    public void setDuplexCurr(int duplex) {
        // Codes outside 0 to 2 leave in_bothside unchanged.
        switch (duplex) {
            case 0:
                setBothside(BOTHSIDE.DISABLE);
                break;
            case 1:
                setBothside(BOTHSIDE.ENABLE_LONG);
                break;
            case 2:
                setBothside(BOTHSIDE.ENABLE_SHORT);
                break;
            default:
                break;
        }
    }

    /**
     * @param bothSide bothside
     */
    private void setBothside(BOTHSIDE bothSide) {
        this.in_bothside = bothSide.name();
    }

    /**
     * @return bothside
     */
    private BOTHSIDE getBothside() {
        for (BOTHSIDE tmp : BOTHSIDE.values()) {
            if (in_bothside.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

    /**
     * @param sizeCurr book paper size kind
     */
    public void setPapersizeBookCurr(int sizeCurr) {
        // Code n selects the SIZE constant at position n+1 for n from 0 to 13 (CARD up to LETTER),
        // which is also its table row in getScansize; BOOKALL and LEGAL cannot be set from here.
        switch (sizeCurr) {
            case 0:
                setBookSize(SIZE.CARD);
                break;
            case 1:
                setBookSize(SIZE.LAND_L);
                break;
            case 2:
                setBookSize(SIZE.PORT_L);
                break;
            case 3:
                setBookSize(SIZE.LAND_4x6);
                break;
            case 4:
                setBookSize(SIZE.PORT_4x6);
                break;
            case 5:
                setBookSize(SIZE.LAND_HAGAKI);
                break;
            case 6:
                setBookSize(SIZE.PORT_HAGAKI);
                break;
            case 7:
                setBookSize(SIZE.LAND_2L);
                break;
            case 8:
                setBookSize(SIZE.PORT_2L);
                break;
            case 9:
                setBookSize(SIZE.A5);
                break;
            case 10:
                setBookSize(SIZE.B5);
                break;
            case 11:
                setBookSize(SIZE.A4);
                break;
            case 12:
                setBookSize(SIZE.STATEMENT);
                break;
            case 13:
                setBookSize(SIZE.LETTER);
                break;
            default:
                break;
        }
    }

    /**
     * @param sizeCurr book paper size kind (sizes up to A5)
     */
    public void setPapersizeUnderA5BookCurr(int sizeCurr) {
        // Codes 0 to 9 give the same sizes as the full list, 10 gives STATEMENT, and codes above
        // 10 leave the book size unchanged.
        switch (sizeCurr) {
            case 0:
                setBookSize(SIZE.CARD);
                break;
            case 1:
                setBookSize(SIZE.LAND_L);
                break;
            case 2:
                setBookSize(SIZE.PORT_L);
                break;
            case 3:
                setBookSize(SIZE.LAND_4x6);
                break;
            case 4:
                setBookSize(SIZE.PORT_4x6);
                break;
            case 5:
                setBookSize(SIZE.LAND_HAGAKI);
                break;
            case 6:
                setBookSize(SIZE.PORT_HAGAKI);
                break;
            case 7:
                setBookSize(SIZE.LAND_2L);
                break;
            case 8:
                setBookSize(SIZE.PORT_2L);
                break;
            case 9:
                setBookSize(SIZE.A5);
                break;
            case 10:
                setBookSize(SIZE.STATEMENT);
                break;
            default:
                break;
        }
    }

    /**
     * @param bookSize book paper size
     */
    private void setBookSize(SIZE bookSize) {
        this.in_book_size = bookSize.name();
    }

    /**
     * @return book paper size
     */
    private SIZE getBookSize() {
        for (SIZE tmp : SIZE.values()) {
            if (in_book_size.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

    /**
     * @param sizeCurr ADF paper size kind
     */
    public void setPapersizeADFCurr(int sizeCurr) {
        // Only A4 (code 0) and LETTER (code 1) can be chosen for the feeder; other codes keep the
        // previous value.
        switch (sizeCurr) {
            case 0:
                setADFSize(SIZE.A4);
                break;
            case 1:
                setADFSize(SIZE.LETTER);
                break;
            default:
                break;
        }
    }

    /**
     * @param adfSize ADF paper size
     */
    private void setADFSize(SIZE adfSize) {
        // Accepts only A4, LETTER or NOT_SUPPORTED; any other size calls Mes.e("") and keeps the
        // earlier value. A stored NOT_SUPPORTED makes every later feeder-size lookup in
        // getScansize throw MpScannerException.
        if (adfSize == SIZE.A4 || adfSize == SIZE.LETTER || adfSize == SIZE.NOT_SUPPORTED) {
            this.in_adf_size = adfSize.name();
        } else {
            Mes.e("");
        }
    }

    /**
     * @return ADF paper size
     */
    private SIZE getADFSize() {
        for (SIZE tmp : SIZE.values()) {
            if (in_adf_size.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

    /**
     * @param formatCurr data format kind
     */
    public void setFormatCurr(int formatCurr) {
        // Codes other than 0 and 1 leave the format unchanged.
        switch (formatCurr) {
            case 0:
                setFormat(FORMAT.JPEG);
                break;
            case 1:
                setFormat(FORMAT.PDF);
                break;
            default:
                break;
        }
    }

    /**
     * @param format data format
     */
    public void setFormat(FORMAT format) {
        // Public, unlike the other enum setters, so a caller can set a FORMAT directly without an
        // int code.
        this.in_format = format.name();
    }

    /**
     * @return data format
     */
    public FORMAT getFormat() {

        for (FORMAT tmp : FORMAT.values()) {
            if (in_format.equals(tmp.name()))
                return tmp;
        }
        return null;
    }

	/**
	 * Returns the constructor's request value unchanged; getScanTypeParams compares it with 1 and
	 * 3.
	 */
	public int getScanDuplexType() {
		return in_supported_duplex_;
	}

    // ------- Command Parameters -------//
    /**
     * @return scan mode
     */
    public Mfp.MODE getScanTypeParams(byte defaultValue) {
    	
		// The checks run in a fixed order: a duplex type of 1 wins over everything, then bit 0 of
		// defaultValue, and only then the duplex setting. For example, with request 3, ENABLE_LONG
		// and defaultValue 2 the bit is clear and the result is BOTH_ADF; with defaultValue 3 the
		// result is BOOK.
		if (getScanDuplexType()==1) {
	        return Mfp.MODE.BOOK;
		}
    	
		// Only the lowest bit is tested, and the other bits of defaultValue are ignored.
		if((defaultValue & 1) == 1){
			return Mfp.MODE.BOOK;
		}

    	BOTHSIDE both = getBothside();
        // BOTH_ADF needs both an enabled duplex side and a duplex type of 3; with DISABLE, or with
        // any other type, the result is ADF.
        if ((both==BOTHSIDE.ENABLE_LONG || both==BOTHSIDE.ENABLE_SHORT)
        		&& getScanDuplexType()==3) {
            return Mfp.MODE.BOTH_ADF;
        } else {
            return Mfp.MODE.ADF;
        }
    }

    /**
     * @return scanner type value
     */
    public byte setScannerType(Mfp.MODE mode) {
        // Both feeder modes give 2, while BOOK and any other mode give 1.
        if (mode == Mfp.MODE.ADF || mode == Mfp.MODE.BOTH_ADF) {
            return 2;
        }
        return 1;
    }

    /**
     * @return scan side value
     */
    public byte setScanSide(Mfp.MODE mode) {
        // Only BOTH_ADF gives 3; BOOK and ADF give 1.
        if (mode == Mfp.MODE.BOTH_ADF) {
            return 3;
        }
        return 1;
    }

    /**
     * @return image mode value
     */
    public byte setImageMode() {
        // RGB gives 8 and GRAY gives 4; if getColormode returns null, the result falls back to the
        // RGB value 8.
        if (getColormode() == COLORMODE.RGB) {
            return 8;
        } else if (getColormode() == COLORMODE.GRAY) {
            return 4;
        } else {
            return 8;
        }
    }

    /**
     * @return bits per pixel
     */
    public byte setBitsPerPixel() {
        // GRAY gives 8, while RGB and a null color give 24, matching the fallback in setImageMode.
        if (getColormode() == COLORMODE.RGB) {
            return 24;
        } else if (getColormode() == COLORMODE.GRAY) {
            return 8;
        } else {
            return 24;
        }
    }

    /**
     * @return base color removal value (byte)
     */
    public byte setBaseColorRemoval() {
        // PHOTO and TEXT both give 0; only a null type reaches the branch that returns 1.
        if (getType() == TYPE.PHOTO) {
            return 0;
        } else if (getType() == TYPE.TEXT) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * @return document type value (byte)
     */
    public byte setDocumentType() {
        // PHOTO gives 2, while TEXT and a null type give 1.
        if (getType() == TYPE.PHOTO) {
            return 2;
        } else if (getType() == TYPE.TEXT) {
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * @return scanning resolution value
     */
    public int setScanningResolution() {
        // getResolution always yields DPI300, so this returns 33068; the other branches follow the
        // RES constants, and DPI9600 shares the final fallback with DPI150.
        if (getResolution() == RES.DPI150) {
            return 32918;
        } else if (getResolution() == RES.DPI300) {
            return 33068;
        } else if (getResolution() == RES.DPI75) {
            return 32843;
        } else if (getResolution() == RES.DPI600) {
            return 33368;
        } else {
            return 32918;
        }
    }

    /**
     * @param mode Mfp.MODE
     * @param pos Mfp.POS
     * @return initial position of the window
     * @throws MpScannerException
     */
    public long setInitialpositionofWindow(Mfp.MODE mode, Mfp.POS pos) throws MpScannerException {
        // Book scans start at 0 on both axes; feeder scans start at 0 on Y and are offset on X.
        if (Mfp.MODE.BOOK == mode) {
            return 0;
        } else {
            if (pos == Mfp.POS.Y) {
                return 0;
            } else {
                // Centers the feeder page in the BOOKALL width at the same resolution. For A4 at
                // 300 dpi the offset is (2552 − 2480) / 2 = 36; for LETTER it is (2552 − 2550) / 2
                // = 1. Integer division drops any half pixel.
                return (getScansize(SIZE.BOOKALL, getResolution(), pos) - getScansize(
                        getADFSize(), getResolution(), pos)) / 2;
            }
        }
    }

    /**
     * @param mode Mfp.MODE
     * @param pos Mfp.POS
     * @return window size
     * @throws MpScannerException
     */
    public long setWindow(Mfp.MODE mode, Mfp.POS pos) throws MpScannerException {
        // BOOK mode reads the book size and any other mode reads the feeder size, both at DPI300;
        // for example, an A4 feeder scan on Y gives 3507.
        return getScansize(Mfp.MODE.BOOK == mode ? getBookSize() : getADFSize(),
                getResolution(), pos);
    }

    /**
     * @return cut resolution
     */
    private RES getResolution() {
        // Every branch yields DPI300, so the result is DPI300 whatever the type, including a null
        // type.
        RES res = RES.DPI300;
        if (getType() == TYPE.PHOTO) {
            res = RES.DPI300;
        } else if (getType() == TYPE.TEXT) {
            res = RES.DPI300;
        }
        return res;
    }

    /**
     * Get scan size in pixels.
     *
     * @param sizeKind paper size kind
     * @param resolutionKind scan resolution
     * @param posKind XorY (position)
     * @return scan size
     * @throws MpScannerException default
     */
    private int getScansize(SIZE sizeKind, RES resolutionKind, Mfp.POS posKind)
            throws MpScannerException {
        // LEGAL at 9600 dpi holds -1 in both axes, and getScansize returns that value as is
        // instead of throwing.
        int invalid = -1;
        // [paper size][resolution: 150, 300, 75, 600, 9600 dpi][X, Y]
        int size[][][] = {
            // BOOK ALL
            {
                {
                    1276, 1754
                }, {
                    2552, 3508
                }, {
                    638, 877
                }, {
                    5104, 7016
                }, {
                    81664, 112256
                }
            },
            // CARD
            {
                {
                    537, 324
                }, {
                    1074, 649
                }, {
                    268, 162
                }, {
                    2149, 1299
                }, {
                    34394, 20787
                }
            },
            // LANDSCAPE_SMALL = L
            {
                {
                    750, 525
                }, {
                    1500, 1051
                }, {
                    375, 262
                }, {
                    3000, 2102
                }, {
                    48000, 33638
                }
            },
            // PORTRAIT_SMALL = L
            {
                {
                    525, 750
                }, {
                    1051, 1500
                }, {
                    262, 375
                }, {
                    2102, 3000
                }, {
                    33638, 48000
                }
            },
            // LANDSCAPE_4X6(6inch x 4inch)
            {
                {
                    900, 600
                }, {
                    1800, 1200
                }, {
                    450, 300
                }, {
                    3600, 2400
                }, {
                    57600, 38400
                }
            },
            // PORTRAIT_4X6(4inch x 6inch)
            {
                {
                    600, 900
                }, {
                    1200, 1800
                }, {
                    300, 450
                }, {
                    2400, 3600
                }, {
                    38400, 57600
                }
            },
            // LANDSCAPE_POSTCARD = Hagaki
            {
                {
                    874, 590
                }, {
                    1748, 1181
                }, {
                    437, 295
                }, {
                    3496, 2362
                }, {
                    55937, 37795
                }
            },
            // PORTRAIT_POSTCARD = Hagaki
            {
                {
                    590, 874
                }, {
                    1181, 1748
                }, {
                    295, 437
                }, {
                    2362, 3496
                }, {
                    37795, 55937
                }
            },
            // LANDSCAPE_2L(7inch x 5inch)
            {
                {
                    1051, 750
                }, {
                    2102, 1500
                }, {
                    525, 375
                }, {
                    4204, 3000
                }, {
                    67276, 48000
                }
            },
            // PORTRAIT_2L(5inch x 7inch)
            {
                {
                    750, 1051
                }, {
                    1500, 2102
                }, {
                    375, 525
                }, {
                    3000, 4204
                }, {
                    48000, 67276
                }
            },
            // A5(5.8inch x 8.3inch)
            {
                {
                    874, 1240
                }, {
                    1748, 2480
                }, {
                    437, 620
                }, {
                    3496, 4960
                }, {
                    55937, 79370
                }
            },
            // B5(7.2inch x 10.1inch)
            {
                {
                    1074, 1517
                }, {
                    2149, 3035
                }, {
                    537, 758
                }, {
                    4299, 6070
                }, {
                    68787, 97134
                }
            },
            // A4(8.3inch x 11.7inch)
            {
                {
                    1240, 1753
                }, {
                    2480, 3507
                }, {
                    620, 876
                }, {
                    4960, 7015
                }, {
                    79370, 112252
                }
            },
            // STATEMENT
            {
                {
                    825, 1275
                }, {
                    1650, 2550
                }, {
                    412, 637
                }, {
                    3300, 5100
                }, {
                    52800, 81600
                }
            },
            // LETTER
            {
                {
                    1275, 1650
                }, {
                    2550, 3300
                }, {
                    637, 825
                }, {
                    5100, 6600
                }, {
                    81600, 105600
                }
            },
            // LEGAL
            {
                {
                    1275, 2100
                }, {
                    2550, 4200
                }, {
                    637, 1050
                }, {
                    5100, 8400
                }, {
                    invalid, invalid
                }
            }
        };
        // i picks the paper row, j the resolution column and b the axis; any value left unmatched,
        // including null or NOT_SUPPORTED, throws MpScannerException("unsupported").
        int i = 0, j = 0;
        // 0 Max size
        if (sizeKind == SIZE.BOOKALL) {
            i = 0;
        } else if (sizeKind == SIZE.CARD) {
            i = 1;
        } else if (sizeKind == SIZE.LAND_L) {
            i = 2;
        } else if (sizeKind == SIZE.PORT_L) {
            i = 3;
        } else if (sizeKind == SIZE.LAND_4x6) {
            i = 4;
        } else if (sizeKind == SIZE.PORT_4x6) {
            i = 5;
        } else if (sizeKind == SIZE.LAND_HAGAKI) {
            i = 6;
        } else if (sizeKind == SIZE.PORT_HAGAKI) {
            i = 7;
        } else if (sizeKind == SIZE.LAND_2L) {
            i = 8;
        } else if (sizeKind == SIZE.PORT_2L) {
            i = 9;
        } else if (sizeKind == SIZE.A5) {
            i = 10;
        } else if (sizeKind == SIZE.B5) {
            i = 11;
        } else if (sizeKind == SIZE.A4) {
            i = 12;
        } else if (sizeKind == SIZE.STATEMENT) {
            i = 13;
        } else if (sizeKind == SIZE.LETTER) {
            i = 14;
        } else if (sizeKind == SIZE.LEGAL) {
            i = 15;
        } else {
            // NOT_SUPPORTED and a null size, such as a book size that was never set, end here.
            throw new MpScannerException("unsupported");
        }
        if (resolutionKind == RES.DPI150) {
            j = 0;
        } else if (resolutionKind == RES.DPI300) {
            j = 1;
        } else if (resolutionKind == RES.DPI75) {
            j = 2;
        } else if (resolutionKind == RES.DPI600) {
            j = 3;
        } else if (resolutionKind == RES.DPI9600) {
            j = 4;
        } else {
            throw new MpScannerException("unsupported");
        }
        int b = 0;
        // X reads the first value of a pair and Y the second, so a landscape row has the larger X.
        if (posKind == Mfp.POS.X) {
            b = 0;
        } else if (posKind == Mfp.POS.Y) {
            b = 1;
        } else {
            throw new MpScannerException("unsupported");
        }
        // Example: A5, DPI300 and Y give i = 10, j = 1 and b = 1, so the result is 2480.
        return size[i][j][b];
    }

    /**
     * @return cut resolution PDF
     */
    public int getResolution4PDF() {
        // Starts at 300, and DPI9600 keeps that value; because getResolution gives DPI300, the
        // method returns 300.
        int resol = 300;
        if (getResolution() == RES.DPI150) {
            resol = 150;
        } else if (getResolution() == RES.DPI300) {
            resol = 300;
        } else if (getResolution() == RES.DPI600) {
            resol = 600;
        } else if (getResolution() == RES.DPI75) {
            resol = 75;
        }
        return resol;
    }

    /**
     * @param mode Mfp.MODE
     * @param pos Mfp.POS
     * @return cut size
     * @throws MpScannerException
     */
    public int getCurrSize4PDF(Mfp.MODE mode, Mfp.POS pos) throws MpScannerException {
        // ADF and BOTH_ADF read the feeder size and any other mode the book size, so for BOOK, ADF
        // and BOTH_ADF this picks the same size as setWindow.
        return getScansize(
                Mfp.MODE.ADF == mode || Mfp.MODE.BOTH_ADF == mode ? getADFSize() : getBookSize(),
                getResolution(), pos);
    }

    public int setDataFormat() {
    	// Returns a fixed value that depends on none of the stored settings.
    	return 33280;
    }

}
