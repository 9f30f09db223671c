/*
 * Runs one print job over a port 9100 socket while a second thread polls printer status over a
 * fresh ChmpSocket each round. startPrint claims a process-wide busy flag and starts
 * PrintingThread, which opens the socket, starts StatusPollingThread and calls startPrinting.
 * startPrinting sends a start-job command and blocks until the polling thread reports a positive
 * printer job id. It then sends job configuration and, for each copy and page, waits for the file
 * to arrive and be ready, measures it, and sends configuration and data before a final end-job.
 * Both threads share volatile cancel and start flags, the job id, token-keyed maps and the
 * monitors mLock and mLock2, and report status through synchronized setStatus.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

class LfpPrintWorker {

    /**
     * A single zero byte written to the print socket each time the wait for the next page wakes
     * up, so the connection sees traffic while pages are still arriving.
     */
    private static final byte[] HEARTBEAT_DATA = {0x00};

    /**
     * startPrinting returns this only when it reached the end and the status is not 7;
     * PrintingThread then treats the job as finished.
     */
    private static final int START_PRINT_SUCCESS = 0;
    /**
     * Result PrintingThread keeps when startPrinting never runs, for example when no socket
     * opened; it falls into the default case, so the status already set stays.
     */
    private static final int START_PRINT_ERROR_INITIAL_VALUE = -99;

    /**
     * After this many milliseconds of open attempts returning -1, openSocket starts reporting
     * status 6 with error 1 on every further attempt.
     */
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS = 60000;
    /**
     * Sleep step in milliseconds for the socket-open retry, partial start-job writes and the
     * post-failure cancel loop.
     */
    private static final int JOB_END_CHECK_CYCLE_MILLIS = 100;
    /**
     * Once this much time has passed since page data started, printLooperBase sleeps before each
     * further read.
     */
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000;
    private static final int HEARTBEAT_CYCLE_MILLIS = 15000;
    /**
     * Upper bound, in milliseconds, on how long PrintingThread waits for the polling thread to
     * cancel a job the printer already knows about.
     */
    private static final int CANCEL_TIMEOUT_MILLIS = 5000;

    /**
     * Selectors passed to sendCommand; any other value makes it throw CLSS_Exception.
     */
    private final static int IVEC_COMMAND_MODE_SHIFT = 1;
    private final static int IVEC_COMMAND_END_JOB = 2;
    private final static int IVEC_COMMAND_JOB_CONFIG = 3;
    private final static int IVEC_COMMAND_SET_CONFIG = 4;
    /**
     * Job key sent in the start-job command when the print settings give none.
     */
    private static final String IVEC_COMMAND_JOBSTART_JKEY = "0507A66E";

    /**
     * Request id formatted into mSendJobId; it is the job id written into every command this
     * worker builds, apart from the polling thread's cancel.
     */
    private static final int REQUEST_JOB_ID = 2;
    /**
     * Value mJobId is reset to before each start-job; while mJobId is negative the polling thread
     * asks for status without a job id.
     */
    private static final int UNDEFINED_JOB_ID = -1;

    /**
     * Zero-pads to eight digits, so 2 becomes "00000002".
     */
    private static final String mSendJobId = String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID);

    /**
     * A PrintFile whose uri equals this (null) is printed as a generated white bitmap instead of
     * being read from a content resolver.
     */
    private static final Uri WHITE_PAGE_PATH = null;

    private LfPrintJob mJob;

    /**
     * Starts at 1; startPrint refuses to run unless the status is still 1. Guarded, together with
     * mErrorCode, by this object's monitor.
     */
    private int mStatus = 1;
    private int mErrorCode = 0;

    /**
     * Filled by addPrintPage and read by startPrinting, which waits on mLock2 until the list holds
     * the page it needs.
     */
    private List<PrintFile> mPrintFiles;

    /**
     * Advanced under mLock by both threads and never decremented; each step fires onSheetPrinted
     * once, so the callback sees consecutive numbers.
     */
    private int mNumPrintedSheets;

    /**
     * New UUID for each start-job, sent in that command and passed to status parsing so responses
     * can be matched to this job; it is also the key of both maps below.
     */
    private String mJobToken;

    /**
     * True once the whole start-job command has been written and false again after end-job; the
     * polling thread only queries the printer while it is true.
     */
    private volatile boolean mStartJobSent;
    /**
     * Set after a cancel or cancel end-job is sent; both the polling thread and the post-failure
     * loop check it before sending one.
     */
    private volatile boolean mCancelJobSent;
    /**
     * Checked by every wait and send loop so that either thread or stopPrint can end the job.
     */
    private volatile boolean mCanceled;
    /**
     * While set, setStatus rewrites every requested status to 4 or 5.
     */
    private volatile boolean mCanceledByUser;

    /**
     * When true, it ends the job-id wait in sendStartJob alongside cancel.
     */
    private volatile boolean mStatusFatalErrorOccurred;

    private PrintCallback mCallback;

    private StatusPollingThread mStatusPollingThread;

    /**
     * Support code taken from the latest status response for the active job; null until one
     * arrives.
     */
    private String mCurrentSupportCode;

    /**
     * mLock guards the job-id handoff and the printed-sheet count; mLock2 signals that a page was
     * added.
     */
    private final Object mLock = new Object();
    private final Object mLock2 = new Object();

    /**
     * Builds every CLSS command string; used by both the printing thread and the polling thread.
     */
    private final CLSSMakeCommand mCommand = new CLSSMakeCommand();

    /**
     * Printer job id written by the polling thread; a positive value releases the wait in
     * sendStartJob.
     */
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);
    private Map<String, Boolean> mJobIdActive = Collections.synchronizedMap(new HashMap<>());        // 状態通知からのIdが有効かどうか
    private Map<String, Boolean> mJobIdAssigned = Collections.synchronizedMap(new HashMap<>());      // 状態通知を受け取ったかどうか

    /**
     * Static, so at most one worker in the process prints at a time; taken in startPrint and
     * released at the end of PrintingThread.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    LfpPrintWorker(LfPrintJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job cannot be null");
        }
        mJob = job;
    }

    protected LfPrintJob getJob() {
        return mJob;
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    protected synchronized void setStatus(int status) {
        setStatus(status, 0);
    }

    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Stores a status and error code and calls onStatusUpdate only when either one changed; the
     * callback gets the status alone, so a change in error code only repeats the same status
     * number. After a user cancel, a requested 1, 3, 5, 6 or 7 becomes 5 and anything else becomes
     * 4, always with error 0. Example: setStatus(7, 6) after stopPrint stores (5, 0).
     */
    protected synchronized void setStatus(int status, int errorCode) {
        int old_status  = getStatus();
        int old_errCode = getErrorCode();

        if (mCanceledByUser) {
            if (status != 1
                    && status != 3
                    && status != 5
                    && status != 6
                    && status != 7) {
                status = 4;
                errorCode = 0;
            } else {
                status = 5;
                errorCode = 0;
            }
        }

        mStatus = status;
        mErrorCode = errorCode;

        if (mCallback != null
                && !(mStatus == old_status && mErrorCode == old_errCode)) {
            mCallback.onStatusUpdate(mStatus);
        }
    }

    /**
     * Retries the open until it returns 0, and returns -1 only when the job is canceled. A -1
     * result reports (6, 1) once the 60 s timeout has passed, while any other failure reports (7,
     * 6) at once, but both keep retrying. Between attempts it sleeps five times 100 ms, checking
     * cancel each time, so a retry happens about every half second.
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        if (socket == null) {
            throw new IllegalArgumentException("socket cannot be null");
        }

        Timeout timeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);

        for (;;) {
            int result = socket.open(ipAddress);
            if (result == 0) {
                return 0;
            }

            if (result == -1) {
                if (timeout.over()) {
                    setStatus(6, 1);
                }
            } else {
                setStatus(7, 6);
            }

            for (int i = 0; i < 5; i++) {
                if (mCanceled) {
                    return -1;
                }
                Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
            }
        }
    }

    /**
     * Sends the whole job and returns START_PRINT_SUCCESS, -1, or a nonzero code from
     * setPrintSizeAndArea. Any CLSS_Exception reports (7, 6) unless the error code is already 5,
     * then sets mCanceled so PrintingThread's cancel handling runs.
     */
    private int startPrinting(Port9100Socket port9100Socket, int totalPage) {
        try {
            LfPrintJob job = getJob();
            int printJobId;
            {
                // A fresh token marked as not yet assigned, and a reset job id, make the wait in
                // sendStartJob hold until the printer reports an id for this job.
                mJobToken = UUID.randomUUID().toString();
                mJobIdAssigned.put(mJobToken, false);
                mJobId.set(UNDEFINED_JOB_ID);

                printJobId = sendStartJob(port9100Socket, job.getStartJobCommandType(), job.getHostEnvironment(), job.getApplicationId());
                // sendStartJob returns -1 on failure or cancel and may return the reset value;
                // anything not positive is routed to the catch block.
                if (printJobId <= 0) {
                    throw new CLSS_Exception();
                }
            }
            if (mCanceled) {
                return -1;
            }

            // Status 2 is set only after the printer has given a job id.
            setStatus(2);

            sendCommand(port9100Socket, IVEC_COMMAND_JOB_CONFIG, printJobId);
            if (mCanceled) {
                return -1;
            }

            /**
             * 印刷
             */
            if (mCanceled) {
                return -1;
            }
            // When the device cannot make copies the whole page sequence is sent once per copy;
            // otherwise it is sent once and the copy count goes in the job configuration. Example:
            // copies 3, two pages, no device copies gives six page sends.
            int loopCount = 0;
            if (!job.getCanDeviceCopies()) {
                loopCount = job.getPrintSettings().getCopies();
            } else {
                loopCount = 1;
            }

            while (loopCount > 0) {
                loopCount--;
                for (int pageNumber = 0; pageNumber < totalPage; pageNumber++) {
                    if (mCanceled) {
                        return -1;
                    }

                    /**
                     * マルチスレッドで印刷データを受け取ったファイルから順に送信時する
                     * IV-Cにて複数枚のファイルを認識した際は、データ送信時にSetPageConfiguration
                     * JCMPコマンドを送信すること
                     */
                    synchronized (mLock2) {
                        // Waits up to 10 s per round for page pageNumber to be added and writes
                        // the heartbeat after each wake, whether from notifyAll or the timeout.
                        // stopPrint does not notify mLock2, so a cancel here is noticed at the
                        // latest when the wait times out.
                        while (mPrintFiles.size() < pageNumber + 1 && !mCanceled) {
                            try {
                                mLock2.wait(10000L);
                                // 一定時間モデルから応答がない場合送信することで、タイムアウトを回避する
                                port9100Socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length);
                            } catch (InterruptedException e) {
                                Mes.e("");
                            }
                        }
                    }
                    if (mCanceled) {
                        return -1;
                    }

                    // Polls until the added file is ready, checking cancel on each round.
                    while (!mPrintFiles.get(pageNumber).isReady()) {
                        Mes.d("Waiting for a file to be ready");
                        Util.sleep();
                        if (mCanceled) {
                            return -1;
                        }
                    }

                    if (mCanceled) {
                        return -1;
                    }

                    try {
                        Uri uri = mPrintFiles.get(pageNumber).getUri();
                        ContentResolver resolver = getJob().getContext().getContentResolver();
                        // Only the image bounds are decoded here, to learn its pixel size; the
                        // data itself is read again from a new stream in printLooperBase.
                        BitmapFactory.Options ops = new BitmapFactory.Options();
                        ops.inJustDecodeBounds = true;

                        InputStream inputStream = resolver.openInputStream(uri);
                        if (inputStream == null) {
                            Mes.e("");
                            return -1;
                        }

                        // Encrypted files must be decoded through the provider's cipher stream to
                        // get the real image size.
                        if (mPrintFiles.get(pageNumber).isEncrypted()) {
                            CipherInputStream cipherInputStream = mPrintFiles.get(pageNumber).getCipherProvider().getCipherInputStream(inputStream, mPrintFiles.get(pageNumber));
                            if (cipherInputStream == null) {
                                Mes.e("");
                                return -1;
                            }
                            BitmapFactory.decodeStream(cipherInputStream, null, ops);
                        } else {
                            BitmapFactory.decodeStream(inputStream, null, ops);
                        }
                        inputStream.close();

                        // Unless through mode is on, the job sizes the print area from the image
                        // width and height. A nonzero result is returned unchanged, and
                        // PrintingThread maps -19 and -2 to specific error statuses.
                        if (!job.getPrintSettings().getThroughMode()) {
                            int ret = mJob.setPrintSizeAndArea(ops.outWidth, ops.outHeight);
                            if (ret != 0) {
                                return ret;
                            }
                        }
                    } catch (Exception e) {
                        Mes.e("");
                        return -1;
                    }

                    // Each page is preceded by a configuration command and, when a later page
                    // follows, a page-configuration command.
                    sendCommand(port9100Socket, IVEC_COMMAND_SET_CONFIG, printJobId);
                    {
                        // loopCount is decremented before the pages of a pass, so it is 0 during
                        // the last pass. Example: copies 2, three pages gives hasNext false only
                        // for page index 2 of the second pass.
                        boolean hasNext = loopCount != 0 || pageNumber != totalPage - 1;
                        sendPageConfigCommandIfNecessary(port9100Socket, printJobId, hasNext);
                    }

                    if (mCanceled) {
                        return -1;
                    }

                    printLooperBase(port9100Socket, printJobId, mPrintFiles.get(pageNumber));
                    if (mCanceled) {
                        return -1;
                    }

                    // Counted under mLock because the polling thread also advances the count from
                    // printer impressions.
                    synchronized (mLock) {
                        mNumPrintedSheets++;
                        mCallback.onSheetPrinted(mNumPrintedSheets);
                    }
                }
            }

            // Clearing mStartJobSent after end-job stops the polling thread from querying the
            // printer again.
            sendEndJob(port9100Socket, printJobId);
            mStartJobSent = false;
        } catch (CLSS_Exception e) {
            Mes.e("");
            if (getErrorCode() != 5) {
                setStatus(7, 6);
            }
            mCanceled = true;
            return -1;
        }
        // The polling thread or printLooperBase can set status 7 during the job, so reaching this
        // line is a success only if that did not happen.
        return getStatus() != 7 ? START_PRINT_SUCCESS : -1;
    }

    /**
     * Sends one page. The send-data header announces the byte count before the content, so the
     * size is found first. Plain streams use available(), and encrypted streams are read through
     * once to count decrypted bytes, then closed and reopened for sending. If preparing the
     * streams fails, it closes what was opened and returns without sending. A failure while
     * sending reports (7, 6) and sets mCanceled.
     */
    private void printLooperBase(Port9100Socket port9100Socket, int printJobId, PrintFile printFile) {
        InputStream inputStream = null;
        CipherInputStream cipherInputStream = null;
        int dataSize = 0;

        try {
            Uri uri = printFile.getUri();
            if (uri == WHITE_PAGE_PATH) {
                // The white page is the raw pixels of a 100 x 100 ARGB_8888 bitmap: 100 rows of
                // 400 bytes each, 40000 bytes.
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.argb(255, 255, 255, 255));
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
                bitmap.copyPixelsToBuffer(byteBuffer);
                InputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array());
                inputStream = byteArrayInputStream;
                dataSize = byteArrayInputStream.available();
            } else {
                ContentResolver resolver = getJob().getContext().getContentResolver();
                inputStream = resolver.openInputStream(uri);
                if (inputStream == null) {
                    Mes.e("");
                    throw new Exception("");
                }

                if (printFile.isEncrypted()) {
                    cipherInputStream = printFile.getCipherProvider().getCipherInputStream(inputStream, printFile);
                    if (cipherInputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    /**
                     * 復号後のデータサイズを1バイトずつ読んで数える
                     */
                    for (;;) {
                        // read() returns -1 at the end of the stream, which ends the count; each
                        // other value is one decrypted byte.
                        int c = cipherInputStream.read();
                        if (c <= -1) {
                            break;
                        }
                        dataSize++;
                    }

                    cipherInputStream.close();
                    inputStream.close();

                    // The cipher stream was consumed by counting, so a new input and cipher stream
                    // are opened for the data itself.
                    inputStream = resolver.openInputStream(uri);
                    if (inputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    cipherInputStream = printFile.getCipherProvider().getCipherInputStream(inputStream, printFile);
                    if (cipherInputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    dataSize = inputStream.available();
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            return;
        }

        try {
            // The header carries the byte count and the format chosen from the job's print method.
            if (!sendPrintData(port9100Socket, printJobId, dataSize, getJob().getPrintMethod())) {
                Mes.e("");
                throw new Exception();
            }

            byte[] buffer = new byte[4096];
            // The timeout is never reset, so from one second after data starts, every 4096-byte
            // chunk is preceded by Util.sleep().
            Timeout timeout = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);
            while (!mCanceled) {
                if (timeout.over()) {
                    Util.sleep();
                }

                int readed;
                if (cipherInputStream == null) {
                    readed = inputStream.read(buffer);
                } else {
                    readed = cipherInputStream.read(buffer);
                }
                // A read of zero or less ends the page normally; the finally block closes the
                // streams.
                if (readed <= 0) {
                    return;
                }

                // Repeats the write from where the last one ended until the whole chunk is sent; a
                // negative result aborts the page.
                for (int readedWriteTotal = 0; ; ) {
                    int readedWrite = port9100Socket.write(buffer, readedWriteTotal, readed - readedWriteTotal);
                    if (readedWrite < 0) {
                        Mes.e("");
                        throw new Exception();
                    }
                    readedWriteTotal += readedWrite;
                    if (readedWriteTotal >= readed) {
                        break;
                    }
                }
            }
            // Reached only when the loop ends because of cancel.
            mCanceled = true;
        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        } finally {
            try {
                inputStream.close();
                if (cipherInputStream != null) {
                    cipherInputStream.close();
                }
            } catch (IOException e1) {
                Mes.e(e1.toString());
            }
        }
    }

    /**
     * Builds and writes the start-job command, then blocks on mLock with no timeout until the
     * polling thread stores a positive job id, or until cancel or a fatal status. Returns mJobId,
     * which is still -1 if the wait ended by cancel, and returns -1 when the command cannot be
     * built or written.
     */
    private int sendStartJob(Port9100Socket port9100Socket, int startJobCommandType, int hostEnvironment, int applicationId) {
        String command;
        try {
            CLSSStartJobParam cmdParam = new CLSSStartJobParam();
            cmdParam.setServiceType(0);
            cmdParam.setHostEnvID(hostEnvironment);
            cmdParam.setJobID(mSendJobId);
            cmdParam.setBidi("0");
            // Bit 0 of the command type sets key misdetection and bit 1 sets forced detection,
            // passed as the masked value. Example: type 3 passes 1 and 2.
            cmdParam.setKeyMisdetection(startJobCommandType & 1);
            cmdParam.setForcepmdetection(startJobCommandType & 2);
            cmdParam.setUuid(mJobToken);
            cmdParam.setJobExecutionMode(mJob.getJobExecutionMode());
            cmdParam.setJobExecutionTiming(mJob.getJobExecutionTiming());
            cmdParam.setBox(mJob.getBoxNum());
            cmdParam.setApplicationID(applicationId);
            if (mJob.getPrintSettings().getJobKey() != null) {
                cmdParam.setJkey1(mJob.getPrintSettings().getJobKey());
            } else {
                cmdParam.setJkey1(IVEC_COMMAND_JOBSTART_JKEY);
            }
            // The job name defaults to the current time in the default locale and is replaced by
            // the settings' job name when one is given.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            cmdParam.setJobName(df.format(new Date(System.currentTimeMillis())));
            if (mJob.getPrintSettings().getJobName() != null) {
                cmdParam.setJobName(mJob.getPrintSettings().getJobName());
            }
            if (mJob.getPrintSettings().getUserName() != null) {
                cmdParam.setUserName(mJob.getPrintSettings().getUserName());
            }
            if (mJob.getPrintSettings().getComputerName() != null) {
                cmdParam.setComputerName(mJob.getPrintSettings().getComputerName());
            }

            command = mCommand.getStartJob(cmdParam);
        } catch (CLSS_Exception e) {
            Mes.e("");
            return -1;
        }

        byte[] data = command.getBytes(CoreSpec.DEFAULT_CHARSET);
        int dataLen = data.length;
        int wrote;
        int wroteTotal = 0;
        // On a short write, the rest of the command is written from where the previous write
        // ended. The loop ends when all dataLen bytes have been sent.
        while ((wrote = port9100Socket.write(data, wroteTotal, dataLen - wroteTotal)) != dataLen - wroteTotal) {
            // A negative write result ends the start-job attempt; the sleep below spaces out
            // retries after a short write.
            if (wrote < 0) {
                Mes.e("");
                return -1;
            }
            wroteTotal += wrote;
            if (mCanceled) {
                return -1;
            }
            Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
        }
        // Set only after the whole command is written, which is what lets the polling thread start
        // asking for the job id.
        mStartJobSent = true;

        synchronized (mLock) {
            // Woken by the polling thread's notify after it stores an id, or by stopPrint's
            // notify.
            while (!mCanceled && !mStatusFatalErrorOccurred && (mJobId.get() <= 0)) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Mes.e("");
                }
            }
        }

        return mJobId.get();
    }

    /**
     * Writes the send-data header for the next page, returning false if a write fails or a cancel
     * is seen during writing. Print method 2 selects format 2, and any other method selects format
     * 3.
     */
    private boolean sendPrintData(Port9100Socket port9100Socket, int printJobId, int dataSize, int printMethod) {
        try {
            CLSSSendDataParam sendDataParam = new CLSSSendDataParam();
            sendDataParam.setDataSize(dataSize);
            sendDataParam.setJobID(mSendJobId);
            if (printMethod == 2) {
                sendDataParam.setFormat(2);
            } else {
                sendDataParam.setFormat(3);
            }

            String commandBuf = mCommand.getSendData(sendDataParam);

            byte[] data = commandBuf.getBytes(CoreSpec.DEFAULT_CHARSET);
            int sendedLen = 0;
            for (;;) {
                int wroteResult = port9100Socket.write(data, sendedLen, data.length - sendedLen);
                if (wroteResult < 0) {
                    Mes.e("");
                    throw new Exception();
                }
                if (mCanceled) {
                    throw new Exception();
                }
                sendedLen += wroteResult;
                if (sendedLen >= data.length) {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            Mes.e(e.toString());
            return false;
        }
    }

    /**
     * Writes the end-job command for mSendJobId, converting it with Util.getBytes. A null
     * conversion or a failed write reports (7, 6) and sets mCanceled.
     */
    private void sendEndJob(Port9100Socket port9100Socket, int printJobId) {
        try {
            CLSSEndJobParam endJobParam = new CLSSEndJobParam();
            endJobParam.setJobID(mSendJobId);
            endJobParam.setServiceType(0);
            String commandBuf = mCommand.getEndJob(endJobParam);

            byte[] data = Util.getBytes(commandBuf);
            if (data == null) {
                throw new Exception();
            }

            int sendedLen = 0;
            while (sendedLen < data.length) {
                int wroteResult = port9100Socket.write(data, sendedLen, data.length - sendedLen);
                if (wroteResult < 0) {
                    Mes.e("");
                    throw new Exception();
                }

                sendedLen += wroteResult;
            }
        } catch (Exception e) {
            setStatus(7, 6);
            mCanceled = true;
        }
    }

    /**
     * Builds the command selected by commandType and writes it in one call; a negative write
     * result or an unknown type throws CLSS_Exception, which startPrinting handles.
     */
    private void sendCommand(Port9100Socket port9100Socket, int commandType, int printJobId) throws CLSS_Exception {
        LfPrintJob job = getJob();

        String command;
        switch (commandType) {
            case IVEC_COMMAND_JOB_CONFIG:
                String currentTime = null;
                // The date and time are sent only when the job supports the set-time command;
                // otherwise null is passed.
                if (job.supportsSetTimeCommand()) {
                    currentTime = getTime();
                }
                CLSSSetJobConfigurationParam cmdParam = new CLSSSetJobConfigurationParam();
                cmdParam.setjobID(mSendJobId);
                cmdParam.setDateTime(currentTime);
                cmdParam.setDeviceSideGuide(0);
                cmdParam.setMediaDetec(0);
                cmdParam.setMismatchMode(mJob.getPrintSettings().getMismatchMode());
                // The job copy count goes to the device only when it can make copies; otherwise it
                // gets 1 and startPrinting repeats the pages.
                if (mJob.getCanDeviceCopies()) {
                    cmdParam.setJobCopies(mJob.getPrintSettings().getCopies());
                } else {
                    cmdParam.setJobCopies(1);
                }
                command = mCommand.getSetJobConfiguration(cmdParam, job.getPrintCapabilityXml());

                break;

            case IVEC_COMMAND_MODE_SHIFT:
                CLSSModeShiftParam modeShiftParam = new CLSSModeShiftParam();
                modeShiftParam.setServiceType(0);
                modeShiftParam.setIjMode("1");
                modeShiftParam.setJobID(mSendJobId);
                command = mCommand.getModeShift(modeShiftParam);

                break;

            case IVEC_COMMAND_SET_CONFIG:
                CLSSSetConfigurationParam configurationParam = new CLSSSetConfigurationParam();
                configurationParam.setJobID(mSendJobId);
                configurationParam.setServiceType(0);
                configurationParam.setPrintSettings(mJob.getClssPrintSettings());
                command = mCommand.getSetConfiguration(configurationParam, 2, mJob.getPrintCapabilityXml());

                break;

            case IVEC_COMMAND_END_JOB:
                CLSSEndJobParam endJobParam = new CLSSEndJobParam();
                endJobParam.setJobID(mSendJobId);
                endJobParam.setServiceType(0);
                command = mCommand.getEndJob(endJobParam);

                break;

            default:
                throw new CLSS_Exception();
        }

        byte[] data = command.getBytes(CoreSpec.DEFAULT_CHARSET);
        if (port9100Socket.write(data, 0, data.length) < 0) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    /**
     * Sends a page-configuration command only when another page follows and the job reports a
     * nonzero next-page capability; otherwise it writes nothing.
     */
    private void sendPageConfigCommandIfNecessary(Port9100Socket port9100Socket, int printJobId, boolean hasNextPage) throws CLSS_Exception {
        LfPrintJob job = getJob();

        int commandCapability = 0;
        if (hasNextPage) {
            commandCapability = job.getNextPageCommandCapability();
        }

        if (commandCapability != 0) {
            CLSSSetPageConfigurationParam cmdParam = new CLSSSetPageConfigurationParam();
            cmdParam.setjobID(mSendJobId);
            cmdParam.setNextPage(commandCapability);
            cmdParam.setPreraration(0);

            byte[] data = mCommand.getSetPageConfiguration(cmdParam).getBytes(CoreSpec.DEFAULT_CHARSET);
            if (port9100Socket.write(data, 0, data.length) < 0) {
                Mes.e("");
                throw new CLSS_Exception();
            }
        }
    }

    private String getTime() {
        // Fourteen digits of local time, year first, with no separators.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Date date = new Date();
        String wantTime = df.format(date);
        return wantTime;
    }

    /**
     * Returns -1 when another worker holds the busy flag or this worker's status is not 1,
     * releasing the flag in the second case. Otherwise it starts PrintingThread and returns 0. The
     * printing thread frees the flag when it finishes. mPrintFiles is taken from the job before
     * those checks, so addPrintPage depends on this call.
     */
    public int startPrint(PrintCallback callback) {
        mPrintFiles = getJob().getPrintFiles();
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }
        if (getStatus() != 1) {
            sWorking.set(false);
            return -1;
        }
        mCallback = callback;
        new PrintingThread().start();

        return 0;
    }

    /**
     * Sets both cancel flags and wakes the start-job wait; the other loops notice the flag on
     * their next check.
     */
    public int stopPrint() {
        mCanceledByUser = true;
        mCanceled = true;
        synchronized (mLock) {
            mLock.notify();
        }
        return 0;
    }

    public String getSupportCode() {
        return mCurrentSupportCode;
    }

    /**
     * Returns null only when openSocket gave up, which happens only on cancel.
     */
    private Port9100Socket openPort9100Socket(String ipAddress) {
        Port9100Socket port9100Socket = new Port9100Socket();

        if (openSocket(port9100Socket, ipAddress) != 0) {
            return null;
        }

        return port9100Socket;
    }

    /**
     * Runs the job on a background-priority thread while holding the power lock, then settles the
     * final status. After a failure it sends a cancel end-job only if the job was canceled, the
     * start-job went out, no cancel was sent yet and no printer id has arrived. If the id is
     * assigned and still active, it waits up to 5 s, checking every 100 ms, for the polling thread
     * to send the cancel itself.
     */
    private class PrintingThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            LfPrintJob job = getJob();

            Port9100Socket port9100Socket = null;
            int result = START_PRINT_ERROR_INITIAL_VALUE;

            try {
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).lock();
                String ipAddress = job.getIpAddress();
                if (ipAddress == null) {
                    setStatus(7, 6);
                    return;
                }

                port9100Socket = openPort9100Socket(ipAddress);
                if (port9100Socket == null) {
                    setStatus(7, 6);
                    return;
                }
                startPollingStatus(job.getIpAddress());

                result = startPrinting(port9100Socket, job.getTotalPageNum());
                if (result != START_PRINT_SUCCESS) {
                    Timeout timeout = new Timeout(CANCEL_TIMEOUT_MILLIS);
                    for (;;) {
                        if (!mCanceled) {
                            break;  // cancel is not needed
                        }
                        if (!mStartJobSent) {
                            break;  // cancel is not needed
                        }
                        if (mCancelJobSent) {
                            break;  // cancel is not needed
                        }
                        // Id assigned but no longer active means the printer no longer reports the
                        // job, so there is nothing to cancel.
                        if (mJobIdAssigned.get(mJobToken) && !mJobIdActive.get(mJobToken)) {
                            break;  // cancel is not needed
                        }
                        if (mStartJobSent && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            sendEndJob(port9100Socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                            break;
                        }
                        if (timeout.over()) {
                            Mes.e("");
                            break;
                        }
                        Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
                    }
                }

            } finally {
                // Polling is stopped before the socket closes; the polling thread uses its own
                // ChmpSocket, so it only needs its stop flag.
                if (port9100Socket != null) {
                    stopPollingStatus();
                    port9100Socket.close();
                }

                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).unlock();

                // A user or printer cancel always ends in status 5, whatever result startPrinting
                // gave.
                if (mCanceledByUser) {
                    setStatus(5);
                } else {
                    switch (result) {
                        case START_PRINT_SUCCESS:
                            // On success, the sheet count is raised to copies times the number of
                            // files so the callback reaches the total even if status polling
                            // missed sheets. Example: 2 copies of 3 files gives 6.
                            int totalSheets = job.getPrintSettings().getCopies() * job.getPrintFiles().size();
                            synchronized (mLock) {
                                while (mNumPrintedSheets < totalSheets) {
                                    mNumPrintedSheets++;
                                    mCallback.onSheetPrinted(mNumPrintedSheets);
                                }
                            }
                            setStatus(3);
                            break;

                        // -19 and -2 come from setPrintSizeAndArea; other failures keep the status
                        // set earlier.
                        case -19:
                            setStatus(7, 9);
                            break;

                        case -2:
                            setStatus(7, 5);
                            break;

                        default:
                            break;
                    }
                }
                // Released last so a new job cannot start while this one is still closing down.
                sWorking.set(false);
            }
        }
    }

    /**
     * Polls the printer while a start-job is outstanding, first to learn this job's printer id and
     * then to track progress, errors and cancel. The cycle is 100 ms while waiting for the id,
     * 4000 ms during normal printing, and 1000 ms while the job reports status 3, 4 or 9.
     */
    private class StatusPollingThread extends Thread {

        private static final int ONE_WAIT_MILLISECONDS = 100;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = ONE_WAIT_MILLISECONDS;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1000;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4000;

        private volatile boolean mStopped = false;

        private int mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
        private String mIpAddress;

        StatusPollingThread(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void cancel() {
            mStopped = true;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // The loop runs until cancel() is called.
            while (!mStopped){
                // Sleeping in 100 ms steps lets cancel() end the thread within about 100 ms and
                // lets it skip ahead when no start-job is outstanding.
                for (int i = mPollingCycle / ONE_WAIT_MILLISECONDS; i > 0; i--) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    }
                    if (!mStartJobSent) {
                        break;
                    }
                }

                // No queries before a start-job is sent; the cycle drops back to 100 ms so the id
                // is picked up quickly afterwards.
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                ChmpSocket chmpSocket = new ChmpSocket(0);
                if (chmpSocket.open(mIpAddress) != 0) {
                    Mes.e("");
                    continue;
                }

                try {
                    int jobId = mJobId.get();

                    String command;
                    {
                        CLSSGetStatusParam clssGetStatusParam = new CLSSGetStatusParam();
                        clssGetStatusParam.setServiceType(0);
                        // No job id is sent until the printer has assigned one; after that the
                        // request carries mSendJobId.
                        if (jobId < 0) {
                            clssGetStatusParam.setJobID(null);
                        } else {
                            clssGetStatusParam.setJobID(mSendJobId);
                        }
                        command = mCommand.getGetStatus(clssGetStatusParam);
                    }
                    if (command == null) {
                        continue;
                    }

                    byte[] data = command.getBytes(CoreSpec.DEFAULT_CHARSET);
                    if (chmpSocket.write(data, 0, data.length) != data.length) {
                        continue;
                    }

                    data = chmpSocket.read();
                    if (data == null) {
                        Mes.e("");
                        continue;
                    }

                    String xml = new String(data, 0, data.length, CoreSpec.DEFAULT_CHARSET);
                    String jobToken = mJobToken;
                    CLSSStatusResponsePrint status = new CLSSStatusResponsePrint(xml, jobToken, 2);
                    // Result 0 means the response matched this token. It is handled as an active
                    // job once the id has been assigned or when the status is 3, 4 or 9; otherwise
                    // the response is read for the printer's job id.
                    if (status.result == 0) {
                        if (mJobIdAssigned.get(jobToken) || (status.status == 3) || (status.status == 4) || (status.status == 9)) {
                            // A job is active
                            updateStatus(status);

                            // A pending cancel is sent on the status socket using the printer's
                            // job id, zero-padded to eight digits, so 57 becomes "00000057".
                            if (mCanceled && !mCancelJobSent) {
                                String cancelJob;
                                try {
                                    CLSSCancelJobParam cancelJobParam = new CLSSCancelJobParam();
                                    cancelJobParam.setServiceType(0);
                                    cancelJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                                    cancelJob = mCommand.getCancelJob(cancelJobParam);
                                } catch (CLSS_Exception e) {
                                    Mes.e("");
                                    continue;
                                }

                                Mes.d("Cancel printing [jobId = " + jobId + ", jobToken = " + jobToken + "]");
                                chmpSocket.write(cancelJob.getBytes(CoreSpec.DEFAULT_CHARSET), 0, cancelJob.length());

                                mCancelJobSent = true;
                            }
                        } else {
                            try {
                                // A non-numeric job id is logged and ignored, and the next round
                                // tries again.
                                int parsedJobId = Integer.valueOf(status.jobID);
                                if (parsedJobId > 0) {
                                    Mes.d("jobId = " + parsedJobId + ", jobToken = " + jobToken);
                                    mJobId.set(parsedJobId);
                                    mJobIdActive.put(jobToken, true);
                                    mJobIdAssigned.put(jobToken, true);
                                    // Wakes sendStartJob, which is waiting on mLock for a positive
                                    // id.
                                    synchronized (mLock) {
                                        mLock.notify();
                                    }
                                }
                            } catch (NumberFormatException e) {
                                Mes.e("");
                            }
                        }
                    } else {
                        // A nonzero result means the token was not found, so the job is marked
                        // inactive, which PrintingThread's cancel loop reads. Responses with a
                        // result other than 1, or for a job whose id had been assigned, are
                        // skipped.
                        mJobIdActive.put(jobToken, false);
                        if ((status.result != 1) || mJobIdAssigned.get(jobToken)) {
                            Mes.e("");
                            continue;
                        }

                        Mes.d("No job Id matching " + jobToken);

                        // Parsed again without the token to read the printer-wide status: details
                        // 1 to 4 and 7 give (6, 7), 6 and 65535 give 2, and others give (6, 1).
                        CLSSStatusResponsePrint printerStatus = new CLSSStatusResponsePrint(xml, 2);
                        if (printerStatus.result == 0) {
                            switch (printerStatus.statusDetail) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 7:
                                    setStatus(6, 7);
                                    break;

                                case 6:
                                case 65535:
                                    setStatus(2);
                                    break;

                                default:
                                    setStatus(6, 1);
                                    break;
                            }

                        } else {
                            Mes.d("responseInfo.result =");
                            Mes.d(String.valueOf(printerStatus.result));
                            setStatus(6, 1);
                        }
                    }
                } catch (CLSS_Exception e) {
                    Mes.e("");
                } finally {
                    chmpSocket.close();
                }
            }
        }

        /**
         * Applies an active job's status. Status 6 marks the job canceled at both flags and sets
         * status 4, which setStatus keeps as 4. Any status other than 3, 4 or 9 counts as
         * printing: status 2, the slower cycle, and sheet callbacks up to the completed
         * impressions. Status 3, 4 or 9 maps the detail: 6 or 65535 gives 2, and anything else
         * gives (6, 7).
         */
        private void updateStatus(CLSSStatusResponsePrint responseInfo) {
            if (responseInfo == null) {
                return;
            }

            if (responseInfo.jobID == null) {
                return;
            }
            mCurrentSupportCode = responseInfo.support_codeID;
            if (responseInfo.status == 6) {
                mCanceled = true;
                mCanceledByUser = true;
                setStatus(4);
                return;
            }

            if ((responseInfo.status != 3)
                    && (responseInfo.status != 4)
                    && (responseInfo.status != 9)) {
                setStatus(2);
                mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;

                // Only raises the count, so a lower impression number from the printer never
                // repeats or takes back a callback.
                int numPrintedSheets = responseInfo.complete_impression;

                synchronized (mLock) {
                    while (mNumPrintedSheets < numPrintedSheets) {
                        mNumPrintedSheets++;
                        mCallback.onSheetPrinted(mNumPrintedSheets);
                    }
                }
                return;
            }

            mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;
            switch (responseInfo.statusDetail) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    setStatus(6, 7);
                    break;
                case 6:
                case 65535:
                    setStatus(2);
                    break;
                default:
                    setStatus(6, 7);
                    break;
            }
        }
    }

    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");
        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    /**
     * Only sets the stop flag; the thread ends at its next check, within about 100 ms or after the
     * round in progress.
     */
    private void stopPollingStatus() {
        mStatusPollingThread.cancel();
        Mes.d("Stop polling status");
    }

    /**
     * Appends a page and wakes startPrinting's wait on mLock2. Holds this object's monitor, so it
     * cannot run during a setStatus call.
     */
    protected synchronized void addPrintPage(PrintFile printFile) {
        mPrintFiles.add(printFile);

        synchronized (mLock2) {
            mLock2.notifyAll();
        }
    }
}
