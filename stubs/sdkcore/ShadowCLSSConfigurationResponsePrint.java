/*
 * Stand-in for libsdk-core's print configuration parser (the native library can't be had): a Robolectric
 * shadow of CLSSConfigurationResponsePrint that fills the CLSSPrintSettingsInfo fields from the reply's
 * printSettings element (CLSSMakeCommand's XML form, fields by name).
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;

@Implements(CLSSConfigurationResponsePrint.class)
public class ShadowCLSSConfigurationResponsePrint {
    @RealObject
    private CLSSConfigurationResponsePrint real;

    @Implementation
    protected int WrapperCLSSParseConfigurationResponsePrint(String capabilityResponsePrint, String level, int printMode) {
        Element cmd = Xml.parse(capabilityResponsePrint);
        List<Element> settings = Xml.children(cmd, "printSettings");
        Xml.fill(real, settings.isEmpty() ? cmd : settings.get(0));
        return 0;
    }
}
