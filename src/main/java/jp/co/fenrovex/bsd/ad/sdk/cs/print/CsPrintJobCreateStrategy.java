/*
 * Builds a CsPrintJob when the printer is an IjCsPrinter and the settings are CsPrintSettings. It
 * checks the inputs, then copies connection details, print settings, files and command
 * capabilities from the printer onto the new job. The job it returns has not been started; the
 * caller still has to call startPrint.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

/**
 * Strategy to create printing job.
 */
public class CsPrintJobCreateStrategy implements PrintJobFactory.CreateStrategy {

    @Override
    public boolean canCreate(IjPrinter printer, PrintSettings settings, PrintProperties properties) {
        // A null printer or null settings fails instanceof, so this returns false for them.
        return (printer instanceof IjCsPrinter) && (settings instanceof CsPrintSettings);
    }

    @Override
    public PrintJob create(Context context, int id, IjPrinter printer, PrintSettings settings, PrintProperties properties, int applicationId, boolean isFastMode, boolean useSkbStatus) {
        IjCsPrinter csPrinter = (IjCsPrinter) printer;
        CsPrintSettings csSettings = (CsPrintSettings) settings;
        List<PrintFile> printFiles = properties.getPrintFiles();

        // create can be called without canCreate, and casting null succeeds. This check is what
        // rejects a null printer or null settings.
        if (csPrinter == null || settings == null) {
            throw new IllegalArgumentException("printer and settings cannot be null");
        }
        if (printFiles == null || printFiles.size() == 0) {
            throw new IllegalArgumentException("files must contain at least one file");
        }
        // Zero or a negative copy count is rejected before any job is built.
        if (csSettings.getCopies() <= 0) {
            throw new IllegalArgumentException("Invalid print settings: copies must be larger than 0");
        }
        CsPrintJob job = new CsPrintJob(context, id);

        job.setInterfaceType(csPrinter.getInterfaceType());
        job.setProtocol(csPrinter.getProtocolPrinting());
        job.setIpAddress(csPrinter.getIpAddress());

        job.setIsFastMode(properties.getIsFastMode());
        // Fast mode takes its page total from the properties, which can differ from the number of
        // files supplied now. Otherwise the total is the file count.
        if (properties.getIsFastMode()) {
            job.setTotalPageNum(properties.getTotalPage());
        } else {
            job.setTotalPageNum(printFiles.size());
        }

        // print settings
        job.setPrintSettings(new CsPrintSettings(csSettings));
        job.setPrintFiles(printFiles);
        job.setPrintMethod(csPrinter.getPrintFormat());
        job.setPrintCapabilityXml(csPrinter.getXmlCapPrint());

        // common
        job.setHostEnvironment(csPrinter.getHostEnvironment());

        int startJobCommandType = 0;
        if (csPrinter.getBinInfoSetTable() == 2) {
            startJobCommandType = 2;
        }
        // The command type is 2 only when the printer's bin info table value is 2; any other value
        // gives 0.
        job.setStartJobCommandType(startJobCommandType);

        // Please modified the follow condition to support other ways.
        job.setSupportsSetTimeCommand(csPrinter.getSetTimeCommandCapability() == 2);

        // These three capabilities are passed through as raw ints, while media detection below is
        // a boolean.
        job.setNextPageCommandCapability(csPrinter.getNextPageCommandCapability());
        job.setDiscGuideCommandCapability(csPrinter.getDiscDeviceGuideCommandCapability());
        job.setDiscPrintPreparationCommandCapability(csPrinter.getDiscPrintPreparationCommandCapability());
        job.setSupportsMediaDetectionCommand(csPrinter.supportsMediaDetectionCommand());

        // Host Application ID
        job.setApplicationId(csPrinter.hasHostApplication(applicationId) ? applicationId : 65535);

        // The caller's application id is kept only if the printer reports it as a host
        // application; otherwise the job gets 65535.
        return job;
    }
}
