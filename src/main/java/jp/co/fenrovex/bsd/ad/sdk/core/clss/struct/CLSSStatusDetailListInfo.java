package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One status detail of a print status.
 */
public class CLSSStatusDetailListInfo {

    public String itemId;
    public int severity;
    public String summary;
    public String errorCode;
}
