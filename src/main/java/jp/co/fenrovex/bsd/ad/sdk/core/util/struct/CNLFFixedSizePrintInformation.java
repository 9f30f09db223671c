package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Parameter class for printing fixed size paper.
 */
public class CNLFFixedSizePrintInformation {

    /**
     * Paper size.
     */
    public int paperSize;

    /**
     * Margin.
     */
    public CNLFMargin margin = new CNLFMargin();

    /**
     * DPI paramate for printing image on JPEG, PNG.
     */
    public long dpi;

    /**
     * The constructor of this class.
     */
    public CNLFFixedSizePrintInformation() {
        init();
    }

    /**
     * Initialization of member variables.
     */
    public void init() {
        // Resets every field, so a reused instance returns to the same values the constructor
        // gives.
        paperSize = 65535;

        margin.leftMargin   = 65535;
        margin.rightMargin  = 65535;
        margin.topMargin    = 65535;
        margin.bottomMargin = 65535;

        // Needs the L suffix because 4294967295 is beyond int range.
        dpi = 4294967295L;
    }

    /**
     * Set parameter(Paper size, Margin, DPI).
     *
     * @param paperSize_
     * @param margin_
     * @param dpi_
     */
    public void set(int paperSize_, CNLFMargin margin_, long dpi_) {
        paperSize = paperSize_;

        // margin_ must not be null. Its fields are copied, and the caller's object is not kept.
        margin.leftMargin   = margin_.leftMargin;
        margin.rightMargin  = margin_.rightMargin;
        margin.topMargin    = margin_.topMargin;
        margin.bottomMargin = margin_.bottomMargin;

        dpi = dpi_;
    }
}
