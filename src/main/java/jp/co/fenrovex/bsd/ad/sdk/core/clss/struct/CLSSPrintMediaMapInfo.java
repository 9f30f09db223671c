package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Media map of the print capability, filled by CLSSCapabilityResponsePrintMediaMap. No value of it
 * is read yet.
 */
public class CLSSPrintMediaMapInfo {

    protected void init() {
    }
}
