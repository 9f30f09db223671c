/*
 * Contract through which a print job reports status codes and printed sheet IDs.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

public interface PrintCallback {
	void onStatusUpdate(int retVal);
	void onSheetPrinted(int sheetID);
}
