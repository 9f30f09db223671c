/*
 * Parses a device status response through native code, storing the raw XML in xml and the native
 * return code in result. Inherited state is reset with super.init() before parsing. It is reset
 * again when an exception is caught, before that exception is turned into CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSStatusResponseDevice extends CLSSStatusDeviceInfo {

    public int result;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
    public String xml;

    /**
     * コンストラクタ
     * 
     * @throws CLSS_Exception の例外クラス
     */
    public CLSSStatusResponseDevice(String response_xml) throws CLSS_Exception {
        statusResponseInfo(response_xml);
    }

    /**
     * 要求中のステータス情報を記憶する。
     * 
     * @throws CLSS_Exception の例外クラス
     */
    private void statusResponseInfo(String response_xml) throws CLSS_Exception {
        xml = response_xml;

        try {
            super.init();
            result = WrapperCLSSParseStatusResponseDevice(response_xml);
            // Negative results are logged but kept in result, so callers can inspect them.
            if (result < 0) {
                Mes.e("");
            }
        } catch (UnsatisfiedLinkError ule) {
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            super.init();
            // アプリへエラーを通知する
            throw new CLSS_Exception(e.toString());
        }

    }

    public native int WrapperCLSSParseStatusResponseDevice(String response_xml);

}
