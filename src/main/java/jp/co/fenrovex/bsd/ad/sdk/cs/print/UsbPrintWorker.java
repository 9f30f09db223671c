/*
 * Runs a print job over a USB socket on a background thread, using a command and response exchange
 * in which each command is written in chunks and responses are read until the expected operation
 * ID arrives. startPrint starts PrintingThread. The thread opens the socket, may first send a
 * short job that only sets the printer's time, and then sends the pages in one of two ways: one
 * job per sheet without a UUID, or a single job tagged with a random UUID when the protocol is 3.
 * Every command loop also accepts status responses (operation ID 14) and passes them to
 * updateStatus, which can set the volatile mIsCancel flag; stopPrint sets the same flag from
 * another thread, and all loops then end with CancelException. The static sWorking flag lets only
 * one worker print at a time, and the thread's finally block resets the socket, releases the power
 * lock and publishes the final status.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * <b>For USB module</b><br>
 * Worker class to print files in the print job by USB.<br>
 *
 */
public class UsbPrintWorker extends PrintWorker {

    /** Status query interval cycle (Millisecond) */
    private static final int STATUS_INTERVAL_CYCLE = 2000;

    /** Sending interval */
    private static final int SEND_INTERVAL = 100;

    /** Status retry interval (Millisecond) */
    private static final int STATUS_RETRY_INTERVAL = 100;

    /** Waiting sending data cycle (Millisecond) */
    private static final int WAIT_SENDING_DATA_CYCLE = 1000;

    /**
     * Time to wait after the cancel is completed (Millisecond).
     */
    private static final int WAIT_AFTER_CANCEL = 500;

    /** Job ID for printing. */
    private static final int REQUEST_JOB_ID = 2;

    /** Uri for white page. */
    private static final Uri WHITE_PAGE_PATH = null;

    /** Cancel flag */
    private volatile boolean mIsCancel;

    /** Canceled by user? */
    private volatile boolean mIsCanceledByUser;

    /** Support code of the last status */
    private String mSupportCode = "";

    /** Number of printed sheets */
    private int mNumOfPrintedSheets;

    /** Print callback */
    private PrintCallback mPrintCallback;

    /** The command generating class for CLSS */
    private final CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();

    /** Whether a USB worker is running. */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * The constructor for the new instance.
     *
     * @param job Print job information that you want to print
     */
    UsbPrintWorker(CsPrintJob job) {
        // The job is kept by the superclass, and every later step reads it back through getJob().
        super(job);
    }

    /**
     * Opens the USB connection. 
     * 
     * @param context
     * @param ip
     * @return the socket or null if failed
     */
    private UsbSocket open(Context context, String ip){
        // One UsbSocket is created and reused for each open attempt, so a retry does not build a
        // new socket.
        UsbSocket socket = new UsbSocket(context);
        // The loop ends only on success (0), on a hard failure (any value other than 0 and -1) or
        // on cancel, so a printer that keeps answering -1 is retried with no upper limit.
        while (true) {
            int retVal = socket.open(ip);
            if (retVal == 0){
                break;
            }
            if (retVal == -1){
                setStatus(6, 1);
                // Five sleeps of STATUS_RETRY_INTERVAL give about 500 ms between attempts, with
                // the cancel flag checked before each sleep, so a stop request ends the wait
                // within about 100 ms; the null returned here looks like a failed open to the
                // caller.
                for (int i = 0; i < 5; i ++){
                    if (mIsCancel){
                        return null;
                    }
                    Util.sleep(STATUS_RETRY_INTERVAL);
                }
            } else {
                // Status 7 with error 6 is recorded and null is returned, so run() skips printing
                // and its finally block leaves that status in place.
                setStatus(7, 6);
                socket = null;
                break;
            }
        }
        return socket;
    }

