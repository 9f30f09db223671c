/*
 * Talks to one printer over a network or USB socket to read its status, power it off, clear an
 * error or reset it. Each public call builds a new socket from the interface type and protocol set
 * in the constructor and opens it, retrying for up to two seconds. After a successful open it runs
 * one CLSS request and response exchange, then closes the socket. Status replies are parsed from
 * XML and mapped onto PrinterStatus codes, while the other commands return 0 on success and -1 on
 * any failure. Fields are assigned only in the constructor.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * \if JAPANESE
 * プリンタの印刷に関する状態を監視し、電源Offなどの操作を提供するクラス。
 * \else
 * The class that monitors the status of a printer, such as its progress on a printing job, and provides operation such as powering off.
 * \endif
 */
public class PrinterStatusMonitor {

    /** プリンタとのソケット接続時のタイムアウト [ミリ秒]*/
    private static final int TIMEOUT_SOCKET_OPEN = 2000;

    // プリンタ接続インタフェース（0: ネットワーク、1: USB）
    private int mInterfaceType;
    // 監視対象 IPアドレス
    private String mIpAddress;
    // 通信プロトコル
    private int mProtocol;
    // コンテキスト
    private Context mContext;

    /**
     * \if JAPANESE
     * コンストラクタ。
     * 新しい{@code PrinterStatusMonitor}インスタンスを生成する。
     *
     * @param context USB接続する場合に必要。他の場合はnullでよい。
     * @param interfaceType 監視対象との接続インタフェース。ネットワーク(0)かUSB(1)を指定する。
     * @param ipAddress 監視対象のIPアドレス。null不可。
     * @param protocol 監視に使用する通信プロトコル。{@link ProtocolType#BJNP}か{@link ProtocolType#CHMP}を指定する。
     * \else
     * Constructor.
     * Creates a new instance of {@code PrinterStatusMonitor} class.
     *
     * @param context Required if the printer is connected with USB. Otherwise, null is allowed. <br />
     * @param interfaceType Interface to use to connect with the printer. Select network (0) or USB (1).
     * @param ipAddress IP address of the printer to monitor. Null not allowed.
     * @param protocol Protocol used when monitoring the printer. Select {@link ProtocolType#BJNP} or {@link ProtocolType#CHMP}.
     * \endif
     */
    public PrinterStatusMonitor(Context context, int interfaceType, String ipAddress, int protocol) {
        // The address is required even for USB, because openSocket passes it to open on every
        // interface type.
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }

        // Only 0 (network) and 1 (USB) pass, which makes the default branch in createSocket
        // unreachable.
        if (interfaceType != 0
            && interfaceType != 1) {
            throw new IllegalArgumentException("invalid interface type");
        }

        // The protocol is checked even for USB, although createSocket reads it only on the network
        // path.
        if (protocol != ProtocolType.BJNP
            && protocol != ProtocolType.CHMP) {
            throw new IllegalArgumentException("invalid protocol");
        }

