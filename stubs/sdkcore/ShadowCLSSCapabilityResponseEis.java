/*
 * Stand-in for libsdk-core's EIS capability parser (the native library can't be had): a Robolectric shadow
 * of CLSSCapabilityResponseEis; a service is offered when the reply (CLSSMakeCommand's XML form) lists it.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseEis;

@Implements(CLSSCapabilityResponseEis.class)
public class ShadowCLSSCapabilityResponseEis {
    @Implementation
    protected boolean WrapperParseCapabilityResponseEisHasService(String capabilityResponse, int eis) {
        return Xml.contains(Xml.ints(Xml.parse(capabilityResponse), "eisService"), eis);
    }
}