    /**
     * Calls the SetTime command. 
     * 
     * @param socket the opened socket
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException
     */
    private void sendSetTime(UsbSocket socket)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        // The time is set in a separate short job: StartJob with host environment 0 and no UUID,
        // then ModeShift, then the BJL SetTime block, then EndJob, which must carry the job ID
        // that StartJob returned.
        int jobId = sendStartJob(socket, getJob().getStartJobCommandType(), 0,
                null);
        sendModeShift(socket, jobId);
        sendBjlSetTime(socket);
        sendEndJob(socket, jobId, null);
    }

    /**
     * Print with BJNP protocol.
     * 
     * @param socket
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws IOException
     * @throws CancelException 
     */
    private void printForBjnpProtocolDevice(UsbSocket socket)
            throws CLSS_Exception, UsbCommunicationException, IOException,
            CancelException {
        // Each sheet is sent as its own job: StartJob, an optional SetJobConfiguration,
        // SetConfiguration, one or two faces, then EndJob, after which the sheet is reported.
        CsPrintJob job = getJob();

        List<PrintFile> files = job.getPrintFiles();

        // Adds white page if file list is odd number and it is in duplex
        // printing.
        if (files.size() % 2 == 1 && isDuplexPrinting()) {
            // An entry with a null Uri becomes a generated blank page in sendPageData, so every
            // duplex sheet gets two faces; for example, 3 files printed duplex become 4 entries,
            // which is 2 sheets per copy. The entry is added to the list returned by
            // getPrintFiles.
            files.add(new PrintFile(WHITE_PAGE_PATH));
        }

        int jobId;
        // Each copy repeats the whole walk over the files. Because copies is decremented in the
        // loop test, the body sees 1 and then 0 for two copies, and hasNext uses 0 to detect the
        // last copy.
        int copies = job.getPrintSettings().getCopies();
        while (copies-- > 0) {

            // The index is not decremented in the loop header; the face loop does it once per
            // face, so a duplex sheet consumes two entries.
            for (int i = files.size() - 1; i >= 0; ) {

                if (mIsCancel) {
                    throw new CancelException();
                }

                // Wait until preparation of the file is completed.
                while (!files.get(i).isReady()) {

                    // Waits for a little.
                    Util.sleep();

                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                // The job ID used by every command up to EndJob comes from the printer's StartJob
                // reply, not from REQUEST_JOB_ID.
                jobId = sendStartJob(socket, job.getStartJobCommandType(),
                        job.getHostEnvironment(),
                        null);

                if (mIsCancel) {
                    throw new CancelException();
                }

                // SetJobConfiguration is sent only when the printer accepts the time there;
                // otherwise run() has already sent the time through sendSetTime.
                if (job.supportsSetTimeCommand()) {
                    sendSetJobConfiguration(socket, jobId, null);
                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                sendSetConfiguration(socket, jobId, null);

                // Print one sheet of paper. 
                int remain = isDuplexPrinting() ? 2 : 1;
                while (remain-- > 0) {
                    if (mIsCancel) {
                        throw new CancelException();
                    }

                    // This path never requests disc preparation, so the page configuration command
                    // can only announce a following page.
                    boolean isDisc = false;
                    // hasNext is false only for the face at index 0 of the last copy. For example,
                    // with copies already decremented to 0 and i equal to 0, nothing follows, so
                    // no next-page announcement is sent.
                    boolean hasNext = copies != 0 || i != 0;
                    sendSetPageConfigCommandIfNecessary(socket, jobId, isDisc, hasNext, null);

                    // The index moves on even when sendPageData skips a page it could not read, so
                    // a bad file does not stop the sheet.
                    sendPageData(socket, jobId, files.get(i--), null);
                    // Each face is followed by about one second of waiting, unless the job is
                    // canceled.
                    waitPrint();
                }

                if (mIsCancel) {
                    throw new CancelException();
                }

                sendEndJob(socket, jobId, null);

                // Send the message notifying that the sheet of paper has been
                // printed.
                int printedSheets = ++mNumOfPrintedSheets;
                if (mPrintCallback != null) {
                    mPrintCallback.onSheetPrinted(printedSheets);
                }
            }
        }
    }

    /**
     * Print with PORT 9100 protocol. 
     * 
     * @param socket
     * @param uuid 
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws IOException
     * @throws CancelException 
     */
    private void printForPort9100ProtocolDevice(UsbSocket socket, String uuid)
            throws CLSS_Exception, UsbCommunicationException, IOException,
            CancelException {
        // The whole print is sent as one job tagged with the UUID. StartJob and the configuration
        // commands are sent once, then every page of every copy, then EndJob, and then status
        // responses are read until the printer reports that printing is finished.
        CsPrintJob job = getJob();

        List<PrintFile> files = job.getPrintFiles();

        // Adds white page if file list is odd number and it is in duplex
        // printing.
        if (files.size() % 2 == 1 && isDuplexPrinting()) {
            files.add(new PrintFile(WHITE_PAGE_PATH));
        }

        // The tray is worked out once from the CLSS print settings and then decides both flags
        // below.
        int tray = CLSSUtility.getTray(job.getClssPrintSettings());
        // True for the trays 1, 2 and 3.
        boolean mediaDetection =
                (tray == 1
                        || tray == 2
                || tray == 3);

        // True if such a tray is used and the DiscGuide command is available.
        boolean isDisc = mediaDetection
                && job.getDiscGuideCommandCapability() != 0;

        // The UUID is sent with StartJob so that later status responses can be parsed with it and
        // can report printed impressions.
        int jobId = sendStartJob(socket, job.getStartJobCommandType(),
                job.getHostEnvironment(), uuid);

        if (mIsCancel) {
            throw new CancelException();
        }

        // The command is also sent for a disc tray even without time support; in that case
        // sendSetJobConfiguration leaves the time null and sends only the side guide and media
        // detection values.
        if (job.supportsSetTimeCommand() || isDisc) {
            sendSetJobConfiguration(socket, jobId, uuid);
            if (mIsCancel) {
                throw new CancelException();
            }
        }

        if (mIsCancel) {
            throw new CancelException();
        }

        //  Set the print settings.
        sendSetConfiguration(socket, jobId, uuid);

        int copies = job.getPrintSettings().getCopies();

        while (copies-- > 0) {
            // Here i is one past the index of the next file, so the ready check reads files.get(i
            // - 1) and the send uses --i; the files are still sent from last to first.
            for (int i = files.size(); i > 0; ) {
                if (mIsCancel) {
                    throw new CancelException();
                }

                // Wait until preparation of the file is completed.
                while (!files.get(i - 1).isReady()) {

                    // Wait a little.
                    Util.sleep();

                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                // hasNext is false only when copies has reached 0 and this is the file at index 0
                // (i == 1), which is the last page of the job.
                boolean hasNext = copies != 0
                        || i != 1;
                // mediaDetection is passed as the disc mode, so for trays 1 to 3 the command asks
                // for disc preparation and never for a next page.
                sendSetPageConfigCommandIfNecessary(socket, jobId, mediaDetection,
                        hasNext, uuid);

                sendPageData(socket, jobId, files.get(--i), uuid);

                if (mIsCancel) {
                    throw new CancelException();
                }
            }
        }

        // EndJob is sent only after all pages of all copies have been sent, then the worker keeps
        // reading status until the printer reports completion.
        sendEndJob(socket, jobId, uuid);
        waitUntilPrinted(socket, uuid);
    }

    /**
     * Waits about a second unless printing is canceled.
     */
    private void waitPrint() {
        // The wait is ten sleeps of SEND_INTERVAL (10 × 100 ms, about one second) and stops early
        // once mIsCancel is set.
        int count = 10;

        while (count-- > 0) {
            if (!mIsCancel) {
                Util.sleep(SEND_INTERVAL);
            } else {
                break;
            }
        }
    }

    /**
     * Send the data for the specified page.
     * <p>
     * Doesn't call the {@link PrintCallback#onSheetPrinted(int)} if the UUID is
     * null.
     * </p>
     * 
     * @param socket
     * @param jobId
     * @param file Print file information that you want to print.
     * @param uuid 
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws IOException
     * @throws CancelException 
     */
    private void sendPageData(
            UsbSocket socket, int jobId, PrintFile file, String uuid)
                    throws CLSS_Exception, UsbCommunicationException, IOException,
                    CancelException {
        // The method works in two phases. The first opens the data and finds the byte count that
        // SendData must announce, and any failure there logs the error and skips the page. The
        // second sends SendData and then streams the bytes in 512-byte chunks, polling the status
        // while writing.
        InputStream is = null;
        CipherInputStream cis = null;
        int size = 0;

        try {
            Uri uri = file.getUri();

            // WHITE_PAGE_PATH is null, so this identity check picks out the blank-page entries
            // added for odd duplex jobs.
            if (uri != WHITE_PAGE_PATH) {
                ContentResolver cr = getJob().getContext()
                        .getContentResolver();
                is = cr.openInputStream(uri);

                if (is == null) {
                    throw new IOException();
                }

                if (!file.isEncrypted()) {
                    // For a plain file, the size is taken from available() on the freshly opened
                    // stream, before anything has been read.
                    size = is.available();
                } else {
                    cis = (file.getCipherProvider()).getCipherInputStream(is,
                            file);

                    if (cis == null) {
                        throw new IOException();
                    }

                    // Counts the decrypted bytes one by one.
                    while (cis.read() > -1) {
                        size++;
                    }

                    cis.close();
                    is.close();

                    is = cr.openInputStream(uri);

                    if (is == null) {
                        throw new IOException();
                    }

                    cis = null;
                    cis = (file.getCipherProvider()).getCipherInputStream(is,
                            file);

                    if (cis == null) {
                        throw new IOException();
                    }
                }
            } else {
                // The blank page is a 100 × 100 ARGB_8888 bitmap filled with opaque white. Its raw
                // pixels become the page data, and the size is height × row bytes; for example,
                // 100 rows of 400 bytes give 40000 bytes.
                Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

                b.eraseColor(Color.argb(255, 255, 255, 255));

                ByteBuffer buffer = ByteBuffer.allocate(
                        b.getHeight() * b.getRowBytes());

                b.copyPixelsToBuffer(buffer);
                is = new ByteArrayInputStream(buffer.array());
                size = is.available();
            }
        } catch (Exception e) {
            // A page that can't be read is skipped.
            Mes.d(e.toString());
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            return;
        }

        try {
            // SendData announces the size and format before any raw bytes are written; print
            // method 2 selects format 2, and every other method selects format 3.
            sendSendData(socket, jobId, size, getJob().getPrintMethod(), uuid);

            byte[] buf = new byte[512];
            int len;
            // cTimeout adds a short sleep before each read once one second of sending has passed,
            // and it is never rearmed. sTimeout makes the worker read one status response about
            // every two seconds while data is written.
            Timeout cTimeout = new Timeout(WAIT_SENDING_DATA_CYCLE);
            Timeout sTimeout = new Timeout(STATUS_INTERVAL_CYCLE);

            while (true) {
                if (mIsCancel) {
                    throw new CancelException();
                }

                if (cTimeout.over()) {
                    Util.sleep();
                }

                // cis is set only for encrypted files, so plain files and the blank page are read
                // from is directly.
                len = cis == null
                        ? is.read(buf) : cis.read(buf);

                // A read that returns 0 or -1 ends the page; each positive read is written in full
                // before the next read.
                if (len > 0) {
                    int offset = 0;
                    while (true) {
                        if (mIsCancel) {
                            throw new CancelException();
                        }

                        // write may accept only part of the chunk, so offset advances by the count
                        // it returns until the whole chunk is sent; a negative count aborts with
                        // UsbCommunicationException.
                        int send = socket.write(
                                buf, offset, len - offset);
                        if (send < 0) {
                            throw new UsbCommunicationException();
                        }

                        offset += send;

                        if (sTimeout.over()) {
                            // receiveStatus blocks until a status response arrives and may set
                            // mIsCancel, which the next loop check turns into CancelException.
                            receiveStatus(socket, uuid);
                            sTimeout.SetTimeout(STATUS_INTERVAL_CYCLE);
                        }

                        if (offset >= len) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        } finally {
            // Both streams are closed on every exit from the sending phase, including cancel and
            // communication failure.
            try {
                if (is != null) {
                    is.close();
                }
                if (cis != null) {
                    cis.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    /**
     * Receive response from the printer.
     *
     * @return the string if response was received successfully. If not, null
     * will be returned.
     */
    private String receiveResponse(UsbSocket socket) {
        // A null read is passed on as null, and every caller treats that as a communication
        // failure; the bytes are decoded with CoreSpec.DEFAULT_CHARSET.
        byte[] buf = socket.read();
        if (buf == null) {
            return null;
        }

        return new String(buf, 0, buf.length, CoreSpec.DEFAULT_CHARSET);
    }

    /**
     * Update the printing status.
     *
     * @param data The result of the operation status query
     */
    private void updateStatus(CLSSStatusResponsePrint data) {
        // The support code is stored before the switch, so getSupportCode always returns the code
        // from the most recent status response, whatever its status.
        mSupportCode = data.support_codeID;

        // For status 3 or 4, the detail is mapped as follows: details 2 and 7 are fatal (status 7
        // and the cancel flag set), details 3, 4 and 6 give status 6 with an error code, 65535
        // returns to status 2, and any other detail gives status 6 with error 7.
        switch (data.status) {
            case 3:
            case 4:
                switch (data.statusDetail) {
                    case 2:
                        setStatus(7, 3);
                        mIsCancel = true;
                        break;

                    case 3:
                        setStatus(6, 4);
                        break;

                    case 4:
                        setStatus(6, 2);
                        break;

                    case 6:
                        setStatus(6, 1);
                        break;

                    case 7:
                        setStatus(7, 5);
                        mIsCancel = true;
                        break;

                    case 65535:
                        setStatus(2);
                        break;

                    default:
                        setStatus(6, 7);
                        break;
                }
                break;

            case 6:
                // Canceled on the printer.
                mIsCancel = true;
                // Setting mIsCanceledByUser makes setStatus rewrite every later status, so a
                // cancel made on the printer ends the job like a stop request from the app.
                mIsCanceledByUser = true;
                setStatus(4);
                break;

            default:
                setStatus(2);
                break;
        }
    }

    /**
     * Acquires the operation status and updates the printing status. 
     * 
     * @param response Operation status
     * @param uuid
     * @throws CLSS_Exception
     */
    private void updateStatus(String response, String uuid)
            throws CLSS_Exception {
        // The UUID form of the parser is used when the job has a UUID; both forms are given 1 as
        // their last argument.
        CLSSStatusResponsePrint data;
        if (uuid != null) {
            data = new CLSSStatusResponsePrint(response, uuid, 1);
        } else {
            data = new CLSSStatusResponsePrint(response, 1);
        }

        updateStatus(data);

        if (uuid != null) {
            // Only UUID jobs count sheets from impressions, and duplex impressions are halved with
            // integer division; for example, 5 impressions give 2 sheets. The callback fires once
            // for each new sheet, so a jump from 0 to 3 reports 1, 2 and 3 in order, and the
            // counter never goes down.
            int numOfSheets = isDuplexPrinting()
                    ? data.complete_impression
                        / 2 : data.complete_impression;

            while (mNumOfPrintedSheets < numOfSheets) {
                ++mNumOfPrintedSheets;
                if (mPrintCallback != null) {
                    mPrintCallback.onSheetPrinted(mNumOfPrintedSheets);
                }
            }
        }
    }

    private void receiveStatus(UsbSocket socket, String uuid)
            throws CLSS_Exception, UsbCommunicationException {
        CLSSResponseCommon common;
        // Responses other than status are skipped with a 100 ms pause. Exactly one status response
        // is handled, and if mIsCancel is already set the method returns without reading.
        while (!mIsCancel) {
            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(response);
            if (common.operationID != 14) {
                Util.sleep(STATUS_RETRY_INTERVAL);
                continue;
            }

            updateStatus(response, uuid);
            // Status 7 is turned into a cancel here, so the sending loop stops on its next check.
            if (getStatus() == 7) {
                mIsCancel = true;
            }
            break;
        }
    }

    /**
     * Calls the StartJob command to start printing. 
     * 
     * @param socket
     * @param jobModeFlag
     * @param hostEnvId
     * @param uuid UUID for Port9100 only. It must be null for BJNP.
     * @return The job ID
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private int sendStartJob(UsbSocket socket, int jobModeFlag, int hostEnvId,
            String uuid)
                    throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSStartJobParam param = new CLSSStartJobParam();
        param.setServiceType(0);
        // The requested job ID is REQUEST_JOB_ID written as eight digits, "00000002"; the ID
        // actually used later is the one the printer returns.
        param.setJobID(String.format(
                Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID));
        param.setHostEnvID(hostEnvId);
        param.setBidi("1");
        // Bit 0 of jobModeFlag goes to key misdetection and bit 1 goes to forced detection; for
        // example, a flag of 3 gives 1 and 2, and a flag of 0 gives 0 and 0.
        param.setKeyMisdetection(jobModeFlag & 1);
        param.setForcepmdetection(jobModeFlag & 2);
        if (uuid != null) {
            param.setUuid(uuid);
        }

        String command = mCommandGenerator.getStartJob(param);
        byte[] req = command.getBytes(
                CoreSpec.DEFAULT_CHARSET);
        CLSSResponseCommon common;

        int offset = 0;
        // This is the pattern most command loops share: write whatever bytes remain until all are
        // sent, then keep reading responses, handling status ones and ignoring others, until the
        // expected operation ID arrives, with a 100 ms sleep between reads. Once mIsCancel is set,
        // the loop ends with CancelException.
        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send StartJob command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            // Operation ID 8 is the StartJob reply, and its job ID text must parse as an integer;
            // otherwise a CLSS_Exception is thrown that includes the raw response and job ID.
            if (common.operationID == 8) {
                int id;
                try {
                    id = Integer.parseInt(common.jobID);
                } catch (NumberFormatException e) {
                    throw new CLSS_Exception(
                            "Unexpected response of StartJob command. response = " + common.response + "jobId = \"" + common.jobID + "\"");
                }
                return id;
            } else if (common.operationID == 14) {
                updateStatus(response, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();
    }

    /**
     * Calls the SendData command to send the data size. 
     * 
     * @param socket
     * @param jobId
     * @param dataSize
     * @param printMethod
     * @param uuid
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void sendSendData(UsbSocket socket, int jobId, int dataSize,
            int printMethod, String uuid) throws CLSS_Exception,
            UsbCommunicationException, CancelException {
        CLSSSendDataParam param = new CLSSSendDataParam();
        // The job ID goes back to the printer as eight zero-padded digits, in the same format as
        // every other command here.
        param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        param.setDataSize(dataSize);

        if (printMethod == 2) {
            param.setFormat(2);
        } else {
            param.setFormat(3);
        }

        String command = mCommandGenerator
                .getSendData(param);
        byte[] req = command.getBytes(
                CoreSpec.DEFAULT_CHARSET);
        int offset = 0;

        CLSSResponseCommon common;

        // Unlike the other command loops, this one ends as soon as every byte is written, not when
        // a particular reply arrives. Each pass reads exactly one response, so a command written
        // in one call is followed by exactly one read.
        while (offset < req.length) {
            if (mIsCancel) {
                throw new CancelException();
            }

            int len = socket.write(req, offset, req.length - offset);
            if (len < 0) {
                throw new UsbCommunicationException("Failed to send SendData command");
            }

            offset += len;

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            if (common.operationID == 14) {
                updateStatus(response, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }
    }

    /**
     * Calls the EndJob command to end printing. 
     * 
     * @param socket
     * @param jobId
     * @param uuid
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void sendEndJob(UsbSocket socket, int jobId, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSEndJobParam param = new CLSSEndJobParam();
        param.setServiceType(0);
        param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

        String command = mCommandGenerator.getEndJob(param);
        byte[] req = command
                .getBytes(CoreSpec.DEFAULT_CHARSET);

        int offset = 0;
        // status_cancel records a status-7 report without touching mIsCancel, so the loop keeps
        // waiting for the EndJob reply instead of stopping at once.
        boolean status_cancel = false;
        CLSSResponseCommon common;

        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send EndJob command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            // Operation ID 10 is the EndJob reply. It succeeds only with response 1 and the same
            // job ID; any other reply throws CLSS_Exception.
            if (common.operationID == 10) {
                if (common.response == 1 &&
                        jobId == Integer.parseInt(common.jobID)) {
                    // When a fatal status arrived while waiting, even a successful EndJob ends as
                    // a cancel, so the caller does not report the sheet as printed.
                    if (status_cancel) {
                        mIsCancel = true;
                        throw new CancelException();
                    }
                } else {
                    throw new CLSS_Exception(
                            "EndJob error.");
                }

                return;
            } else if (common.operationID == 14) {
                updateStatus(response,
                        uuid);

                // Guarantees that status_cancel does not change back to false
                // once it is set to true.
                if (getStatus() == 7) {
                    status_cancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();
    }

    /**
     * Calls the ModeShift command. 
     * 
     * @param socket
     * @param jobId
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void sendModeShift(UsbSocket socket, int jobId)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSModeShiftParam param = new CLSSModeShiftParam();
        param.setServiceType(0);
        param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        // ModeShift is sent with ijMode "1", and the loop finishes on operation ID 22. Status
        // responses are parsed with no UUID, because this command only runs in the job that sets
        // the time.
        param.setIjMode("1");

        String command = mCommandGenerator.getModeShift(param);
        byte[] req = command
                .getBytes(CoreSpec.DEFAULT_CHARSET);

        CLSSResponseCommon common;

        int offset = 0;
        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send ModeShift command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            if (common.operationID == 22) {
                return;
            } else if (common.operationID == 14) {
                updateStatus(response,
                        null);
            }

            Util.sleep(SEND_INTERVAL);
        }

        // the cancel command has received.
        throw new CancelException();
    }

    /**
     * Wraps the given text in a BJL command. 
     * 
     * @param setTimeCommand
     * @return command data
     */
    private byte[] makeBjlCommand(String setTimeCommand) {
        // The result is the fixed header bytes, then the ASCII text, then the fixed footer bytes;
        // a text of n bytes gives 16 + n + 7 bytes.
        byte[] superFirstStringHeader = new byte[] {
                0x1b, 0x5b, 0x4b, 0x02, 0x00, 0x00, 0x1f, 0x42, 0x4a, 0x4c, 0x53,
                0x54, 0x41, 0x52, 0x54, 0x0A
        };

        byte[] superEndStringFooter = new byte[] {
                0x42, 0x4a, 0x4c, 0x45, 0x4e, 0x44, 0x0A
        };

        // The text is encoded as US-ASCII; the time text built by sendBjlSetTime holds only ASCII
        // characters, so no bytes are replaced.
        byte[] timeString = setTimeCommand.getBytes(StandardCharsets.US_ASCII);

        byte[] bjlCommand = new byte[superFirstStringHeader.length
                + timeString.length
                + superEndStringFooter.length];

        System.arraycopy(superFirstStringHeader, 0, bjlCommand, 0,
                superFirstStringHeader.length);
        System.arraycopy(timeString, 0, bjlCommand,
                superFirstStringHeader.length, timeString.length);
        System.arraycopy(superEndStringFooter, 0, bjlCommand,
                superFirstStringHeader.length + timeString.length,
                superEndStringFooter.length);

        return bjlCommand;
    }

    /**
     * Calls the SetTime command to set time. 
     * 
     * @param socket
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     */
    private void sendBjlSetTime(UsbSocket socket)
            throws CLSS_Exception, UsbCommunicationException {
        // The payload is two newline-terminated lines, a control mode line and a SetTime line
        // holding the 14-digit yyyyMMddHHmmss time.
        String timeString = "ControlMode=Common\nSetTime=" + getCurrentTime()
                + "\n";
        byte[] req = makeBjlCommand(timeString);
        CLSSResponseCommon common;

        int offset = 0;
        // As in sendSendData, the loop ends once every byte is written, with one response read per
        // write. There is no cancel check inside, so a cancel raised here is seen by the next
        // step.
        while (offset < req.length) {
            int len = socket.write(req, offset, req.length - offset);
            if (len < 0) {
                throw new UsbCommunicationException("Failed to send BJL SetTime command.");
            }

            offset += len;

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            if (common.operationID == 14) {
                updateStatus(response,
                        null);

                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }
            Util.sleep(SEND_INTERVAL);
        }
    }

    /**
     * Calls the SetJobConfiguration command to set time, side guide and media detection.
     * 
     * @param socket
     * @param jobId
     * @param uuid
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void sendSetJobConfiguration(UsbSocket socket, int jobId,
            String uuid)
                    throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSSetJobConfigurationParam param;
        int tray = CLSSUtility.getTray(getJob()
                .getClssPrintSettings());
        boolean mediaDetection;

        int deviceSideGuide;
        // Tray 1 uses side guide 2 without media detection. Trays 2 and 3 use side guide 3, with
        // media detection only if the job supports that command. Every other tray uses side guide
        // 0 without media detection.
        switch (tray) {
            case 1:
                deviceSideGuide = 2;
                mediaDetection = false;
                break;

            case 2:
            case 3:
                deviceSideGuide = 3;
                mediaDetection = getJob()
                        .supportsMediaDetectionCommand();
                break;

            default:
                deviceSideGuide = 0;
                mediaDetection = false;
        }

        param = new CLSSSetJobConfigurationParam();
        param.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        // The time is only sent if the printer supports it.
        String time = null;
        if (getJob().supportsSetTimeCommand()) {
            time = getCurrentTime();
        }

        // A null time is passed when the printer cannot take it, leaving the generator to build
        // the command without a time.
        param.setDateTime(time);
        param.setDeviceSideGuide(deviceSideGuide);
        // Media detection is sent as 2 when on and 0 when off.
        param.setMediaDetec(mediaDetection ? 2 : 0);

        // The printer's capability XML is passed to the command generator together with the
        // parameters.
        String strPar = getJob().getPrintCapabilityXml();
        String command = mCommandGenerator.getSetJobConfiguration(param, strPar);

        byte[] req = command
                .getBytes(CoreSpec.DEFAULT_CHARSET);

        CLSSResponseCommon common;

        // Sends and receives the response
        int offset = 0;
        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send SetJobConfiguration command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            // Operation ID 24 is the reply: response 1 returns normally, and any other response
            // throws CLSS_Exception.
            if (common.operationID == 24) {
                if (common.response == 1) {
                    return;
                }
                throw new CLSS_Exception(
                        "SetJobConfiguration error.");
            } else if (common.operationID == 14) {
                updateStatus(response, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();

    }

    /**
     * Calls the SetConfiguration command to send the print settings. 
     * 
     * @param socket
     * @param jobId
     * @param uuid
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void sendSetConfiguration(
            UsbSocket socket, int jobId, String uuid)
                    throws CLSS_Exception, UsbCommunicationException, CancelException,
                    IllegalArgumentException {
        CLSSSetConfigurationParam param = new CLSSSetConfigurationParam();
        param.setServiceType(0);
        param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        // The CLSS form of the print settings is sent, the same object that getTray reads
        // elsewhere.
        param.setPrintSettings(getJob().getClssPrintSettings());

        // The generator receives the parameters, a constant 1 and the capability XML, as in
        // SetJobConfiguration.
        String command = mCommandGenerator.getSetConfiguration(
                param,
                1,
                getJob().getPrintCapabilityXml());

        byte[] req = command
                .getBytes(CoreSpec.DEFAULT_CHARSET);

        CLSSResponseCommon common;

        int offset = 0;
        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send SetConfiguration command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            // Operation ID 6 is the reply. Success needs response 1 and a matching job ID.
            // Response detail 2 throws IllegalArgumentException, which run() turns into status 7
            // with error 5. Any other reply, or a job ID that is not numeric, throws
            // CLSS_Exception.
            if (common.operationID == 6) {
                try {
                    if (common.response == 1 &&
                            jobId == Integer.parseInt(common.jobID)) {
                        return;
                    }

                    // The printer rejected the settings.
                    if (common.responseDetail == 2) {
                        throw new IllegalArgumentException(
                                "Parameter error.");
                    }

                    throw new CLSS_Exception(
                            "SetConfiguration error.");
                }
                catch (NumberFormatException e) {
                    throw new CLSS_Exception(
                            "Unexpected response of SetConfiguration command.");
                }
            } else if (common.operationID == 14) {
                updateStatus(response,
                        uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();
    }

    /**
     * Calls the SetPageConfiguration command if a next page or a disc
     * preparation has to be announced.
     */
    private void sendSetPageConfigCommandIfNecessary(
            UsbSocket socket, int jobId, boolean discMode, boolean hasNextPage, String uuid) 
                    throws CLSS_Exception, UsbCommunicationException, CancelException {

        // A next-page announcement is sent only outside disc mode when a page follows, and disc
        // preparation only in disc mode. Both values are the printer's capability values, used as
        // they are.
        int nextPage = 0;
        if (!discMode && hasNextPage) {
            nextPage = getJob().getNextPageCommandCapability();
        }
        int preparation = 0;
        if (discMode) {
            preparation = getJob().getDiscPrintPreparationCommandCapability();
        }

        // When both values are 0, nothing is sent; this covers the last page of a non-disc job and
        // printers that report 0 for the relevant capability.
        if (nextPage == 0 && preparation == 0) {
            return;
        }

        CLSSSetPageConfigurationParam param = new CLSSSetPageConfigurationParam();
        param.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        param.setNextPage(nextPage);
        param.setPreraration(preparation);

        String command = mCommandGenerator.getSetPageConfiguration(param);
        byte[] req = command.getBytes(CoreSpec.DEFAULT_CHARSET);

        CLSSResponseCommon common;

        int offset = 0;
        while (!mIsCancel) {
            if (offset < req.length) {
                int len = socket.write(req, offset, req.length - offset);
                if (len < 0) {
                    throw new UsbCommunicationException("Failed to send SetPageConfiguration command");
                }
                offset += len;
            }

            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(response);

            // The reply is recognised by operation ID 22 together with ijoperationID 6, so an
            // operation ID 22 response with another ijoperationID is ignored.
            if (common.operationID == 22 &&
                    common.ijoperationID == 6) {
                try {
                    if (common.response == 1 && jobId == Integer.parseInt(common.jobID)) {
                        return;
                    } 
                    throw new CLSS_Exception("SetPageConfiguration error.");
                } catch (NumberFormatException e) {
                    throw new CLSS_Exception("Unexpected response of SetPageConfiguration command.");
                }
            } else if (common.operationID == 14) {
                updateStatus(response, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
            }

            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();
    }

    /**
     * Waits until printing has been finished. 
     * 
     * @param socket
     * @param uuid
     * @throws CLSS_Exception
     * @throws UsbCommunicationException
     * @throws CancelException 
     */
    private void waitUntilPrinted(UsbSocket socket,
            String uuid) throws CLSS_Exception, UsbCommunicationException, CancelException {
        // Without a UUID, status responses cannot report printed impressions, so this step is
        // skipped.
        if (uuid == null) {
            // Nothing to wait for without a UUID.
            return;
        }

        CLSSResponseCommon common;

        while (!mIsCancel) {
            String response = receiveResponse(socket);
            if (response == null) {
                throw new UsbCommunicationException();
            }

            common = new CLSSResponseCommon(
                    response);

            if (common.operationID == 14) {
                CLSSStatusResponsePrint data = new CLSSStatusResponsePrint(response, uuid, 1);
                // Any nonzero result from the parsed status ends the wait and returns normally to
                // the print flow.
                if (data.result != 0) {
                    return;
                }
                updateStatus(data);
                // Sheets are counted as in updateStatus(String, String): impressions are halved
                // for duplex, and one callback fires for each newly printed sheet.
                int numOfSheets = isDuplexPrinting()
                        ? (data.complete_impression / 2) : data.complete_impression;
                while (mNumOfPrintedSheets < numOfSheets) {
                    ++mNumOfPrintedSheets;
                    if (mPrintCallback != null) {
                        mPrintCallback.onSheetPrinted(mNumOfPrintedSheets);
                    }
                }
            }

            // The loop ends only on a nonzero result, on cancel or on a failed read; status
            // responses are read about every 100 ms.
            Util.sleep(STATUS_RETRY_INTERVAL);
        }

        throw new CancelException();
    }

    /**
     * Returns a string of the current time.
     * 
     * @return The current time
     */
    private String getCurrentTime() {
        // The time is 14 digits in yyyyMMddHHmmss form using the device's default time zone, and a
        // new formatter is built for each call.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
                .format(new Date());
    }

    private boolean isDuplexPrinting() {
        // The duplex setting is read from the job on every call. Any value other than 1 and 65535
        // counts as duplex; for example, 2 gives true.
        int duplex = getJob().getPrintSettings().getDuplex();

        // Neither 1 nor 65535 means duplex printing.
        return duplex != 1
                && duplex != 65535;
    }

    @Override
    protected synchronized void setStatus(int status) {
        // A status without an error code is recorded with error code 0.
        setStatus(status, 0);
    }

    @Override
    protected synchronized void setStatus(int status, int errorCode) {
        // The old status and error code are captured before the superclass stores the new ones, so
        // the callback can tell whether anything changed.
        int oldStatus = getStatus();
        int oldErrorCode = getErrorCode();

        // Convert the status to a cancel status if it is canceled by user.
        if (mIsCanceledByUser) {
            // After a user cancel, every status is rewritten with error code 0: statuses 1, 3, 5,
            // 6 and 7 become 5, and all others become 4. For example, the final setStatus(3)
            // becomes 5, and a status-2 update from the printer becomes 4.
            if (status != 1
                    && status != 3
                    && status != 5
                    && status != 6
                    && status != 7) {
                status = 4;
            } else {
                status = 5;
            }
            errorCode = 0;
        }

        super.setStatus(status, errorCode);

        // The callback receives only the status, but it fires when either the status or the error
        // code changed.
        if (mPrintCallback != null &&
                (status != oldStatus || errorCode != oldErrorCode)) {
            // Doesn't send status update if status and error code remain
            // unchanged.
            mPrintCallback.onStatusUpdate(status);
        }
    }

    @Override
    public int startPrint(PrintCallback callback) {
        // Printing can start only from status 1; any other status returns -1 without starting a
        // thread.
        if (getStatus() != 1) {
            return -1;
        }

        // sWorking is static, so while any UsbPrintWorker is printing, other workers' startPrint
        // calls return -1; PrintingThread clears it on every exit path.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }

        // Creates a thread to be executed later.
        mPrintCallback = callback;
        (new PrintingThread()).start();
        return 0;
    }

    @Override
    public int stopPrint() {
        // Only sets the flags; the printing thread handles the cancel.
        mIsCancel = true;
        // mIsCanceledByUser also makes setStatus rewrite every later status into 4 or 5 with error
        // code 0.
        mIsCanceledByUser = true;
        return 0;
    }

    @Override
    public String getSupportCode() {
        // The support code stays empty until the first status response has been parsed.
        return mSupportCode;
    }

    /**
     * Thrown when printing is canceled. 
     */
    private static class CancelException extends Exception {
    }

    /**
     * Thrown when the USB communication fails. 
     */
    private static class UsbCommunicationException extends
    Exception {
        UsbCommunicationException() {
            super();
        }

        UsbCommunicationException(String message) {
            super(message);
        }
    }

    /**
     * The class to represent the printing thread of the UsbPrintWorker class. 
     */
    private class PrintingThread extends Thread {

        /* {@inheritDoc} */
        @Override
        public void run() {
            // The print loop runs at background priority, so socket waits and sleeps do not
            // compete with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            UsbSocket sckt = null;
            CsPrintJob job = getJob();
            String ip = job.getIpAddress();
            // A null address fails with status 7 and error 6 before the power lock is taken, so
            // sWorking must be cleared here because the finally block below is never reached.
            if (ip == null) {
                setStatus(7, 6);
                sWorking.set(false);
                return;
            }

            // The power lock is held for the whole print and released in the finally block,
            // whatever the outcome.
            PowerControllerSingleton.getInstance(job.getContext()
                    .getApplicationContext()).lock();

            try {
                sckt = open(job.getContext(), ip);
                // A null socket means the open failed or was canceled; nothing is sent, and the
                // finally block decides the final status.
                if (sckt != null) {
                    // Sets the time separately if the job configuration
                    // can't carry it.
                    if (!job.supportsSetTimeCommand()) {
                        if (mIsCancel) {
                            throw new CancelException();
                        }
                        sendSetTime(sckt);
                    }

                    if (mIsCancel) {
                        throw new CancelException();
                    }

                    // Protocol 3 selects the single-job path with a new random UUID for each
                    // print; every other protocol uses one job per sheet without a UUID.
                    if (job.getProtocol() == 3) {
                        printForPort9100ProtocolDevice(sckt, UUID.randomUUID().toString());
                    } else {
                        printForBjnpProtocolDevice(sckt);
                    }
                }
            } catch (CancelException e) {
                Mes.d(e.toString());
                // Status 7 is kept when the cancel came from a fatal printer status, so the error
                // is not hidden behind a plain cancel.
                if (getStatus() != 7) {
                    setStatus(4);
                }
            } catch (CLSS_Exception | IOException e) {
                Mes.d(e.toString());
                // Protocol and stream errors give status 7 with error 8, and setting mIsCancel
                // makes the finally block reset the socket.
                setStatus(7, 8);
                mIsCancel = true;
            } catch (UsbCommunicationException e) {
                Mes.d(e.toString());
                // Error 5, already recorded for example by updateStatus for detail 7, is kept;
                // otherwise the failure is reported as error 6.
                if (getErrorCode() != 5) {
                    setStatus(7, 6);
                }
                mIsCancel = true;
            } catch (IllegalArgumentException e) {
                Mes.d(e.toString());
                // The printer rejected the print settings in SetConfiguration, reported here as
                // status 7 with error 5.
                setStatus(7, 5);
                mIsCancel = true;
            } finally {
                if (sckt != null) {
                    // The socket is reset only after a cancel or error, and the 500 ms pause
                    // follows only when reset returns true, before the socket is closed.
                    if (mIsCancel) {
                        if (sckt.reset()) {
                            Util.sleep(WAIT_AFTER_CANCEL);
                        }
                    }
                    sckt.close();
                }

                PowerControllerSingleton.getInstance(
                        job.getContext().getApplicationContext()).unlock();

                // A user cancel always ends at status 5. Otherwise the job ends at status 3 unless
                // a fatal status 7 is already set.
                if (mIsCanceledByUser) {
                    setStatus(5);
                } else if (getStatus() != 7) {
                    setStatus(3);
                }

                // sWorking is cleared last, so a new startPrint cannot begin before the socket is
                // closed and the power lock released.
                sWorking.set(false);
            }
        }
    }
}
