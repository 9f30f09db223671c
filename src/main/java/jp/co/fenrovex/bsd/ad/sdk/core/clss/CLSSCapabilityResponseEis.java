/*
 * Holds four boolean flags that record which EIS services a capability response supports, each
 * field tagged with a SaveDevice key. The no-argument constructor leaves every flag false. The
 * string constructor sets each flag from its own native query on the same XML text, using a fixed
 * id for each.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Capability Response のXMLからEisの対応可否を簡単に保持するためのクラス
 */
public class CLSSCapabilityResponseEis {

    /**
     * 設定値保存用キー
     */
    private static final String PREF_CLSSEIS_IKKYU = "_clsseis_ikkyu";
    private static final String PREF_CLSSEIS_IIP = "_clsseis_iip";
    private static final String PREF_CLSSCEIS_REPLENISHMENT = "_clssceis_replenishment";
    private static final String PREF_CLSSCEIS_IKKYU_SKY = "_clssceis_ikkyu_sky";

    /**
     * 一休EIS対応の可否
     */
    @SaveDevice(key = PREF_CLSSEIS_IKKYU)
    public boolean ikkyu = false;
    
    /**
     * iiP EIS対応可否
     */
    @SaveDevice(key = PREF_CLSSEIS_IIP)
    public boolean iip = false;
    
    /**
     * Replenishment対応の可否
     */
    @SaveDevice(key = PREF_CLSSCEIS_REPLENISHMENT)
    public boolean replenishment = false;

    /**
     * IkkyuSky対応の可否
     */
    @SaveDevice(key = PREF_CLSSCEIS_IKKYU_SKY)
    public boolean ikkyuSky = false;

    /**
     * コンストラクタ
     */
    public CLSSCapabilityResponseEis() {
        init();
    }

    /**
     * コンストラクタ
     */
    public CLSSCapabilityResponseEis(String capabilityResponse) {
        // Ids 1 to 4 map in order to ikkyu, iip, replenishment and ikkyuSky. There is no
        // UnsatisfiedLinkError handling here, so a missing native library surfaces as the Error
        // itself instead of a CLSS_Exception.
        ikkyu = WrapperParseCapabilityResponseEisHasService(capabilityResponse, 1);
        iip = WrapperParseCapabilityResponseEisHasService(capabilityResponse, 2);
        replenishment = WrapperParseCapabilityResponseEisHasService(capabilityResponse, 3);
        ikkyuSky = WrapperParseCapabilityResponseEisHasService(capabilityResponse, 4);
    }

    /**
     * 初期化
     */
    private void init() {
        // Only the no-argument constructor calls this.
        ikkyu = false;
        iip = false;
        replenishment = false;
        ikkyuSky = false;
    }
    
    /**
     * EISのサポート情報返却関数
     */
    public native boolean WrapperParseCapabilityResponseEisHasService(
		String capabilityResponse,
		int eis);

}
