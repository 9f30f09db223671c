/*
 * Holds one large-format print job: its settings, the file list, and the printer capabilities
 * passed in through setters. startPrint creates a single LfpPrintWorker from this job. After that,
 * stop, status, error code, support code and any added pages go to that worker; before it exists,
 * fixed fallback values are returned. setPrintSizeAndArea feeds the image pixel size, margins and
 * custom-paper bounds to CNLFCalcLayoutInformation and writes the resulting paper size, print
 * area, fit, rotation, roll fit and orientation back into the shared LfPrintSettings.
 * getClssPrintSettings then packs those settings into a CLSSPrintSettingsInfo.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

/**
 * LfPrintJob
 * 
 * LfPrintJob manages a Large Format Printer print job.
 */
public class LfPrintJob extends PrintJob
{
    private Context               mContext;
    private LfpPrintWorker        mPrintWorker;
    private int                   mHostEnvironment;
    private LfPrintSettings       mPrintSettings;
    private List<PrintFile>       mPrintFiles;
    private int                   mTotalPageNum;
    private boolean               mCanDeviceCopies;
    private boolean               mHasHdd;
    private boolean               mIsFastMode;
    private int                   mPrintMethod;
    private String                mPrintCapabilityXml;
    private int                   mApplicationId;
    private int                   mStartJobCommandType;
    private boolean               mSupportsSetTimeCommand;
    private boolean               mSupportsMediaDetectionCommand;
    private int                   mNextPageCommandCapability;
    /**
     * The four custom-paper bounds start at 0xFFFFFFFF and go to the layout calculation unchanged
     * unless setCustomPaperBounds replaces them.
     */
    private long                  mCustomPaperHeightMin = 0xFFFFFFFFl;
    private long                  mCustomPaperHeightMax = 0xFFFFFFFFl;
    private long                  mCustomPaperWidthMin = 0xFFFFFFFFl;
    private long                  mCustomPaperWidthMax = 0xFFFFFFFFl;
    /**
     * Both margin arrays always hold four entries, because their setters only accept arrays of
     * length 4.
     */
    private long[]				  mMarginBorder = {0xFFFFFFFFl, 0xFFFFFFFFl, 0xFFFFFFFFl, 0xFFFFFFFFl};
	private int[] 				  mMarginBorderless = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
	
    /**
     * Set by the first successful call to startPrint, so at most one worker is ever created for
     * this job.
     */
    private boolean               mIsStarted = false;

	protected LfPrintJob(int jobId)
	{
		super(jobId);

		mCanDeviceCopies = false;
		mHasHdd = false;
	}
	
	public LfPrintJob(Context context, int jobId)
	{
		super(jobId);

		mContext = context;
		mCanDeviceCopies = false;
		mHasHdd = false;

	}

	/**
	 * Appends to the list stored by setPrintFiles, which must be called first. That list is held
	 * by reference, so the caller's list grows too. Once printing has started, the file is also
	 * forwarded to the worker.
	 */
	public void addPrintFile(PrintFile file)
	{
		mPrintFiles.add(file);

		if (mPrintWorker != null)
		{
			mPrintWorker.addPrintPage(file);
		}
	}

	/**
	 * Runs the base-class handling first, then forwards the page to the worker if printing has
	 * started.
	 */
	@Override
	public void addPrintPage(PrintFile page)
	{
		super.addPrintPage(page);

		if (mPrintWorker != null)
		{
			mPrintWorker.addPrintPage(page);
		}
	}

	public void setIsFastMode(boolean isFastMode)
	{
		mIsFastMode = isFastMode;
	}

	public boolean getIsFastMode()
	{
		return mIsFastMode;
	}

	public void setTotalPageNum(int pageNum)
	{
		mTotalPageNum = pageNum;
	}

	public int getTotalPageNum()
	{
		return mTotalPageNum;
	}

	public void setHasHdd(boolean hasHdd)
	{
		mHasHdd = hasHdd;
	}

	/**
	 * Returns 2 when the printer has an HDD and 1 otherwise.
	 */
	public int getJobExecutionMode()
	{
		if (mHasHdd == true)
		{
			return 2;
		}

		return 1;
	}

