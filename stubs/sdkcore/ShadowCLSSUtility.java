/*
 * Stand-in for libsdk-core's helpers (the native library can't be had): a Robolectric shadow of CLSSUtility
 * with the natives its callers use, computed from their inputs. The protocol set and PLI come from the CMD
 * list of the device ID; the stand-in's large-format models are those whose model name ends in " LF".
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

@Implements(CLSSUtility.class)
public class ShadowCLSSUtility {
    /** Set 2 (SNMP, CHMP, port 9100) for a device that lists CHMP, else set 1 (BJNP). */
    @Implementation
    protected static int WrapperCLSSGetProtocol(String xml) {
        if (xml == null) {
            throw new IllegalArgumentException("no device ID");
        }
        return Util.parseDeviceId(xml, "CMD", "CHMP") ? 2 : 1;
    }

    @Implementation
    protected static int WrapperCLSSHasPLI(String xml) {
        return Util.parseDeviceId(xml, "CMD", "PLI") ? 1 : 0;
    }

    @Implementation
    protected static boolean WrapperCLSSIsSupportJpegDirect(String xml) {
        return !WrapperCLSSIsImagePrografPrinter(xml);
    }

    @Implementation
    protected static boolean WrapperCLSSIsImagePrografPrinter(String xml) {
        return xml != null && xml.endsWith(" LF");
    }

    /** The tray of the input bin: bins 1 to 3 are trays 1 to 3, anything else the first. */
    @Implementation
    protected static int WrapperCLSSGetTrayType(CLSSPrintSettingsInfo set) {
        return (set.inputbin >= 1 && set.inputbin <= 3) ? set.inputbin : 1;
    }
}
