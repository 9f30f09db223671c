/*
 * Stand-in for loading libsdk-core (the printer SDK's native library, which can't be had): registering this
 * shadow makes Robolectric instrument SdkCore, so initializeSdk's System.loadLibrary("sdk-core") is a no-op;
 * the natives themselves are the other shadows in this package.
 */
package sdkcore;

import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.SdkCore;

@Implements(SdkCore.class)
public class ShadowSdkCore {
}
