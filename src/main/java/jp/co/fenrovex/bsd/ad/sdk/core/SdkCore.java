package jp.co.fenrovex.bsd.ad.sdk.core;

/**
 * Represents the portion of SDK which is executed on JNI.
 * Also defines a function required for initialization processing.
 *
 */
public final class SdkCore {
    private SdkCore() {
    }

    /**
     * SDK initialization processing.
     */
    public static void initializeSdk() {
        // Must run before any native SDK call, or those calls fail to link.
        System.loadLibrary("sdk-core");
    }
}
