package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The EID area of a device status: what CLSSUtility needs to build the EID base URL.
 */
public class CLSSEidInfo {

    public String url_id;
    public String url;
    public String redirect_url;
}
