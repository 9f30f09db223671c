/*
 * Parses an EIS status response through native code, storing the raw text in xml and the native
 * return code in result for callers to read. Any exception resets inherited state with
 * super.init() before it is rethrown as a CLSS_Exception without a code.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusEisInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSStatusResponseEis extends CLSSStatusEisInfo {

    public int result;
    private static final String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
    public String xml;

    /**
     * コンストラクタ
     * 
     * @throws CLSS_Exception の例外クラス
     */
    public CLSSStatusResponseEis(String status_response) throws CLSS_Exception {
        statusResponseInfo(status_response);
    }

    /**
     * 要求中のステータス情報を記憶する。
     * 
     * @throws CLSS_Exception の例外クラス
     */
    private void statusResponseInfo(String status_response) throws CLSS_Exception {
        xml = status_response;

        try {
            // Resets inherited fields before the native parse runs on this instance.
            super.init();
            result = WrapperCLSSParseStatusResponseEis(status_response);
            if (result < 0) {
                Mes.e("");
            }
        } catch (UnsatisfiedLinkError ule) {
            // A missing native implementation raises UnsatisfiedLinkError, which is mapped here to
            // a CLSS_Exception that carries only a message.
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            super.init();
            // アプリへエラーを通知する
            throw new CLSS_Exception(e.toString());
        }

    }

    public native int WrapperCLSSParseStatusResponseEis(String status_response);

}
