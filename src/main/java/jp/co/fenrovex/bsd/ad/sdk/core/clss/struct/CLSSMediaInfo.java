package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One paper type of the print capability: the duplex and color modes it takes and whether it can
 * be printed with and without border.
 */
public class CLSSMediaInfo {

    private static final String PREF_CLSSMI_PAPERTYPE_ID = "_clssmi_papertype_id";
    private static final String PREF_CLSSMI_BORDERLESS_AVAILABLE = "_clssmi_borderless_available";
    private static final String PREF_CLSSMI_BORDER_AVAILABLE = "_clssmi_border_available";
    private static final String PREF_CLSSMI_DUPLEX_ID = "_clssmi_duplex_id";
    private static final String PREF_CLSSMI_COLORMODE_ID = "_clssmi_colormode_id";

    @SaveDevice(key = PREF_CLSSMI_PAPERTYPE_ID, defInt = 0xFFFF)
    public int papertypeID = 0xFFFF;
    @SaveDevice(key = PREF_CLSSMI_BORDERLESS_AVAILABLE)
    public boolean borderlessprintAvailable;
    @SaveDevice(key = PREF_CLSSMI_BORDER_AVAILABLE)
    public boolean borderprintAvailable;
    /** A first entry of 65535 means duplex is not defined for this type. */
    @SaveDevice(key = PREF_CLSSMI_DUPLEX_ID)
    public int[] duplexID;
    @SaveDevice(key = PREF_CLSSMI_COLORMODE_ID)
    public int[] colormodeID;

    /**
     * Called by the capability parser in this order.
     */
    public void set(int papertypeID, boolean borderlessprintAvailable, boolean borderprintAvailable,
                    int[] duplexID, int[] colormodeID) {
        this.papertypeID = papertypeID;
        this.borderlessprintAvailable = borderlessprintAvailable;
        this.borderprintAvailable = borderprintAvailable;
        this.duplexID = duplexID;
        this.colormodeID = colormodeID;
    }
}
