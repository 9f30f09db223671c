package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * Define the printer error type.
 */
public class PrinterError
{
	/**
	 * No error occurred.
	 */
	public static final int NONE = 0;

	/**
	 * Printer is busy.
	 */
	public static final int BUSY = 1;

	/**
	 * No paper.
	 */
	public static final int NO_PAPER = 2;

	/**
	 * Paper jam.
	 */
	public static final int PAPER_JAM = 3;

	/**
	 * Door opened.
	 */
	public static final int COVER_OPEN = 4;

	/**
	 * Invalid settings.
	 */
	public static final int INVALID_SETTINGS = 5;

	/**
	 * Network error.
	 */
	public static final int NETWORK_ERROR = 6;

	/**
	 * Check printer.
	 */
	public static final int CHECK_PRINTER = 7;

	/**
	 * Unknown error.
	 */
	public static final int UNKNOWN = 8;

}
