/*
 * Holds one paper size's capability values for bordered, borderless and duplex printing, each
 * field tagged with a SaveDevice key. The capability parser fills every field in one set call.
 * Most fields are public and read directly, while the list of input bins is private and read
 * through getAvailableinputbin, which hands back the stored array itself.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One paper size of the print capability: printable width and length for bordered, borderless
 * and duplex printing (CLSS resolution units, 0 when not available) and their margins as {top,
 * left, bottom, right}.
 */
public class CLSSPaperSizeInfo {

    /**
     * The _clsspsi_ prefix keeps these keys apart from the other capability structs, for example
     * _clsspsi_margin_border here versus _clssib_margin_border for a bin.
     */
    private static final String PREF_CLSSPSI_PAPERSIZE_ID = "_clsspsi_papersize_id";
    private static final String PREF_CLSSPSI_BORDER_WIDTH = "_clsspsi_border_width";
    private static final String PREF_CLSSPSI_BORDER_LENGTH = "_clsspsi_border_length";
    private static final String PREF_CLSSPSI_BORDERLESS_WIDTH = "_clsspsi_borderless_width";
    private static final String PREF_CLSSPSI_BORDERLESS_LENGTH = "_clsspsi_borderless_length";
    private static final String PREF_CLSSPSI_DUPLEX_WIDTH = "_clsspsi_duplex_width";
    private static final String PREF_CLSSPSI_DUPLEX_LENGTH = "_clsspsi_duplex_length";
    private static final String PREF_CLSSPSI_MARGIN_BORDER = "_clsspsi_margin_border";
    private static final String PREF_CLSSPSI_MARGIN_BORDERLESS = "_clsspsi_margin_borderless";
    private static final String PREF_CLSSPSI_MARGIN_DUPLEX = "_clsspsi_margin_duplex";
    private static final String PREF_CLSSPSI_AVAILABLE_INPUTBIN = "_clsspsi_available_inputbin";

    @SaveDevice(key = PREF_CLSSPSI_PAPERSIZE_ID, defInt = 0xFFFF)
    public int papersizeID = 0xFFFF;
    /**
     * defInt 0 matches the implicit int default, and 0 is also what a size not printable in that
     * mode carries, so an unset dimension and an unavailable one read the same.
     */
    @SaveDevice(key = PREF_CLSSPSI_BORDER_WIDTH, defInt = 0)
    public int borderprintWidth;
    @SaveDevice(key = PREF_CLSSPSI_BORDER_LENGTH, defInt = 0)
    public int borderprintLength;
    @SaveDevice(key = PREF_CLSSPSI_BORDERLESS_WIDTH, defInt = 0)
    public int borderlessprintWidth;
    @SaveDevice(key = PREF_CLSSPSI_BORDERLESS_LENGTH, defInt = 0)
    public int borderlessprintLength;
    @SaveDevice(key = PREF_CLSSPSI_DUPLEX_WIDTH, defInt = 0)
    public int duplexprintWidth;
    @SaveDevice(key = PREF_CLSSPSI_DUPLEX_LENGTH, defInt = 0)
    public int duplexprintLength;
    /**
     * The three margin arrays have no default; they stay null until set supplies them.
     */
    @SaveDevice(key = PREF_CLSSPSI_MARGIN_BORDER)
    public int[] marginBorder;
    @SaveDevice(key = PREF_CLSSPSI_MARGIN_BORDERLESS)
    public int[] marginBorderless;
    @SaveDevice(key = PREF_CLSSPSI_MARGIN_DUPLEX)
    public int[] marginDuplex;
    /** Input bin IDs that take this size. */
    @SaveDevice(key = PREF_CLSSPSI_AVAILABLE_INPUTBIN)
    private int[] availableinputbin;

    /**
     * Called by the capability parser in this order.
     */
    public void set(int papersizeID, int borderprintWidth, int borderprintLength,
                    int borderlessprintWidth, int borderlessprintLength,
                    int duplexprintWidth, int duplexprintLength,
                    int[] marginBorder, int[] marginBorderless, int[] marginDuplex,
                    int[] availableinputbin) {
        // Values are assigned with no check, so widths, lengths and margins keep the parser's
        // units, and the four arrays are kept by reference.
        this.papersizeID = papersizeID;
        this.borderprintWidth = borderprintWidth;
        this.borderprintLength = borderprintLength;
        this.borderlessprintWidth = borderlessprintWidth;
        this.borderlessprintLength = borderlessprintLength;
        this.duplexprintWidth = duplexprintWidth;
        this.duplexprintLength = duplexprintLength;
        this.marginBorder = marginBorder;
        this.marginBorderless = marginBorderless;
        this.marginDuplex = marginDuplex;
        this.availableinputbin = availableinputbin;
    }

    /**
     * Returns the stored array, not a copy; null until set runs.
     */
    public int[] getAvailableinputbin() {
        return availableinputbin;
    }
}
