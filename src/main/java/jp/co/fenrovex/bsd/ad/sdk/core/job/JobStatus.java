/*
 * Integer job states from IDLE (1) to ERROR (7), held as plain int constants; no state has the
 * value 0.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.job;

/**
 * Contains job status.
 */
public class JobStatus {
	public static final int IDLE = 1;
	public static final int PROCESSING = 2;
	public static final int FINISHED = 3;
	public static final int CANCELING = 4;
	public static final int CANCELED = 5;
	public static final int SUSPENDED = 6;
	public static final int ERROR = 7;
}
