package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.job.JobFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;

public class PrintJobFactory extends JobFactory {
	/**
	 * Static, so it is shared by every factory instance; registration order decides which strategy
	 * is tried first.
	 */
	private static List<CreateStrategy> sCreateStrategyList = new ArrayList<CreateStrategy>();

	public PrintJobFactory(Context context) {
		super(context);
	}

	/**
	 * Appends, so strategies registered earlier take priority in createPrintJob.
	 */
	public static void addCreateStrategy(CreateStrategy strategy) {
		sCreateStrategyList.add(strategy);
	}

	public interface CreateStrategy {
		/**
		 * Check if the strategy can create print job.
		 *
		 * @param printer the target printer
		 * @param printSettings print settings
		 * @param printProperties print properties and files
		 * @return true if can create
		 */
		boolean canCreate(IjPrinter printer, PrintSettings printSettings,
				PrintProperties printProperties);

		/**
		 * Create the print job.
		 *
		 * @param context context
		 * @param jobId the job id
		 * @param printer the target printer
		 * @param printSettings print settings
		 * @param printProperties print properties and files
		 * @return the print job
		 */
		PrintJob create(Context context, int jobId, IjPrinter printer, PrintSettings printSettings,
				PrintProperties printProperties, int privateData, boolean dropColorAdj, boolean ifForceWaterDryingSetting);
	}

	/**
	 * Creates a print job with the first registered strategy that can create it.
	 *
	 * @return the print job, or null if no strategy can create it
	 */
	public PrintJob createPrintJob(IjPrinter printer, PrintSettings printSettings,
			PrintProperties printProperties, int privateData, boolean dropColorAdj, boolean ifForceWaterDryingSetting) {
	    int jobId = assignJobId();
		// The first strategy whose canCreate returns true builds the job; later ones are not
		// asked.
		for (CreateStrategy s : sCreateStrategyList) {
			if (s.canCreate(printer, printSettings, printProperties)) {
				return s.create(getContext(), jobId, printer, printSettings, printProperties, privateData, dropColorAdj,
						ifForceWaterDryingSetting);
			}
		}

		// No registered strategy accepts this printer and these settings.
		return null;
	}
}
