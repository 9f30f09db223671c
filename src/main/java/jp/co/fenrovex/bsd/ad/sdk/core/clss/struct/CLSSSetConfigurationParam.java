/*
 * Groups a service type, a job ID and two nested settings objects, one for print settings and one
 * for device settings, into one configuration parameter. The constructor and init reset the nested
 * objects in place, then set serviceType to 0xFFFF and jobID to null. set and the setters store
 * references rather than copies, so changes made through the caller's objects also show here.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Definition of CLSSSetConfigurationParam structure.<br>
 * Setting parameter information at the time of printing.
 */
public class CLSSSetConfigurationParam {
    public int serviceType;
    String jobID;
    public CLSSPrintSettingsInfo printSettings = new CLSSPrintSettingsInfo();

    public CLSSConfigurationDeviceInfo deviceSettings = new CLSSConfigurationDeviceInfo();

    /** コンストラクタ */
    public CLSSSetConfigurationParam() {
        // These nested init calls run again inside init() below, so each nested object is reset
        // twice during construction.
        printSettings.init();
        deviceSettings.init();
        init();
    }

    public void init()
    {
        // Resets whichever objects are currently held. After set or a setter, these may be objects
        // the caller still uses.
        printSettings.init();
        deviceSettings.init();
        setServiceType(0xFFFF);
        setJobID(null);
    }

    /**
     * Replaces the three values but leaves jobID as it was; jobID changes only through setJobID or
     * init.
     */
    public void set(int serviceType, CLSSPrintSettingsInfo printSettings, CLSSConfigurationDeviceInfo deviceSettings) {
        this.serviceType = serviceType;
        this.printSettings = printSettings;
        this.deviceSettings = deviceSettings;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setDeviceSettings(CLSSConfigurationDeviceInfo inputDeviceSettings) {
        this.deviceSettings = inputDeviceSettings;
    }

    public void setPrintSettings(CLSSPrintSettingsInfo inputPrintSettings) {
        this.printSettings = inputPrintSettings;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public CLSSConfigurationDeviceInfo getDeviceSettings() {
        return deviceSettings;
    }

    public CLSSPrintSettingsInfo getPrintSettings() {
        return printSettings;
    }
}
