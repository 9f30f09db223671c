/*
 * Checked exception whose message is one of the ERR_ string constants below. makeChecksum throws
 * it with ERR_FATAL, and MpScanner.getLastError returns the same strings for errors that the
 * device reports.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

public class MpScannerException extends Exception{

	private static final long serialVersionUID = 7203151015238977815L;

	public static final String ERR_PRINTERCANCEL = "printercancel";
	public static final String ERR_CANCEL = "cancel";
	public static final String ERR_FATAL = "fatal";
	public static final String ERR_OVER_COUNT = "overcount";
	public static final String ERR_BUSY = "busy";
	public static final String ERR_STORAGE = "storage";
	public static final String ERR_ADF = "adf";
	public static final String ERR_NETWORK = "network";
	public static final String ERR_JPEGADFBOTHONPAPER = "jpegadfbothonpaper";
	public static final String ERR_CHECK_PRINTER = "checkprinter";

	public MpScannerException(String message){
		super(message);
	}
}
