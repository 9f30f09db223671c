/*
 * Holds one color mode's type, direction2K and relativeKColorChara values, filled by set and
 * tagged with SaveDevice keys.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One color mode of the print capability.
 */
public class CLSSPrintcolormodeInfo {

    private static final String PREF_CLSSPCM_TYPE = "_clsspcm_type";
    private static final String PREF_CLSSPCM_DIRECTION_2K = "_clsspcm_direction_2k";
    private static final String PREF_CLSSPCM_RELATIVE_K = "_clsspcm_relative_k";

    /**
     * Both int fields start at 0xFFFF and name it as defInt, so an untouched entry and the
     * annotation default agree.
     */
    @SaveDevice(key = PREF_CLSSPCM_TYPE, defInt = 0xFFFF)
    public int type = 0xFFFF;
    @SaveDevice(key = PREF_CLSSPCM_DIRECTION_2K, defInt = 0xFFFF)
    public int direction2K = 0xFFFF;
    @SaveDevice(key = PREF_CLSSPCM_RELATIVE_K)
    public int[] relativeKColorChara;

    public void set(int type, int direction2K, int[] relativeKColorChara) {
        this.type = type;
        this.direction2K = direction2K;
        this.relativeKColorChara = relativeKColorChara;
    }
}
