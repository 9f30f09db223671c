package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * プロトコルの種類を表すクラス。
 */
public class ProtocolType {

    /**
     * BJNP。
     */
    public static final int BJNP = 0;

    /**
     * SNMP。
     */
    public static final int SNMP = 1;

    /**
     * CHMP。
     */
    public static final int CHMP = 2;

    /**
     * Port9100。
     */
    public static final int PORT9100 = 3;

    /**
     * CHMP Resource。
     */
    public static final int CHMP_RESOURCE = 4;

    /** プリンタ検索機能を表す種別 */
    private static final int FUNCTION_SEARCH = 0;
    /** プリンタの状態取得機能を表す種別 */
    private static final int FUNCTION_GET_STATUS = 1;

    /**
     * \if JAPANESE
     * プリンタの検索で使用するプロトコルを返す。
     *
     * @param deviceCategory デバイスの種別
     * @return 使用プロトコル
     * \else
     * Get the protocol used to search the printer.
     *
     * @param deviceCategory Device type
     * @return Protocol
     * \endif
     */
    public static int getProtocolSearching(final String deviceCategory) {
        // Set 1 uses BJNP for searching, and set 2 uses SNMP. Any other set throws.
        switch (getProtocolSet(deviceCategory)) {
        case 1:
            return getProtocolType1(FUNCTION_SEARCH);
        case 2:
            return getProtocolType2(FUNCTION_SEARCH);
        default:
            throw new IllegalArgumentException("unknown protocol");
        }
    }

    /**
     * \if JAPANESE
     * プリンタの状態取得で使用するプロトコルを返す。
     *
     * @param deviceCategory デバイスの種別
     * @return 使用プロトコル
     * \else
     * Get the protocol used to acquire the status of the printer.
     *
     * @param deviceCategory Device type
     * @return Protocol
     * \endif
     */
    public static int getProtocolGettingStatus(final String deviceCategory) {
        // Set 1 uses BJNP for status, and set 2 uses CHMP. These are the two protocols
        // PrinterStatusMonitor accepts.
        switch (getProtocolSet(deviceCategory)) {
        case 1:
            return getProtocolType1(FUNCTION_GET_STATUS);
        case 2:
            return getProtocolType2(FUNCTION_GET_STATUS);
        default:
            throw new IllegalArgumentException("unknown protocol");
        }
    }

    /**
     * Both functions map to BJNP for set 1.
     */
    private static int getProtocolType1(int function) {

        int protocol;

        switch (function) {
        case FUNCTION_SEARCH:
            protocol = BJNP;
            break;
        case FUNCTION_GET_STATUS:
            protocol = BJNP;
            break;
        default:
            throw new IllegalArgumentException("unknown function");
        }

        return protocol;
    }

    /**
     * Searching and status use different protocols for set 2.
     */
    private static int getProtocolType2(int function) {

        int protocol;

        switch (function) {
        case FUNCTION_SEARCH:
            protocol = SNMP;
            break;
        case FUNCTION_GET_STATUS:
            protocol = CHMP;
            break;
        default:
            throw new IllegalArgumentException("unknown function");
        }

        return protocol;
    }

    /**
     * \if JAPANESE
     * プロトコルセットの種別を返す。
     *
     * @param deviceCategory デバイスの種別
     * @return プロトコルセットの種別。取得に失敗した場合は1
     * \else
     * Gets the protocol set type.
     *
     * @param deviceCategory Device type
     * @return Protocol set type, or 1 if it cannot be determined
     * \endif
     */
    public static int getProtocolSet(final String deviceCategory) {

        // A category that cannot be read falls back to set 1. Other values from CLSSUtility are
        // returned as they are, and the callers above throw for anything other than 1 or 2.
        int type;

        try {
            type = CLSSUtility.getProtocol(deviceCategory);
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return 1;
        }

        return type;
    }
}
