/*
 * Builds an LfPrintJob for the PrintJobFactory. canCreate accepts only an IjLfPrinter paired with
 * LfPrintSettings. create rejects null printer or settings, an empty file list or a copy count
 * below 1 by logging and returning null. Otherwise it fills a new job with the printer's address,
 * protocol and capabilities. The job receives a new LfPrintSettings built from the caller's, with
 * its paper size fixed and, if requested, its roll width filled in.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

/**
 * LfPrintJob Create Strategy.
 * 
 * It is strategy used to create a LfPrintJob.
 */
public class LfPrintJobCreateStrategy implements PrintJobFactory.CreateStrategy
{
    @Override
    public boolean canCreate(IjPrinter printer,
                             PrintSettings printSettings,
                             PrintProperties printProperties)
    {
        return (printer instanceof IjLfPrinter)
                && (printSettings instanceof LfPrintSettings);
    }

    @Override
    public PrintJob create(Context context,
                           int jobId,
                           IjPrinter targetPrinter,
                           PrintSettings printSettings,
                           PrintProperties printProperties,
                           int applicationId,
                           boolean cacheRollPaperWidth,
                           boolean isCheckPrinterInfo)
    {
        // These casts run before the null check; a null reference casts to null, so the check
        // below still catches it. Arguments of the wrong type throw ClassCastException, which
        // canCreate is there to rule out.
        IjLfPrinter lfPrinter = (IjLfPrinter)targetPrinter;
        LfPrintSettings settings = (LfPrintSettings)printSettings;
        LfPrintJob job = null;

        // printProperties is dereferenced here, so it must not be null.
        List<PrintFile> files = printProperties.getPrintFiles();

        if (lfPrinter == null || settings == null)
        {
            Mes.e("printer and settings cannot be null");
            return null;
        }

        if ((files == null) || (files.size() == 0))
        {
            Mes.e("files must contain at least one file");
            return null;
        }

        if (settings.getCopies() <= 0)
        {
            Mes.e("Invalid print settings: copies must be larger than 0");
            return null;
        }

        job = new LfPrintJob(context, jobId);

        job.setIpAddress(lfPrinter.getIpAddress());
        job.setProtocol(lfPrinter.getProtocolPrinting());
        job.setIsFastMode(printProperties.getIsFastMode());
        // In fast mode the page count comes from the properties' declared total. Otherwise it is
        // the number of files, for example 3 files gives 3.
        if (printProperties.getIsFastMode())
        {
        	job.setTotalPageNum(printProperties.getTotalPage());
        }
        else
        {
        	job.setTotalPageNum(files.size());
        }

        if (lfPrinter.hasCapabilityCopies() == true)
        {
        	job.setCanDeviceCopies(true);
        }
        else
        {
        	job.setCanDeviceCopies(false);
		}

        job.setHasHdd(lfPrinter.hasHdd());



		// fixPaperSize, the roll-width lookup and the job's later layout updates all act on this
		// new object rather than on settings.
		LfPrintSettings printSettingsClone = new LfPrintSettings(settings);
		printSettingsClone.fixPaperSize();

		// With cacheRollPaperWidth false, no roll width is looked up and the job is never rejected
		// here.
		if (cacheRollPaperWidth == true)
		{
			if (lfPrinter.setRollPaperWidthIfNeed(printSettingsClone) == false)
			{
				// The roll paper width could not be set; fail only when the printer info check is required
				if (isCheckPrinterInfo == true)
				{
					Mes.e("Printer Info Cannot Get");
					return null;
				}
			}
		}
		job.setPrintSettings(printSettingsClone);
		
        job.setPrintFiles(files);
        job.setPrintMethod(lfPrinter.getPrintFormat());
        job.setPrintCapabilityXml(lfPrinter.getXmlCapPrint());
        job.setHostEnvironment(lfPrinter.getHostEnvironment());
		// The bin index comes from the caller's settings, not the clone. Margin arrays that are
		// null or not of length 4 are ignored by the job's setters.
		int inputBinIdx = lfPrinter.getInputBinIndex(settings);
		job.setMarginBorder(lfPrinter.getCapInputBinMarginBorder(inputBinIdx));
		job.setMarginBorderless(lfPrinter.getCapInputBinMarginBorderless(inputBinIdx));
        
        // The start-job command type is 2 only when the printer's bin info table value is 2, and 0
        // otherwise.
        int startJobCommandType = 0;
        if (lfPrinter.getBinInfoSetTable() == 2)
        {
            startJobCommandType = 2;
        }
        job.setStartJobCommandType(startJobCommandType);
        // Set-time support is true only when the printer reports capability value 2.
        job.setSupportsSetTimeCommand(lfPrinter.getSetTimeCommandCapability() == 2);
        job.setNextPageCommandCapability(lfPrinter.getNextPageCommandCapability());
        int inputBinIdxCustom = lfPrinter.getInputBinIndex(settings);
        // Custom paper bounds are set only when both the height and width arrays exist and hold
        // exactly two entries. Entry 0 is passed as the minimum and entry 1 as the maximum.
        // Otherwise the job keeps its 0xFFFFFFFF defaults.
        if ((lfPrinter.getCapPaperSizeCustomHeight(inputBinIdxCustom) != null)
                && (lfPrinter.getCapPaperSizeCustomWidth(inputBinIdxCustom) != null)
                && (lfPrinter.getCapPaperSizeCustomHeight(inputBinIdxCustom).length == 2)
                && (lfPrinter.getCapPaperSizeCustomWidth(inputBinIdxCustom).length == 2))
        {
        	long[] customPaperHeightMin = lfPrinter.getCapPaperSizeCustomHeight(inputBinIdxCustom);
        	long[] customPaperWidthMin = lfPrinter.getCapPaperSizeCustomWidth(inputBinIdxCustom);
            job.setCustomPaperBounds(customPaperHeightMin[0], customPaperHeightMin[1], customPaperWidthMin[0], customPaperWidthMin[1]);
        }
        // Use 0xFFFF when the printer has no host application for the given id
        job.setApplicationId(lfPrinter.hasHostApplication(applicationId) ? applicationId : 0xFFFF);

        // The job is not started here; the caller must call startPrint.
        return job;
    }
}
