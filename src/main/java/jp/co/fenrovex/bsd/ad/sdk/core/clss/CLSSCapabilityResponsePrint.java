/*
 * Turns a printer capability response string into public fields through native parse calls, and
 * tags each field with a @SaveDevice key built from the constants at the top. The parsing
 * constructor checks the mst selector first. For each list of structs, it asks native code for an
 * element count, allocates an array of empty struct objects of that size, and then calls a native
 * parse that receives only the count. The public set methods write into those preallocated slots
 * by index. Any Exception during parsing resets the fields through init() and is rethrown as a
 * CLSS_Exception. The two query methods near the end parse a saved response string supplied by the
 * caller rather than reading these fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBorderInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSImageProcess;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintcolormodeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobCapabilityInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Holds one parsed print capability response. The no-argument constructor gives the defaults that
 * init() sets, while the two-argument constructor fills the fields from a response string.
 */
public class CLSSCapabilityResponsePrint {
	private final static String PREF_CLSSCRP_JPEG = "_clsscrp_jpeg";
	private final static String PREF_CLSSCRP_JPEG_PAGE = "_clsscrp_jpeg_page";
	private final static String PREF_CLSSCRP_RAW = "_clsscrp_raw";
	private final static String PREF_CLSSCRP_NEXT_PAGE = "_clsscrp_next_page2";
	private final static String PREF_CLSSCRP_SIZE_INFO = "_clsscrp_size_info";
	private final static String PREF_CLSSCRP_MEDIA_INFO = "_clsscrp_media_info";
	private final static String PREF_CLSSCRP_SUPPORT_DATE_TIME = "_clsscrp_support_date_time";
	private final static String PREF_CLSSCRP_DVD_PRINT_PREPARATION = "_clsscrp_dvd_print_preparation";
	private final static String PREF_CLSSCRP_DVD_DEVICE_SIDE_GUIDE = "_clsscrp_dvd_device_side_guide";
	private final static String PREF_CLSSCRP_MEDIA_DETECTION = "_clsscrp_media_detection";
	private final static String PREF_CLSSCRP_JOB_QUEUE = "_clsscrp_dvd_job_queue";
	private final static String PREF_CLSSCRP_HOST_ENVIRONMENT = "_clsscrp_host_environment";
	private final static String PREF_CLSSCRP_DISC_LABEL_PRINT = "_clsscrp_disc_label_print";
	private final static String PREF_CLSSCRP_MINIMAL_MARGIN_PRINTING = "_clsscrp_minimal_margin_printing";
	private final static String PREF_CLSSCRP_INPUTBIN_INFO = "_clsscrp_inputbin_info";
	private final static String PREF_CLSSCRP_PRINTCOLORMODE_INFO = "_clsscrp_printcolormode_info";
	private final static String PREF_CLSSCRP_SETJOB_CAPABILITY_INFO = "_clsscrp_setjob_capability_info";
	private final static String PREF_CLSSCRP_SENDDATA_CAPABILITY_INFO = "_clsscrp_senddata_capability_info";
	private final static String PREF_CLSSCRP_ENDJOB_CAPABILITY_INFO = "_clsscrp_endjob_capability_info";
	private final static String PREF_CLSSCRP_IMAGE_PROCESS = "_clsscrp_image_process";
	private final static String PREF_CLSSCRP_BORDER_INFO = "_clsscrp_border_info";
	private final static String PREF_CLSSCRP_MARGIN_WIDE_RECOMMEND_PAPERTYPE = "_clsscrp_margin_wide_recommend_papertype";