	/**
	 * Returns 1 when the printer has an HDD and 0 otherwise.
	 */
	public int getJobExecutionTiming()
	{
		if (mHasHdd == true)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Returns 0 when the printer has an HDD and 0xFFFF otherwise.
	 */
	public int getBoxNum()
	{
		if (mHasHdd == true)
		{
			return 0;
		}

		return 0xFFFF;
	}

	/**
	 * A null callback throws IllegalArgumentException, and a second call throws
	 * IllegalStateException. The flag is set before the worker is built, so a failed first attempt
	 * still blocks any retry. The worker's return value is passed straight back.
	 */
	@Override
	public int startPrint(PrintCallback callback)
	{
		if (callback == null)
		{
			throw new IllegalArgumentException("callback cannot be null");
		}
		if (mIsStarted)
		{
			throw new IllegalStateException("this method can be invoked only once");
		}
		mIsStarted = true;

		mPrintWorker = new LfpPrintWorker(this);
		
		return mPrintWorker.startPrint(callback);
	}

	/**
	 * Returns -1 if startPrint has not run yet.
	 */
	@Override
	public int stopPrint()
	{
		if (mPrintWorker != null)
		{
			return mPrintWorker.stopPrint();
		}

		return -1;
	}

	/**
	 * Reports 1 until a worker exists.
	 */
	@Override
	public int getStatus()
	{
		if (mPrintWorker != null)
		{
			return mPrintWorker.getStatus();
		}

		return 1;
	}

	/**
	 * Reports 0 until a worker exists.
	 */
	@Override
	public int getErrorCode()
	{
		if (mPrintWorker != null)
		{
			return mPrintWorker.getErrorCode();
		}

		return 0;
	}

	/**
	 * Stored by reference, so setPrintSizeAndArea changes this same object.
	 */
	public void setPrintSettings(LfPrintSettings printSettings)
	{
		mPrintSettings = printSettings;
	}

	public void setCanDeviceCopies(boolean canDeviceCopies)
	{
		mCanDeviceCopies = canDeviceCopies;
	}

	public boolean getCanDeviceCopies()
	{
		return mCanDeviceCopies;
	}

	public void setPrintFiles(List<PrintFile> printFiles)
	{
		mPrintFiles = printFiles;
	}

	public void setPrintMethod(int printMethod)
	{
		mPrintMethod = printMethod;
	}

	public String getPrintCapabilityXml()
	{
		return mPrintCapabilityXml;
	}

	public void setPrintCapabilityXml(String printCapability)
	{
		mPrintCapabilityXml = printCapability;
	}

	public void setHostEnvironment(int hostEnvironment)
	{
		mHostEnvironment = hostEnvironment;
	}

	public void setApplicationId(int applicationId)
	{
		mApplicationId = applicationId;
	}

	public int getStartJobCommandType()
	{
		return mStartJobCommandType;
	}

	public void setStartJobCommandType(int startJobCommandType)
	{
		mStartJobCommandType = startJobCommandType;
	}

	public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand)
	{
		mSupportsSetTimeCommand = supportsSetTimeCommand;
	}

	public int getNextPageCommandCapability()
	{
		return mNextPageCommandCapability;
	}

	public void setNextPageCommandCapability(int nextPageCommandCapability)
	{
		mNextPageCommandCapability = nextPageCommandCapability;
	}

	public List<PrintFile> getPrintFiles()
	{
		return mPrintFiles;
	}

	public Context getContext()
	{
		return mContext;
	}

	public LfPrintSettings getPrintSettings()
	{
		return mPrintSettings;
	}

	public int getHostEnvironment()
	{
		return mHostEnvironment;
	}

	public int getApplicationId()
	{
		return mApplicationId;
	}

	// ////////////////////////////////////////////////////////////
	// for CLSS
	// ////////////////////////////////////////////////////////////
	public CLSSPrintSettingsInfo getClssPrintSettings()
	{
		// Requires setPrintSettings to have been called. The four 0xFFFF arguments are fixed
		// values and are not read from the settings.
		CLSSPrintSettingsInfo printSettings = new CLSSPrintSettingsInfo();

		printSettings.set(
				mPrintSettings.getSize(),
				mPrintSettings.getMediaType(),
				mPrintSettings.getBorder(),
				mPrintSettings.getColor(),
				mPrintSettings.getDuplex(),
				mPrintSettings.getQuality(),
				mPrintSettings.getInputBin(),
				mPrintSettings.getPaperGap(),
				mPrintSettings.getLoadMediaType(),
				mPrintSettings.getMultiTrayType(),
				mPrintSettings.getMultiTrayPos(),
				mPrintSettings.getQualityDetail(),
				mPrintSettings.getCustomPaperType(),
				mPrintSettings.getPrintPurpose(),
				mPrintSettings.getColorModeIntent(),
				mPrintSettings.getOrient(),
				mPrintSettings.getPrintAreaLeft(),
				mPrintSettings.getPrintAreaTop(),
				mPrintSettings.getPrintAreaWidth(),
				mPrintSettings.getPrintAreaHeight(),
				mPrintSettings.getRollFit(),
				mPrintSettings.getpaperSave(),
				mPrintSettings.getGrayScaleThroughMode(),
				mPrintSettings.getCalcedRotate(),
				mPrintSettings.getFitPage(),
				mPrintSettings.getResolution(),
				mPrintSettings.getCustomWidth(),
				mPrintSettings.getCustomHeight(),
				0xFFFF,
				0xFFFF,
				0xFFFF,
				0xFFFF,
				mPrintSettings.getSpotcolorFilter());

		return printSettings;
	}

