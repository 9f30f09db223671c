/*
 * Holds the SDK version string as a package-private compile-time constant.
 */
package canon.sdk.rendering;

public class CgapVersion {
    /**
     * SDKバージョンを定数で保持します。
     */
    static final String SDK_VERSION = "4.0.5";
}
