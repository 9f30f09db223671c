/*
 * Finds out the scanner type of the device at a given address and keeps it for getScannerType.
 * With protocol 2 it probes a ChmpSocket on channel 2 for a header and then opens channel 1. With
 * protocol 0 it first looks the model name up in built-in lists and only otherwise asks BjnpUdp
 * for the port configuration and opens a BjnpSocket on port 8612. On the opened socket,
 * sendModeShift must be accepted before sendMP sends GETSTATUS, and the MpScanner's duplex type
 * then becomes the stored type. Results are 0 for success or no scanner, -1 when a socket can't be
 * opened, -2 for communication errors, -4 for busy and -5 for a rejected mode shift.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScanner;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScannerException;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpUdp;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Scanner capabilities fetcher
 */
public class ScanCapabilitiesFetcher implements CapabilitiesFetcher {

    /** model names of scanner supported */
    private static final String NAME_MX870 = "MX870 series";
    /**
     * The lookups below compare these with String.equals, so a model name must match exactly,
     * including case and the " series" suffix.
     */
    private static final String NAME_MX880 = "MX880 series";
    private static final String NAME_MX420 = "MX420 series";
    private static final String NAME_MX410 = "MX410 series";
    private static final String NAME_MX350 = "MX350 series";
    private static final String NAME_MX340 = "MX340 series";

    private static final String NAME_MP990 = "MP990 series";
    private static final String NAME_MP640 = "MP640 series";
    private static final String NAME_MP560 = "MP560 series";
    private static final String NAME_MP495 = "MP495 series";

    private static final String NAME_MG8200 = "MG8200 series";
    private static final String NAME_MG6200 = "MG6200 series";
    private static final String NAME_MG5300 = "MG5300 series";
    private static final String NAME_MG4100 = "MG4100 series";
    private static final String NAME_MG3100 = "MG3100 series";
    private static final String NAME_MG8100 = "MG8100 series";
    private static final String NAME_MG6100 = "MG6100 series";
    private static final String NAME_MG5200 = "MG5200 series";

    /** Scanner type, (init value) -1 : undefined */
    private int mScannerType = -1;

    /** connection protocol */
    private final int mProtocol;
    /** ipaddress that use connection */
    private final String mIpAddress;
    /** scanner name that use acquiring capability */
    private final String mModelName;

    /**
     * constructor
     *
     * @param protocol connection protocol (2 or 0)
     * @param ipAddress ipaddress of target device
     * @param modelName model name of target device
     */
    public ScanCapabilitiesFetcher(int protocol, String ipAddress, String modelName) {

        // Only 2 and 0 are accepted; these are the two cases of fetchCapability's switch, so it
        // always sets a socket before the shared exchange.
        if (protocol == 2 ||
            protocol == 0) {
            mProtocol = protocol;
        } else {
            throw new IllegalArgumentException();
        }
        mIpAddress = ipAddress;
        mModelName = modelName;
    }

    /**
     * Client can get scanner type by this method
     *
     * @return scanner type (0: scanner was not supported, error: -1)
     */
    public int getScannerType() {
        // This is -1 until fetchCapability runs. Afterwards it holds 0, -1, a list type from 1 to
        // 3, or the duplex type the scanner reported.
        return mScannerType;
    }

    @Override
    public int fetchCapability(int mainCapabilityId) {

        int ret;
        int scanner_type;
        MpScanner scanner = null;
        IjSocket socket = null;

        Mes.v("start to get scanner type");
        switch (mProtocol) {
            case 2:
                ChmpSocket chmpSocket;
                byte[] header;

                // The channel 2 socket is only a probe: it is opened, read once and closed. A null
                // header means no scanner answered, so the type becomes 0 and 0 is returned.
                chmpSocket = new ChmpSocket(2);
                // open device
                if (0 != chmpSocket.open(mIpAddress)) {
                    Mes.e("failed to open socket......");
                    mScannerType = -1;
                    return -1;
                }

                // read header
                header = chmpSocket.read();
                // close socket
                chmpSocket.close();

                if (header == null) {
                    Mes.i("scanner was not supported.");
                    mScannerType = 0;
                    return 0;
                }
                //
                // get scanner type
                //
                chmpSocket = new ChmpSocket(1);
                // open device
                if (0 != chmpSocket.open(mIpAddress)) {
                    Mes.e("failed to open socket......");
                    mScannerType = -1;
                    return -1;
                }
                // This channel 1 socket stays open for the mode shift and status exchange, and it
                // is closed after that exchange.
                socket = chmpSocket;
                break;
            case 0:
                // get scanner type from list
                scanner_type = getScannerTypeFromList(mModelName);
                if (scanner_type != 0) {
                    Mes.i("scanner was not supported.");
                    mScannerType = scanner_type;
                    return 0;
                }
                //
                // get scanner type
                //
                List<Integer> portList = new ArrayList<Integer>();
                BjnpUdp util = new BjnpUdp();
                // The call fills portList. A -2 aborts. Other nonzero results set the type to -1
                // but still fall through to the port check, where an unfilled list gives type 0.
                ret = util.getPortConfig(mIpAddress, portList);
                // check response from printer
                if (ret != 0) {
                    mScannerType = -1;
                    if (ret == -2) {
                        Mes.e("some error has occurred......");
                        return -2;
                    }
                }
                // check scanner port
                if (portList.contains(8612) == false) {
                    Mes.i("scanner was not supported.");
                    mScannerType = 0;
                    return 0;
                }
                // Port 8612 is the one the port list was required to contain just above.
                BjnpSocket bjnpSocket = new BjnpSocket(2);
                // open device
                if (0 != bjnpSocket.open(mIpAddress, 8612)) {
                    Mes.e("failed to open socket......");
                    mScannerType = -1;
                    return -1;
                }
                socket = bjnpSocket;
                break;
        }

        // Each call uses a fresh MpScanner, so the duplex type read below comes only from this
        // GETSTATUS reply.
        scanner = new MpScanner();

        // Get scanner type
        ret = getScannerType(socket, scanner);
        // ScannerType checking
        mScannerType = (ret == 0) ? scanner.getDuplexType() : -1;
        // close socket
        socket.close();

        return ret;
    }

