package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One borderless extension entry of the print capability; filled by the capability parser.
 */
public class CLSSBorderInfo {

    private static final String PREF_CLSSBI_EXTENSION = "_clssbi_extension";

    @SaveDevice(key = PREF_CLSSBI_EXTENSION, defInt = 0xFFFF)
    public int extension = 0xFFFF;
}
