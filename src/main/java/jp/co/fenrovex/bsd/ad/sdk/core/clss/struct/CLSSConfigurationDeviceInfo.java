/*
 * Holds six device agreement settings as ints, each 0xFFFF while unset. init and the constructor
 * both go through set, so all six are written in one place in one argument order. CLSSMakeCommand
 * leaves out any field that is 0xFFFF, and CLSSResponseCommon.readInt gives 0xFFFF for an absent
 * element. A setting missing from a reply is therefore also left out when it is sent back.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Device settings: the agreements the user gave on the printer. Read from a GetConfiguration
 * reply (CLSSConfigurationResponseDevice) and sent back in SetConfiguration. 0xFFFF means not
 * set.
 */
public class CLSSConfigurationDeviceInfo {

    private static final String PREF_CLSSCONFDEV_PLI_AGREEMENT = "_clssconfdev_pli_agreement";
    private static final String PREF_CLSSCONFDEV_WEBSERVICE_AGREEMENT = "_clssconfdev_webservice_agreement";
    private static final String PREF_CLSSCONFDEV_QUESTIONNAIRE_STATE = "_clssconfdev_questionnaire_state";
    private static final String PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_SERVICE = "_clssconfdev_purpose_agreement_service";
    private static final String PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_ANALYSIS = "_clssconfdev_purpose_agreement_analysis";
    private static final String PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_VERSION = "_clssconfdev_purpose_agreement_version";

    @SaveDevice(key = PREF_CLSSCONFDEV_PLI_AGREEMENT, defInt = 0xFFFF)
    public int pli_agreement;
    @SaveDevice(key = PREF_CLSSCONFDEV_WEBSERVICE_AGREEMENT, defInt = 0xFFFF)
    public int webservice_agreement;
    @SaveDevice(key = PREF_CLSSCONFDEV_QUESTIONNAIRE_STATE, defInt = 0xFFFF)
    public int questionnaire_state;
    /**
     * The three purpose fields are private: outside code reads them through the getters and writes
     * them only through set, while CLSSMakeCommand still reads them by reflection when the object
     * is sent.
     */
    @SaveDevice(key = PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_SERVICE, defInt = 0xFFFF)
    private int purpose_agreement_service;
    @SaveDevice(key = PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_ANALYSIS, defInt = 0xFFFF)
    private int purpose_agreement_analysis;
    @SaveDevice(key = PREF_CLSSCONFDEV_PURPOSE_AGREEMENT_VERSION, defInt = 0xFFFF)
    private int purpose_agreement_version;

    public CLSSConfigurationDeviceInfo() {
        init();
    }

    public void init() {
        set(0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF);
    }

    /**
     * The argument order must match the order of the elements read in
     * CLSSConfigurationResponseDevice; since all six are ints, swapping two stores one agreement
     * in another's field without any error.
     */
    public void set(int pli_agreement, int webservice_agreement, int questionnaire_state,
                    int purpose_agreement_service, int purpose_agreement_analysis,
                    int purpose_agreement_version) {
        this.pli_agreement = pli_agreement;
        this.webservice_agreement = webservice_agreement;
        this.questionnaire_state = questionnaire_state;
        this.purpose_agreement_service = purpose_agreement_service;
        this.purpose_agreement_analysis = purpose_agreement_analysis;
        this.purpose_agreement_version = purpose_agreement_version;
    }

    public int getPurposeAgreementService() {
        return purpose_agreement_service;
    }

    public int getPurposeAgreementAnalysis() {
        return purpose_agreement_analysis;
    }

    public int getPurposeAgreementVersion() {
        return purpose_agreement_version;
    }
}
