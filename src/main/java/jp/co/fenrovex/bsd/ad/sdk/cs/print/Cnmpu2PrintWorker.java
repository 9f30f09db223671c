/*
 * Drives one print job to a network printer. A printing thread writes job commands and page data
 * over a port-9100 socket, while a separate polling thread opens a status socket each cycle,
 * learns the job ID the printer assigns and reports progress and errors. The two threads share
 * volatile flags and synchronized maps keyed by a per-job UUID token: sendStartJob blocks on mLock
 * until the poller fills mJobId, and the wait after EndJob ends only when the poller marks the
 * token inactive. Commands go in this order: StartJob, an optional job configuration, the
 * configuration, then for each page an optional page configuration, a send-data header and the
 * data, and last EndJob.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * Callers use startPrint, stopPrint and addPrintPage; everything after startPrint runs on the
 * PrintingThread and the StatusPollingThread it starts.
 */
class Cnmpu2PrintWorker extends PrintWorker {
    /**
     * openSocket does not stop at this limit; once it passes, only the reported status changes,
     * and retries go on until the open succeeds or the job is canceled.
     */
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS = 60000;
    /**
     * Interval between heartbeat bytes while waiting for the printer to finish the job after
     * EndJob.
     */
    private static final int HEARTBEAT_CYCLE_MILLIS = 15000;
    /**
     * Once this Timeout in a page's data loop reports over, each further 4096-byte chunk is
     * preceded by a Util.sleep() pause.
     */
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000;
    /**
     * Value of mJobId until the poller stores a positive ID; while it holds, the status query is
     * sent with a null job ID.
     */
    private static final int UNDEFINED_JOB_ID = -1;
    /**
     * Job ID sent in StartJob, formatted as the eight-digit string 00000002; it is also used in
     * the EndJob that cancels a job whose real ID never arrived.
     */
    private static final int REQUEST_JOB_ID = 2;
    /**
     * Upper bound on waiting for a cancel to take effect after startPrinting fails.
     */
    private static final int CANCEL_TIMEOUT_MILLIS = 5000;
    /**
     * Step between checks in that cancel wait.
     */
    private static final int JOB_END_CHECK_CYCLE_MILLIS = 100;

    /**
     * Selectors for sendCommand; any other value makes it throw CLSS_Exception.
     */
    private static final int IVEC_COMMAND_MODE_SHIFT = 1;
    private static final int IVEC_COMMAND_END_JOB = 2;
    private static final int IVEC_COMMAND_JOB_CONFIG = 3;
    private static final int IVEC_COMMAND_SET_CONFIG = 4;

    /**
     * A single zero byte written on the print socket as a keep-alive.
     */
    private static final byte[] HEARTBEAT_DATA = { 0 };
    /**
     * Marker URI for the inserted blank page. printLooperBase compares by identity, so any
     * PrintFile whose getUri() returns null is sent as a white image.
     */
    private static final Uri WHITE_PAGE_PATH = null;

    /**
     * Static busy flag: while it is set, startPrint on any instance of this class returns -1.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * New for each job; it keys both maps and is sent in StartJob so the poller can match a status
     * reply before the job ID is known.
     */
    private String mJobToken;
    /**
     * Last support code copied from a status reply by the poller; getSupportCode returns it.
     */
    private String mCurrentSupportCode;
    private final CLSSMakeCommand mCommand = new CLSSMakeCommand();

    private PrintCallback mCallback;
    /**
     * Checked by the loops in both threads; setting it makes each loop stop at its next check.
     */
    private volatile boolean mCanceled;
    /**
     * When set, setStatus rewrites every incoming status into a cancel status.
     */
    private volatile boolean mCanceledByUser;
    /**
     * Set by the poller when a status query write fails; it ends the job-ID wait in sendStartJob.
     */
    private volatile boolean mStatusFatalErrorOccurred;
    /**
     * The job's page list; in fast mode addPrintPage appends to it while startPrinting reads it.
     */
    private List<PrintFile> mPrintFiles;
    /**
     * Sheets already reported through onSheetPrinted; it only increases, so each sheet number is
     * reported once.
     */
    private int mNumPrintedSheets;

    private StatusPollingThread mStatusPollingThread;

    /**
     * Used for the job-ID wait and notify, and to serialize page and sheet callbacks between the
     * two threads.
     */
    private final Object mLock = new Object();
    /**
     * Notified by addPrintPage so the fast-mode loop wakes when a new page arrives.
     */
    private final Object mLock2 = new Object();
    /**
     * True when the tray is 1, 2 or 3; it decides which page-configuration indices are sent.
     */
    private boolean mUsesDiscMedia;
    /**
     * True from the moment StartJob is fully written until the job is seen to end; the poller
     * sends queries only while it is true.
     */
    private volatile boolean mStartJobSent;
    /**
     * Set once a cancel has gone out, either as CancelJob from the poller or as EndJob from
     * PrintingThread, so it is not sent twice.
     */
    private volatile boolean mCancelJobSent;

