package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Battery of a print status: its level and status codes.
 */
public class CLSSBatteryInfo {

    public int level;
    public int[] status;
}