	public boolean supportsSetTimeCommand()
	{
		return mSupportsSetTimeCommand;
	}

	public int getPrintMethod()
	{
		return mPrintMethod;
	}

	public boolean supportsMediaDetectionCommand()
	{
		return mSupportsMediaDetectionCommand;
	}

	public void setSupportsMediaDetectionCommand(boolean supportsMediaDetectionCommand)
	{
		mSupportsMediaDetectionCommand = supportsMediaDetectionCommand;
	}

	/**
	 * Arguments are in the order height min, height max, width min, width max.
	 */
	public void setCustomPaperBounds(long customHeightMin, long customHeightMax, long customWidthMin, long customWidthMax)
	{
		mCustomPaperHeightMin = customHeightMin;
		mCustomPaperHeightMax = customHeightMax;
		mCustomPaperWidthMin = customWidthMin;
		mCustomPaperWidthMax = customWidthMax;
	}

	/**
	 * A null array or one whose length is not 4 is ignored, and the previous margins stay. An
	 * accepted array is stored by reference.
	 */
	public void setMarginBorder(long[] marginBorder)
	{
		if ((marginBorder == null) || (marginBorder.length != 4))
		{
			return;
		}

		mMarginBorder = marginBorder;
	}

	/**
	 * Same rule as setMarginBorder: null or a length other than 4 keeps the current values.
	 */
	public void setMarginBorderless(int[] marginBorderless)
	{
		if ((marginBorderless == null) || (marginBorderless.length != 4))
		{
			return;
		}

		mMarginBorderless = marginBorderless;
	}

	/**
	 * Returns null until startPrint has created a worker.
	 */
	@Override
	public String getSupportCode()
	{
		String supportCode = null;

		if (mPrintWorker != null)
		{
			supportCode = mPrintWorker.getSupportCode();
		}

		return supportCode;
	}
	
