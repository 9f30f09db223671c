package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSConfigurationDeviceInfo;

/**
 * The device settings of a GetConfiguration reply for the device (serviceType 1). They are
 * elements named as the fields of CLSSConfigurationDeviceInfo, e.g.
 * {@code <pli_agreement>1</pli_agreement>}; an absent one reads as 0xFFFF.
 */
public class CLSSConfigurationResponseDevice extends CLSSConfigurationDeviceInfo {

    /**
     * Needed to rebuild a saved instance.
     */
    public CLSSConfigurationResponseDevice() {
        super();
    }

    public CLSSConfigurationResponseDevice(String xml) throws CLSS_Exception {
        Element cmd = CLSSResponseCommon.parse(xml);
        set(CLSSResponseCommon.readInt(cmd, "pli_agreement"),
                CLSSResponseCommon.readInt(cmd, "webservice_agreement"),
                CLSSResponseCommon.readInt(cmd, "questionnaire_state"),
                CLSSResponseCommon.readInt(cmd, "purpose_agreement_service"),
                CLSSResponseCommon.readInt(cmd, "purpose_agreement_analysis"),
                CLSSResponseCommon.readInt(cmd, "purpose_agreement_version"));
    }
}
