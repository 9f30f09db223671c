/*
 * Prints a job's pages to a printer over a BjnpSocket on a background thread. startPrint claims a
 * process-wide flag, takes the job's page list and starts PrintingThread. PrintingThread opens the
 * socket, may first send a separate time-setting job, and then runs PrintLooper. For each sheet,
 * PrintLooper opens a job with StartJob, sends job configuration and SetConfig, streams one or two
 * pages through printLooperBase, and closes the job with sendEndJobLoop. Each command is written
 * in partial-write loops and its reply is matched by operation ID; status replies with operation
 * 14 go through update_status, which turns printer state into setStatus calls and callbacks. The
 * volatile force_cancel flag is polled between steps by all these loops; stopPrint sets it, and
 * failures caught in the loops set it too, so the remaining steps unwind.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

class BjnpPrintWorker extends PrintWorker {

    /**
     * Return codes of update_status: READLOOP tells the caller to keep reading, CONTINUED lets
     * printLooperBase resume streaming, and FORCE_STOPED makes the command loops abort.
     */
    private static final int UPDATE_READLOOP = 0;
    private static final int UPDATE_CONTINUED = 1;
    private static final int UPDATE_FORCE_STOPED = -1;

    /**
     * Lengths passed to Timeout. READ_TIMEOUT sets how long data streams before replies are
     * drained, READ_TIMEOUT4ERROR bounds checkStatus, and TIMEOUT_WAITABIT starts the pacing
     * sleeps in printLooperBase.
     */
    private static final int READ_TIMEOUT = 4000;
    private static final int READ_TIMEOUT4ERROR = 2000;
    private static final int TIMEOUT_WAITABIT = 1000;
    /**
     * PrintLooper compares getErrorCode() with this value so that error code 5 is not overwritten
     * by setStatus(7, 6).
     */
    private static final int TIMEOUT_FILE_NOT_FOUND = 5;

    /**
     * A PrintFile with a null Uri is treated by printLooperBase as a blank page and rendered from
     * a white bitmap.
     */
    private static final Uri WHITE_PAGE_PATH = null;
    /**
     * Static, so only one worker in the process prints at a time; startPrint takes it with
     * compareAndSet and PrintingThread clears it when finished.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    /**
     * Null until startPrint takes the job's list. addPrintPage appends to it, and PrintLooper may
     * insert a blank page into it.
     */
    private List<PrintFile> mPrintFiles;

    private CsPrintJob mJob;
    private Context mContext;
    /**
     * Volatile because stopPrint and the page-adding threads set or read it while the printing
     * thread polls it. flg_canceling is set only by stopPrint and changes how setStatus maps
     * statuses.
     */
    private volatile boolean force_cancel = false;
    private volatile boolean flg_canceling = false;
    /**
     * Last statusDetail stored by update_status; checkStatus and the SETCONFIG check in
     * sendCommand read it.
     */
    private int mStatusDetail;
    /**
     * Sheets printed so far, counted across all copies and passed to onSheetPrinted.
     */
    private int mNumPrintedSheets = 0;
    /**
     * Support code from the latest parsed status response, returned by getSupportCode.
     */
    private String stat_current_support_code = null;
    private CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();
    private PrintCallback mCallback;

    /**
     * Monitor for awaitPage's wait and addPrintPage's notifyAll.
     */
    private final Object mLock = new Object();

    /**
     * Published by PrintingThread so that stopPrint, called from another thread, can raise the
     * socket's stop flag.
     */
    private BjnpSocket m_socket = null;

    BjnpPrintWorker(CsPrintJob job) {
        super(job);
        mJob = job;
        mContext = job.getContext();
    }

    /**
     * Adds a page that arrives after printing has started. mPrintFiles is only assigned in
     * startPrint, so the method first waits for it to appear, giving up without a trace on cancel
     * or when it is still null after the wait. After appending, it wakes any awaitPage that is
     * waiting for the list to grow.
     */
    @Override
    protected synchronized void addPrintPage(PrintFile page) {
        int i;

        for (i = 0; mPrintFiles == null && i < 30; i++) { // 30 * 0.1 sec =
                                                          // 3sec max.
            Util.sleep(100);
            // If force_cancel has been set in the mean time
            if (this.force_cancel == true) {
                return;
            }
        }

        // The list never appeared, so the page is dropped.
        if (mPrintFiles == null) {
            return;
        }

        mPrintFiles.add(page);
        // notifyAll requires holding mLock's monitor; awaitPage rechecks the list size after
        // waking.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Keeps calling socket.open until it returns 0. On each failure it sets status 6 with error
     * code 1 when rc is -1 and 6 otherwise. If fflag is true it throws right away. Otherwise it
     * waits five 100 ms slices, checking force_cancel in each, and retries; with fflag false only
     * a cancel ends a run of failures.
     */
    public BjnpSocket open(String m_netaddr, boolean fflag) throws Exception {

        BjnpSocket socket = new BjnpSocket();

        int rc;

        // Already cancelled: PrintingThread catches this exception and treats it as a cancel
        // because force_cancel is set.
        if (force_cancel) {
            throw new Exception();
        }

        for (;;) {
            Mes.d("");

            rc = socket.open(m_netaddr);
            if (rc == 0) {
                break;
            } else if (rc == -1) { // failed to connect
                setStatus(6, 1);
                if (fflag) {
                    throw new Exception();
                }
            } else {
                setStatus(6, 6);
                if (fflag) {
                    throw new Exception();
                }
            }

            for (int i = 0; i < 5; i++) {
                if (force_cancel) {
                    throw new Exception();
                }

                Util.sleep(100);
            }
        }

        return socket;
    }

    /**
     * Sets the printer clock in a job of its own: StartJob, then MODESHIFT, SETTIME (the BJL block
     * from makeSetTime) and ENDJOB, each through sendCommand. PrintingThread uses it when the job
     * does not support SETTIME_IVEC. On CLSS_Exception it sets force_cancel and returns false, and
     * sets status 7/6 unless the cancel was already seen on entry.
     */
    private boolean SendSetTime(BjnpSocket socket) {
        boolean setTimeSentSuccessfully = false;
        boolean canceledBeforeStart = false;

        try {
            Mes.i("Enter SendSetTime()");

            if (force_cancel) {
                canceledBeforeStart = true;
                throw new CLSS_Exception();
            }

            // Send StartJob command
            int jobId = this.sendStartJob(socket, mJob.getStartJobCommandType(), mJob
                    .getHostEnvironment());

            // sendStartJob returns 0 when no start reply was parsed, so any ID below 1 aborts.
            if (jobId < 1) {
                Mes.e("");
                throw new CLSS_Exception();
            }

            sendCommand(socket, CMD.MODESHIFT, jobId);
            sendCommand(socket, CMD.SETTIME, jobId);
            sendCommand(socket, CMD.ENDJOB, jobId);
            setTimeSentSuccessfully = true;
            Mes.i("ok!, SendSetTime()");
        } catch (CLSS_Exception e) {
            if (false == canceledBeforeStart) {
                setStatus(7, 6);
            }

            force_cancel = true;

            return setTimeSentSuccessfully;
        }

        return setTimeSentSuccessfully;
    }

    /** Main loop controlling printing operation */
    private void PrintLooper(BjnpSocket socket, int duplex, boolean reverse,
            int page_num) {
        // Duplex values 1 and 65535 give one page per job. Any other value puts two consecutive
        // pages into one StartJob/EndJob pair.
        boolean isDuplexModeSpecified = (duplex == 1 || duplex == 65535) ? false
                                                                         : true;
        int start_i, stop_i, increment_i;
        int currentJobId, j;
        int numPrintedPages = 0;

        // An odd page count in duplex gets a blank page so pages pair up; for example, 5 pages
        // become 6 on three sheets. It goes to index 0 for ascending order and to the end for
        // descending order, so in both orders it is the first page sent.
        if (page_num % 2 == 1 && isDuplexModeSpecified) {
            if (reverse) {
                mPrintFiles.add(0, new PrintFile(WHITE_PAGE_PATH));
            } else {
                mPrintFiles.add(new PrintFile(WHITE_PAGE_PATH));
            }

            page_num++; // add WhitePage
        }

        // The whole page sequence is sent once per copy, and mNumPrintedSheets keeps counting
        // across copies.
        int count = mJob.getPrintSettings().getCopies();

        try {
            while (count-- > 0) {
                if (reverse) {
                    // ascending order, pages may still be arriving
                    start_i = 0;
                    stop_i = page_num;
                    increment_i = 1;
                } else {
                    // descending order
                    start_i = page_num - 1;
                    stop_i = -1;
                    increment_i = -1;
                }

                // The loop condition depends on the direction. In duplex the body also advances i
                // to the partner page, so each pass uses two pages.
                for (int i = start_i; reverse ? i < stop_i : i > stop_i; i += increment_i) {
                    if (force_cancel == true) {
                        return;
                    }

                    // awaitPage returns false only on cancel, which leaves without EndJob;
                    // PrintingThread then resets the socket.
                    if (!awaitPage(i, reverse)) {
                        return;
                    }

                    // Every sheet is its own printer job with a fresh job ID.
                    currentJobId = sendStartJob(
                            socket, mJob.getStartJobCommandType(),
                            mJob.getHostEnvironment());

                    if (currentJobId < 1) {
                        throw new CLSS_Exception();
                    }

                    if (force_cancel == true) {
                        return;
                    }

                    // Send the job configuration with the current time
                    if (mJob.supportsSetTimeCommand()) {
                        sendCommand(socket, CMD.SETTIME_IVEC, currentJobId);
                    }

                    if (force_cancel == true) {
                        return;
                    }

                    // Send SetConfig
                    sendCommand(socket, CMD.SETCONFIG, currentJobId);

                    if (force_cancel == true) {
                        return;
                    }

                    Mes.i("printing page:" + i);
                    // printLooperBase handles its own errors by setting force_cancel, which is why
                    // the flag is checked right after it.
                    printLooperBase(socket, currentJobId, mPrintFiles.get(i));

                    if (force_cancel == true) {
                        return;
                    }

                    if (isDuplexModeSpecified) {
                        // The second page of the sheet goes into the same job
                        if (this.mCallback instanceof PrintCallbackExtension) {
                            ((PrintCallbackExtension) this.mCallback).onPagePrinted(++numPrintedPages);
                        }

                        // Pauses about one second between pages and ends early on cancel.
                        print_wait();
                        // The partner page in the current direction. For example, descending with
                        // 6 pages: i=5 gives j=4, and setting i=j lets the loop step on to 3.
                        j = i + increment_i;
                        if (!awaitPage(j, reverse)) {
                            return;
                        }
                        Mes.i("printing page:" + j);
                        printLooperBase(socket, currentJobId,
                                mPrintFiles.get(j));
                        i = j;
                    }

                    if (force_cancel == true) {
                        return;
                    }

                    // Counts pages sent, including the blank page when one was added.
                    if (this.mCallback instanceof PrintCallbackExtension) {
                        ((PrintCallbackExtension) this.mCallback).onPagePrinted(++numPrintedPages);
                    }

                    print_wait();
                    // Waits for the printer's EndJob acknowledgement before the next sheet starts.
                    sendEndJobLoop(socket, currentJobId);

                    // mCallback was set by startPrint before this thread started.
                    mCallback.onSheetPrinted(++mNumPrintedSheets);
                } // for i
            }// while count
        } // try
        catch (CLSS_Exception ex) {
            Mes.e("");
            // Leaves the file-not-found error code in place instead of replacing it with 7/6.
            if (getErrorCode() != TIMEOUT_FILE_NOT_FOUND) {
                setStatus(7, 6);
            }
            force_cancel = true;
        }
    } // PrintLooper

    /**
     * Waits until page index is there and ready. When pages are still arriving (reverse, the
     * ascending fast mode), it first sleeps until addPrintPage has added that page. Returns false
     * once the job is cancelled.
     */
    private boolean awaitPage(int index, boolean reverse) {
        // Only ascending mode waits for the list to grow. Each wait is capped at 10 seconds, so
        // the size and force_cancel are rechecked even without a notify; stopPrint does not
        // notify.
        if (reverse) {
            // Sleep until mPrintFiles.get(index) is available
            synchronized (mLock) {
                // Index 3, for example, needs a list size of at least 4.
                while (mPrintFiles.size() < (index+1) && force_cancel == false) {
                    try {
                        mLock.wait(10 * 1000);
                    } catch (InterruptedException e) {
                        Mes.e("");
                        // We'll just try to print anyway
                    }
                }
            }
        }

        // Polls with Util.sleep() until the page reports ready or the job is cancelled.
        while (force_cancel == false && mPrintFiles.get(index).isReady() == false) {
            Mes.d("Waiting for a file to be ready");
            Util.sleep();
        }
        return force_cancel == false;
    }

    /**
     * About one second of waiting in ten 100 ms steps, returning at once when force_cancel is set.
     */
    private void print_wait() {
        for (int i = 0; i < 10; i++) {
            if (force_cancel) {
                return;
            } else {
                Util.sleep(100);
            }
        }
    }

    /**
     * Sends one page as a SendData header followed by its raw bytes, so the byte count must be
     * known first. A failure while opening or sizing the input is logged, followed by up to 5 s of
     * waiting, and returns without setting a status; PrintLooper then continues with this job. A
     * failure while sending sets status 7/6 and force_cancel.
     */
    private void printLooperBase(BjnpSocket socket, int currentJobId,
            PrintFile file) {

        final int BUFF_SIZE = 4096;
        int rc;
        int ret = 1;
        int dataSize = 0; // set AFTER checking file size
        InputStream fin = null;
        CipherInputStream cis = null;

        try {

            try {
                // A null Uri marks the blank page inserted by PrintLooper.
                if (file.getUri() == null) {
                    // This is a whitepage
                    Bitmap whiteBitmap = Bitmap.createBitmap(100, 100,
                            Bitmap.Config.ARGB_8888);

                    whiteBitmap.eraseColor(Color.argb(255, 255, 255, 255));

                    // alloc buffer
                    ByteBuffer dst = ByteBuffer.allocate(whiteBitmap
                            .getHeight()
                            * whiteBitmap.getRowBytes());

                    whiteBitmap.copyPixelsToBuffer(dst);

                    fin = new ByteArrayInputStream(dst.array());
                    // available() on a ByteArrayInputStream is the whole array length, because
                    // nothing has been read yet.
                    dataSize = fin.available();
                } else {
                    // A null stream from openInputStream is handled like an exception.
                    fin = mContext.getContentResolver().openInputStream(file.getUri());

                    if (fin == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    if (file.isEncrypted()) {
                        // first pass only counts the decrypted size
                        cis = file.getCipherProvider().getCipherInputStream(fin, file);
                        if (cis == null) {
                            Mes.e("");
                            throw new Exception("");
                        }

                        // The decrypted size is counted one byte at a time, so the whole content
                        // is decrypted twice: once to count and once to send.
                        dataSize = 0;

                        while (cis.read() > -1) {
                            dataSize++;
                        }

                        // Counting used up the stream, so both streams are closed and the file is
                        // reopened and wrapped again from the start.
                        cis.close();
                        fin.close();

                        fin = mContext.getContentResolver().openInputStream(file.getUri());

                        if (fin == null) {
                            Mes.e("");
                            throw new Exception("");
                        }

                        cis = file.getCipherProvider().getCipherInputStream(fin, file);

                        if (cis == null) {
                            Mes.e("");
                            throw new Exception("");
                        }
                    } else {
                        // If file is not encrypted, we can get the file size
                        // from the stream
                        dataSize = fin.available();
                    }
                }
            } catch (Exception ex) {
                Mes.e(ex.toString());
                if (cis != null) {
                    try {
                        cis.close();
                    } catch (Exception ex2) {
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex2) {
                    }
                }

                // Wait up to 5 seconds
                for (int i = 0; i < 50; i++) {
                    if (force_cancel) {
                        return;
                    }
                    Util.sleep(100);
                }
                // The page is skipped. The job already started by PrintLooper still gets its
                // EndJob.
                return;

            }

            // Send SendData command
            boolean flg_sent_data = sendSendData(socket, currentJobId,
                    dataSize);

            if (flg_sent_data == false) {
                Mes.e("");
                throw new Exception();
            }

            byte[] pbuf = new byte[BUFF_SIZE];
            int len = 0;
            int remaining = 0;

            // timeout sets how long data streams before pausing to drain replies. timeout2 adds a
            // Util.sleep() before a chunk whenever it reports over.
            Timeout timeout = new Timeout(READ_TIMEOUT);
            Timeout timeout2 = new Timeout(TIMEOUT_WAITABIT);

            while (force_cancel == false) {

                if (timeout2.over()) {
                    Mes.i("Wait a bit!");
                    Util.sleep(); // wait a bit!
                }

                // cis is set only for encrypted files.
                if (cis == null) {
                    len = fin.read(pbuf);
                } else {
                    len = cis.read(pbuf);
                }

                // A read of -1 at end of stream, or 0, ends the page.
                if (len < 1) {
                    break;
                }

                remaining = 0;

                // socket.write may send only part of the chunk, and remaining counts what has gone
                // so far. For example, with len 4096 and a first rc of 3000, the second write
                // starts at offset 3000 with 1096 bytes.
                for (;;) {
                    // Data transfer
                    rc = socket.write(pbuf, remaining, len
                            - remaining);
                    if (rc < 0) {
                        Mes.e("");
                        throw new Exception();
                    }
                    remaining += rc;

                    // After READ_TIMEOUT, streaming pauses until update_status returns
                    // UPDATE_CONTINUED, which restarts the timeout. After UPDATE_FORCE_STOPED,
                    // later replies are read but ignored, and only force_cancel leaves the loop. A
                    // null read sleeps 1000 ms and tries again.
                    if (timeout.over()) {
                        // wait Response
                        int exitTimeoutRcv = 0;
                        byte[] rcvBuffer;

                        for (;;) {
                            if (force_cancel) {
                                return;
                            }

                            rcvBuffer = socket.read();
                            if (rcvBuffer != null) {
                                if (exitTimeoutRcv == 0) {
                                    String strResBuffer = new String(
                                            rcvBuffer, 0,
                                            rcvBuffer.length, "UTF-8");

                                    ret = update_status(currentJobId,
                                            new CLSSResponseCommon(
                                                    strResBuffer),
                                                    strResBuffer);

                                    if (ret == UPDATE_FORCE_STOPED) {
                                        exitTimeoutRcv = 1;
                                    }

                                    if (ret == UPDATE_CONTINUED) {
                                        timeout.SetTimeout(READ_TIMEOUT);
                                        break;
                                    }
                                }
                            } else {
                                Mes.e("");
                                Util.sleep(1000);
                                continue;
                            }

                            Util.sleep(500);
                        }
                    } // Printer Response loop

                    // The chunk is fully written, so the next one is read from the file.
                    if (remaining >= len) {
                        break;
                    }

                } // data send loop
            } // send data loop

        } catch (Exception e) {
            // Any failure in the send phase, including a failed SendData or a negative write, ends
            // the page with status 7/6 and stops the job.
            setStatus(7, 6);
            force_cancel = true;
        } finally {

            // Also runs after the early returns above; close errors are ignored.
            try {
                if (fin != null) {
                    fin.close();
                }

                if (cis != null) {
                    cis.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Reads a status reply and tells the caller how to proceed. It returns UPDATE_READLOOP for a
     * null reply, a missing job ID, another job's reply, an unparsable print status or response
     * code 2. Status 6 cancels through stopPrint. Statuses other than 3 and 4 report status 2 and
     * return UPDATE_CONTINUED. Statuses 3 and 4 map statusDetail to a status/error pair, and
     * detail 2 forces a stop.
     */
    private int update_status(int currentJobId, CLSSResponseCommon commonResponse,
            String strResBuffer) {
        if (commonResponse == null) {
            return UPDATE_READLOOP;
        }
        if (commonResponse.jobID == null) {
            return UPDATE_READLOOP;
        }

        // ignore responses for other jobs
        try {
            // A negative currentJobId disables the filter. sendStartJob passes 0, so only a reply
            // whose job ID parses to 0 is read there. A job ID that does not parse skips the
            // filter, and the reply is read as if it belonged to this job.
            if (Integer.valueOf(commonResponse.jobID) != currentJobId && currentJobId >= 0) {
                return UPDATE_READLOOP;
            }
        } catch (Exception e) {
            Mes.d("");
        }

        CLSSStatusResponsePrint statusResponse;
        try {
            statusResponse = new CLSSStatusResponsePrint(strResBuffer, 1);
        } catch (CLSS_Exception e) {
            Mes.e("");
            statusResponse = null;
        }
        if (statusResponse == null) {
            return UPDATE_READLOOP;
        }

        // The support code is recorded before the response-code check, so getSupportCode reflects
        // replies that are otherwise ignored.
        stat_current_support_code = statusResponse.support_codeID;
        int status = statusResponse.status;

        if (commonResponse.response == 2) {
            return UPDATE_READLOOP;
        }

        // stopPrint sets flg_canceling, so from here on setStatus maps statuses to 4 or 5.
        if (status == 6) {
            stopPrint();
            return UPDATE_CONTINUED;
        }

        if (status != 3 && status != 4) {
            setStatus(2);
            return UPDATE_CONTINUED;
        }

        // Stored for checkStatus and for the SetConfig detail check in sendCommand.
        mStatusDetail = statusResponse.statusDetail;
        switch (mStatusDetail) {
            case 1:
                setStatus(6, 7);
                break;
            case 2:
                setStatus(7, 3);
                // Only detail 2 returns UPDATE_FORCE_STOPED; every other detail falls through to
                // UPDATE_READLOOP.
                return UPDATE_FORCE_STOPED;
            case 3:
                setStatus(6, 4);
                break;
            case 4:
                setStatus(6, 2);
                break;
            case 6:
                setStatus(6, 1);
                break;
            case 65535:
                setStatus(2);
                break;
            default:
                setStatus(6, 7);
                break;
        }
        return UPDATE_READLOOP;
    }

    /**
     * Opens a printer job and returns the ID the printer assigns, or 0 if no start reply was
     * parsed before an error or cancel. The request carries the fixed job ID string 00000002 and
     * WorkStatusId as host environment. Bit 0 of flg_misdetect sets key misdetection and bit 1
     * sets forced detection; for example, 3 passes 1 and 2. It alternates writes and 500 ms pauses
     * with reads until an operation-8 reply arrives.
     */
    private int sendStartJob(BjnpSocket socket, int flg_misdetect,
            int WorkStatusId) {
        int jobID = 0;
        byte[] strCmd;
        byte[] rcvBuffer;

        try {
            CLSSStartJobParam para = new CLSSStartJobParam();
            para.setServiceType(0);
            para.setHostEnvID(WorkStatusId);
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", 2));
            para.setBidi("1");
            para.setKeyMisdetection((flg_misdetect & 1));
            para.setForcepmdetection((flg_misdetect & 2));
            String strStartJob = mCommandGenerator.getStartJob(para);
            strCmd = Util.getBytes(strStartJob);
            if (strCmd == null) {
                Mes.e("");
                return 0;
            }

            int i = 0, rc;
            while (force_cancel == false) {

                // Once the whole command is written, later passes only read.
                if (i < strCmd.length) {
                    rc = socket.write(strCmd, i,
                            strCmd.length - i);
                    // A failed write is retried from the same offset after 500 ms.
                    if (rc < 0) {
                        Mes.e("Send Command Error");
                        Util.sleep(500);
                        continue;
                    }
                    i += rc;
                }
                Util.sleep(500);

                rcvBuffer = socket.read();
                if (rcvBuffer != null) {
                    String strBuffer = new String(rcvBuffer, 0,
                            rcvBuffer.length, "UTF-8");

                    // response data check
                    CLSSResponseCommon commonResponse = new CLSSResponseCommon(
                            strBuffer);
                    if (commonResponse.operationID == 8) {
                        // A job ID that does not parse throws here and yields 0. If checkStatus
                        // then throws, the catch below still returns the ID parsed here.
                        jobID = Integer.valueOf(commonResponse.jobID);
                        Mes.i("ok, StartJob : jobid = " + jobID);
                        checkStatus(socket, jobID);
                        return jobID;
                    } else if (commonResponse.operationID == 14) {
                        // Status replies that come before the start reply can abort the start on a
                        // forced stop.
                        if (UPDATE_FORCE_STOPED == update_status(0, commonResponse, strBuffer)) {
                            throw new Exception();
                        }
                    }

                } else {
                    Mes.e("");
                    Util.sleep(500);
                }
            }
            // The loop above ends without returning only when the job is cancelled.
            throw new Exception();
        } catch (Exception e) {
            Mes.e("");
        }

        return jobID;
    }

    /**
     * Sends the SendData header with the page's byte count and a format of 2 when the job's print
     * method is 2, or 3 otherwise. It returns true as soon as every command byte is written,
     * without waiting for a reply. Between partial writes it reads replies and aborts on a forced
     * stop. Returns false on cancel or any error.
     */
    private boolean sendSendData(BjnpSocket socket, int currentJobId, int fileSize) {
        String strCmd;
        byte[] binCmd;
        byte[] rcvBuffer;

        int rc;
        try {
            CLSSSendDataParam para = new CLSSSendDataParam();
            para.setDataSize(fileSize);
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));

            int format;
            if (mJob.getPrintMethod() == 2) {
                format = 2;
            } else {
                format = 3;
            }

            para.setFormat(format);

            strCmd = mCommandGenerator.getSendData(para);

            binCmd = Util.getBytes(strCmd);
            if (binCmd == null) {
                throw new Exception();
            }

            int i = 0;

            while (force_cancel == false) {

                rc = socket.write(binCmd, i, binCmd.length - i);

                if (rc < 0) {
                    Mes.e("");
                    Util.sleep(500);
                    continue;
                }
                i += rc;
                if (i >= binCmd.length) {
                    return true;
                }
                Util.sleep(500);

                rcvBuffer = socket.read();
                if (rcvBuffer != null) {
                    String strBuffer = new String(rcvBuffer, 0,
                            rcvBuffer.length, "UTF-8");

                    // response data check
                    CLSSResponseCommon commonResponse = new CLSSResponseCommon(
                            strBuffer);
                    if (commonResponse.operationID == 14) {
                        if (UPDATE_FORCE_STOPED == update_status(currentJobId, commonResponse, strBuffer)) {
                            Mes.e("Force Stoped");
                            throw new Exception();
                        }
                    }
                } else {
                    Mes.e("");
                    Util.sleep(500);
                }
            } // while
            throw new Exception();
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        return false;
    }

    /**
     * Closes a job. It first drains a status reply through checkStatus, then writes EndJob, then
     * reads until operation 10 with response 1 arrives for this job. If an operation-14 reply
     * forced a stop first, that acknowledgement calls stopPrint instead of returning, and the loop
     * ends on force_cancel after the next 500 ms pause. Errors set status 7/6 and force_cancel.
     */
    private void sendEndJobLoop(BjnpSocket socket, int currentJobId) {
        String strCmd;
        byte[] binCmd;
        byte[] rcvBuffer;
        int rc;
        boolean flg_getStat = false;

        try {
            checkStatus(socket, currentJobId);

            if (force_cancel) {
                return;
            }

            CLSSEndJobParam para = new CLSSEndJobParam();
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));
            para.setServiceType(0);
            strCmd = mCommandGenerator.getEndJob(para);

            binCmd = Util.getBytes(strCmd);
            if (binCmd == null) {
                throw new Exception();
            }

            int i = 0;

            while (force_cancel == false) {

                rc = socket.write(binCmd, i, binCmd.length - i);

                if (rc < 0) {
                    Util.sleep(1000);
                    continue;
                }
                i += rc;
                if (i >= binCmd.length) {
                    break;
                }
                // Between partial writes, one reply is read and thrown away.
                Util.sleep(500);
                if (socket.read() == null) {
                    Util.sleep(500);
                }
            } // while1

            while (force_cancel == false) {
                rcvBuffer = socket.read();
                if (rcvBuffer != null) {
                    String strResBuffer = new String(rcvBuffer, 0,
                            rcvBuffer.length, "UTF-8");

                    // response data check
                    CLSSResponseCommon commonResponse = new CLSSResponseCommon(
                            strResBuffer);
                    if (commonResponse.operationID == 10) {
                        Mes.d("Get End Job Response");
                        // check jobid
                        try {
                            // A job ID that does not parse, or a different job's reply, is ignored
                            // and reading goes on.
                            int nJobID = Integer.valueOf(commonResponse.jobID);
                            if (nJobID == currentJobId) {
                                if (commonResponse.response == 1) {
                                    Mes.i("ok, EndJob : jobid = "
                                            + currentJobId);
                                    if (flg_getStat == false) {
                                        return;
                                    }
                                    stopPrint();
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (commonResponse.operationID == 14) {
                        Mes.d("");
                        if (UPDATE_FORCE_STOPED == update_status(currentJobId, commonResponse, strResBuffer)) {
                            Mes.d("GetStatus Response");
                            flg_getStat = true;
                        }
                    }
                } else {
                    Mes.e("");
                    Util.sleep(500);
                    continue;
                }

                Util.sleep(500);
            } // while2
        } catch (Exception e) {
            Mes.e("error sendEndJob()");
            setStatus(7, 6);
            force_cancel = true;
        }
    }

    /**
     * Reads replies until one with operation 14 arrives or READ_TIMEOUT4ERROR passes, dropping
     * other replies. It returns false on timeout or when mStatusDetail is 1, and true otherwise.
     * It throws on a forced stop or when force_cancel ends the loop. mStatusDetail can still hold
     * an earlier value if update_status returned before storing it.
     */
    private boolean checkStatus(BjnpSocket socket, int currentJobId)
            throws Exception {
        Timeout timeout = new Timeout(READ_TIMEOUT4ERROR);
        while (force_cancel == false) {
            byte[] rcvBuffer;

            if (timeout.over()) {
                return false;
            }

            rcvBuffer = socket.read();
            if (rcvBuffer != null) {
                String strResBuffer = new String(rcvBuffer, 0,
                        rcvBuffer.length, "UTF-8");

                // response data check
                CLSSResponseCommon commonResponse = new CLSSResponseCommon(
                        strResBuffer);
                if (commonResponse.operationID == 14) {
                    if (UPDATE_FORCE_STOPED == update_status(currentJobId, commonResponse, strResBuffer)) {
                        throw new Exception();
                    } else {
                        if (mStatusDetail == 1) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            } else {
                Util.sleep();
            }
        }
        throw new Exception();
    }

    /**
     * Builds one kind of command for the job, writes it, and waits for the matching reply, then
     * runs checkStatus. Expected replies: MODESHIFT operation 22; ENDJOB operation 10 with
     * response 1 and this job ID; SETCONFIG operation 6 with response 1 and this job ID;
     * SETTIME_IVEC operation 24 with response 1. SETTIME accepts any reply once every byte is
     * written. Other operations are skipped with continue. A matching operation with the wrong
     * response or ID, or a cancel, throws CLSS_Exception.
     */
    private void sendCommand(BjnpSocket socket, CMD kind, int currentJobId)
            throws CLSS_Exception {
        String strCmd = null;
        byte[] binCmd = null;
        byte[] rcvBuffer = null;
        int rc;
        boolean flg_ret = false;

        if (kind == CMD.MODESHIFT) {
            CLSSModeShiftParam para = new CLSSModeShiftParam();
            para.setServiceType(0);
            para.setIjMode("1");
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));
            strCmd = mCommandGenerator.getModeShift(para);
        } else if (kind == CMD.ENDJOB) {
            CLSSEndJobParam para = new CLSSEndJobParam();
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));
            para.setServiceType(0);
            strCmd = mCommandGenerator.getEndJob(para);
        } else if (kind == CMD.SETTIME) {
            /* Send the SetTime command as a BJL command */
            Mes.d("SetTime");
            // SETTIME bytes are built directly, so strCmd stays null and Util.getBytes is skipped
            // below.
            binCmd = makeSetTime();
        } else if (kind == CMD.SETCONFIG) {
            CLSSSetConfigurationParam para = new CLSSSetConfigurationParam();
            para.setJobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));
            para.setPrintSettings(mJob.getClssPrintSettings());
            para.setServiceType(0);

            // SetConfig carries the job's CLSS print settings and its capability XML; the constant
            // 1 goes to the generator as given.
            String settingsStr = mJob.getPrintCapabilityXml();

            strCmd = mCommandGenerator.getSetConfiguration(para, 1, settingsStr);
        } else if (kind == CMD.SETTIME_IVEC) {
            CLSSSetJobConfigurationParam para = new CLSSSetJobConfigurationParam();
            para.setjobID(String.format(Locale.ENGLISH, "%1$08d", currentJobId));
            // Stamped with the local time at the moment the command is built.
            para.setDateTime(getTime());
            para.setDeviceSideGuide(0);
            para.setMediaDetec(0);

            String settingsStr = mJob.getPrintCapabilityXml();

            strCmd = mCommandGenerator.getSetJobConfiguration(para,
                    settingsStr);
        } else {
            throw new CLSS_Exception();
        }

        if (strCmd != null) {
            Mes.d(strCmd);
            binCmd = Util.getBytes(strCmd);
        }

        if (binCmd == null) {
            Mes.e("");
            throw new CLSS_Exception();
        }

        int i = 0;

        while (force_cancel == false) {
            // Once every byte is written, later passes only read replies.
            if (i < binCmd.length) {
                rc = socket.write(binCmd, i, binCmd.length - i);
                if (rc < 0) {
                    Util.sleep(500);
                    continue;
                }
                i += rc;
            }
            Util.sleep(500);

            rcvBuffer = socket.read();
            if (rcvBuffer != null) {
                String results = null;

                int length = rcvBuffer.length;

                // Any exception while decoding leaves results null.
                try {
                    results = new String(rcvBuffer, 0, length,
                            CoreSpec.DEFAULT_CHARSET);
                } catch (Exception e) {
                }

                // response data check
                CLSSResponseCommon commonResponse = new CLSSResponseCommon(
                        results);

                if (kind == CMD.MODESHIFT) {
                    if (commonResponse.operationID == 22) {
                        flg_ret = true;
                    } else {
                        continue;
                    }
                } else if (kind == CMD.ENDJOB) {
                    if (commonResponse.operationID == 10) {
                        if (commonResponse.response == 1) {
                            // check jobid
                            try {
                                int nJobID = Integer
                                        .valueOf(commonResponse.jobID);
                                if (nJobID == currentJobId) {
                                    flg_ret = true;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        continue;
                    }
                } else if (kind == CMD.SETTIME) {
                    // A reply that comes before the whole BJL block is written only loops back to
                    // write the rest.
                    if (i >= binCmd.length) {
                        flg_ret = true;
                    } else {
                        continue;
                    }
                } else if (kind == CMD.SETCONFIG) {
                    if (commonResponse.operationID == 6) {
                        if (commonResponse.response == 1) {
                            // check jobid
                            try {
                                int nJobID = Integer
                                        .valueOf(commonResponse.jobID);
                                if (nJobID == currentJobId) {
                                    flg_ret = true;
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // Detail 2 is not logged here because it is handled after checkStatus.
                            if (commonResponse.responseDetail != 2) {
                                Mes.e("");
                            }
                        }
                    } else {
                        continue;
                    }
                } else if (kind == CMD.SETTIME_IVEC) {
                    if (commonResponse.operationID == 24
                            && commonResponse.response == 1) {
                        flg_ret = true;
                    } else {
                        continue;
                    }
                }

                // Runs after every accepted reply to refresh mStatusDetail; a forced stop or
                // cancel inside it becomes CLSS_Exception.
                try {
                    checkStatus(socket, currentJobId);
                } catch (Exception e) {
                    throw new CLSS_Exception();
                }

                if (kind == CMD.SETCONFIG) {
                    // A SetConfig reply with detail 2 while mStatusDetail is 1 or 7 sets status
                    // 7/5 before failing.
                    if (commonResponse.responseDetail == 2) {
                        if (mStatusDetail == 1
                                || mStatusDetail == 7) {
                            setStatus(7, 5);
                            throw new CLSS_Exception();
                        }
                    }
                }

                if (flg_ret == true) {
                    return;
                } else {
                    throw new CLSS_Exception();
                }
            } else {
                Util.sleep(500);
            }
        }

        // Reached only when force_cancel stops the loop.
        throw new CLSS_Exception();
    }

    /**
     * Builds a two-line body, ControlMode=Common and SetTime= followed by the 14-digit time from
     * getTime, and wraps it with makeBJLCommand. Returns null if encoding fails, which makes
     * sendCommand throw.
     */
    private byte[] makeSetTime() {
        byte[] RetValue;

        StringBuffer sb = new StringBuffer();

        sb.append("ControlMode=Common");
        sb.append("\n");
        sb.append("SetTime=");
        sb.append(getTime());
        sb.append("\n");

        RetValue = makeBJLCommand(sb.toString());

        return RetValue;
    }

    /**
     * A new formatter is made on each call, using the default time zone; the result is always 14
     * digits, yyyyMMddHHmmss.
     */
    private String getTime() {
        Date current_time = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMddHHmmss",
                Locale.ENGLISH);

        String parse_date = sdf.format(current_time);
        return parse_date;
    }

    /**
     * Places the body between a fixed 16-byte header and a 7-byte end marker, so the result is 23
     * bytes longer than the body; a 40-byte body gives 63 bytes. Returns null if Util.getBytes
     * fails.
     */
    private byte[] makeBJLCommand(String strData) {
        byte BJL_HEAD[] = {
                (byte) 0x1B,
                (byte) 0x5B,
                (byte) 0x4B,
                (byte) 0x02,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x1F,
                (byte) 0x42,
                (byte) 0x4A,
                (byte) 0x4C,
                (byte) 0x53,
                (byte) 0x54,
                (byte) 0x41,
                (byte) 0x52,
                (byte) 0x54,
                (byte) 0x0A
        };
        byte BJL_END[] = { (byte) 0x42, (byte) 0x4A, (byte) 0x4C,
                (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0x0A };

        byte[] bcmd = null;
        try {
            byte[] bBodyCmd = Util.getBytes(strData);
            if (bBodyCmd == null) {
                throw new Exception();
            }

            bcmd = new byte[BJL_HEAD.length + bBodyCmd.length + BJL_END.length];

            System.arraycopy(BJL_HEAD, 0, bcmd, 0, BJL_HEAD.length);
            System.arraycopy(bBodyCmd, 0, bcmd, BJL_HEAD.length,
                    bBodyCmd.length);
            System.arraycopy(BJL_END, 0, bcmd, (BJL_HEAD.length)
                    + bBodyCmd.length, BJL_END.length);

        } catch (Exception e) {
            return null;
        }
        return bcmd;
    }

    /**
     * Synchronized, so status changes from the printing thread and from cancelling threads compare
     * against consistent old values. After stopPrint, for example, setStatus(7, 6) is stored as
     * (5, 0). The callback receives only the new status, and only when the status or the error
     * code changed.
     */
    @Override
    protected synchronized void setStatus(int newStatus, int errorCode) {
        int oldStatus = this.getStatus();
        int oldErrorCode = this.getErrorCode();

        /* While canceling, statuses 1, 3, 5, 6 and 7 become 5 and all others 4. */
        if (flg_canceling == true) {
            if (newStatus != 1 &&
                    newStatus != 3 &&
                    newStatus != 5 &&
                    newStatus != 6 &&
                    newStatus != 7) {
                newStatus = 4;
                errorCode = 0;
            } else {
                newStatus = 5;
                errorCode = 0;
            }
        }

        super.setStatus(newStatus, errorCode);

        // Before startPrint succeeds there is no callback, so the status only reaches super.
        if (mCallback == null) {
            return;
        }

        if (newStatus != oldStatus || errorCode != oldErrorCode) {
            mCallback.onStatusUpdate(newStatus);
        }
    }

    /**
     * Returns -1 if another worker holds sWorking or if the status is not 1, releasing the flag in
     * the second case. Otherwise it stores the callback, starts PrintingThread and returns 0.
     * mPrintFiles is assigned before the status check, which ends addPrintPage's polling for the
     * list.
     */
    @Override
    public int startPrint(PrintCallback callback) {
        if (!sWorking.compareAndSet(false, true)) {
            // Only one instance can work at one time
            return -1;
        }

        mPrintFiles = mJob.getPrintFiles();

        if (getStatus() == 1) {
            mCallback = callback;
            Thread t = new PrintingThread();
            t.start();
            return 0;
        } else {
            sWorking.set(false);
            return -1;
        }
    }

    /**
     * Can be called from any thread and returns 0. The socket's stop flag is raised only when a
     * socket is already open; the printing thread sees force_cancel at its next check.
     */
    @Override
    public int stopPrint() {
        int result = 0;
        force_cancel = true;
        flg_canceling = true;

        if (m_socket != null) {
            m_socket.setStopFlg(true);
        }

        return result;
    }

    /**
     * Runs the whole job at background priority while holding the power lock. It opens the socket,
     * sends SetTime as its own job when SETTIME_IVEC is not supported, reports status 2 and runs
     * PrintLooper. It then leaves error code 6 as it is, reports 5 for a user cancel, or reports 3
     * for a run with neither flag set. On the way out it resets a cancelled socket, closes it,
     * releases the lock and clears sWorking.
     */
    private class PrintingThread extends Thread {

        @Override
        public void run() {
            BjnpSocket socket = null;

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Mes.i("PrintingThread() - Start");

            // Paired with unlock after the try/finally below.
            PowerControllerSingleton.getInstance(mContext.getApplicationContext()).lock();

            try {
                // With fflag false, this retries until it connects or the job is cancelled.
                socket = open(mJob.getIpAddress(), false);
                // Lets stopPrint reach the socket from another thread.
                m_socket = socket;

                // When SETTIME_IVEC is supported, PrintLooper sends the time inside each sheet's
                // job instead.
                if (!mJob.supportsSetTimeCommand()) {
                    if (!SendSetTime(socket)) {
                        Mes.e("");
                        throw new Exception();
                    }
                }

                if (force_cancel == true) {
                    throw new Exception();
                }

                setStatus(2);

                PrintLooper(socket, mJob.getPrintSettings().getDuplex(), mJob.getIsFastMode(), mJob.getTotalPageNum());

                /* When error occurred. */
                if (getErrorCode() == 6) {
                    // keep the error status
                } else if (force_cancel == true || flg_canceling == true) {
                    // A stop caused by an error leaves the status its error path set; only a
                    // cancel from stopPrint reports 5 here.
                    if (flg_canceling == true) {
                        setStatus(5);
                    }
                } else {
                    setStatus(3);
                }
            } catch (Exception e) {
                /* When a job is canceled. */
                if (force_cancel == true) {
                    Mes.i("Force cancel");
                } else {
                    setStatus(7, 6);
                    Mes.w("PrintingThread - run() error");
                }
            } finally {
                if (socket != null) {
                    // Only a cancelled job resets the socket, pausing 500 ms before closing when
                    // reset returns true.
                    if (force_cancel == true) {
                        Mes.i("Reset!");
                        if (socket.reset()) {
                            Util.sleep(500);
                        }
                    }
                    Mes.i("Close!");
                    socket.close();
                }
            }

            PowerControllerSingleton.getInstance(mContext.getApplicationContext()).unlock();
            Mes.i("PrintingThread() - End");

            // Reasserts status 5 after cleanup, so a cancel that arrived late still ends in that
            // status.
            if (flg_canceling == true) {
                setStatus(5);
            }

            // Cleared last, so a new worker can start only after this one is fully done.
            sWorking.set(false);
        }
    }

    /**
     * Command kinds that sendCommand builds: SETTIME is a BJL block, and the others are text
     * commands from mCommandGenerator.
     */
    private enum CMD {
        MODESHIFT, ENDJOB, SETTIME, SETCONFIG, SETTIME_IVEC
    }

    /**
     * Null until a status reply has been parsed.
     */
    @Override
    public String getSupportCode() {
        return stat_current_support_code;
    }

}
