package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * EIS status, filled by CLSSStatusResponseEis. No value of it is read yet.
 */
public class CLSSStatusEisInfo {

    protected void init() {
    }
}
