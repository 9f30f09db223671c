/*
 * Holds everything one print run needs and hands the actual printing to a PrintWorker that
 * startPrint picks once. A factory first fills the job through its setters, with printer
 * capabilities, settings, files and page count. startPrint then creates a USB, BJNP or CNMPU2
 * worker from the interface type and protocol. After that, status, error code, stop, support code
 * and added pages go to that worker. Before startPrint, those queries return fixed defaults
 * instead.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

/**
 * Provides a feature that can print on the Canon printer by specified paper and printer.
 */
public class CsPrintJob extends PrintJob {

    //-----------------------------------------------------------------------------
    // field--
    //-----------------------------------------------------------------------------
    private Context             mContext;

    /**
     * Only the value 1 matters to startPrint: it selects the USB worker and skips the protocol
     * check entirely.
     */
    private int                 mInterfaceType;

    // print settings
    private CsPrintSettings     mPrintSettings;
    /**
     * addPrintFile appends to this list directly, so setPrintFiles must have been called first.
     */
    private List<PrintFile>     mPrintFiles;
    private int                 mPrintMethod;
    private String              mPrintCapabilityXml;

    // common
    private int                 mStartJobCommandType;
    private int                 mHostEnvironment;
    private boolean             mSupportsSetTimeCommand;

    private int                 mNextPageCommandCapability;
    private int                 mDiscGuideCommandCapability;
    private int                 mDiscPrintPreparationCommandCapability;
    private boolean             mSupportsMediaDetectionCommand;

    // Host Application ID
    private int                 mApplicationId;

    // status
    private PrintWorker         mPrintWorker;
    /**
     * Set once by startPrint and never cleared, so each job can be started at most one time.
     */
    private boolean             mIsStarted;

    private boolean             mIsFastMode;
    /**
     * Filled by the factory: in fast mode it is the total page count from the print properties,
     * otherwise the number of files (for example 3 files gives 3).
     */
    private int                 mTotalPageNum;

    //-----------------------------------------------------------------------------
    // method (public)
    //-----------------------------------------------------------------------------
    public CsPrintJob(Context context, int id) {
        super(id);
        mContext = context;
    }

    @Override
    public int getStatus() {
        // Before startPrint there is no worker, and 1 is returned. That matches PrintWorker's
        // initial status, so callers see the same value just before and just after the worker is
        // created.
        if (mPrintWorker != null) {
            return mPrintWorker.getStatus();
        } else {
            return 1;
        }
    }