    /**
     * send ModeShift and status request to scanner
     *
     * @param socket
     * @param scanner
     * @return MobilePort status
     */
    private int getScannerType(IjSocket socket, MpScanner scanner) {

        // ModeShift to MP
        int ret = sendModeShift(socket);
        // If the mode shift fails, no MP command is sent, and its -2 or -5 is passed straight up.
        if (ret != 0) {
            return ret;
        }

        try {
            sendMP(socket, scanner, MpScanner.OPCODE.GETSTATUS);
        } catch (MpScannerException e) {
            Mes.e("error has occurred on sendMP: " + e.getMessage());
            // sendMP throws "busy" only for busy states that are not retried. Every other failure,
            // including exhausted retries (thrown as "network"), maps to -2.
            if ("busy".equals(e.getMessage())) {
                return -4;
            }
            return -2;
        }

        return 0;
    }

    /**
     * send ModeShift command to scanner
     *
     * @param socket
     * @return result
     */
    private int sendModeShift(IjSocket socket) {
        String res;
        try {
            // These fixed parameters (service type 2, IJ mode "1", a single-space job ID) are what
            // CLSSMakeCommand turns into the mode-shift request string.
            CLSSModeShiftParam status = new CLSSModeShiftParam();
            status.setServiceType(2);
            status.setIjMode("1");
            status.setJobID(" ");
            CLSSMakeCommand command = new CLSSMakeCommand();
            res = command.getModeShift(status);
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return -2;
        }
        // A null conversion is treated like a send failure, so the method returns -2.
        byte[] bin = Util.getBytes(res);
        if (null == bin) {
            return -2;
        }
        if (socket.write(bin, 0, bin.length) < 0) {
            Mes.e("");
            return -2;
        }
        // Printer can't accept immediately
        Util.sleep();
        bin = socket.read();
        // Response is fail
        if (null == bin) {
            Mes.e("");
            return -2;
        }
        CLSSResponseCommon res_info = null;
        try {
            // The reply is decoded as UTF-8 and parsed. A parse failure returns -5 rather than -2.
            res_info = new CLSSResponseCommon(new String(bin, 0, bin.length, "UTF-8"));
        } catch (CLSS_Exception | UnsupportedEncodingException e1) {
            Mes.e("");
            return -5;
        }
        Mes.v("res_info.operationID == " + Integer.toString(res_info.operationID));
        // All four fields must match: operation 22 with response 1, and IJ operation 2 with IJ
        // response 1. Any mismatch gives -5.
        if (res_info.operationID != 22){
            return -5;
        }
        if (res_info.response != 1){
            return -5;
        }
        if (res_info.ijoperationID != 2){
            return -5;
        }
        if (res_info.ijresponse != 1){
            return -5;
        }
        return 0;
    }

