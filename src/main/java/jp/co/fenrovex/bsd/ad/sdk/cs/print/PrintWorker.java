package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * To perform process of printing in the background.
 */
public abstract class PrintWorker {

    private CsPrintJob  mJob;
    /**
     * Starts at status 1 and error 0, matching what CsPrintJob reports before any worker exists.
     */
    private int         mStatus = 1;
    private int         mErrorCode = 0;

    protected PrintWorker(CsPrintJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job cannot be null");
        }
        mJob = job;
    }

    protected CsPrintJob getJob() {
        return mJob;
    }

    /**
     * Get the state of the print job.
     *
     * @return the status
     */
    public synchronized int getStatus() {
        return mStatus;
    }

    protected synchronized void setStatus(int status) {
        // Resets the error code to 0 on every status change that carries none.
        setStatus(status, 0);
    }

    /**
     * Both fields change under one lock. getStatus and getErrorCode lock separately, though, so
     * reading both can straddle an update.
     */
    protected synchronized void setStatus(int status, int errorCode) {
        mStatus = status;
        mErrorCode = errorCode;
    }

    /**
     * Get the error code.
     *
     * @return the error code
     */
    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Start the process of printing in the background.
     *
     * @param callback for returning async result of print process
     * @return the result of start operation
     */
    public abstract int startPrint(PrintCallback callback);

    /**
     * Stop the process of printing.
     *
     * @return the result of stop operation
     */
    public abstract int stopPrint();

    /**
     * Add a page to current print job.
     *
     * @param file the file to be print
     */
    protected void addPrintPage(PrintFile file) {
        // does nothing by default
    }

    /**
     * Get the support code for the print job.
     *
     * @return the support code
     */
    public abstract String getSupportCode();

}