    /**
     * Written by the poller and read by the printing thread, hence atomic.
     */
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);
    /**
     * Per token: set to true when the ID is assigned and to false on any non-zero status result;
     * the wait after EndJob watches it.
     */
    private Map<String, Boolean> mJobIdActive =
            Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Per token: false when the token is created and true once the poller has stored the ID; it
     * selects between the parse-ID branch and the update-status branch in the poller.
     */
    private Map<String, Boolean> mJobIdAssigned =
            Collections.synchronizedMap(new HashMap<String, Boolean>());

    Cnmpu2PrintWorker(CsPrintJob job) {
        super(job);
    }

    @Override
    protected synchronized void addPrintPage(PrintFile file) {
        // Wait for the page list to be created first
        for (int i = 0; mPrintFiles == null && i < 30; i++) {
            Util.sleep(100);

            if (mCanceled) {
                return;
            }
        }

        if (mPrintFiles == null) {
            return;
        }

        // The notify on mLock2 wakes the fast-mode loop in startPrinting, which waits until the
        // list holds i + 1 entries.
        mPrintFiles.add(file);
        synchronized (mLock2) {
            mLock2.notifyAll();
        }
    }

    /**
     * Returns 0 when the socket opens and -1 only when the job is canceled; there is no other
     * exit, so without a cancel a printer that never accepts keeps this loop running.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        if (socket == null) {
            throw new IllegalArgumentException("socket cannot be null");
        }

        // Set timeout and retry interval
        Timeout timeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);
        // 5 × 100 ms gives 500 ms between attempts, with mCanceled checked every 100 ms.
        int retryWaitCycle = 5;

        while (true) {
            int result = socket.open(ipAddress);

            if (result == 0) {
                return 0;
            }

            // -1 means no connection. Status (6, 1) is set only after 60 s have passed, and
            // retrying continues after that.
            if (result == -1) {
                // Cannot connect
                if (timeout.over()) {
                    setStatus(6, 1);
                }
            } else {
                // Other errors
                setStatus(7, 6);
            }

            // Wait here before retrying
            for (int i = 0; i < retryWaitCycle; i++) {
                // Checked before every 100 ms sleep, so a cancel ends the retry loop within about
                // 100 ms.
                if (mCanceled) {
                    return -1;
                }

                Util.sleep(100);
            }
        }
    }

    /**
     * Runs the whole job on the print socket. Returns 0 on success, or -1 on cancel, on a
     * CLSS_Exception (which also sets mCanceled) or when the final status is 7.
     */
    private int startPrinting(Port9100Socket socket, boolean isFastMode,
                              int totalPages) {
        try {
            CsPrintJob job = getJob();
            // Registering the token as not assigned before StartJob sends the poller into the
            // parse-job-ID branch for the first matching reply.
            mJobToken = UUID.randomUUID().toString();
            mJobIdAssigned.put(mJobToken, false);
            // Reset so that sendStartJob waits for the new job's ID rather than a value left from
            // an earlier job.
            mJobId.set(UNDEFINED_JOB_ID);

            // Start job
            int jobId;

            jobId = sendStartJob(socket,
                                 job.getStartJobCommandType(),
                                 job.getHostEnvironment(),
                                 job.getApplicationId());
            // sendStartJob returns -1 on cancel, on a write failure or on a fatal status error;
            // any non-positive ID goes down the exception path.
            if (jobId <= 0) {
                throw new CLSS_Exception();
            }

            if (mCanceled) {
                return -1;
            }

            setStatus(2);

            // Check media type
            int tray = CLSSUtility.getTray(job.getClssPrintSettings());

            // Trays 1 to 3 count as disc media; this also controls the page-configuration indices
            // later.
            if (tray == 1
                    || tray == 2
                    || tray == 3) {
                mUsesDiscMedia = true;
            } else {
                mUsesDiscMedia = false;
            }

            boolean setDiscGuideJob = false;

            // Disc guide setup is needed only for disc trays on printers that report a non-zero
            // capability; Set Job Configuration is sent when that holds or when the printer
            // supports setting the time.
            if (mUsesDiscMedia && job.getDiscGuideCommandCapability() != 0) {
                setDiscGuideJob = true;
            }

            // Send "Set Job Configuration" command

            if (job.supportsSetTimeCommand()
                || setDiscGuideJob) {
                // Send job config command
                sendCommand(socket, IVEC_COMMAND_JOB_CONFIG, jobId);
                if (mCanceled) {
                    return -1;
                }
            }

            // Send "Set Configuration" command

            sendCommand(socket, IVEC_COMMAND_SET_CONFIG, jobId);

            if (mCanceled) {
                return -1;
            }

            // Add a blank page when an odd number of pages is printed on both sides
            if(totalPages % 2 == 1 && isDuplexPrinting()) {
                // Both modes place the blank page so that it is sent first: fast mode prints from
                // index 0 and normal mode from the last index. Example: 3 duplex pages become 4,
                // with the blank page leading.
                PrintFile file;

                if (isFastMode) {
                    file = new PrintFile(WHITE_PAGE_PATH);
                    mPrintFiles.add(0, file);
                } else {
                    file = new PrintFile(WHITE_PAGE_PATH);
                    mPrintFiles.add(file);
                }

                totalPages++;
            }

            // Print every page in the print file list
            int printCopies = job.getPrintSettings().getCopies();

            // The post-decrement runs the body copies times and leaves printCopies at the number
            // of copies still to come, so printCopies != 0 below means another copy follows.
            while (printCopies-- > 0) {
                if (isFastMode) {
                    // Print pages in download order in Ad SDK Fast Mode
                    for (int i = 0; i < totalPages; i++) {
                        if (mCanceled) {
                            return -1;
                        }

                        // Send heartbeat while waiting for the next page data
                        synchronized (mLock2) {
                            // Waits for page i to arrive. After each wake-up, from addPrintPage's
                            // notify or from the 10 s wait limit, one heartbeat byte is written on
                            // the print socket.
                            while (mPrintFiles.size() < (i + 1)) {
                                if (mCanceled) {
                                    break;
                                }

                                try {
                                    mLock2.wait(10000);
                                    socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length);
                                } catch (InterruptedException e) {
                                    Mes.e(""); //$NON-NLS-1$
                                }
                            }
                        }

                        if (mCanceled) {
                            return -1;
                        }

                        PrintFile file = mPrintFiles.get(i);

                        // A page can be in the list before its data is ready; the loop polls until
                        // it is ready and checks for cancel after each sleep.
                        while (!file.isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();

                            if (mCanceled) {
                                return -1;
                            }
                        }
                        // hasNextPage is false only for the last page of the last copy. With 2
                        // copies of 3 pages it is false only for i = 2 on the second pass.
                        sendPageConfigCommandIfNecessary(socket, jobId,
                                (printCopies != 0 || i != (totalPages - 1))
                                        ? true : false);

                        printLooperBase(socket, jobId, file);

                        if (mCanceled) {
                            return -1;
                        }
                    }
                } else {
                    // Print pages in reverse order in Ad SDK Normal Mode
                    for (int i = totalPages - 1; i >= 0; i--) {
                        if (mCanceled) {
                            return -1;
                        }

                        PrintFile file = mPrintFiles.get(i);

                        while (!file.isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();

                            if (mCanceled) {
                                return -1;
                            }
                        }

                        // Here index 0 is the final page sent, so hasNextPage is false only for i
                        // = 0 on the last copy.
                        sendPageConfigCommandIfNecessary(socket, jobId,
                                (printCopies != 0 || i != 0) ? true : false);

                        printLooperBase(socket, jobId, file);

                        if (mCanceled) {
                            return -1;
                        }
                    }
                }
            }

            // End job
            sendEndJob(socket, jobId);

            // After EndJob, the loop waits until the poller marks the token inactive, which any
            // non-zero status result does. A heartbeat byte is written whenever the 15 s Timeout
            // reports over, and a failed heartbeat write is only logged.
            Timeout timeout = new Timeout(HEARTBEAT_CYCLE_MILLIS);
            boolean jobEnded = false;

            while (!mCanceled) {
                if(!mJobIdActive.get(mJobToken)) {
                    // Clearing this stops the poller from sending queries for the finished job.
                    mStartJobSent = false;
                    jobEnded = true;
                    break;
                }

                // Heartbeat
                if (timeout.over()) {
                    Mes.d("Send heartbeat");
                    int len = HEARTBEAT_DATA.length;

                    if (socket.write(HEARTBEAT_DATA, 0, len) != len) {
                        Mes.e(""); //$NON-NLS-1$
                    }
                }

                Util.sleep();
            }

            // Reached when a cancel arrived before the printer reported the job as ended.
            if (!jobEnded) {
                return -1;
            }
        } catch (CLSS_Exception e) {
            Mes.e(""); //$NON-NLS-1$
            
            // Error code 5 is kept as it is; any other code is replaced by status 7 with error 6.
            if (getErrorCode() != 5) {
                setStatus(7, 6);
            }

            mCanceled = true;
            return -1;
        }

        // If getStatus() reports 7 at this point, the run counts as failed even though all the
        // data went out.
        if (getStatus() != 7) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Sends one page: a send-data header with the exact byte count, then the bytes. Problems while
     * opening the input are logged and end the page with nothing sent and no status change, so the
     * job goes on to the next page. Failures after that set status (7, 6) and cancel the job.
     */
    private void printLooperBase(Port9100Socket socket, int jobId, PrintFile file) {
        InputStream input = null;
        CipherInputStream cipherInput = null;
        int inputSize;

        // Determine input size and input stream to read

        try {
            Uri filePath = file.getUri();

            // Identity comparison with the null marker.
            if (filePath == WHITE_PAGE_PATH) {
                // A 100 × 100 ARGB_8888 bitmap has 400 bytes per row, so the white pixels come to
                // 40,000 raw bytes, and those are sent as the page data.
                Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.argb(255, 255, 255, 255));

                ByteBuffer buffer = ByteBuffer.allocate(bmp.getHeight() * bmp.getRowBytes());
                bmp.copyPixelsToBuffer(buffer);

                input = new ByteArrayInputStream(buffer.array());
                inputSize = input.available();
            } else {
                ContentResolver cr = getJob().getContext().getContentResolver();
                input = cr.openInputStream(filePath);

                if (input == null) {
                    Mes.e(""); //$NON-NLS-1$
                    throw new Exception("");
                }

                // The header needs the decrypted length before any data is sent. The cipher stream
                // is therefore read to the end once to count its bytes, then both streams are
                // closed and reopened from the start for the real send.
                if (file.isEncrypted()) {
                    cipherInput = file.getCipherProvider().getCipherInputStream(input, file);

                    if (cipherInput == null) {
                        Mes.e(""); //$NON-NLS-1$
                        throw new Exception("");
                    }

                    // Determine decoded file size.
                    inputSize = 0;

                    while (cipherInput.read() > -1) {
                        inputSize++;
                    }

                    cipherInput.close();
                    input.close();

                    input = cr.openInputStream(filePath);

                    if (input == null) {
                        Mes.e(""); //$NON-NLS-1$
                        throw new Exception("");
                    }

                    cipherInput = file.getCipherProvider().getCipherInputStream(input, file);

                    if (cipherInput == null) {
                        Mes.e(""); //$NON-NLS-1$
                        throw new Exception("");
                    }
                } else {
                    // For unencrypted content, the value of input.available() is what the header
                    // declares as the size.
                    inputSize = input.available();
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            
            // Closes whatever was opened before the failure, logging but otherwise ignoring close
            // errors.
            if (cipherInput != null) {
                try {
                    cipherInput.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString()); //$NON-NLS-1$
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString()); //$NON-NLS-1$
                }
            }

            return;
        }

        try {
            // The header has to go out before the data; a false result takes the failure path
            // below.
            if (!sendPrintData(socket, jobId, inputSize, getJob().getPrintMethod())) {
                Mes.e(""); //$NON-NLS-1$
                throw new Exception();
            }

            int read;
            byte[] buffer = new byte[4096];
            Timeout timeout = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);

            while (!mCanceled) {
                if (timeout.over()) {
                    Util.sleep();
                }

                // Encrypted pages are read through the cipher stream so that decrypted bytes are
                // sent.
                if (cipherInput == null) {
                    read = input.read(buffer);
                } else {
                    read = cipherInput.read(buffer);
                }

                // -1 at end of stream ends the page, and so does a read of 0.
                if (read <= 0) {
                    break;
                }

                int accum = 0;

                // Partial writes continue from accum. Example: 4096 bytes read and 1500 written
                // means the next write starts at offset 1500 with length 2596.
                do {
                    int written = socket.write(buffer, accum, read - accum);

                    if (written < 0) {
                        Mes.e(""); //$NON-NLS-1$
                        throw new Exception();
                    }

                    accum += written;
                } while (accum < read);
            }
        } catch (Exception e) {
            // Any failure here, including a rejected header, ends the whole job, not just this
            // page.
            setStatus(7, 6);
            mCanceled = true;
        } finally {
            try {
                // input cannot be null here, because every opening failure returned earlier.
                input.close();

                if (cipherInput != null) {
                    cipherInput.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Writes StartJob, then blocks until the poller supplies the printer-assigned job ID. Returns
     * that ID, or -1 on a build error, a write error, a cancel or a fatal status error.
     */
    private int sendStartJob(Port9100Socket socket, int startJobCommandType, int hostEnvId, int applicationId) {
        String startJobCommand;

        try {
            String jobID;
            int secureRelease;
            int tentativeMode;

            CLSSStartJobParam param = new CLSSStartJobParam();
            param.setServiceType(0);
            param.setHostEnvID(hostEnvId);

            // The provisional ID 2 is formatted as 00000002.
            jobID = String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID);
            param.setJobID(jobID);

            param.setBidi("1");

            // Bit 0 of the command type gives 0 or 1. Bit 1 is passed unshifted and gives 0 or 2,
            // so a type of 3 sets 1 and 2.
            secureRelease = startJobCommandType & 1;
            param.setKeyMisdetection(secureRelease);

            tentativeMode = startJobCommandType & 2;
            param.setForcepmdetection(tentativeMode);

            // The token lets the poller match the status reply to this job before an ID exists.
            param.setUuid(mJobToken);

            param.setApplicationID(applicationId);

            startJobCommand = mCommand.getStartJob(param);
        } catch (CLSS_Exception e) {
            Mes.e("");
            return -1;
        }

        byte[] bytes = startJobCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
        int len = bytes.length;

        int pos = 0;

        // Keep sending the rest of the command until all of it is written
        while (true) {
            // A partial write is continued from where it stopped after 100 ms.
            int written = socket.write(bytes, pos, len - pos);

            if (written < 0) {
                Mes.e(""); //$NON-NLS-1$
                return -1;
            }

            pos += written;

            if (pos >= len) {
                break;
            }

            // Cancel is checked only after an incomplete write.
            if (mCanceled) {
                return -1;
            }

            Util.sleep(100);
        }

        // From here the polling thread starts querying and can store mJobId.
        mStartJobSent = true;

        // Wait for job ID to be assigned
        synchronized (mLock) {
            // The poller notifies mLock after storing the ID or after a failed status write, and
            // stopPrint notifies it on cancel. Each wake-up rechecks all three exit conditions.
            while (true) {
                // Exit if fatal status error occurs
                if (mCanceled || mStatusFatalErrorOccurred) {
                    break;
                }

                if (mJobId.get() > 0) {
                    break;
                }

                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Mes.e(""); //$NON-NLS-1$
                    continue;
                }
            }
        }

        // Still -1 if the loop left through a cancel or a fatal status error.
        return mJobId.get();
    }

    /**
     * Builds and writes the send-data header with the page's byte count and job ID. Returns false
     * on a build error, a negative write or a cancel.
     */
    private boolean sendPrintData(Port9100Socket socket, int jobId,
            int dataSize, int printMethod) {
        try {
            String sendDataCommand;
            byte[] data;
            int len;
            int pos = 0;

            String jobID;

            CLSSSendDataParam param = new CLSSSendDataParam();

            param.setDataSize(dataSize);

            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setJobID(jobID);

            // Print method 2 selects format 2; any other method selects format 3.
            if (printMethod == 2) {
                param.setFormat(2);
            } else {
                param.setFormat(3);
            }

            sendDataCommand = mCommand.getSendData(param);
            data = sendDataCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
            len = data.length;

            // The loop runs without any pause, and cancel is checked after every write, including
            // one that completes the header.
            while (true) {
                int written = socket.write(data, pos, len - pos);

                if (written < 0) {
                    Mes.e(""); //$NON-NLS-1$
                    throw new Exception();
                }

                if (mCanceled) {
                    throw new Exception();
                }

                pos += written;

                if (pos >= len) {
                    break;
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString()); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * Reports failure by setting status (7, 6) and mCanceled instead of returning a result. It is
     * used at the normal end with the real ID, and with REQUEST_JOB_ID to cancel a job whose ID
     * never arrived.
     */
    private void sendEndJob(Port9100Socket socket, int jobId) {
        try {
            String jobID;

            CLSSEndJobParam param = new CLSSEndJobParam();
            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setJobID(jobID);
            param.setServiceType(0);

            byte[] data = Util.getBytes(mCommand.getEndJob(param));

            // A null from Util.getBytes is treated like a write failure.
            if (data == null) {
                throw new Exception();
            }

            for (int pos = 0; pos < data.length;) {
                int len = socket.write(data, pos, data.length - pos);

                if (len < 0) {
                    Mes.e(""); //$NON-NLS-1$
                    throw new Exception();
                }

                pos += len;
            }
        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        }
    }

    /**
     * Each command is built as a string and written until all of it is sent. Only a negative
     * write result raises CLSS_Exception.
     */
    private void sendCommand(Port9100Socket socket, int command, int jobId)
            throws CLSS_Exception {
        CsPrintJob job = getJob();
        String commandJson = null;
        byte[] data;

        if (command == IVEC_COMMAND_MODE_SHIFT) {
            String jobID;

            CLSSModeShiftParam param = new CLSSModeShiftParam();
            param.setServiceType(0);
            param.setIjMode("1");
            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setJobID(jobID);

            commandJson = mCommand.getModeShift(param);
        } else if (command == IVEC_COMMAND_END_JOB) {
            String jobID;

            CLSSEndJobParam param = new CLSSEndJobParam();
            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setJobID(jobID);
            param.setServiceType(0);

            commandJson = mCommand.getEndJob(param);
        } else if (command == IVEC_COMMAND_JOB_CONFIG) {
            String jobID;
            // Without set-time support the date-time stays null.
            String currTime = null;
            int devSideGuide = 0;
            int mediaDetec = 0;

            if (job.supportsSetTimeCommand()) {
                currTime = getTime();
            }

            int tray = CLSSUtility.getTray(job.getClssPrintSettings());

            // Tray 1 asks for device side guide 2 with no media detection. Trays 2 and 3 use guide
            // 3 and turn detection on (value 2) only when the media setting is not 24 and the
            // printer supports the detection command. Any other tray leaves both values at 0.
            if (tray == 1) {
                devSideGuide = 2;
                mediaDetec = 0;
            }
            else if (tray == 2
                    || tray == 3) {
                if(job.getPrintSettings().getMedia() == 24) {
                    devSideGuide = 3;
                    mediaDetec = 0;
                }
                else {
                    devSideGuide = 3;
                    mediaDetec = 0;

                    if (job.supportsMediaDetectionCommand()) {
                        mediaDetec = 2;
                    }
                }
            }

            CLSSSetJobConfigurationParam param = new CLSSSetJobConfigurationParam();
            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setjobID(jobID);
            param.setDateTime(currTime);
            param.setDeviceSideGuide(devSideGuide);
            param.setMediaDetec(mediaDetec);

            commandJson = mCommand.getSetJobConfiguration(param, job.getPrintCapabilityXml());
        } else if (command == IVEC_COMMAND_SET_CONFIG) {
            String jobID;

            CLSSSetConfigurationParam param = new CLSSSetConfigurationParam();
            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setJobID(jobID);
            param.setServiceType(0);
            param.setPrintSettings(job.getClssPrintSettings());

            // Carries the job's print settings and the printer's capability XML.
            commandJson = mCommand.getSetConfiguration(param, 1, job.getPrintCapabilityXml());
        } else {
            throw new CLSS_Exception();
        }

        data = commandJson.getBytes(CoreSpec.DEFAULT_CHARSET);

        for (int pos = 0; pos < data.length;) {
            int len = socket.write(data, pos, data.length - pos);

            if (len < 0) {
                Mes.e(""); //$NON-NLS-1$
                throw new CLSS_Exception();
            }

            pos += len;
        }
    }

    /**
     * Sends Set Page Configuration before a page when either index is non-zero.
     */
    private void sendPageConfigCommandIfNecessary(Port9100Socket socket, int jobId,
                                            boolean hasNextPage) throws CLSS_Exception {
        CsPrintJob job = getJob();

        int nextPageCmdIndex = 0;

        // Next-page signalling applies only to non-disc media with more pages to come.
        if (!mUsesDiscMedia && hasNextPage) {
            nextPageCmdIndex = job.getNextPageCommandCapability();
        }

        int discPrintPrepCmdIndex = 0;

        if (mUsesDiscMedia) {
            discPrintPrepCmdIndex = job.getDiscPrintPreparationCommandCapability();
        }

        // Nothing is sent when both indices are 0, for example on the last non-disc page or on a
        // printer that reports no such capability.
        if (nextPageCmdIndex != 0 || discPrintPrepCmdIndex != 0) {
            String jobID;

            CLSSSetPageConfigurationParam param = new CLSSSetPageConfigurationParam();

            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
            param.setjobID(jobID);
            param.setNextPage(nextPageCmdIndex);
            param.setPreraration(discPrintPrepCmdIndex);

            String commandJson = mCommand.getSetPageConfiguration(param);
            byte[] data = commandJson.getBytes(CoreSpec.DEFAULT_CHARSET);

            // Written with a single write call; only a negative result raises CLSS_Exception.
            if (socket.write(data, 0, data.length) < 0) {
                Mes.e(""); //$NON-NLS-1$
                throw new CLSS_Exception();
            }
        }
    }

    /**
     * Local time as 14 digits, from year through seconds, for the job configuration.
     */
    private String getTime() {
        Date currTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
                                                       Locale.ENGLISH);
        String time = format.format(currTime);

        return time;
    }

    /**
     * Any duplex setting other than 1 or 65535 counts as duplex; callers also use this to halve
     * page counts into sheets.
     */
    private boolean isDuplexPrinting() {
        int duplex = getJob().getPrintSettings().getDuplex();

        return duplex != 1 &&
                duplex != 65535;
    }

    /**
     * After a user cancel, statuses 1, 3, 5, 6 and 7 become 5 and all others become 4, each with
     * error 0. Example: the poller reports (6, 4) and the stored value is (5, 0). The callback
     * receives the rewritten status, and only when the status or error differs from what was
     * stored before.
     */
    @Override
    protected synchronized void setStatus(int status, int error) {
        // Statuses are replaced with cancel-related ones when a user canceled print job
        int oldStatus = getStatus();
        int oldError = getErrorCode();

        if (mCanceledByUser) {
            if (status == 1 || status == 3 ||
                    status == 5 || status == 6 ||
                    status == 7) {
                status = 5;
                error = 0;
            } else {
                status = 4;
                error = 0;
            }
        }

        super.setStatus(status, error);

        // Read once into a local so that one reference is both checked and called.
        PrintCallback callback = mCallback;

        if (callback != null) {
            if (status != oldStatus || error != oldError) {
                callback.onStatusUpdate(status);
            }
        }
    }

    /**
     * Returns -1 when another worker of this class is busy or when the status is not 1; otherwise
     * it starts PrintingThread and returns 0.
     */
    @Override
    public int startPrint(PrintCallback callback) {
        if (sWorking.compareAndSet(false, true) == false) {
            return -1;
        }

        // Set before the thread starts, so that addPrintPage, which may already be waiting, can
        // append.
        mPrintFiles = getJob().getPrintFiles();

        if (getStatus() == 1) {
            mCallback = callback;
            new PrintingThread().start();

            return 0;
        }

        // Releases the busy flag, because no thread was started to release it.
        sWorking.set(false);

        return -1;
    }

    /**
     * Only sets flags. Loops notice mCanceled at their next check, the poller sends CancelJob at
     * its next successful reply for an assigned job, and the notify ends a pending wait in
     * sendStartJob.
     */
    @Override
    public int stopPrint() {
        mCanceledByUser = true;
        mCanceled = true;

        synchronized (mLock) {
            mLock.notify();
        }

        return 0;
    }

    @Override
    public String getSupportCode() {
        return mCurrentSupportCode;
    }

    /**
     * Returns null when openSocket gave -1, which happens only on cancel.
     */
    private Port9100Socket openPort9100Socket(String ipAddress) {
        Port9100Socket socket = new Port9100Socket();

        int result = openSocket(socket, ipAddress);

        if (result != 0) {
            return null;
        }

        return socket;
    }

    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");

        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    /**
     * cancel only sets a flag; the thread exits at its next 100 ms check, after any poll already
     * in progress.
     */
    private void stopPollingStatus() {
        mStatusPollingThread.cancel();
        Mes.d("Stop polling status");
    }

    /**
     * Each cycle opens a new ChmpSocket, writes one status query, reads one reply and closes the
     * socket in finally.
     */
    private class StatusPollingThread extends Thread {
        private final static int ONE_WAIT_MILLISECONDS = 100;
        private final static int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1000;
        private final static int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4000;
        private final static int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = 100;

        private volatile boolean mStopped = false;

        private String mIpAddress;

        //polling interval
        private int mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;

        StatusPollingThread(String ipAddress) {
            super();
            mIpAddress = ipAddress;
        }

        public void cancel() {
            mStopped = true;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                // Wait for one polling cycle, stopping early while no job has been started
                for (int count = mPollingCycle / ONE_WAIT_MILLISECONDS; count > 0; --count) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    }
                    if (!mStartJobSent) {
                        break;
                    }
                }

                // Until StartJob is written there is nothing to query. The cycle drops back to 100
                // ms so the ID is picked up quickly once it is.
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                // sends status-get command (waits for job id assignment at first and then for responses)
                ChmpSocket socket = new ChmpSocket(0);

                // A failed open skips this cycle without closing, since the finally belongs to the
                // try below.
                if (socket.open(mIpAddress) != 0) {
                    Mes.e("");
                    continue;
                }
                try {
                    int jobId = mJobId.get();

                    CLSSGetStatusParam param = new CLSSGetStatusParam();
                    param.setServiceType(0);
                    // Before the ID is assigned, the query has no job ID and the reply is matched
                    // by token.
                    if (jobId < 0) {
                        param.setJobID(null);
                    } else {
                        String jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
                        param.setJobID(jobID);
                    }

                    String statusQuery = mCommand.getGetStatus(param);
                    // continue inside the try still runs the finally, so the socket is closed.
                    if (statusQuery == null) {
                        continue;
                    }

                    byte[] data = statusQuery.getBytes(CoreSpec.DEFAULT_CHARSET);
                    int len = socket.write(data, 0, data.length);
                    // A short but non-negative write is ignored and the next cycle tries again. A
                    // negative one marks a fatal error and wakes sendStartJob so that it stops
                    // waiting.
                    if (len != data.length) {
                        if (len < 0) {
                            Mes.e(""); //$NON-NLS-1$
                            mStatusFatalErrorOccurred = true;
                            synchronized (mLock) {
                                mLock.notify();
                            }
                        }
                    } else {
                        byte[] response = socket.read();
                        if (response == null) {
                            Mes.e("");
                            continue;
                        }
                        String responseStr = new String(response, 0, response.length,
                            CoreSpec.DEFAULT_CHARSET);
                        CLSSStatusResponsePrint clssCmd = new CLSSStatusResponsePrint(responseStr,
                            mJobToken,
                            1);
                        if (clssCmd.result == 0) {
                            // The first successful reply for a token carries the printer's job ID.
                            if (!mJobIdAssigned.get(mJobToken)) {
                                try {
                                    int id = Integer.valueOf(clssCmd.jobID);
                                    if (id > 0) {
                                        Mes.d("jobId = " + id + ", jobToken = " + mJobToken);
                                        // The ID and both map entries are stored before the
                                        // notify, so sendStartJob wakes to a positive mJobId.
                                        mJobId.set(id);
                                        mJobIdActive.put(mJobToken, true);
                                        mJobIdAssigned.put(mJobToken, true);

                                        synchronized (mLock) {
                                            mLock.notify();
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    Mes.e("");
                                }
                            } else {
                                // job-status success, update in UI, check canceled or not
                                updateStatus(clssCmd);

                                // The cancel goes out once, on this status socket, using the
                                // assigned job ID.
                                if (mCanceled) {
                                    if (!mCancelJobSent) {
                                        // cancel job
                                        try {
                                            String cancelCommand;
                                            String jobID;

                                            CLSSCancelJobParam cancelParam = new CLSSCancelJobParam();
                                            cancelParam.setServiceType(0);
                                            jobID = String.format(Locale.ENGLISH, "%1$08d", jobId);
                                            cancelParam.setJobID(jobID);

                                            cancelCommand = mCommand.getCancelJob(cancelParam);

                                            Mes.d("Cancel printing [jobId = " + jobId +
                                                ", jobToken = " + mJobToken + "]");
                                            data = cancelCommand.getBytes(CoreSpec.DEFAULT_CHARSET);
                                            socket.write(data, 0, cancelCommand.length());
                                            mCancelJobSent = true;
                                        } catch (CLSS_Exception ex) {
                                            Mes.e("");
                                        }
                                    }
                                }
                            }
                        } else {
                            // Mark the job as no longer active
                            mJobIdActive.put(mJobToken, false);

                            // Any non-zero result has already marked the token inactive, and that
                            // ends startPrinting's wait after EndJob. For result 1 before
                            // assignment, the reply is parsed again without the token and its
                            // statusDetail is mapped to a status.
                            if (clssCmd.result == 1 && !mJobIdAssigned.get(mJobToken)) {

                                // No job matches the token; check the printer status instead

                                Mes.d("No job Id matching " + mJobToken);

                                CLSSStatusResponsePrint printResponse;

                                printResponse = new CLSSStatusResponsePrint
                                    (responseStr, 1);
                                if (printResponse.result == 0) {
                                    // This mapping differs from updateStatus: detail 5 gives (6,
                                    // 7) here and unlisted details give (6, 1), whereas
                                    // updateStatus sends unlisted details to (6, 7) and 65535 to
                                    // status 2.
                                    switch (printResponse.statusDetail) {
                                        case 1:
                                            setStatus(6, 7);
                                            break;
                                        case 2:
                                            setStatus(7, 3);
                                            // Detail 2 also cancels the run, so the printing
                                            // thread stops at its next check.
                                            mCanceled = true;
                                            break;
                                        case 3:
                                            setStatus(6, 4);
                                            break;
                                        case 4:
                                            setStatus(6, 2);
                                            break;
                                        case 5:
                                            setStatus(6, 7);
                                            break;
                                        case 6:
                                            setStatus(6, 1);
                                            break;
                                        case 7:
                                            setStatus(7, 5);
                                            break;
                                        default:
                                            setStatus(6, 1);
                                            break;
                                    }
                                } else {
                                    Mes.e("");
                                }
                            } else {
                                Mes.e("");
                            }
                        }
                    }
                } catch (CLSS_Exception ex) {
                    Mes.e("");
                } finally {
                    socket.close();
                }
            }
        }

        /**
         * Handles replies for an assigned job; replies without a job ID are ignored and the
         * support code is left unchanged.
         */
        private void updateStatus(CLSSStatusResponsePrint clssCmd) {
            if (clssCmd == null || clssCmd.jobID == null) {
                return;
            }

            // Save support code reported by the printer
            mCurrentSupportCode = clssCmd.support_codeID;

            int status = clssCmd.status;

            // The flags are set before setStatus(4), so the user-cancel rewrite in setStatus
            // applies, and it keeps 4 as 4.
            if (status == 6) {
                // Treat as canceled by the user
                mCanceled = true;
                mCanceledByUser = true;
                setStatus(4);
                return;
            }

            // Any status other than 3 and 4 is treated as printing progress.
            if (status != 3 && status != 4) {
                setStatus(2);

                // Change polling cycle long while printing
                mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;

                // Invoke callback
                int numPrintedPages = clssCmd.complete_impression;
                // In duplex, pages become sheets by integer division: 5 pages give 2 sheets.
                int numPrintedSheets = numPrintedPages;

                if (isDuplexPrinting()) {
                    numPrintedSheets /= 2;
                }

                synchronized (mLock) {
                    if (mCallback instanceof PrintCallbackExtension) {
                        ((PrintCallbackExtension) mCallback).onPagePrinted(numPrintedPages);
                    }

                    // Reports each newly finished sheet once and in order; if the count ever
                    // falls, nothing is reported.
                    while (mNumPrintedSheets < numPrintedSheets) {
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }

                return;
            }

            // Change polling cycle short (from here)
            mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;

            // Statuses 3 and 4 map statusDetail to a status and error; detail 2 also cancels the
            // run.
            switch (clssCmd.statusDetail) {
                case 1:
                    setStatus(6, 7);
                    break;
                case 2:
                    setStatus(7, 3);
                    mCanceled = true;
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
                    break;
                case 65535:
                    setStatus(2);
                    break;
                default:
                    setStatus(6, 7);
                    break;
            }
        }
    }

    /**
     * Runs the job end to end: it opens the print socket, starts polling, prints, cleans up after
     * a failure and reports completion.
     */
    private class PrintingThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            CsPrintJob job = getJob();
            Port9100Socket socket = null;
            boolean printed = false;

            try {
                // A power lock is held for the whole run and released in finally.
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .lock();
                String ipAddress = job.getIpAddress();
                // Early returns still pass through finally, which releases the power lock and
                // clears sWorking.
                if (ipAddress == null) {
                    setStatus(7, 6);
                    return;
                }

                socket = openPort9100Socket(ipAddress);
                if (socket == null) {
                    setStatus(7, 6);
                    return;
                }

                // Polling starts only once the socket is open, which matches the socket != null
                // guard around stopPollingStatus in finally.
                startPollingStatus(job.getIpAddress());
                int result = startPrinting(socket,
                                           job.getIsFastMode(),
                                           job.getTotalPageNum());

                if (result != 0) {
                    // Send EndJob to cancel when no job ID has been assigned yet
                    Timeout timeout = new Timeout(CANCEL_TIMEOUT_MILLIS);

                    while (true) {
                        // The loop continues while the job is canceled, StartJob was sent, no
                        // cancel has gone out yet, and the job is either unassigned or still
                        // active.
                        if (!(mCanceled && mStartJobSent && !mCancelJobSent &&
                                (!mJobIdAssigned.get(mJobToken)  || mJobIdActive.get(mJobToken)))) {
                               break;
                        }

                        // Without an ID, EndJob with the provisional 00000002 is the only way to
                        // cancel; marking the cancel as sent makes the next check leave the loop.
                        if (mStartJobSent && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            sendEndJob(socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                        } else {
                            // Exit here to prevent endless loop when the job
                            // is not cancelled in time.
                            if (timeout.over()) {
                                Mes.e("");
                                break;
                            }

                            // With an assigned, active job, this waits for the poller to send
                            // CancelJob or to see the job end.
                            Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
                        }
                    }
                } else {
                    printed = true;
                }
            } finally {
                if (socket != null) {
                    stopPollingStatus();
                    socket.close();
                }

                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .unlock();

                // A user cancel always ends with status 5.
                if (mCanceledByUser) {
                    setStatus(5);
                }

                // Stay busy until completion has been reported
                if (!printed || mCanceledByUser) {
                    // Released here on failure or user cancel. On success it stays set until after
                    // setStatus(3) below, so any new startPrint is refused until then.
                    sWorking.set(false);
                }
            }

            if (mCanceledByUser) {
                return;
            }

            if (printed) {
                // Final counts are copies times the number of files in the job's list: 2 copies of
                // 3 files give 6 pages, or 3 sheets in duplex. Sheets the poller already reported
                // are skipped.
                int numPrintedPages = job.getPrintSettings().getCopies() * job.getPrintFiles()
                        .size();
                int numPrintedSheets = numPrintedPages;

                if (isDuplexPrinting()) {
                    numPrintedSheets /= 2;
                }

                synchronized (mLock) {
                    if (mCallback instanceof PrintCallbackExtension) {
                        ((PrintCallbackExtension) mCallback).onPagePrinted(numPrintedPages);
                    }

                    while (mNumPrintedSheets < numPrintedSheets) {
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }

                // Completion status, sent after the final page and sheet callbacks.
                setStatus(3);
            }
            sWorking.set(false);
        }
    }
}