        // A null context is kept as is; it is read only when createSocket builds a UsbSocket for
        // interface type 1.
        mContext = context;
        mInterfaceType = interfaceType;
        mIpAddress = ipAddress;
        mProtocol = protocol;
    }

    /**
     * The status comes from the exchange when the open result is 0, and can still be null if the
     * write, read or parse fails. An open that fails with -1 until the timeout gives SUSPENDED
     * with detail 1. Any other open result gives null. The socket is closed only after a
     * successful open.
     */
    public PrinterStatus getStatus() {

        IjSocket socket = createSocket();
        int openResult = openSocket(socket, mIpAddress);

        switch(openResult) {
        case 0: {
            PrinterStatus printerStatus = getStatus(socket);
            socket.close();
            return printerStatus;
        }
        // -1 here means every attempt in openSocket returned -1 until the two-second timeout ran
        // out.
        case -1:
            // ソケット接続に失敗した場合
            return new PrinterStatus(PrinterStatus.SUSPENDED, 1);
        default:
            return null;
        }
    }

    /**
     * Returns 0 or -1 from the power-off exchange. Any nonzero open result is reported as -1, and
     * no socket is closed in that case.
     */
    public int shutdown() {

        IjSocket socket = createSocket();
        int openResult = openSocket(socket, mIpAddress);

        if (openResult == 0) {
            int shutdownResult = shutdown(socket);
            socket.close();
            return shutdownResult;
        }

        return -1;
    }

    public int resumeError() {
        IjSocket socket = createSocket();
        int openResult = openSocket(socket, mIpAddress);

        if (openResult == 0) {
            int resumeResult = resumeError(socket);
            socket.close();
            return resumeResult;
        }

        return -1;
    }

    /**
     * Returns -1 for any socket other than BjnpSocket, without opening it.
     */
    public int reset() {
        IjSocket socket = createSocket();

        // Only BJNP supports reset. The UDP reset is sent whatever the open result is.
        int openResult;
        if (socket instanceof BjnpSocket) {
            openResult = openSocket(socket, mIpAddress);
        } else {
            return -1;
        }

        // The return value depends only on resetByUdp; the open result only decides whether there
        // is a socket to close.
        boolean isReset = ((BjnpSocket)socket).resetByUdp(mIpAddress);
        if (openResult == 0) {
            socket.close();
        }

        return isReset ? 0 : -1;
    }

    /**
     * On network, BJNP maps to BjnpSocket and CHMP to ChmpSocket. USB always gets a UsbSocket,
     * whatever the protocol. Both default branches throw, but the constructor's checks keep them
     * from being reached.
     */
    private IjSocket createSocket() {
        IjSocket socket = null;
        switch (mInterfaceType) {
        case 0: // ネットワーク
            switch (mProtocol) {
            case ProtocolType.BJNP:
                socket = new BjnpSocket();
                break;
            case ProtocolType.CHMP:
                socket = new ChmpSocket(0);
                break;
            default:
                throw new IllegalStateException();
            }
            break;
        case 1: // USB
            socket = new UsbSocket(mContext);
            break;
        default:
            throw new IllegalStateException();
        }

        return socket;
    }

    /**
     * The do-while makes at least one attempt. Only -1 repeats the call. Any other result,
     * including success 0, ends the loop at once. A returned -1 therefore means the 2000 ms
     * timeout expired.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
        int openResult;

        // -1の間はタイムアウトまで接続を再試行する
        do {
            // プリンタに接続
            openResult = socket.open(ipAddress);
        } while (openResult == -1 && !timeout.isOver());

        return openResult;
    }

    /**
     * Null from the exchange or the parse is passed straight on to the caller instead of being
     * mapped to a status.
     */
    private PrinterStatus getStatus(IjSocket socket) {
        CLSSStatusResponsePrint statusResponsePrint = getStatusResponsePrint(socket);

        if (statusResponsePrint == null) {
            return null;
        }

        return convertStatus(statusResponsePrint);
    }


    // statusの取得
    private CLSSStatusResponsePrint getStatusResponsePrint(IjSocket socket) {

        // USB接続の場合、getStatusを発行しない
        if (mInterfaceType != 1) {
            // Network only: builds a GetStatus request with service type 0 and a job ID padded to
            // eight digits, so 2 becomes "00000002". Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale is.
            CLSSMakeCommand command = new CLSSMakeCommand();
            String clss;
            try {
                CLSSGetStatusParam param = new CLSSGetStatusParam();
                param.setServiceType(0);
                param.setJobID(String.format(Locale.ENGLISH, "%1$08d", 2));
                clss = command.getGetStatus(param);
            } catch (CLSS_Exception e) {
                return null;
            }

            byte[] sendBytes = clss.getBytes(CoreSpec.DEFAULT_CHARSET);
            // A short write counts as failure and is not retried, so a partial request is never
            // followed by a read.
            int writtenLength = socket.write(sendBytes, 0, sendBytes.length);
            if (writtenLength != sendBytes.length) {
                return null;
            }
        }

        // On USB no request is written, so this reads whatever the printer sends next.
        byte[] readBytes = socket.read();

        if (readBytes == null) {
            Mes.e("");
            return null;
        }
        String getStatusResponseXml = new String(readBytes, 0, readBytes.length, CoreSpec.DEFAULT_CHARSET);

        Mes.v("getStatusResponseXml = " + getStatusResponseXml);
        CLSSStatusResponsePrint statusResponsePrint;
        try {
            // Unparseable XML gives null rather than an exception.
            statusResponsePrint = new CLSSStatusResponsePrint(getStatusResponseXml, 1);
        } catch (CLSS_Exception e) {
            return null;
        }
        return statusResponsePrint;
    }


    // 取得したステータス情報からPrinterStatusに変換
    private PrinterStatus convertStatus(CLSSStatusResponsePrint statusResponsePrint) {
        int status = statusResponsePrint.status;
        int detail = statusResponsePrint.statusDetail;
        String supportCode = statusResponsePrint.support_codeID;

        Mes.d("status = " + status + ", detail = " + detail);

        // インク情報の表示
        CLSSInkInfo[] inkInfos = statusResponsePrint.CLSSInkInfoFactry();
        // The ink entries are only logged here. The array itself is passed on unchanged.
        int size = 0;
        if (inkInfos == null) {
            Mes.d("inkInfos = null");
        } else {
            Mes.d("size = " + inkInfos.length);
            do {
                // The length check comes first, so the index never goes past the array. Logging
                // also stops at the first entry whose model is empty. For example, with four
                // entries where the third has an empty model, only two are logged.
                if ((size == inkInfos.length) || ("".equals(inkInfos[size].model))) {
                    break;
                }
                Mes.d("model = " + inkInfos[size].model + ",color = " + inkInfos[size].color
                    + "\ninkstatus = " + inkInfos[size].inkstatus + ",level = "
                    + inkInfos[size].level + ",order = " + inkInfos[size].order);
                size++;
            } while (true);
        }

        // バッテリ情報の表示
        CLSSBatteryInfo batteryInfo = statusResponsePrint.CLSSBatteryInfoFactory();
        // Battery data is only logged; a null batteryInfo or status array is passed on as is.
        if (batteryInfo == null) {
            Mes.d("batteryInfo = null");
        } else {
            Mes.d("level = " + batteryInfo.level);
            if (batteryInfo.status == null) {
                Mes.d("batteryInfo.status = null");
            } else {
                for (int index = 0; index < batteryInfo.status.length; index++) {
                    Mes.d("status = " + batteryInfo.status[index]);
                }
            }
        }

        // Only the status 3/4 and 5 branches attach the support code and an error detail. The rest
        // use the shorter constructors, giving error 0 and a null support code. For example,
        // status 4 with detail 2 yields ERROR with error 3 and the printer's support code.
        switch (status) {
        case 1: {
            return new PrinterStatus(PrinterStatus.IDLE, inkInfos, batteryInfo);
        }
        case 2: {
            return new PrinterStatus(PrinterStatus.PROCESSING, inkInfos, batteryInfo);
        }
        case 3:
        case 4: {

            switch (detail) {
            case 1:
                return new PrinterStatus(PrinterStatus.SUSPENDED, 7, supportCode, inkInfos, batteryInfo);
            case 2:
                return new PrinterStatus(PrinterStatus.ERROR, 3, supportCode, inkInfos, batteryInfo);
            case 3:
                return new PrinterStatus(PrinterStatus.SUSPENDED, 4, supportCode, inkInfos, batteryInfo);
            case 4:
                return new PrinterStatus(PrinterStatus.SUSPENDED, 2, supportCode, inkInfos, batteryInfo);
            case 6:
                return new PrinterStatus(PrinterStatus.SUSPENDED, 1, supportCode, inkInfos, batteryInfo);
            case 7:
                return new PrinterStatus(PrinterStatus.ERROR, 5, supportCode, inkInfos, batteryInfo);
            // Under status 3 or 4, detail 65535 is reported as PROCESSING and loses the support
            // code.
            case 65535:
                return new PrinterStatus(PrinterStatus.PROCESSING, inkInfos, batteryInfo);
            // Details not listed, such as 5, are mapped the same way as detail 1.
            default:
                return new PrinterStatus(PrinterStatus.SUSPENDED, 7, supportCode, inkInfos, batteryInfo);
            }
        }

        case 5: {
            return new PrinterStatus(PrinterStatus.SUSPENDED, 1, supportCode, inkInfos, batteryInfo);
        }

        case 6: {
            return new PrinterStatus(PrinterStatus.CANCELING, inkInfos, batteryInfo);
        }

        case PrinterStatus.RESPONSE_NG: {
            return new PrinterStatus(PrinterStatus.RESPONSE_NG, inkInfos, batteryInfo);
        }
        default:
            return new PrinterStatus(PrinterStatus.UNKNOWN, inkInfos, batteryInfo);
        }

    }

    /**
     * Returns 0 only when the reply parses and its response field is 1. Every earlier failure
     * returns -1 without retry. The socket is left open for the caller to close.
     */
    private int shutdown(IjSocket socket) {
        CLSSMakeCommand command = new CLSSMakeCommand();
        String clss;
        try {
            clss = command.getPowerOff();
        } catch (CLSS_Exception e) {
            return -1;
        }

        byte[] sendBytes = clss.getBytes(CoreSpec.DEFAULT_CHARSET);
        int writtenLength = socket.write(sendBytes, 0, sendBytes.length);
        if (writtenLength != sendBytes.length) {
            return -1;
        }

        // powerOffの応答の取得
        byte[] powerOffResponseBytes = socket.read();
        if (powerOffResponseBytes == null) {
            Mes.e("");
            return -1;
        }
        String powerOffResponseXml = new String(powerOffResponseBytes, 0, powerOffResponseBytes.length, CoreSpec.DEFAULT_CHARSET);
        Mes.v("powerOffResponseXml = " + powerOffResponseXml);

        // 返答内容の詳細チェック
        CLSSResponseCommon responseCommon;
        try {
            responseCommon = new CLSSResponseCommon(powerOffResponseXml);
        } catch (CLSS_Exception e) {
            return -1;
        }
        if (responseCommon.response != 1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Follows the same write, read and parse steps as shutdown, with the resume-error command; 0
     * means the reply's response field was 1.
     */
    private int resumeError(IjSocket socket) {
        CLSSMakeCommand command = new CLSSMakeCommand();
        String clss;
        try {
            clss = command.getResumeError();
        } catch (CLSS_Exception e) {
            return -1;
        }
        byte[] sendBytes = clss.getBytes(CoreSpec.DEFAULT_CHARSET);
        int writtenLength = socket.write(sendBytes, 0, sendBytes.length);
        if (writtenLength != sendBytes.length) {
            return -1;
        }

        // resumeErrorの応答の取得
        byte[] resumeErrorResponseBytes = socket.read();
        if (resumeErrorResponseBytes == null) {
            Mes.e("");
            return -1;
        }
        String resumeErrorResponseXml = new String(resumeErrorResponseBytes, 0, resumeErrorResponseBytes.length, CoreSpec.DEFAULT_CHARSET);
        Mes.v("resumeErrorResponseXml = " + resumeErrorResponseXml);

        // 返答内容の詳細チェック
        CLSSResponseCommon responseCommon;
        try {
            responseCommon = new CLSSResponseCommon(resumeErrorResponseXml);
        } catch (CLSS_Exception e) {
            return -1;
        }
        if (responseCommon.response != 1) {
            return -1;
        } else {
            return 0;
        }
    }
}
