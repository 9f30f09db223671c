/*
 * Maps a protocol name to the numeric value that the printing or scanning path uses.
 * ProtocolType.getProtocolSet classifies the name as set 1 or set 2, and a private switch for that
 * set then picks the value for the requested function. Set 1 gives 0 for both functions; set 2
 * gives 3 for printing and 2 for scanning.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

/**
 * Return the suitable value for the input protocol
 *
 */
public class LfProtocolType {
    /**
     * Private selectors passed only to getProtocolType1 and getProtocolType2; they are not the
     * values those methods return.
     */
    private static final int FUNCTION_PRINT = 2;

    private static final int FUNCTION_SCAN = 3;

    public static int getProtocolPrinting(String protocol) {
        int protocolNameFlagPrinting = ProtocolType.getProtocolSet(protocol);
        int protocolNameValuePrinting;

        switch (protocolNameFlagPrinting) {
        case 1:
            protocolNameValuePrinting = getProtocolType1(FUNCTION_PRINT);
            break;
        case 2:
            protocolNameValuePrinting = getProtocolType2(FUNCTION_PRINT);
            break;
        // A set other than 1 or 2 throws IllegalArgumentException instead of returning a fallback,
        // so callers must handle it.
        default:
            throw new IllegalArgumentException("unknown protocol");
        }

        return protocolNameValuePrinting;
    }

    public static int getProtocolScanning(String protocol) {
        int protocolNameFlagScanning = ProtocolType.getProtocolSet(protocol);
        int protocolNameValueScanning;

        switch (protocolNameFlagScanning) {
        case 1:
            protocolNameValueScanning = getProtocolType1(FUNCTION_SCAN);
            break;
        case 2:
            protocolNameValueScanning = getProtocolType2(FUNCTION_SCAN);
            break;
        default:
            throw new IllegalArgumentException("unknown protocol");
        }

        return protocolNameValueScanning;
    }

    /**
     * Protocol value for protocol set 1.
     *
     * @param typename function type
     * @return protocol value
     */
    private static int getProtocolType1(int typename) {
        int protocolName1;

        switch (typename) {
        case FUNCTION_PRINT:
            protocolName1 = 0;
            break;
        case FUNCTION_SCAN:
            protocolName1 = 0;
            break;
        // The public methods pass only FUNCTION_PRINT or FUNCTION_SCAN, so they never reach this
        // branch.
        default:
            throw new IllegalArgumentException("unknown function");
        }
        return protocolName1;
    }

    /**
     * Protocol value for protocol set 2.
     *
     * @param typename function type
     * @return protocol value
     */
    private static int getProtocolType2(int typename) {
        int protocolName2;

        switch (typename) {
        case FUNCTION_PRINT:
            protocolName2 = 3;
            break;
        case FUNCTION_SCAN:
            protocolName2 = 2;
            break;
        default:
            throw new IllegalArgumentException("unknown function");
        }
        return protocolName2;
    }
}