    /**
     * send MP command to scanner and receive result
     *
     * @param socket
     * @param scanner
     * @param opcode
     * @throws MpScannerException when scanner NG
     */
    private void sendMP(IjSocket socket, MpScanner scanner,
                        MpScanner.OPCODE opcode) throws MpScannerException {

        // This caps how many busy replies are tolerated before giving up.
        final int MAX_BUSY_RETRY = 3;
        MpCommand.Res res;

        // Building the command can fail, and that failure is reported as a network error.
        byte[] data = scanner.makeData(opcode);

        if (data == null) {
            throw new MpScannerException("network");
        }

        int busyCount = 0;

        // Each pass writes the same data, waits, reads one reply and lets the scanner parse it.
        // Only an OK result returns normally.
        for (;;) {
            // send MP command
            if (socket.write(data, 0, data.length) < 0) {
                throw new MpScannerException("network");
            }

            Util.sleep();

            byte[] response = socket.read();
            if (response == null) {
                // throw exception(NETWORK ERROR)
                throw new MpScannerException("network");
            }

            // check response
            res = scanner.setInput(opcode, response, response.length);

            if (res == MpCommand.Res.OK) {
                // command execute success
                return;
            }

            // A GETERROR request that itself gets a non-OK result throws "fatal" at once. This
            // stops the NG branch below from recursing again.
            if (opcode == MpScanner.OPCODE.GETERROR) {
                Mes.e("??? : OPCODE.GETERROR ");
                throw new MpScannerException("fatal");
            }

            if (res == MpCommand.Res.ERROR) {
                Mes.e("??? : Res.ERROR ");
                throw new MpScannerException("fatal");
            }

            // On NG the cause is fetched with a nested GETERROR call. If that succeeds, the
            // exception carries scanner.getLastError(). If it fails, its own exception is
            // rethrown.
            if (res == MpCommand.Res.NG) {
                // get error cause
                try {
                    sendMP(socket, scanner, MpScanner.OPCODE.GETERROR);
                } catch (MpScannerException e) {
                    Mes.w("error : OPCODE.GETERROR");
                    throw e;
                }
                throw new MpScannerException(scanner.getLastError());
            }

            if (res == MpCommand.Res.BUSY) {
                final MpCommand.Busy busy = scanner.getBusy();

                // Only PC_SCANNING and RETRY are retried; any other busy state throws "busy" right
                // away.
                if (busy == MpCommand.Busy.PC_SCANNING ||
                        busy == MpCommand.Busy.RETRY) {
                    // will retry
                } else {
                    Mes.w("busy : " + busy);
                    throw new MpScannerException("busy");
                }

                // busyCount is incremented before the check. Busy replies raise it to 1, then 2,
                // then 3, and the third throws "network". So the command is sent at most three
                // times.
                if (++busyCount >= MAX_BUSY_RETRY) {
                    // busy over
                    Mes.w("busy over : " + busy);
                    throw new MpScannerException("network");
                }

                Mes.v("Retry busy... : " + busy + ", count : " + busyCount);
                // The pause lets the scanner leave its busy state before the same data is written
                // again.
                Util.sleep(500);

                // send the same MP command again
                continue;
            }

            // Any result not handled above, neither OK, ERROR, NG nor BUSY, ends as "fatal".
            Mes.w("unknown status error res : " + res);

            throw new MpScannerException("fatal");
        }
    }

    /**
     * get scanner type
     *
     * @param modelName
     */
    private static int getScannerTypeFromList(String modelName) {
        // A null or unlisted name returns 0, which makes fetchCapability probe the device over the
        // network.
        if (modelName == null) {
            return 0;
        }
        // The order matters because MX870 and MX880 appear in all three lists. Checking the duplex
        // list first gives them 3 rather than 2.
        if (supportsBothSidedAdfFromList(modelName)) {
            // scanner including duplex
            return 3;
        }
        // For example, "MX340 series" is in the ADF and scanner lists but not the duplex list, so
        // it yields 2.
        if (supportsAdfFromList(modelName)) {
            // scanner including ADF
            return 2;
        }
        // For example, "MG3100 series" is only in the general list, so it yields 1 (flat bed).
        if (supportsScannerFromList(modelName)) {
            // flat bed
            return 1;
        }
        return 0;
    }

    /**
     * support for 'double-sided scanner including ADF' list
     * @param modelName
     * @return boolean
     */
    private static boolean supportsBothSidedAdfFromList(String modelName) {
        // double-sided scanner including ADF list
        String[] bothSidedAdfList = { NAME_MX870, NAME_MX880 };
        if (modelName == null) {
            return false;
        }
        // The match is exact and case-sensitive. The array is rebuilt on every call.
        for (int i = 0; i < bothSidedAdfList.length; i++) {
            if (bothSidedAdfList[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * support for 'scanner including ADF' list
     * @param modelName
     * @return boolean
     */
    private static boolean supportsAdfFromList(String modelName) {
        // scanner including ADF list
        String[] adfList = { NAME_MX340, NAME_MX350, NAME_MX870,
                NAME_MX410, NAME_MX420, NAME_MX880 };
        if (modelName == null) {
            return false;
        }
        // This is a linear scan of the six ADF names with exact equals.
        for (int i = 0; i < adfList.length; i++) {
            if (adfList[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * support for 'scanner list' list
     * @param modelName
     * @return boolean
     */
    private static boolean supportsScannerFromList(String modelName) {
        // scanner model list
        String[] scannerList = {
                NAME_MP560,
                NAME_MP640,
                NAME_MP990,
                NAME_MX340,
                NAME_MX350,
                NAME_MX870,
                NAME_MP495,
                NAME_MG5200,
                NAME_MG6100,
                NAME_MG8100,
                NAME_MX410,
                NAME_MX420,
                NAME_MX880,
                NAME_MG3100,
                NAME_MG4100,
                NAME_MG5300,
                NAME_MG6200,
                NAME_MG8200,
        };

        if (modelName == null) {
            return false;
        }
        // This is a linear scan of the eighteen names with exact equals. Any listed model at least
        // yields type 1 unless an earlier list matched.
        for (int i = 0; i < scannerList.length; i++) {
            if (scannerList[i].equals(modelName)) {
                return true;
            }
        }
        return false;
    }

}
