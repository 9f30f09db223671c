package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Image processing values the print capability offers for photos; filled by the capability
 * parser.
 */
public class CLSSImageProcess {

    private static final String PREF_CLSSIP_IMAGECORRECTION = "_clssip_imagecorrection";
    private static final String PREF_CLSSIP_SHARPNESS = "_clssip_sharpness";

    @SaveDevice(key = PREF_CLSSIP_IMAGECORRECTION)
    public int[] imagecorrection;
    @SaveDevice(key = PREF_CLSSIP_SHARPNESS)
    public int[] sharpness;
}
