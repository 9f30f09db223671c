/*
 * Stand-in for libsdk-core's device capability parser (the native library can't be had): a Robolectric
 * shadow of CLSSCapabilityResponseDevice that fills the CLSSCapabilityDeviceInfo fields from the reply
 * (CLSSMakeCommand's XML form, fields by name) and tells which services the reply lists.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;

@Implements(CLSSCapabilityResponseDevice.class)
public class ShadowCLSSCapabilityResponseDevice {
    @RealObject
    private CLSSCapabilityResponseDevice real;

    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDevice(String capabilityResponseDevice) {
        Xml.fill(real, Xml.parse(capabilityResponseDevice));
        return 0;
    }

    /** 2 when the reply lists the service (10 = EIS), 1 when not. */
    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDeviceHasService(String capabilityResponseDevice, int service) {
        return Xml.contains(Xml.ints(Xml.parse(capabilityResponseDevice), "service"), service) ? 2 : 1;
    }
}