	/**
	 * Message used only when a native method cannot be linked; the parsing constructor's
	 * UnsatisfiedLinkError handler wraps it in a CLSS_Exception.
	 */
	private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)"; 

	/**
	 * Keys for the lists whose field names start with "available"; each constant pairs with
	 * exactly one such field further down.
	 */
	private final static String PREF_CLSSCRP_AVAILABLE_SIZE_SETTINGS ="_clsscrp_available_size_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_MEDIA_SETTINGS ="_clsscrp_available_media_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_BORDER_SETTINGS ="_clsscrp_available_border_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_COLOR_SETTINGS ="_clsscrp_available_color_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_DUPLEX_SETTINGS ="_clsscrp_available_duplex_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_QUALITY_SETTINGS ="_clsscrp_available_quality_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_INPUT_BIN_SETTINGS ="_clsscrp_available_input_bin_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_PAPER_GAP_SETTINGS ="_clsscrp_available_paper_gap_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_LOAD_MEDIA_TYPE_SETTINGS ="_clsscrp_available_load_media_type_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_MULTI_TRAY_TYPE_SETTINGS ="_clsscrp_available_multi_tray_type_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_MULTI_TRAY_POS_SETTINGS ="_clsscrp_available_multi_tray_pos_settings";
	private final static String PREF_CLSSCRP_AVAILABLE_QUALITY_DETAIL_SETTINGS ="_clsscrp_available_quality_detail";
	private final static String PREF_CLSSCRP_AVAILABLE_CUSTOM_PAPERTYPE_SETTINGS ="_clsscrp_available_custom_papertype";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINT_PURPOSE_SETTINGS ="_clsscrp_available_print_purpose";

	private final static String PREF_CLSSCRP_AVAILABLE_PRINTCOLORMODE_INTENT_SETTINGS ="_clsscrp_available_printcolormode_intent";
	private final static String PREF_CLSSCRP_AVAILABLE_PAPER_ORIENT_SETTINGS ="_clsscrp_available_paper_orient";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINTAREA_LEFT_SETTINGS	="_clsscrp_available_printarea_left";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINTAREA_TOP_SETTINGS ="_clsscrp_available_printarea_top";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINTAREA_WIDTH_SETTINGS = "_clsscrp_available_printarea_width";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINTAREA_HEIGHT_SETTINGS = "_clsscrp_available_printarea_height";
	private final static String PREF_CLSSCRP_AVAILABLE_ROLLFIT_SETTINGS = "_clsscrp_available_rollfit";
	private final static String PREF_CLSSCRP_AVAILABLE_PAPER_SAVE_SETTINGS = "_clsscrp_available_paper_save";
	private final static String PREF_CLSSCRP_AVAILABLE_GRAYSCALE_THROUGH_MODE_SETTINGS = "_clsscrp_available_grayscale_through_mode";
	private final static String PREF_CLSSCRP_AVAILABLE_ROTATE_SETTINGS = "_clsscrp_available_rotate";
	private final static String PREF_CLSSCRP_AVAILABLE_FIT_PAGE_SETTINGS = "_clsscrp_available_fit_page";
	private final static String PREF_CLSSCRP_AVAILABLE_RENDERING_RESOLUTION_SETTINGS = "_clsscrp_available_rendering_resolution";
	private final static String PREF_CLSSCRP_AVAILABLE_SPOTCOLOR_FILTER = "_clsscrp_available_spotcolor_filter";
	private final static String PREF_CLSSCRP_AVAILABLE_FITTOPAPER = "_clsscrp_available_fittopaper";
	private final static String PREF_CLSSCRP_AVAILABLE_PHOTO_IMAGECORRECTION = "_clsscrp_available_photo_imagecorrection";
	private final static String PREF_CLSSCRP_AVAILABLE_PHOTO_SHARPNESS = "_clsscrp_available_photo_sharpness";
	private final static String PREF_CLSSCRP_AVAILABLE_PRINTSCALING = "_clsscrp_available_printscaling ";
	private final static String PREF_CLSSCRP_AVAILABLE_BORDERLESSEXTENSION = "_clsscrp_available_borderlessextension";

	/**
	 * Key for startJobCapabilityInfo, the first of the four job capability objects.
	 */
	private final static String PREF_CLSSCRP_STARTJOB_CAPABILITY_INFO = "_clsscrp_startjob_capability_info";

	/**
	 * jpeg, jpegpage and raw all come from the same FormatType native, called with type selectors
	 * 2, 3 and 1 respectively; each stays false until parsed.
	 */
	@SaveDevice(key=PREF_CLSSCRP_JPEG)
	public boolean jpeg = false;
	@SaveDevice(key=PREF_CLSSCRP_JPEG_PAGE)
	public boolean jpegpage = false;
	@SaveDevice(key=PREF_CLSSCRP_RAW)
	public boolean raw = false;
	/**
	 * nextpage is the NextPage native result for type selector 2, stored without any range check.
	 */
	@SaveDevice(key=PREF_CLSSCRP_NEXT_PAGE)
	public int nextpage = 0;
	/**
	 * One CLSSPaperSizeInfo per paper size in the response. It stays null until the parsing
	 * constructor learns the count, and setPaperSizeInfo ignores calls while it is null.
	 */
	@SaveDevice(key=PREF_CLSSCRP_SIZE_INFO)
	public CLSSPaperSizeInfo[] sizeinfo = null;
	/**
	 * Sized from the native media type count in the same way as sizeinfo; setMediaInfo ignores
	 * calls while it is null.
	 */
	@SaveDevice(key=PREF_CLSSCRP_MEDIA_INFO)
	public CLSSMediaInfo[] mediainfo = null;
	/**
	 * defInt matches both the field initializer and the value init() restores, so a fresh object,
	 * a reset object and the annotation default all agree on 0xffff rather than 0.
	 */
	@SaveDevice(key=PREF_CLSSCRP_SUPPORT_DATE_TIME , defInt=0xffff)
	public int support_datetime = 0xffff;
	@SaveDevice(key=PREF_CLSSCRP_DVD_PRINT_PREPARATION)
	public int dvd_print_preparation = 0;
	@SaveDevice(key=PREF_CLSSCRP_DVD_DEVICE_SIDE_GUIDE)
	public int device_side_guide = 0;
	/**
	 * The MediaDetection native returns an int, and the constructor turns any nonzero value into
	 * true.
	 */
	@SaveDevice(key=PREF_CLSSCRP_MEDIA_DETECTION)
	public boolean media_detection = false;
	@SaveDevice(key=PREF_CLSSCRP_JOB_QUEUE)
	public boolean job_queue = false;
	@SaveDevice(key=PREF_CLSSCRP_HOST_ENVIRONMENT)
	public int host_environment = 0;
	@SaveDevice(key=PREF_CLSSCRP_DISC_LABEL_PRINT)
	public boolean isDiscLabelPrint = false;
	@SaveDevice(key=PREF_CLSSCRP_MINIMAL_MARGIN_PRINTING)
	public boolean isMinimalMarginPrinting = false;
	/**
	 * Each available-settings array is exactly what its native getter returned for the mst
	 * selector, including null. The sizes of inputbininfo and printcolormodeInfo are later derived
	 * from two of these arrays.
	 */
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_SIZE_SETTINGS)
	public int[] availableSizeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_MEDIA_SETTINGS)
	public int[] availableMediaSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_BORDER_SETTINGS)
	public int[] availableBorderSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_COLOR_SETTINGS)
	public int[] availableColorSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_DUPLEX_SETTINGS)
	public int[] availableDuplexSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_QUALITY_SETTINGS)
	public int[] availableQualitySettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_INPUT_BIN_SETTINGS)
	public int[] availableInputBinSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PAPER_GAP_SETTINGS)
	public int[] availablePaperGapSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_LOAD_MEDIA_TYPE_SETTINGS)
	public int[] availableLoadMediaTypeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_MULTI_TRAY_TYPE_SETTINGS)
	public int[] availableMultiTrayTypeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_MULTI_TRAY_POS_SETTINGS)
	public int[] availableMultiTrayPosSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_QUALITY_DETAIL_SETTINGS)
	public int[] availableQualityDetailSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_CUSTOM_PAPERTYPE_SETTINGS)
	public int[] availableCustomPapertypeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINT_PURPOSE_SETTINGS)
	public int[] availablePrintPurposeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTCOLORMODE_INTENT_SETTINGS)
	public int[] availablePrintColorModeIntentSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PAPER_ORIENT_SETTINGS)
	public int[] availablePaperOrientSettings = null;
	/**
	 * Each of the four print-area flags reduces a native int array to true only when the array's
	 * first element equals 2.
	 */
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTAREA_LEFT_SETTINGS)
	public boolean availablePrintareaLeftSettings = false;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTAREA_TOP_SETTINGS)
	public boolean availablePrintareaTopSettings = false;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTAREA_WIDTH_SETTINGS)
	public boolean availablePrintareaWidthSettings = false;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTAREA_HEIGHT_SETTINGS)
	public boolean availablePrintareaHeightSettings = false;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_ROLLFIT_SETTINGS)
	public int[] availableRollfitSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PAPER_SAVE_SETTINGS)
	public int[] availablePaperSaveSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_GRAYSCALE_THROUGH_MODE_SETTINGS)
	public int[] availableGrayscaleThroughModeSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_ROTATE_SETTINGS)
	public int[] availableRotateSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_FIT_PAGE_SETTINGS)
	public int[] availableFitPageSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_RENDERING_RESOLUTION_SETTINGS)
	public int[] availableRenderingResolutionSettings = null;
	/**
	 * The spot color filter range is a long[] and, unlike the other available lists, is fetched
	 * without the mst selector.
	 */
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_SPOTCOLOR_FILTER)
	public long[] availableSpotcolorFilterRange = null;
	/**
	 * The boolean result of the PrintScaling native for type selector 2.
	 */
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_FITTOPAPER)
	public boolean availableFitToPaper = false;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PHOTO_IMAGECORRECTION)
	public int[] availablePhotoImagecorrectionSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PHOTO_SHARPNESS)
	public int[] availablePhotoSharpnessSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_PRINTSCALING)
	public int[] availablePrintscalingSettings = null;
	@SaveDevice(key=PREF_CLSSCRP_AVAILABLE_BORDERLESSEXTENSION)
	public int[] availableBorderlessextensionSettings = null;
	/**
	 * Sized from the length of availableInputBinSettings rather than from a native count call; it
	 * stays null when that list is null or empty.
	 */
	@SaveDevice(key=PREF_CLSSCRP_INPUTBIN_INFO)
	public CLSSInputbinInfo[] inputbininfo = null;
	/**
	 * Allocated only when both availablePrintColorModeIntentSettings and availableColorSettings
	 * are non-null. Its length equals the color list's length.
	 */
	@SaveDevice(key=PREF_CLSSCRP_PRINTCOLORMODE_INFO)
	public CLSSPrintcolormodeInfo[] printcolormodeInfo = null;
	/**
	 * The four job capability objects and imageProcessPhoto are created fresh in the parsing
	 * constructor and passed straight to native code, instead of being filled through a set
	 * method.
	 */
	@SaveDevice(key=PREF_CLSSCRP_STARTJOB_CAPABILITY_INFO)
	public CLSSStartJobCapabilityInfo startJobCapabilityInfo = null;
	@SaveDevice(key=PREF_CLSSCRP_SETJOB_CAPABILITY_INFO)
	public CLSSSetJobCapabilityInfo setJobCapabilityInfo = null;
	@SaveDevice(key=PREF_CLSSCRP_SENDDATA_CAPABILITY_INFO)
	public CLSSSendDataCapabilityInfo sendDataCapabilityInfo = null;
	@SaveDevice(key=PREF_CLSSCRP_ENDJOB_CAPABILITY_INFO)
	public CLSSEndJobCapabilityInfo endJobCapabilityInfo = null;
	@SaveDevice(key=PREF_CLSSCRP_IMAGE_PROCESS)
	public CLSSImageProcess imageProcessPhoto = null;
	/**
	 * After a successful parse this array always has exactly five slots, a count fixed in Java.
	 */
	@SaveDevice(key=PREF_CLSSCRP_BORDER_INFO)
	public CLSSBorderInfo[] borderInfo = null;
	@SaveDevice(key=PREF_CLSSCRP_MARGIN_WIDE_RECOMMEND_PAPERTYPE)
	public int[] marginWideRecommendPapertype = null;

	/**
	 * Makes no native calls and only applies init(), so it works even when the native library is
	 * not loaded.
	 */
	public CLSSCapabilityResponsePrint()
	{
		init();
	}

	/**
	 * Resets the fields it lists to their declared defaults. It runs from the no-argument
	 * constructor and from the parsing constructor's Exception handler, so any struct arrays and
	 * capability objects allocated during a failed parse are dropped.
	 */
	private void init()
	{
		jpeg = false;
		jpegpage = false;
		raw = false;
		nextpage = 0;
		sizeinfo = null;
		mediainfo = null;
		// Reset to 0xffff rather than 0, to match the field initializer and the @SaveDevice
		// defInt.
		support_datetime = 0xffff;
		dvd_print_preparation = 0;
		device_side_guide = 0;
		media_detection = false;
		job_queue = false;
		host_environment = 0;
		availableSizeSettings = null;
		availableMediaSettings = null;
		availableBorderSettings = null;
		availableColorSettings = null;
		availableDuplexSettings = null;
		availableQualitySettings = null;
		availableInputBinSettings = null;
		availablePaperGapSettings = null;
		availableLoadMediaTypeSettings = null;
		availableMultiTrayTypeSettings = null;
		availableMultiTrayPosSettings = null;
		availableQualityDetailSettings = null;
		availableCustomPapertypeSettings = null;
		availablePrintPurposeSettings = null;
		availablePrintColorModeIntentSettings = null;
		availablePaperOrientSettings = null;
		availablePrintareaLeftSettings = false;
		availablePrintareaTopSettings = false;
		availablePrintareaWidthSettings = false;
		availablePrintareaHeightSettings = false;
		availableRollfitSettings = null;
		availablePaperSaveSettings = null;
		availableGrayscaleThroughModeSettings = null;
		availableRotateSettings = null;
		availableFitPageSettings = null;
		availableRenderingResolutionSettings = null;
		availablePhotoImagecorrectionSettings = null;
		availablePhotoSharpnessSettings = null;
		availablePrintscalingSettings = null;
		availableBorderlessextensionSettings = null;
		inputbininfo = null;
		printcolormodeInfo = null;
		startJobCapabilityInfo = null;
		setJobCapabilityInfo = null;
		sendDataCapabilityInfo = null;
		endJobCapabilityInfo = null;
		imageProcessPhoto = null;
		borderInfo = null;
		marginWideRecommendPapertype = null;
		return;
	}


	/**
	 * Parsing constructor. data is the response string, and mst is a selector that must be 1 or 2
	 * and is passed unchanged to every native getter that takes one.
	 */
	public CLSSCapabilityResponsePrint(String data,int mst)
	throws CLSS_Exception
	{
		// This check sits before the try block, so a bad mst escapes as an
		// IllegalArgumentException instead of being wrapped in a CLSS_Exception.
		if ( (mst != 1) && (mst != 2) )throw new IllegalArgumentException("invalid type");

		try {
			// The count has to come first because it sizes sizeinfo and the following parse
			// receives only the count. A count of 0 or below aborts the whole parse; for example,
			// a response with 0 paper sizes never reaches the media step.
			int size = WrapperParseCapabilityResponsePrintPaperSizeNum(data, mst);

			if (size <= 0) {
				// Each failure logs through Mes.e and throws a bare Exception. The catch at the
				// end passes on only that exception's toString() text, so the logged value, where
				// one is logged, is the only record of the native result.
				Mes.e("");

				throw new Exception();
			}
			// Every slot gets an empty CLSSPaperSizeInfo, because setPaperSizeInfo calls set on an
			// existing element and never creates one. For example, a size of 4 gives slots 0 to 3,
			// each ready to be filled.
			sizeinfo = new CLSSPaperSizeInfo[size];

			for (int i = 0; i < size; ++i)
				sizeinfo[i] = new CLSSPaperSizeInfo();

			// Only a negative return counts as an error; zero or positive results pass and are not
			// used further.
			int parsePaper = WrapperParseCapabilityResponsePrintPaperSize(data, size, mst);

			if (parsePaper < 0) {
				Mes.e("" + parsePaper);

				throw new Exception();
			}
			// Three calls to the same FormatType native with different type selectors, each
			// producing one boolean field; none of their results is checked.
			jpeg =			WrapperParseCapabilityResponsePrintFormatType(data, 2);
			jpegpage =		WrapperParseCapabilityResponsePrintFormatType(data, 3);
			raw =			WrapperParseCapabilityResponsePrintFormatType(data , 1);
			nextpage =		WrapperCLSSParseCapabilityResponsePrintNextPage(data ,2);
			// Media entries use the same count, allocate and parse pattern as paper sizes, but
			// neither media native takes the mst selector.
			int	mediaNum =	WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(data);

			if (mediaNum <= 0) {
				Mes.e("");

				throw new Exception();
			}
			mediainfo = new CLSSMediaInfo[mediaNum];

			// Preallocation for the same reason as sizeinfo, since setMediaInfo only writes into
			// existing elements.
			for (int i = 0; i < mediaNum; ++i)
				mediainfo[i] = new CLSSMediaInfo();

			int	parseMedia =	WrapperCLSSParseCapabilityResponsePrintMediaType(data , mediaNum);

			// A negative return aborts the parse; nonnegative values pass.
			if (parseMedia < 0) {
				Mes.e("" + parseMedia);

				throw new Exception();
			}
			// None of these scalar getters is checked for errors. Their results are stored as
			// returned, and the selector numbers are passed through unchanged.
			support_datetime =			WrapperCLSSParseCapabilityResponsePrintDateTime(data);
			dvd_print_preparation =		WrapperCLSSParseCapabilityResponsePrintPrintPreparation(data , 2);
			device_side_guide =			WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(data , 2);
			// Any nonzero result from the MediaDetection native with selector 1 becomes true.
			media_detection =			(0 != WrapperCLSSParseCapabilityResponsePrintMediaDetection(data , 1));
			job_queue =					WrapperCLSSParseCapabilityResponsePrintJobQueue(data);
			host_environment =			WrapperCLSSParseCapabilityResponsePrintHostEnvironment(data , 6);
			isDiscLabelPrint =			WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(data);
			isMinimalMarginPrinting = 	WrapperParseCapabilityResponsePrintMinimalMarginPrinting(data);
			// There is no null or length check on these lists, so a null from native stays null in
			// the field. The input bin and color mode steps below read two of these lists, so
			// those lists must be fetched first.
			availableSizeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSizeSettings(data, mst);
			availableMediaSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMediaSettings(data, mst);
			availableBorderSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintBorderSettings(data, mst);
			availableColorSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorSettings(data, mst);
			availableDuplexSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintDuplexSettings(data, mst);
			availableQualitySettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintQualitySettings(data, mst);
			availableInputBinSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintInputBinSettings(data, mst);
			availablePaperGapSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPaperGapSettings(data, mst);
			availableLoadMediaTypeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintLoadMediaTypeSettings(data, mst);
			availableMultiTrayTypeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayType(data, mst);
			availableMultiTrayPosSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayPos(data, mst);
			availableQualityDetailSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableQualityDetail(data, mst);
			availableCustomPapertypeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableCustomPapertype(data, mst);
			availablePrintPurposeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPurpose(data, mst);
			availablePrintColorModeIntentSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorModeIntent(data, mst);
			availablePaperOrientSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperOrient(data, mst);
			// a first element of 2 marks the print area setting as available
			availablePrintareaLeftSettings   = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaLeft(data, mst)[0]   == 2;
			// As with the Left flag above, indexing [0] directly means a null or empty array from
			// native throws NullPointerException or ArrayIndexOutOfBoundsException. Both are
			// Exceptions, so they reach the catch, reset the fields through init() and surface as
			// a CLSS_Exception.
			availablePrintareaTopSettings    = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaTop(data, mst)[0]    == 2;
			availablePrintareaWidthSettings  = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaWidth(data, mst)[0]  == 2;
			availablePrintareaHeightSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaHeight(data, mst)[0] == 2;
			availableRollfitSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableRollfit(data, mst);
			availablePaperSaveSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperSave(data, mst);
			availableGrayscaleThroughModeSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableGrayscaleThroughMode(data, mst);
			availableRotateSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableRotate(data, mst);
			availableFitPageSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableFitPage(data, mst);
			availableRenderingResolutionSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailableRenderingResolution(data, mst);
			// The only available-list getter here called without mst, and it yields a long[].
			availableSpotcolorFilterRange =	WrapperCLSSParseCapabilityResponsePrintGetSpotcolorFilterRange(data);
			availableFitToPaper = WrapperParseCapabilityResponsePrintPrintScaling(data, 2);
			// One generic native getter serves these four lists, and the calls differ only in the
			// third argument that picks which list is returned.
			availablePhotoImagecorrectionSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(data, mst, 29);
			availablePhotoSharpnessSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(data, mst, 30);
			availablePrintscalingSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(data, mst, 31);
			availableBorderlessextensionSettings = WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(data, mst, 32);

			// The input bin count is the length of the list fetched above. A null or empty list
			// skips allocation and leaves inputbininfo null; a list of 3 entries gives 3 slots,
			// and the native is asked to parse 3.
			int inputbinNum = (availableInputBinSettings != null) ? availableInputBinSettings.length : 0;
			if(inputbinNum > 0){
				inputbininfo = new CLSSInputbinInfo[inputbinNum];
				for(int idx = 0; idx < inputbinNum; idx++)
					inputbininfo[idx] = new CLSSInputbinInfo();
				// The return value serves only as an error flag here: a negative value aborts, and
				// any other value is discarded.
				int inputBinNum = WrapperParseCapabilityResponsePrintInputbin(data, inputbinNum);
				if(inputBinNum < 0){
					Mes.e("" + inputBinNum);
					throw new Exception();
				}
			}

			// Color mode info needs both the intent list and the color list. With a two-element
			// color list and a non-null intent list, colorModeNum is 2; with a null intent list it
			// stays 0 and printcolormodeInfo stays null, even when colors exist.
			int colorModeNum = 0;
			if ((availablePrintColorModeIntentSettings != null) && (availableColorSettings != null)) {
				colorModeNum = availableColorSettings.length;
				// Debug log of the color mode count that is about to be allocated.
				Mes.ds(" Colormode " + availableColorSettings.length);
			}
			if(colorModeNum > 0){
				printcolormodeInfo = new CLSSPrintcolormodeInfo[colorModeNum];
				for(int idx = 0; idx < colorModeNum; idx++)
					printcolormodeInfo[idx] = new CLSSPrintcolormodeInfo();
				// A negative result aborts the parse, matching the input bin check.
				int colorType = WrapperParseCapabilityResponsePrintColormode(data, colorModeNum);
				if(colorType < 0){
					Mes.e("" + colorType);
					throw new Exception();
				}
			}
			//取得結果をMemberオブジェクトに格納
			startJobCapabilityInfo = new CLSSStartJobCapabilityInfo();
			// Each capability object is created just before its native call and passed in
			// directly. A negative return from any of these calls aborts the parse, and init()
			// then clears the object that was just assigned.
			int getStartJobInfoRet = WrapperParseCapabilityResponsePrintStartJobCapabilityInfo(data, startJobCapabilityInfo);
			if(getStartJobInfoRet < 0){
				Mes.e("" + getStartJobInfoRet);
				throw new Exception();
			}
			// The same pattern as the start job info, using the set job native and its own struct.
			setJobCapabilityInfo = new CLSSSetJobCapabilityInfo();
			int getSetJobInfoRet = WrapperParseCapabilityResponsePrintSetJobCapabilityInfo(data, setJobCapabilityInfo);
			if(getSetJobInfoRet < 0){
				Mes.e("" + getSetJobInfoRet);
				throw new Exception();
			}
			// The same pattern, using the send data native and its own struct.
			sendDataCapabilityInfo = new CLSSSendDataCapabilityInfo();
			int getSendDataInfoRet = WrapperParseCapabilityResponsePrintSndDataCapabilityInfo(data, sendDataCapabilityInfo);
			if(getSendDataInfoRet < 0){
				Mes.e("" + getSendDataInfoRet);
				throw new Exception();
			}
			// The same pattern, using the end job native and its own struct.
			endJobCapabilityInfo = new CLSSEndJobCapabilityInfo();
			int getEndJobInfoRet = WrapperParseCapabilityResponsePrintEndJobCapabilityInfo(data, endJobCapabilityInfo);
			if(getEndJobInfoRet < 0){
				Mes.e("" + getEndJobInfoRet);
				throw new Exception();
			}
			imageProcessPhoto = new CLSSImageProcess();
			// The image process native is called with type selector 1 and fills imageProcessPhoto
			// in place.
			int getImageProcInfoRet = WrapperParseCapabilityResponsePrintImageProcess(data , 1, imageProcessPhoto);
			if(getImageProcInfoRet < 0){
				Mes.e("" + getImageProcInfoRet);
				throw new Exception();
			}
			// Five border slots are fixed here. Unlike sizes and media, the native receives the
			// array itself, not just a count.
			borderInfo = new CLSSBorderInfo[5];
			for(int idx = 0; idx < 5; idx++)
				borderInfo[idx] = new CLSSBorderInfo();
			int getBorderInfoRet = WrapperParseCapabilityResponsePrintBorderlessInfo(data ,borderInfo);
			if(getBorderInfoRet < 0){
				Mes.e("" + getBorderInfoRet);
				throw new Exception();
			}
			// The last step has no error check, so a null result stays null.
			marginWideRecommendPapertype = WrapperParseCapabilityPrintGetMarginWideRecommendPapertype(data);

		} catch (Exception e) {
			// Any Exception from the steps above, whether an explicit throw, a null dereference or
			// an index error, resets the fields through init() before rethrowing. Only the
			// exception's toString() text is passed on to the CLSS_Exception.
			init();

			throw new CLSS_Exception(e.toString());
		} catch (UnsatisfiedLinkError e){ //for the several cases when cause this exception can not catch the [Exception]
			// UnsatisfiedLinkError is an Error, not an Exception, so the handler above never sees
			// it; this handler reports it with the fixed str_error message instead.
			throw new CLSS_Exception(str_error);
		}
	}

	/**
	 * Set paper size information.
	 * @param idx : Paper size settings information table.
	 * @param size : Paper size
	 * @param mediaSize : Paper size corresponding to the"Media size"setting values
	 * @param size_type : Paper type
	 * @param mediaType : Media type
	 * @param orient : Paper orient
	 * @param pixelW : Printable area width [in CLSS resolution units].
	 * @param pixelH : Printable area length [in CLSS resolution units].
	 * @param serialPart : When the paper size is a roll category, a list of the lengths of the front and rear printable areas for a single paper source.
	 * @param serialWidth : When the paper size is a roll category, a list of printable area widths for a single paper source.
	 * @param cutLocation : Mechanical operation information list of paper sources.
	 * @param mediaDetect: Paper Source set MediaDetection
	 */
	public void setPaperSizeInfo(int idx,
						  int size,
						  int mediaSize,
						  int size_type,
						  int mediaType,
						  int orient,
						  int pixelW,
						  int pixelH,
						  int serialPart[],
						  int serialWidth[],
						  int cutLocation[],
						  int mediaDetect[])
	{
		// Ignores the call with a log while sizeinfo is null, which is the case before allocation
		// or after init().
		if(sizeinfo == null){
			Mes.e("");
			return;
		}
		// An idx at or beyond the array length is logged and ignored. An idx below zero passes
		// both checks, and the array access then throws.
		if(sizeinfo.length <= idx){
			Mes.e("");
			return;
		}

		// Delegates to the set method of the preallocated element, passing every argument,
		// including the arrays, as given.
		sizeinfo[idx].set(
			size,
			mediaSize,
			size_type,
			mediaType,
			orient,
			pixelW,
			pixelH,
			serialPart,
			serialWidth,
			cutLocation,
			mediaDetect);

		return;
	}
	/**
	 * Set media information.
	 *
	 * @param idx : Media settings information table.
	 * @param mediaType : Media type
	 * @param clssOnlyMedia : CLSS_media type flag
	 * @param glossy : "Finished image quality"setting value
	 * @param mediaSizeList : Paper size corresponding to the"Media size"setting values
	 * @param mediaPaperType : Paper type
	 */
	public void setMediaInfo(int idx, int mediaType, boolean clssOnlyMedia, boolean glossy, int[] mediaSizeList,int[] mediaPaperType){
		// Ignores the call with a log while mediainfo is null, which is the case before allocation
		// or after init().
		if(mediainfo == null){
			Mes.e("");
			return;
		}
		// An idx at or beyond the array length is ignored; a negative idx is not caught here.
		if(mediainfo.length <= idx){
			Mes.e("");
			return;
		}
		// Writes into the existing element created by the parsing constructor.
		mediainfo[idx].set(mediaType, clssOnlyMedia, glossy, mediaSizeList,mediaPaperType);

		return;
	}
	/**
	 * Set input bin settings information.
	 * @param idx : InputBin settings information table.
	 * @param sourceToPaper : Paper source settings information table.
	 * @param option2NVU :Supplementary Data for Paper Source Format Type NVU.
	 * @param binType : Information about bin type and relationships.
	 * @param mediaSizeList : Media size list for this bin.
	 * @param binIdHeader : Typical BinID list(Bit12: 0or1)
	 * @param borderless : Border print settings information table.
	 */
	public void setInputbinInfo(int idx,
							   int sourceToPaper,
							   int option2NVU,
							   int binType,
							   long mediaSizeList[],
							   long mediaTypeList[],
							   int binIdHeader[],
							   long borderless[],
							   long mediaSizeCategory[])
	{
		// inputbininfo stays null when the response had no input bin list, so every call is
		// ignored in that case.
		if(inputbininfo == null){
			Mes.e("");
			return;
		}
		if(inputbininfo.length <= idx){
			Mes.e("");
			return;
		}

		// The arguments are forwarded in declaration order, including mediaTypeList and
		// mediaSizeCategory, which the javadoc above does not list.
		inputbininfo[idx].set(sourceToPaper, option2NVU, binType,
							  mediaSizeList, mediaTypeList, binIdHeader, borderless,
							  mediaSizeCategory);

		return;
	}
	/**
	 * Stores one color mode entry. Calls are ignored while printcolormodeInfo is null, which
	 * happens when either the intent list or the color list was null at parse time.
	 */
	public void setPrintColormodeInfo(int idx, int type, int direction2K, int relativeKColorChara[]){
		if (printcolormodeInfo == null) {
			Mes.e("");
			return;
		}
		// An idx at or beyond the array length is ignored, in the same way as the other set
		// methods.
		if(printcolormodeInfo.length <= idx){
			Mes.e("");
			return;
		}
		printcolormodeInfo[idx].set(type, direction2K, relativeKColorChara);

		return;
	}

	/**
	 * Parses the saved response string passed in, together with the given settings and mst,
	 * through native code; the fields of this object are not consulted.
	 */
	public boolean isPrintableSettings(CLSSPrintSettingsInfo settings, int mst , String capabilityResponseSavedValue)
	{
		return WrapperCLSSParseCapabilityResponsePrintIsPrintableSettings(capabilityResponseSavedValue , settings ,  mst);
	}
	/*
	 * Check Host Application Support for Capability Response print command
	 */
	public boolean hasHostApplication(int mst , String capabilityResponseSavedValue)
	{
		// Also parses the caller's saved string rather than reading any field, so the result
		// depends only on the arguments.
		return WrapperParseCapabilityResponsePrintHasHostApplication(capabilityResponseSavedValue ,mst);
	}

	/**
	 * Each native takes the response string as save. For natives returning int counts or status,
	 * the constructor treats 0 or below as a failure for counts and a negative value as a failure
	 * for status.
	 */
	private native boolean WrapperCLSSParseCapabilityResponsePrintIsPrintableSettings(String save , CLSSPrintSettingsInfo settings ,  int mst);

	public native boolean WrapperParseCapabilityResponsePrintHasHostApplication(String save , int mst );

	/**
	 * Count and parse pair: the parse receives the count returned by the first call.
	 */
	public native int WrapperParseCapabilityResponsePrintPaperSizeNum(String save , int mst);
	public native int WrapperParseCapabilityResponsePrintPaperSize(String save , int sizenum, int mst);
	public native int WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(String save );
	public native int WrapperCLSSParseCapabilityResponsePrintMediaType(String save ,int mediaNum);
	public native boolean WrapperParseCapabilityResponsePrintFormatType(String save , int type);
	/**
	 * These two natives receive counts derived in Java from the available lists, not from a native
	 * count call.
	 */
	public native int WrapperParseCapabilityResponsePrintInputbin(String save, int inputbinNum);
	public native int WrapperParseCapabilityResponsePrintColormode(String save, int colormodeNum);
	public native boolean WrapperParseCapabilityResponsePrintPrintScaling(String save , int type);

	/**
	 * These scalar getters take an optional type selector, and the constructor stores their
	 * results without checks.
	 */
	public native int WrapperCLSSParseCapabilityResponsePrintNextPage(String save , int type);
	public native int WrapperCLSSParseCapabilityResponsePrintDateTime(String save );
	public native int WrapperCLSSParseCapabilityResponsePrintPrintPreparation(String save , int type);
	public native int WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(String save , int type);
	public native int WrapperCLSSParseCapabilityResponsePrintMediaDetection(String save , int type);
	public native boolean WrapperCLSSParseCapabilityResponsePrintJobQueue(String save );
	public native int WrapperCLSSParseCapabilityResponsePrintHostEnvironment(String save , int type );
	public native boolean WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(String save);
	public native boolean WrapperParseCapabilityResponsePrintMinimalMarginPrinting(String save);
	/**
	 * Struct-filling natives: each receives a Java object created just before the call and returns
	 * a status, where a negative value means failure.
	 */
	public native int WrapperParseCapabilityResponsePrintStartJobCapabilityInfo(String save , CLSSStartJobCapabilityInfo startJobInfo);
	public native int WrapperParseCapabilityResponsePrintSetJobCapabilityInfo(String save , CLSSSetJobCapabilityInfo setJobInfo);
	public native int WrapperParseCapabilityResponsePrintSndDataCapabilityInfo(String save , CLSSSendDataCapabilityInfo sndDataInfo);
	public native int WrapperParseCapabilityResponsePrintEndJobCapabilityInfo(String save , CLSSEndJobCapabilityInfo endJobInfo);
	public native int WrapperParseCapabilityResponsePrintImageProcess(String save , int type , CLSSImageProcess imgProcInfo);
	public native int WrapperParseCapabilityResponsePrintBorderlessInfo(String save , CLSSBorderInfo[] borderInfo);

	/**
	 * Private per-setting getters that return one array for the given mst; the constructor stores
	 * each result as returned.
	 */
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSizeSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMediaSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintBorderSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintDuplexSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintQualitySettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintInputBinSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPaperGapSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintLoadMediaTypeSettings(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayType(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintMultiTrayPos(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableQualityDetail(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableCustomPapertype(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintPurpose(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintColorModeIntent(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperOrient(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaLeft(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaTop(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaWidth(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintareaHeight(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRollfit(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePaperSave(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableGrayscaleThroughMode(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRotate(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableFitPage(String save, int mst);
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailableRenderingResolution(String save, int mst);
	/**
	 * The spot color filter range getter takes no mst and returns long values.
	 */
	private native long[] WrapperCLSSParseCapabilityResponsePrintGetSpotcolorFilterRange(String save);
	/**
	 * The generic getter: prnSet picks the list, and the constructor uses it for four lists.
	 */
	private native int[] WrapperCLSSParseCapabilityResponsePrintGetAvailablePrintSettings(String save, int mst, int prnSet);

	/**
	 * Returns the margin-wide recommended paper types, taking only the data string and no mst.
	 */
	private native int[] WrapperParseCapabilityPrintGetMarginWideRecommendPapertype(String data);

	private void setPixels(int x,int lnum,int v,int n) {}
}
