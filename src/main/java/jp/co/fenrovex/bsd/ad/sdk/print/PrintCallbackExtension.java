/*
 * Extends the print callback with a per-page notice, also keyed by sheet ID.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

public interface PrintCallbackExtension extends PrintCallback {
	public void onPagePrinted(int sheetID);
}