	// ////////////////////////////////////////////////////////////
	// for CLSS
	// ////////////////////////////////////////////////////////////
	public int setPrintSizeAndArea(int imagePixelWidth, int imagePixelHeight)
	{	
		// Builds the layout input from the image pixel size, border flag, margins, paper-size type
		// and custom bounds, then runs the layout calculation. It returns 0 on success and also on
		// both fallback paths. A nonzero result from the calculation is returned unchanged, and
		// the settings are left untouched in that case.
		try
		{
			//Calc Layout for CLSS
			CNLFPrintsettings setPrintSettings = new CNLFPrintsettings();
			CNLFLayoutInformation getPrintLayout = new CNLFLayoutInformation();

			Mes.d("pixcel W-H" + imagePixelWidth + "," + imagePixelHeight);
			setPrintSettings.imagePixelWidth = imagePixelWidth;
			setPrintSettings.imagePixelHeight = imagePixelHeight;
			setPrintSettings.borderless = mPrintSettings.getBorder();
			Mes.d("setMarginBorder" + Arrays.toString(mMarginBorder));
			Mes.d("setMarginBorderless" + Arrays.toString(mMarginBorderless));
			setPrintSettings.setMarginBorder(mMarginBorder);
			setPrintSettings.setMarginBorderless(mMarginBorderless);

			// The value 61438 selects roll fit, which is allowed only for input bins 39 and 40.
			// Any other bin gets the fixed fallback instead: size 4, custom size 0 by 0, print
			// area (300, 300, 20400, 29100). The method then returns 0 without running the
			// calculation.
			if (mPrintSettings.getActualSizeOrRollFit() == 61438)
			{
				int inputbin = mPrintSettings.getInputBin();
				if ((inputbin == 39) || (inputbin == 40))
				{
					setPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
					setPrintSettings.rollPaperWidth = mPrintSettings.getRollPaperWidth();
				}
				else
				{
					Mes.e("");
					mPrintSettings.setSize(4);
					mPrintSettings.setCustomSize(0, 0);
					mPrintSettings.setPrintArea(300, 300, 20400, 29100);
					return 0;
				}
			}
			else
			{
				// The value 61439 selects actual size. Every other value is treated as a fixed
				// paper size taken from getSize.
				if (mPrintSettings.getActualSizeOrRollFit() == 61439)
				{
					setPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL;
				}
				else
				{
					setPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED;
					setPrintSettings.paperSize = mPrintSettings.getSize();
				}
			}

			setPrintSettings.rotateManual = mPrintSettings.getImageRotate();
			setPrintSettings.autoRotateSet = mPrintSettings.getAutoRotateSet();
			setPrintSettings.customPaperHeightMin = mCustomPaperHeightMin;
			setPrintSettings.customPaperHeightMax = mCustomPaperHeightMax;
			setPrintSettings.customPaperWidthMin = mCustomPaperWidthMin;
			setPrintSettings.customPaperWidthMax = mCustomPaperWidthMax;

			//call CLSS
			int ret = CNLFCalcLayoutInformation.cnlfGetLayoutInformation(setPrintSettings,getPrintLayout);
			// Returned before any setter runs, so the settings keep their earlier values.
			if (ret != 0)
			{
				return ret;
			}
			// Rotated roll-fit layout: raise the paper height to the recommended one if it is larger
			if ((getPrintLayout.rollfit == 1)
					&& (getPrintLayout.rotate == 3))
			{
				// For example, with a recommended height of 50000, a calculated height of 42000
				// and printAreaLeft 300, the paper height becomes 50000 and the print-area height
				// becomes 50000 - 2*300 = 49400.
				long height = mPrintSettings.getCustomheightRecommented();
				if (height > getPrintLayout.customPaperHeight)
				{
					getPrintLayout.customPaperHeight = height;
					getPrintLayout.printAreaHeight = getPrintLayout.customPaperHeight - getPrintLayout.printAreaLeft * 2;
				}
			}

			Mes.d("PaperSize Height=" + getPrintLayout.customPaperHeight + " Width=" + getPrintLayout.customPaperWidth);
			Mes.d("PrintArea Height=" + getPrintLayout.printAreaHeight + " Width=" + getPrintLayout.printAreaWidth);
			// The paper size is written even when the checks below skip the custom size or the
			// print area.
			mPrintSettings.setSize(getPrintLayout.paperSize);

			// A value above 0x7FFFFFFF would not fit the int cast. In that case only an error is
			// logged and the previous custom size stays; for example, a width of 0x80000000 leaves
			// the old size in place.
			if (getPrintLayout.customPaperWidth > 0x7FFFFFFF
			 || getPrintLayout.customPaperHeight > 0x7FFFFFFF)
			{
				Mes.e("customPaperSize is Overflow ");
			}
			else
			{
				mPrintSettings.setCustomSize((int) getPrintLayout.customPaperWidth, (int) getPrintLayout.customPaperHeight);
			}

			// The same limit applies to the print area: if either dimension exceeds 0x7FFFFFFF,
			// the earlier area is kept.
			if (getPrintLayout.printAreaWidth > 0x7FFFFFFF
			 || getPrintLayout.printAreaHeight > 0x7FFFFFFF)
			{
				Mes.e("printAreaSize is Overflow ");
			}
			else
			{
				mPrintSettings.setPrintArea(getPrintLayout.printAreaLeft,
						getPrintLayout.printAreaTop,
						(int) getPrintLayout.printAreaWidth,
						(int) getPrintLayout.printAreaHeight);
			}
			// These four results are written on every successful calculation, whatever happened in
			// the overflow checks.
			mPrintSettings.setFitPage(getPrintLayout.fitpage);
			mPrintSettings.setCalcedRotate(getPrintLayout.rotate);
			mPrintSettings.setRollFit(getPrintLayout.rollfit);
			mPrintSettings.setOrient(getPrintLayout.paperOrient);

			return 0;

		}
		catch (CLSS_Exception e)
		{
			// A CLSS_Exception applies the same fallback layout as an unsupported roll-fit bin and
			// still returns 0, so the return value does not reveal the failure.
			Mes.e("");
			mPrintSettings.setSize(4);
			mPrintSettings.setCustomSize(0, 0);
			mPrintSettings.setPrintArea(300, 300, 20400, 29100);
			return 0;
		}
	}

	/**
	 * Ignores both arguments and always sets the image rotation to 2.
	 */
	private void calcRotate(int imagePixelWidth, int imagePixelHeight)
	{
		mPrintSettings.setImageRotate(2);
	}
}
