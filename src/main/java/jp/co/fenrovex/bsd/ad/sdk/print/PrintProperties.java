/*
 * Bundles the files for one print job with a fast-mode flag, off by default, and a total page
 * count that starts at 1 until set.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import java.util.List;

public class PrintProperties {
	private List<PrintFile> mPrintFiles;
	private boolean mIsFastMode = false;
	private int mTotalPage = 1;

	public PrintProperties(List<PrintFile> printFiles) {
		mPrintFiles = printFiles;
	}

	public List<PrintFile> getPrintFiles() {
		return mPrintFiles;
	}

	public void setIsFastMode(boolean setFlag) {
		mIsFastMode = setFlag;
	}

	public boolean getIsFastMode() {
		return mIsFastMode;
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
	}

	public int getTotalPage() {
		return mTotalPage;
	}
}
