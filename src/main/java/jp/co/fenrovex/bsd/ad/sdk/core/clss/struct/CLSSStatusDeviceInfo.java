package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Device status: the printer's addresses ("" when it has none) and its EID area. Filled by
 * CLSSStatusResponseDevice.
 */
public class CLSSStatusDeviceInfo {

    public String macAddressWired;
    public String macAddressWireless;
    public String macAddressAPmode;
    public String macAddressWFD;
    public String bluetoothAddress;
    private CLSSEidInfo eidInfo;

    public CLSSStatusDeviceInfo() {
        init();
    }

    protected void init() {
        macAddressWired = "";
        macAddressWireless = "";
        macAddressAPmode = "";
        macAddressWFD = "";
        bluetoothAddress = "";
        eidInfo = new CLSSEidInfo();
    }

    public CLSSEidInfo getEidInfo() {
        return eidInfo;
    }
}
