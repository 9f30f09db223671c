/*
 * Parses a print configuration response for a given level and print mode through native code,
 * keeping the raw XML in xml. Unlike the other parsers here, it does not reset inherited state
 * before parsing. super.init() runs only when an exception occurs.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSConfigurationResponsePrint extends CLSSPrintSettingsInfo {

    public String xml;
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
    
    /**
     * コンストラクタ
     */
    public CLSSConfigurationResponsePrint() {
        xml = null;
    }

    /**
     * コンストラクタ
     * 
     * @param response_xml
     *            文字列XML
     * @throws CLSS_Exception の例外クラス
     */
    public CLSSConfigurationResponsePrint(String response_xml, String level, int printMode)
        throws CLSS_Exception {
        xml = response_xml;
        try {
            int status = WrapperCLSSParseConfigurationResponsePrint(response_xml, level, printMode);
            // A negative status is logged, not thrown.
            if (status < 0) {
                Mes.e("");
            }
        } catch (UnsatisfiedLinkError ule) {
            // アプリへエラーを通知する
            throw new CLSS_Exception(STR_ERROR);
        } catch (Exception e) {
            super.init();
            // アプリへエラーを通知する
            throw new CLSS_Exception(e.toString());
        }
    }

    private native int WrapperCLSSParseConfigurationResponsePrint(String capabilityResponsePrint,
            String level, int printMode);

}
