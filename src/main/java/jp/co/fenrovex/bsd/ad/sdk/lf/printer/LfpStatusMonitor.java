/*
 * Queries a printer's status, or asks it to power off, by sending a CLSS command over a socket and
 * parsing the XML reply. Each public call builds a new socket for the chosen protocol and retries
 * opening it for up to 2000 ms. After a successful open it writes one command, reads one reply and
 * parses it, then closes the socket. A successfully parsed status reply is kept in a field, so
 * callers can read its raw contents after getStatus and convertStatus can map it to a
 * PrinterStatus.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

public class LfpStatusMonitor {

    private String mIpAddress;
    private int mProtocol;
    /**
     * The constructors always overwrite this field. A negative value sends the status request with
     * a null job ID; otherwise the value is zero-padded to eight digits, so 2 becomes "00000002".
     */
    private int mJobId = 2;
    /**
     * Only a successful parse in getStatus sets this field. It stays null until then, and a later
     * failed parse leaves the previous response in place.
     */
    private CLSSStatusResponsePrint mIvecResponse = null;

    
    
    /**
     * The retry budget for openSocket, in milliseconds, passed to Timeout.
     */
    private static final int TIMEOUT_SOCKET_OPEN = 2000;

    public LfpStatusMonitor(String ipAddress, int protocol) {
        // Delegates with a jobCheck of 2, the same value as the field's default.
        this(ipAddress, protocol, 2);
    }

    public LfpStatusMonitor(String ipAddress, int protocol, int jobCheck) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }
        // Only protocols 0 (BJNP) and 2 (CHMP) are supported
        if ((protocol != 0)
                && (protocol != 2))
        {
            throw new IllegalArgumentException("invalid protocol");
        }
        mIpAddress = ipAddress;
        mProtocol = protocol;
        mJobId = jobCheck;
    }

    public PrinterStatus getStatus() {
        PrinterStatus retStatus = null;
        IjSocket socket = createSocket();
        
        // openSocket retries only on -1, so getting -1 here means the time budget ran out. That
        // case gives PrinterStatus(4, 1), while any other nonzero code returns null.
        int openResult = openSocket(socket, mIpAddress);
        if (openResult == -1) {
            retStatus = new PrinterStatus(4, 1);
        } else if (openResult != 0) {
            // other open failures yield no status
        } else {
            retStatus = getStatus(socket);
            // The socket is closed only in the branch where open returned 0.
            socket.close();
        }

        return retStatus;
    }
    
    public CLSSStatusResponsePrint getStatusPrintResponse() {
        // Returns the response from the last successful parse in getStatus, or null if none has
        // succeeded.
        return mIvecResponse;
    }

    public int shutdown() {
        int retStatus = -1;
        IjSocket socket = createSocket();
        
        int openResult = openSocket(socket, mIpAddress);
        // Any nonzero open result, including a timeout on -1, gives -1.
        if (openResult != 0) {
            retStatus = -1;
        } else {
            retStatus = shutdown(socket);
            socket.close();
        }

        return retStatus;
    }
    

    private IjSocket createSocket() {
        IjSocket retSocket = null;

        switch (mProtocol) {
            case 0:
                retSocket = new BjnpSocket();
                break;

            case 2:
                retSocket = new ChmpSocket(0);
                break;

            default:
                // The constructors reject every protocol except 0 and 2, so this branch is not
                // reached through them.
                throw new IllegalStateException();
        }

        return retSocket;
    }

    /**
     * Retries opening the socket until it succeeds or the timeout is over.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        final Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
        int openResult;
        // The body always runs at least once, even if the timeout is already over. Any result
        // other than -1 stops the loop at once.
        do {
            openResult = socket.open(ipAddress);
        } while ((openResult == -1) && !timeout.isOver());

        return openResult;
    }

    /**
     * Builds the status request, writes it and reads one reply. It returns null if building the
     * command throws, the write is short, the read gives null or parsing fails.
     */
    private PrinterStatus getStatus(IjSocket socket) {
        PrinterStatus retStatus = null;
        CLSSMakeCommand mkCmd = new CLSSMakeCommand();
        String strCommand = null;
        CLSS_Exception clssEx = null;
        try {
            CLSSGetStatusParam getStatusParam = new CLSSGetStatusParam();
            getStatusParam.setServiceType(0);
            String jobId =
                (mJobId < 0) ? null : String.format(Locale.ENGLISH, "%1$08d", mJobId);
            getStatusParam.setJobID(jobId);
            strCommand = mkCmd.getGetStatus(getStatusParam);
        } catch (CLSS_Exception e) {
            clssEx = e;
        }
        if (clssEx != null) {
            return retStatus;
        }

        byte[] sendBuffer = strCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
        int writeRet = socket.write(sendBuffer, 0, sendBuffer.length);
        // A partial write counts as failure, and no read is attempted.
        if (writeRet != sendBuffer.length) {
            return retStatus;
        }

        byte[] recvBuffer = socket.read();
        if (recvBuffer == null) {
            Mes.e("");
            return retStatus;
        }

        String responseXml =
                new String(recvBuffer, 0, recvBuffer.length, CoreSpec.DEFAULT_CHARSET);
        Mes.v("getStatusResponseXml = " + responseXml);
        clssEx = null;
        try {
            // The field is set before mapping because convertStatus reads it rather than taking a
            // parameter.
            mIvecResponse = new CLSSStatusResponsePrint(responseXml, 2);
        } catch (CLSS_Exception e) {
            clssEx = e;
        }
        if (clssEx != null) {
            return retStatus;
        }
        retStatus = convertStatus();

        return retStatus;
    }

    /**
     * Maps the CLSS status and status detail of the last response to a printer status.
     */
    private PrinterStatus convertStatus() {
        PrinterStatus retStatus;
        final int status = mIvecResponse.status;
        final int statusDetail = mIvecResponse.statusDetail;
        final String supportCodeId = mIvecResponse.support_codeID;
        Mes.d("status = " + status + ", detail = " + statusDetail);
        // Status values 1, 2, 5 and 6 are mapped directly, and every other status falls through to
        // the detail switch. For example, status 3 with detail 2 gives PrinterStatus(5, 3,
        // supportCodeId).
        switch (status) {
            case 1:
                retStatus = new PrinterStatus(1);
                break;

            case 2:
                retStatus = new PrinterStatus(2);
                break;

            case 5:
                retStatus = new PrinterStatus(4, 1, supportCodeId);
                break;

            case 6:
                retStatus = new PrinterStatus(3);
                break;

            default:
                switch (statusDetail) {
                    case 1:
                        retStatus = new PrinterStatus(4, 7, supportCodeId);
                        break;

                    case 2:
                        retStatus = new PrinterStatus(5, 3, supportCodeId);
                        break;

                    case 3:
                        retStatus = new PrinterStatus(4, 4, supportCodeId);
                        break;

                    case 4:
                        retStatus = new PrinterStatus(4, 2, supportCodeId);
                        break;

                    case 6:
                        retStatus = new PrinterStatus(4, 1, supportCodeId);
                        break;

                    case 7:
                        retStatus = new PrinterStatus(5, 5, supportCodeId);
                        break;

                    // Detail 65535 gives the same result as status 2.
                    case 65535:
                        retStatus = new PrinterStatus(2);
                        break;

                    default:
                        // Unlisted detail values get the same result as detail 1.
                        retStatus = new PrinterStatus(4, 7, supportCodeId);
                        break;
                }
                break;
        }

        return retStatus;
    }

    /**
     * Sends the power-off command over an already open socket. It returns 0 only when the reply
     * parses and its response field is 1; any failure in building, writing, reading or parsing
     * returns -1.
     */
    private int shutdown(IjSocket socket) {
        int retStatus = -1;
        
        CLSSMakeCommand mkCmd = new CLSSMakeCommand();
        String strCommand = null;
        CLSS_Exception clssEx = null;

        try {
            strCommand = mkCmd.getPowerOff();
        } catch (CLSS_Exception e) {
            clssEx = e;
        }
        if (clssEx != null) {
            return retStatus;
        }

        byte[] sendBuffer = strCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
        int writeRet = socket.write(sendBuffer, 0, sendBuffer.length);
        if (writeRet != sendBuffer.length) {
            return retStatus;
        }

        byte[] recvBuffer = socket.read();
        if (recvBuffer == null) {
            Mes.e("");
            return retStatus;
        }

        String responseXml =
                new String(recvBuffer, 0, recvBuffer.length, CoreSpec.DEFAULT_CHARSET);
        Mes.v("powerOffResponseXml = " + responseXml);
        
        clssEx = null;
        CLSSResponseCommon resultIvecResponse = null;
        try {
            resultIvecResponse = new CLSSResponseCommon(responseXml);
        } catch (CLSS_Exception e) {
            clssEx = e;
        }
        if (clssEx != null) {
            return retStatus;
        }
        // Any response value other than 1 leaves the result at -1.
        if (resultIvecResponse.response == 1) {
            retStatus = 0;
        }

        return retStatus;
    }
}
