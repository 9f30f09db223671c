package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The status details of a print status, listNum entries.
 */
public class CLSSStatusDetailList {

    public int listNum;
    public CLSSStatusDetailListInfo[] statusDatailListInfo;
}
