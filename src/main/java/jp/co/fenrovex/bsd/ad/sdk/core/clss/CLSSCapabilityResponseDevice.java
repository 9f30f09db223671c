/*
 * Parses a device capability response through native code and keeps the raw XML in xml, so
 * hasService can later ask the native side whether a given service id is supported. The parsing
 * constructor resets inherited state with super.init() and then runs the parser. It turns a
 * missing native library or any other exception into CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCapabilityDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSCapabilityResponseDevice extends CLSSCapabilityDeviceInfo {

    public String xml = null;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * コンストラクタ
     */
    public CLSSCapabilityResponseDevice() {
        super.init();
    }

    /**
     * コンストラクタ
     */
    public CLSSCapabilityResponseDevice(String data) throws CLSS_Exception {
        xml = data;
        // Starts at -3, so an exception raised before the native call returns is reported with
        // code -3.
        int ret = -3;
        try {
            super.init();
            ret = WrapperCLSSParseCapabilityResponseDevice(data);
            // A negative parse result is only logged, and construction still succeeds.
            if (ret < 0) {
                Mes.e("");
            }

        } catch (UnsatisfiedLinkError ule) {
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            super.init();
            // アプリへエラーを通知する
            throw new CLSS_Exception(e.toString(), ret);
        }
    }

    public int hasService(int service) throws CLSS_Exception {

        int ret = -1;

        try {
            // Queries the stored xml, which is still null after the no-argument constructor.
            ret = WrapperCLSSParseCapabilityResponseDeviceHasService(xml, service);
        } catch (UnsatisfiedLinkError ule) {
            // アプリへエラーを通知する
            throw new CLSS_Exception(str_error);
        }
        return ret;
    }

    public native int WrapperCLSSParseCapabilityResponseDevice(
            String capabilityResponseDevice);

    public native int WrapperCLSSParseCapabilityResponseDeviceHasService(
            String capabilityResponseDevice, int service);

}
