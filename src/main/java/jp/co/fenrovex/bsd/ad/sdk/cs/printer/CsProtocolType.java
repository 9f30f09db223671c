package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

/**
 * The type of protocol to identify the printer for Local print and LAN scan.<br>
 */
public class CsProtocolType {
    /** Process: During print. */
    private static final int FUNCTION_PRINT = 2;

    /** Process: During scan. */
    private static final int FUNCTION_SCAN = 3;

    /**
     * Obtains protocol type which is used for printing.
     *
     * @param protocol the value of {jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType}
     * @return protocol type for printing.
     */
    public static int getProtocolPrinting(final String protocol) {
        // Only protocol sets 1 and 2 map to a type. Any other set number throws instead of
        // returning a default.
        switch(ProtocolType.getProtocolSet(protocol)) {
            case 1:
                return getProtocolType1(FUNCTION_PRINT);
            case 2:
                return getProtocolType2(FUNCTION_PRINT);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }
    /**
     * Obtains protocol type which is used for scanning.
     *
     * @param protocol the value of {jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType}
     * @return protocol type for scanning.
     */
    public static int getProtocolScanning(final String protocol) {
        // Same mapping as for printing, but with the scan function, so one protocol can give
        // different print and scan types.
        switch(ProtocolType.getProtocolSet(protocol)) {
            case 1:
                return getProtocolType1(FUNCTION_SCAN);
            case 2:
                return getProtocolType2(FUNCTION_SCAN);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    /**
     * Obtains protocol type of protocol set 1.
     *
     * @param printCapabilityType Processing classification
     * @return protocol type.
     */
    private static int getProtocolType1(final int printCapabilityType) {
        int protocolType;

        // Under set 1, printing and scanning both map to 0. The function check still rejects any
        // other value.
        switch (printCapabilityType) {
            case FUNCTION_PRINT:
                protocolType = 0;
                break;
            case FUNCTION_SCAN:
                protocolType = 0;
                break;
            default:
                throw new IllegalArgumentException("unknown function");
        }

        return protocolType;
    }

    /**
     * Obtains protocol type of protocol set 2.
     *
     * @param printCapabilityType Processing classification
     * @return protocol type.
     */
    private static int getProtocolType2(final int printCapabilityType) {
        int protocolType;

        // Under set 2 the two functions differ. A set-2 protocol gives 3 for printing and 2 for
        // scanning.
        switch (printCapabilityType) {
            case FUNCTION_PRINT:
                protocolType = 3;
                break;
            case FUNCTION_SCAN:
                protocolType = 2;
                break;
            default:
                throw new IllegalArgumentException("unknown function");
        }

        return protocolType;
    }
}
