/*
 * Base for printer-specific jobs: start with a callback, stop, give a support code. Adding pages
 * does nothing unless overridden.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import jp.co.fenrovex.bsd.ad.sdk.core.job.Job;

public abstract class PrintJob extends Job {
	protected PrintJob(int jobId) {
		super(jobId);
	}

	public abstract int startPrint(PrintCallback callback);

	public abstract int stopPrint();

	public abstract String getSupportCode();

	public void addPrintPage(PrintFile pf) {
	}
}
