package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Structure for print settings.
 */
public class CNLFPrintsettings {

    /**
     * Image pixel width.
     */
    public long imagePixelWidth;

    /**
     * Image pixel height.
     */
    public long imagePixelHeight;

    /**
     * Paper Type. (enum:CnlfPaperSizeType)
     */
    public int  paperSizeType;

    /**
     * Paper size.
     */
    public int  paperSize;

    /**
     * Borderless type. (enum:CnlfBorderlessTypre)
     */
    public int  borderless;

    /**
     * DPI paramate for printing image on JPEG, PNG.
     */
    public long dpi;

    /**
     * Roll paper width.
     */
    public long rollPaperWidth;

    /**
     * Setting whether or not the rotation.
     */
    public int  rotateManual;

    /**
     * Whether or not custom size auto rotate.
     */
    public boolean  autoRotateSet;

    /**
     * Custom size, Paper height(min).
     */
    public long customPaperHeightMin;

    /**
     * Custom size, Paper height(max).
     */
    public long customPaperHeightMax;

    /**
     * Custom size, Paper width(min).
     */
    public long customPaperWidthMin;

    /**
     * Custom size, Paper width(max).
     */
    public long customPaperWidthMax;

    /**
     * Border margin top.
     */
    public long marginBorderTop;

    /**
     * Border margin left.
     */
    public long marginBorderLeft;

    /**
     * Border margin bottom.
     */
    public long marginBorderBottom;

    /**
     * Border margin right.
     */
    public long marginBorderRight;

    /**
     * Borderless margin top.
     */
    public int  marginBorderlessTop;

    /**
     * Borderless margin left.
     */
    public int  marginBorderlessLeft;

    /**
     * Borderless margin bottom.
     */
    public int  marginBorderlessBottom;

    /**
     * Borderless margin right.
     */
    public int  marginBorderlessRight;

    /**
     * The constructor of this class.
     */
    public CNLFPrintsettings() {
        // Every field is assigned in init, so a new instance never shows Java's default zeros.
        init();
    }

    /**
     * Initialization of member variables.
     */
    public void init() {
        // Both arrays must have exactly four entries in top, left, bottom, right order, or set()
        // leaves the margins unchanged.
        long[] marginBorder = new long[] {
                4294967295L,
                4294967295L,
                4294967295L,
                4294967295L
        };

        // Borderless margins are int fields, so Integer.MAX_VALUE is used here. The 4294967295L
        // used for border margins would not fit in an int.
        int[] marginBorderless = new int[] {
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE
        };

        set(4294967295L
                , 4294967295L
                , CNLF_Define.CNLF_PAPERSIZE_TYPE_MAX
                , 65535
                , 65535
                , 4294967295L
                , 4294967295L
                , 65535
                , false
                , 4294967295L
                , 4294967295L
                , 4294967295L
                , 4294967295L
                , marginBorder
                , marginBorderless
        );
    }

    /**
     * Set parameter.
     *
     * @param imagePixelWidth_
     * @param imagePixelHeight_
     * @param paperSizeType_
     * @param paperSize_
     * @param borderless_
     * @param dpi_
     * @param rollPaperWidth_
     * @param rotateManual_
     * @param autoRotateSet_
     * @param customPaperHeightMin_
     * @param customPaperHeightMax_
     * @param customPaperWidthMin_
     * @param customPaperWidthMax_
     * @param marginBorder_
     * @param marginBorderless_
     */
    public void set(long imagePixelWidth_
            , long imagePixelHeight_
            , int paperSizeType_
            , int paperSize_
            , int borderless_
            , long dpi_
            , long rollPaperWidth_
            , int rotateManual_
            , boolean autoRotateSet_
            , long customPaperHeightMin_
            , long customPaperHeightMax_
            , long customPaperWidthMin_
            , long customPaperWidthMax_
            , long[] marginBorder_
            , int[] marginBorderless_
    ) {
        // Arguments are positional and several share a type, so swapping two longs or two ints
        // still compiles. Keep the order in step with the parameter list.
        imagePixelWidth     = imagePixelWidth_;
        imagePixelHeight    = imagePixelHeight_;
        paperSizeType       = paperSizeType_;
        paperSize           = paperSize_;
        borderless          = borderless_;
        dpi                 = dpi_;
        rollPaperWidth      = rollPaperWidth_;
        rotateManual        = rotateManual_;
        autoRotateSet       = autoRotateSet_;
        customPaperHeightMin= customPaperHeightMin_;
        customPaperHeightMax= customPaperHeightMax_;
        customPaperWidthMin = customPaperWidthMin_;
        customPaperWidthMax = customPaperWidthMax_;

        // Margins go through the array setters. A null or wrong-length array keeps the previous
        // margin values rather than failing.
        setMarginBorder(marginBorder_);

        setMarginBorderless(marginBorderless_);
    }

    /**
     * Set Margin(border).
     *
     * @param top_
     * @param left_
     * @param bottom_
     * @param right_
     */
    public void setMarginBorder(long top_, long left_, long bottom_, long right_) {
        // Argument order is top, left, bottom, right, the same layout the array overload reads.
        marginBorderTop     = top_;
        marginBorderLeft    = left_;
        marginBorderBottom  = bottom_;
        marginBorderRight   = right_;
    }

    /**
     * Set Margin(borderless).
     *
     * @param top_
     * @param left_
     * @param bottom_
     * @param right_
     */
    public void setMarginBorderless(int top_, int left_, int bottom_, int right_) {
        marginBorderlessTop     = top_;
        marginBorderlessLeft    = left_;
        marginBorderlessBottom  = bottom_;
        marginBorderlessRight   = right_;
    }

    /**
     * Set Margin(border).
     *
     * @param param_
     */
    public void setMarginBorder(long[] param_) {
        // Null or any length other than 4 is ignored without error, and the four fields keep what
        // they held before.
        if (param_ != null && param_.length == 4) {
            marginBorderTop     = param_[0];
            marginBorderLeft    = param_[1];
            marginBorderBottom  = param_[2];
            marginBorderRight   = param_[3];
        }
    }

    /**
     * Set Margin(borderless).
     *
     * @param param_
     */
    public void setMarginBorderless(int[] param_) {
        // Same rule as the border overload: only a non-null array of exactly four ints is applied.
        if (param_ != null && param_.length == 4) {
            marginBorderlessTop     = param_[0];
            marginBorderlessLeft    = param_[1];
            marginBorderlessBottom  = param_[2];
            marginBorderlessRight   = param_[3];
        }
    }
}
