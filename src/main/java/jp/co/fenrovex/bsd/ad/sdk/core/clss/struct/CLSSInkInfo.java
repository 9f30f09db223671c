package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One ink of a print status. An entry whose model is "" ends the list.
 */
public class CLSSInkInfo {

    public String model;
    public int color;
    public int inkstatus;
    public int level;
    public int order;
}
