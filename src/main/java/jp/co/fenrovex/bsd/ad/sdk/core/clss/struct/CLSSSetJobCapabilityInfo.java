package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * What SetJobConfiguration accepts, from the print capability; filled by the capability parser.
 */
public class CLSSSetJobCapabilityInfo {

    private static final String PREF_CLSSSJC_JOBCOPIES = "_clsssjc_jobcopies";

    @SaveDevice(key = PREF_CLSSSJC_JOBCOPIES)
    public int[] jobcopies;
}