    @Override
    public int getErrorCode() {
        // 0 here matches a new PrintWorker's initial error code.
        if (mPrintWorker != null) {
            return mPrintWorker.getErrorCode();
        } else {
            return 0;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public CsPrintSettings getPrintSettings() {
        return mPrintSettings;
    }

    public void setPrintSettings(CsPrintSettings printSettings) {
        mPrintSettings = printSettings;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    public void setPrintFiles(List<PrintFile> files) {
        mPrintFiles = files;
    }

    public void addPrintFile(PrintFile file) {
        // The page goes into the job's list in every case, but a running worker is told about it
        // only when one exists. Before startPrint only the list receives it.
        mPrintFiles.add(file);

        if (mPrintWorker != null ) {
            mPrintWorker.addPrintPage(file);
        }
    }

    public int getPrintMethod() {
        return mPrintMethod;
    }

    public void setPrintMethod(int printMethod) {
        mPrintMethod = printMethod;
    }

    public String getPrintCapabilityXml() {
        return mPrintCapabilityXml;
    }

    public void setPrintCapabilityXml(String xml) {
        mPrintCapabilityXml = xml;
    }

    public int getStartJobCommandType() {
        return mStartJobCommandType;
    }

    public void setStartJobCommandType(int startJobCommandType) {
        mStartJobCommandType = startJobCommandType;
    }

    public int getHostEnvironment() {
        return mHostEnvironment;
    }

    public void setHostEnvironment(int hostEnvironment) {
        mHostEnvironment = hostEnvironment;
    }

    public boolean supportsSetTimeCommand() {
        return mSupportsSetTimeCommand;
    }

    public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand) {
        mSupportsSetTimeCommand = supportsSetTimeCommand;
    }

    public int getNextPageCommandCapability() {
        return mNextPageCommandCapability;
    }

    public void setNextPageCommandCapability(int nextPageCommandCapability) {
        mNextPageCommandCapability = nextPageCommandCapability;
    }

    public int getDiscGuideCommandCapability() {
        return mDiscGuideCommandCapability;
    }

    public void setDiscGuideCommandCapability(int discGuideCommandCapability) {
        mDiscGuideCommandCapability = discGuideCommandCapability;
    }

    public int getDiscPrintPreparationCommandCapability() {
        return mDiscPrintPreparationCommandCapability;
    }

    public void setDiscPrintPreparationCommandCapability(
            int discPrintPreparationCommandCapability) {
        mDiscPrintPreparationCommandCapability = discPrintPreparationCommandCapability;
    }

    public boolean supportsMediaDetectionCommand() {
        return mSupportsMediaDetectionCommand;
    }

    public void setSupportsMediaDetectionCommand(boolean supportsMediaDetectionCommand) {
        mSupportsMediaDetectionCommand = supportsMediaDetectionCommand;
    }

    public int getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(int applicationId) {
        mApplicationId = applicationId;
    }

    public int getInterfaceType() {
        return mInterfaceType;
    }

    public void setInterfaceType(int interfaceType) {
        mInterfaceType = interfaceType;
    }

    /**
     * To get the settings for print of the LF command.
     *
     * @return struct of print settings
     */
    public CLSSPrintSettingsInfo getClssPrintSettings() {
        // Builds a fresh struct on each call and reads from mPrintSettings, so setPrintSettings
        // must come first. The slots not taken from the settings get fixed constants, the same
        // ones CNLFPrintsettings.init assigns to its own fields.
        CLSSPrintSettingsInfo printSettings = new CLSSPrintSettingsInfo();
        printSettings.set(mPrintSettings.getSize(),
                mPrintSettings.getMedia(),
                mPrintSettings.getBorder(),
                mPrintSettings.getColor(),
                mPrintSettings.getDuplex(),
                mPrintSettings.getQuality(),
                mPrintSettings.getInputBin(),
                mPrintSettings.getPaperGap(),
                mPrintSettings.getLoadMediaType(),
                mPrintSettings.getMultiTrayType(),
                mPrintSettings.getMultiTrayPos(),
                65535,
                65535,
                65535,
                mPrintSettings.getPrintColorModeIntent(),
                65535,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                4294967295L,
                4294967295L,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                4294967295L,
                4294967295L,
                mPrintSettings.getImagecorrection(),
                mPrintSettings.getSharpness(),
                mPrintSettings.getPrintscaling(),
                mPrintSettings.getBorderlessextension(),
                4294967295L
        );
        return printSettings;
    }

    @Override
    public int startPrint(PrintCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (mIsStarted) {
            throw new IllegalStateException("this method can be invoked only once");
        }

        // The flag is set before the worker is built. If an unknown protocol throws below, a
        // second call still fails with IllegalStateException instead of retrying.
        mIsStarted = true;

        // Interface type 1 always means USB, whatever protocol was set. Otherwise the protocol
        // decides: 0 gives BJNP and 3 gives CNMPU2.
        if (getInterfaceType() == 1) {
            mPrintWorker = new UsbPrintWorker(this);
        } else {
            int protocol = getProtocol();
            switch (protocol) {
            // Any protocol other than 0 or 3 leaves mPrintWorker null and throws, so later
            // getStatus calls still return the pre-start defaults.
            default:
                throw new IllegalStateException("Unknown protocol " + protocol);
            case 0:
                mPrintWorker = new BjnpPrintWorker(this);
                break;
            case 3:
                mPrintWorker = new Cnmpu2PrintWorker(this);
                break;
            }
        }

        // Whatever the worker's startPrint returns is passed on unchanged as this job's result.
        return mPrintWorker.startPrint(callback);
    }

    @Override
    public int stopPrint() {
        if (mPrintWorker != null) {
            return mPrintWorker.stopPrint();
        } else {
            // Stopping a job that was never started gives -1 and does nothing.
            return -1;
        }
    }

    @Override
    public String getSupportCode() {
        if (mPrintWorker != null) {
            return mPrintWorker.getSupportCode();
        } else {
            // There is no support code until a worker exists.
            return null;
        }
    }

    public void setIsFastMode(boolean flag) {
        mIsFastMode = flag;
    }

    public boolean getIsFastMode() {
        return mIsFastMode;
    }

    public void setTotalPageNum(int num) {
        mTotalPageNum = num;
    }

    public int getTotalPageNum() {
        return mTotalPageNum;
    }

    @Override
    public void addPrintPage(PrintFile file) {
        // The base class records the page first, and then a started worker receives it too. Unlike
        // addPrintFile, this does not touch mPrintFiles.
        super.addPrintPage(file);

        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(file);
        }
    }
}
