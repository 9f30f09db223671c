package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

/**
 * プリンタの状態を表すクラス。
 */
public class PrinterStatus {

    /** 不明な状態。 */
    public static final int UNKNOWN = 6;
    /** 待機状態。 */
    public static final int IDLE = 1;
    /** ジョブ実行中。 */
    public static final int PROCESSING = 2;
    /** ジョブ停止要求中。 */
    public static final int CANCELING = 3;
    /** プリンタがジョブを受け付けない状態。 */
    public static final int SUSPENDED = 4;
    /** プリンタがエラー状態。エラーの原因は詳細状態でわかる。 */
    public static final int ERROR = 5;
    /** 状態の取得に失敗した場合に使用する。 */
    public static final int RESPONSE_NG = 65535;

    /**
     * All fields are final and set once by the full constructor. The shorter constructors default
     * error to 0 and the other fields to null.
     */
    private final int mStatus;
    private final int mError;
    private final String mSupportCode;
    private final CLSSInkInfo[] mInkInfos;
    private final CLSSBatteryInfo mBatteryInfo;


    public PrinterStatus(int status) {
        // An error of 0 means no detailed status was given.
        this(status, 0);
    }

    public PrinterStatus(int status, CLSSInkInfo[] inkInfos) {
        // Support code and battery info stay null for this form.
        this(status, 0, null, inkInfos);
    }

    public PrinterStatus(int status, CLSSInkInfo[] inkInfos, CLSSBatteryInfo batteryInfo) {
        this(status, 0, null, inkInfos, batteryInfo);
    }

    public PrinterStatus(int status, int error) {
        this(status, error, null);
    }

    public PrinterStatus(int status, int error, String supportCode) {
        this(status, error, supportCode, null);
    }

    public PrinterStatus(int status, int error, String supportCode, CLSSInkInfo[] inkInfos) {
        this(status, error, supportCode, inkInfos, null);
    }

    public PrinterStatus(int status, int error, String supportCode,
            CLSSInkInfo[] inkInfos, CLSSBatteryInfo batteryInfo) {
        mStatus = status;
        mError = error;
        mSupportCode = supportCode;
        // The array is kept as passed, and getInkInfos returns that same reference.
        mInkInfos = inkInfos;
        mBatteryInfo = batteryInfo;
    }

    /**
     * \if JAPANESE
     * プリンタの大まかな状態を返す。
     *
     * @return {@link #UNKNOWN}、{@link #IDLE}、{@link #PROCESSING}、{@link #CANCELING}、 {@link #SUSPENDED}、{@link #ERROR}、{@link #RESPONSE_NG}のいずれか。
     * \else
     * Returns basic status of the printer.
     *
     * @return Any of the following:
     * {@link #UNKNOWN}
     * {@link #IDLE}
     * {@link #PROCESSING}
     * {@link #CANCELING}
     * {@link #SUSPENDED}
     * {@link #ERROR}
     * {@link #RESPONSE_NG}
     * \endif
     */
    public int getStatus() {
        // The constant values are not ordered by severity, with UNKNOWN being 6. They must match
        // the values that PrinterStatusMonitor.convertStatus produces.
        return mStatus;
    }

    /**
     * \if JAPANESE
     * プリンタの詳細状態を返す。
     *
     * @return 詳細状態。指定されていない場合は0。
     * \else
     * Returns detailed status of the printer.
     *
     * @return Detailed status, or 0 if none was given.
     * \endif
     */
    public int getError() {
        return mError;
    }

    /**
     * \if JAPANESE
     * {@link #SUSPENDED}等を示す支援コードを返す。
     *
     * @return プリンタの{@link #SUSPENDED}等を示す支援コード。
     * \else
     * Returns the support code of the printer.
     *
     * @return Support code which indicates {@link #SUSPENDED}, etc.
     * \endif
     */
    public String getSupportCode() {
        return mSupportCode;
    }

    /**
     * \if JAPANESE
     * プリンタのインクステータスを返す。
     *
     * @return プリンタのインクステータス
     * \else
     * Returns the ink status of the printer.
     *
     * @return Ink status
     * \endif
     */
    public CLSSInkInfo[] getInkInfos() {
        return mInkInfos;
    }

    /**
     * \if JAPANESE
     * プリンタのバッテリー情報を返す。
     *
     * @return プリンタのバッテリー情報
     * \else
     * Returns battery information of the printer
     *
     * @return printer battery information
     * \endif
     */
    public CLSSBatteryInfo getBatteryInfo() {
        return mBatteryInfo;
    }
}
