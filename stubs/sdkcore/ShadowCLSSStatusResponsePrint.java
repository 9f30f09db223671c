/*
 * Stand-in for libsdk-core's status parser (the native library can't be had): a Robolectric shadow of
 * CLSSStatusResponsePrint that fills the CLSSStatusPrintInfo fields (status, statusDetail, jobID, ...) from a
 * status reply in CLSSMakeCommand's XML form.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;

@Implements(CLSSStatusResponsePrint.class)
public class ShadowCLSSStatusResponsePrint {
    @RealObject
    private CLSSStatusResponsePrint real;

    @Implementation
    protected int WrapperCLSSParseStatusResponsePrint(String respXML, String redirect_url, int method) {
        Xml.fill(real, Xml.parse(respXML));
        return 0;
    }
}
