/*
 * Stores a capability response XML, and on each get call parses the print media map for one id
 * through native code into this same object.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSCapabilityResponsePrintMediaMap extends CLSSPrintMediaMapInfo {

    public String xml;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
    
    public CLSSCapabilityResponsePrintMediaMap(String data) throws CLSS_Exception {
        xml = data;
    }
    
    public CLSSPrintMediaMapInfo get(int id) throws CLSS_Exception {
        int ret = -3;
        try {
            super.init();
            // The id is passed to the native side as its iPrintMode argument.
            ret = WrapperCLSSParseCapabilityResponsePrintMediaMap(xml,id);
            if (ret < 0) {
                Mes.e("");
            }
            // Returns this instance, so every get overwrites the result of earlier calls, and all
            // references returned before see the newest values.
            return this;

        } catch (UnsatisfiedLinkError ule) {
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            // アプリへエラーを通知する
            throw new CLSS_Exception(e.toString(), ret);
        }
    }
    
    public native int WrapperCLSSParseCapabilityResponsePrintMediaMap(String Response, int iPrintMode);

}
