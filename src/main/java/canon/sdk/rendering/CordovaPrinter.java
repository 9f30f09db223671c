package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova plugin for the Canon print SDK. Holds the result and error codes, the keys and
 * method names of the plugin's JSON interface, the printer status strings, and the state
 * kept while the plugin runs.
 */
public class CordovaPrinter extends CordovaPlugin {
	//################## Cordova ##################
	static final String TAG = "CordovaPrinter";

	/**
	 * Preference names for the saved printer list and the common printer entries. Changing either
	 * text leaves data saved under the old name unread.
	 */
	private static final String PREF_PRINTER_LIST = "printer_list";
	private static final String PREFIX_PREF_COMMON_PRINTER = "common_printer";

	/**
	 * Empty rather than null until a language is set. Checks for "no language" must test for empty
	 * text.
	 */
	private String mLang = "";

	private Context mContext;
	private Activity mActivity;
	private List<PrintFile> mFiles = new ArrayList<PrintFile>();
	/**
	 * Starts at 1, not 0.
	 */
	private int mPrintingPage = 1;
	/**
	 * SETTING_NOT_SUPPORT is declared further down, but it is a static constant and is already set
	 * when these instance fields start. Both network types begin as 0xFFFF (65535) until a real
	 * value is stored.
	 */
	private int mActiveNetworkType  = SETTING_NOT_SUPPORT;
	private int mDefaultNetworkType = SETTING_NOT_SUPPORT;

	/**
	 * Each operation keeps its own CallbackContext, so a reply for one kind of call does not
	 * replace the pending context of another.
	 */
	private CallbackContext mCallbackContext_discovery;
	private CallbackContext mCallbackContext_ip;
	private CallbackContext mCallbackContext_print;
	private CallbackContext mCallbackContext_stop_discovery;
	
	// Constants to be used as return values and error codes
	final static int CLSS_OK = 0;						//No problem
	/**
	 * CLSS_NOT_SUPPORT is positive while the error codes are negative. A test for result < 0
	 * catches the errors but lets 1 through as if it were not an error.
	 */
	final static int CLSS_NOT_SUPPORT = 1;				//Not supported
	final static int CLSS_ERROR_OTHER = -2;				//Other
	final static int CLSS_ERROR_SOCKET_OPEN = -1;		//Socket open error
	final static int CLSS_ERROR_TIMEOUT = -3;			//Timeout error

	//Index of margin
	final static int CLSS_MARGIN_TOP    = 0;
	final static int CLSS_MARGIN_LEFT   = 1;
	final static int CLSS_MARGIN_BOTTOM = 2;
	/**
	 * The margin indexes run 0 to 3 in the order top, left, bottom, right. An array read with them
	 * needs length 4, and the order must match whatever filled it.
	 */
	final static int CLSS_MARGIN_RIGHT  = 3;

	//Default print resolution
	final static int DEFAULT_DPI      = 600;
	/**
	 * At 600 dpi an A4 width of 210 mm (8.27 in) is about 4961 pixels, and at 300 dpi about 2480.
	 * Halving the dpi quarters the pixel count of a page.
	 */
	final static int DPI_300          = 300;
	final static int CLSS_USER_DEFINITION_SIZE  = 0x51;
	
	/**
	 * 0x25 is an input bin type, while 0x26 to 0x28 are input bin IDs. The two kinds are separate
	 * values and should not be compared with each other.
	 */
	final static int CLSS_INPUTBIN_TYPE_CUT   = 0x25; //Input bin type: Cut sheet
	final static int CLSS_INPUTBINID_ROLL_01  = 0x27; //Input Bin ID: Rollpaper1
	final static int CLSS_INPUTBINID_ROLL_02  = 0x28; //Input Bin ID: Rollpaper2
	final static int CLSS_INPUTBINID_ROLL_AUTO = 0x26;  // Input Bin ID: Rollpaper (auto select)
	
	//Define message ErrorCode
	static final String JSON_KEY_ERR_CODE = "code";
	static final String JSON_KEY_ERR_MSG = "message";
	
	/**
	 * Error codes are Strings, not ints, so callers must compare text. The numbers jump from 2009
	 * to 2013, so they cannot be treated as a contiguous range.
	 */
	static final String JSON_ERR_INIT_CODE            = "2001"; //Error code 2001: Initialization error
	static final String JSON_ERR_INIT_MSG             = "Init error";
	static final String JSON_ERR_ARG_CODE             = "2002"; //Error code 2002: Argument error
	static final String JSON_ERR_ARG_MSG              = "Argument error";
	static final String JSON_ERR_GET_VALUE_CODE       = "2003"; //Error code 2003: SDK get value error
	static final String JSON_ERR_GET_VALUE_MSG        = "Getting values error";
	static final String JSON_ERR_COMM_CODE            = "2004"; //Error code 2004: Communication error
	static final String JSON_ERR_COMM_MSG             = "Communication error";
	static final String JSON_ERR_PRINTER_BUSY_CODE    = "2005"; //Error code 2005: Printer busy error
	static final String JSON_ERR_PRINTER_BUSY_MSG     = "Printer busy error";
	static final String JSON_ERR_SET_VALUE_CODE       = "2006"; //Error code 2006: SDK set value error
	static final String JSON_ERR_SET_VALUE_MSG        = "Setting values error";
	static final String JSON_ERR_INVALID_VALUE_CODE   = "2007"; //Error code 2007: Invalid value error
	static final String JSON_ERR_INVALID_VALUE_MSG    = "Invalid values error";
	static final String JSON_ERR_START_PRINT_CODE     = "2008"; //Error code 2008: Start print error
	static final String JSON_ERR_START_PRINT_MSG      = "Start print error";
	static final String JSON_ERR_STOP_PRINT_CODE      = "2009"; //Error code 2009: Stop print error
	static final String JSON_ERR_STOP_PRINT_MSG       = "Stop print error";
	static final String JSON_ERR_STOP_DISCOVERY_CODE  = "2013"; //Error code 2013: Stop discovery error
	static final String JSON_ERR_STOP_DISCIVERY_MSG   = "Stop discovery error";
	static final String JSON_ERR_ADD_PRINTER_CODE     = "2014"; //Error code 2014: Add printer error
	static final String JSON_ERR_ADD_PRINTER_MSG      = "Add printer error";
	static final String JSON_ERR_REMOVE_PRINTER_CODE  = "2015"; //Error code 2015: Remove printer error
	static final String JSON_ERR_REMOVE_PRINTER_MSG   = "Remove printer error";
	static final String JSON_ERR_CREATE_JOB_CODE      = "2016"; //Error code 2016: Create job error
	static final String JSON_ERR_CREATE_JOB_MSG       = "Create job error";
	static final String JSON_ERR_DESTROY_JOB_CODE     = "2017"; //Error code 2017: Destroy job error
	static final String JSON_ERR_DESTROY_JOB_MSG      = "Destroy job error";
	static final String JSON_ERR_WIFI_CODE            = "2018"; //Error code 2018: Unconnected Wi-Fi error
	static final String JSON_ERR_WIFI_MSG             = "Unconnected Wi-Fi error";
	static final String JSON_ERR_NOT_SUPP_CODE        = "2019"; //Error code 2019: Not supported printer
	static final String JSON_ERR_NOT_SUPP_MSG         = "Not support printer error";
	static final String JSON_ERR_START_DISCOVERY_CODE = "2020"; //Error code 2020: Start discovery error
	static final String JSON_ERR_START_DISCOVERY_MSG  = "Start discovery error";
	static final String JSON_ERR_NOT_SUPAPI_CODE      = "2021"; //Error code 2021: Not supported API
	static final String JSON_ERR_NOT_SUPAPI_MSG       = "Not support API error";   //APIがサポートされていない場合のエラーコードです。
	

	/**
	 * Polling every 200 ms means five checks per second. The work done on each check runs at that
	 * rate for as long as monitoring lasts.
	 */
	static final int MONITORING_CYCLE_MILLISECONDS = 200;
	static final String JSON_KEY_FUNCNAME = "funcname";

	static final String JSON_KEY_ROLLFIT = "rollfit";
	static final String JSON_KEY_ROLLFIT_LIST = "rollfitList";
	static final String JSON_KEY_JKEY = "jkey";

	static final String JSON_KEY_JOB_ID = "jobId";
	static final String JSON_KEY_JOB_NAME = "jobName";
	static final String JSON_KEY_JOB_STATUS = "jobStatus";
	static final String JSON_KEY_JOB_STATUS_ID = "jobStatusId";
	static final String JSON_KEY_COPIES = "copies";
	static final String JSON_KEY_SIZE = "size";
	static final String JSON_KEY_INPUTBIN = "inputbinid";
	static final String JSON_KEY_MEDIA = "media";
	static final String JSON_KEY_CUSTOMWIDTH = "customWidth";
	static final String JSON_KEY_CUSTOMHEIGHT = "customHeight";
	static final String JSON_KEY_ROLL_WIDTH = "rollWidth";
	static final String JSON_KEY_FITPAGE = "fitPage";
	static final String JSON_KEY_PAPERSAVE = "paperSave";
	static final String JSON_KEY_LOADMEDIA = "loadmedia";
	static final String JSON_KEY_PAPERGAP = "papergap";
	static final String JSON_KEY_PRINTPURPOSE = "printPurpose";
	static final String JSON_KEY_DUPLEX = "duplex";
	static final String JSON_KEY_QUALITY = "printQuality";
	static final String JSON_KEY_COLORMODE = "colorMode";
	static final String JSON_KEY_ROTATE = "rotate";
	static final String JSON_KEY_BORDERLESS = "borderless";
	static final String JSON_KEY_BORDERLESSEXTENSION = "borderlessExtension";
	static final String JSON_KEY_PAPERORIENT = "paperOrient";
	static final String JSON_KEY_PAPERSIZECUSTOMWIDTH = "papersizeCustomWidth";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHT = "papersizeCustomHeight";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHTRECOMMENDED = "papersizeCustomHeightRecommended";

	static final String JSON_KEY_PRINTER_ID = "printerId";
	static final String JSON_KEY_PRINTER_NAME = "printerName";
	static final String JSON_KEY_USER_NAME = "userName";
	static final String JSON_KEY_COMPUTER_NAME = "computerName";
	static final String JSON_KEY_PRINTER_MODEL_NAME = "printerModelName";
	static final String JSON_KEY_PRINTER_STATUS_ID = "printerStatusId";
	static final String JSON_KEY_PRINTER_STATUS = "printerStatus";
	static final String JSON_KEY_IP_ADDRESS = "ipAddress";
	static final String JSON_KEY_IS_FINISHED = "isFinished";
	static final String JSON_KEY_TIME = "time";
	static final String JSON_KEY_DEFAULT_NETWORK_TYPE = "defaultNetworkType";
	static final String JSON_KEY_ACTIVE_NETWORK_TYPE = "activeNetworkType";
	static final String JSON_KEY_PRINTERS = "printers";
	static final String JSON_KEY_TOTAL_PAGE = "totalPage";
	static final String JSON_KEY_IS_COMLETE = "isComplete";
	static final String JSON_KEY_NUMBER = "number";

	static final String JSON_KEY_SUPP_CODE = "supportCode";
	static final String JSON_KEY_RESULT = "result";
	static final String JSON_KEY_AVAILABLE_SETTINGS_LIST = "availableSettingsList";
	
	static final String JSON_KEY_SIZE_LIST = "sizeList";
	static final String JSON_KEY_MEDIA_LIST = "mediaList";
	static final String JSON_KEY_INPUTBIN_LIST = "inputbinidList";
	static final String JSON_KEY_FITPAGE_LIST = "fitPageList";
	static final String JSON_KEY_PAPERSAVE_LIST = "paperSaveList";
	static final String JSON_KEY_LOADMEDIA_LIST = "loadmediaList";
	static final String JSON_KEY_PAPERGAP_LIST = "papergapList";
	static final String JSON_KEY_PRINTPURPOSE_LIST = "printPurposeList";
	static final String JSON_KEY_DUPLEX_LIST = "duplexList";
	static final String JSON_KEY_QUALITY_LIST = "printQualityList";
	static final String JSON_KEY_COLORMODE_LIST = "colorModeList";
	static final String JSON_KEY_ROTATE_LIST = "rotateList";
	static final String JSON_KEY_BORDERLESS_LIST = "borderlessList";
	static final String JSON_KEY_BORDERLESSEXTENSION_LIST = "borderlessExtensionList";
	static final String JSON_KEY_PAPERORIENT_LIST = "paperOrientList";
	static final String JSON_KEY_PAPERSIZECUSTOMWIDTH_LIST = "papersizeCustomWidthList";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHT_LIST = "papersizeCustomHeightList";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHTRECOMMENDED_LIST = "papersizeCustomHeightRecommendedList";
	final static String JSON_KEY_PREVIEW_IMAGE = "previewImage";
	
	/**
	 * "true" and "false" are stored as Strings. Values built with these constants compare by text,
	 * not as JSON booleans.
	 */
	final static String JSON_KEY_TRUE  = "true";
	final static String JSON_KEY_FALSE = "false";
	
	final static String JSON_KEY_BUSY = "busy";
	final static String JSON_KEY_VERSION = "version";

	final static String JSON_KEY_INTERNAL_INFO = "internalInfo";
	/**
	 * "IpAddress" differs from JSON_KEY_IP_ADDRESS ("ipAddress") only in case. JSON keys are
	 * case-sensitive, so the two keys do not match each other.
	 */
	final static String JSON_KEY_IP_ADDR = "IpAddress";
	final static String JSON_KEY_MAC_ADDR = "MacAddress";
	final static String JSON_KEY_SUPPORT_INFO = "SupportInfo";
	static final String JSON_KEY_SVGINFO_PAPER_WIDTH = "paperWidth";
	static final String JSON_KEY_SVGINFO_PAPER_HEIGHT = "paperHeight";
	/**
	 * The SVG margin keys share their text with the printable area margin keys ("marginTop" and
	 * the rest). Renaming one set changes only that set's constants.
	 */
	static final String JSON_KEY_SVGINFO_MARGIN_TOP = "marginTop";
	static final String JSON_KEY_SVGINFO_MARGIN_LEFT = "marginLeft";
	static final String JSON_KEY_SVGINFO_MARGIN_BOTTOM = "marginBottom";
	static final String JSON_KEY_SVGINFO_MARGIN_RIGHT = "marginRight";
	static final String JSON_KEY_SVGINFO_TYPE = "type";
	static final String JSON_KEY_SVGINFO_ROTATE_TYPE = "rotateType";
	static final String JSON_KEY_SVGINFO_SCALE_TYPE = "scaleType";
	static final String JSON_KEY_SVGINFO_ID = "id";
	static final String JSON_KEY_SVGINFO_ORIGINAL = "original";
	
	static final String JSON_KEY_MULTITRAY_TYPE_LIST = "multiTrayTypeList";
	static final String JSON_KEY_MULTITRAY_TYPE = "multiTrayType";
	static final String JSON_KEY_MULTITRAY_OBJ_POS_LIST = "multiTrayObjPosList";
	static final String JSON_KEY_MULTITRAY_OBJ_POS = "multiTrayObjPos";

	static final String JSON_KEY_MARGINWIDERECOMMENDMEDIA_LIST = "marginWideRecommendMediaList";
	
	//.印刷範囲の構造体キー
	static final String JSON_KEY_PRINT_AREA = "printableArea";		//単面印刷用
	static final String JSON_KEY_PRINT_AREA_2 = "printableArea2";	//両面印刷用
	
	/**
	 * These keys repeat the text of JSON_KEY_DUPLEX and JSON_KEY_BORDERLESS. They are distinct
	 * only through the object they are read from, so a lookup must use the right nested object.
	 */
	static final String JSON_KEY_PRINT_AREA_DUPLEX = "duplex";	//印刷範囲[両面印刷]
	static final String JSON_KEY_PRINT_AREA_BORDERLESS = "borderless";	//印刷範囲[ふちなし印刷]
	static final String JSON_KEY_PRINT_AREA_BORDER = "border";	//印刷範囲[ふちあり印刷]
	static final String JSON_KEY_PRINT_AREA_WIDTH = "width";		//印刷範囲
	static final String JSON_KEY_PRINT_AREA_HEIGHT = "height";		//印刷範囲
	static final String JSON_KEY_PRINT_AREA_MARGIN_TOP = "marginTop";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_LEFT = "marginLeft";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_BOTTOM = "marginBottom";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_RIGHT = "marginRight";		//マージン
	static final String JSON_KEY_PRINT_AREA_MIN = "min";		//範囲
	static final String JSON_KEY_PRINT_AREA_MAX = "max";		//範囲
	static final String JSON_KEY_SHARPNESS_LIST = "sharpnessList";
	static final String JSON_KEY_IMAGECORRECTION_LIST = "imageCorrectionList";
	static final String JSON_KEY_SPOTCOLORFILTER_LIST = "spotColorList";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE_LIST = "grayscaleThroughModeList";
	
	static final String JSON_KEY_SHARPNESS = "sharpness";
	static final String JSON_KEY_IMAGECORRECTION = "imageCorrection";
	static final String JSON_KEY_SPOTCOLORFILTER = "spotColor";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE = "grayscaleThroughMode";
	
	static final String JSON_KEY_RENDERING_INPUT_THRESHOLD_PIXELS = "inputImageLimitValue";

	static final String JSON_KEY_PRINT_IMAGE = "printImage";
	static final String JSON_KEY_LANG = "lang";
	static final String JSON_KEY_PRINTING_PAGE = "printingPage";
	
	static final String JSON_KEY_RENDERINGRESOLUTION = "renderingResolution";
	static final String JSON_KEY_RENDERINGRESOLUTION_LIST = "renderingResolutionList";

	//.クリーンアップメソッド
	static final String JSON_KEY_CLEANUPMODE = "cleanUpMode";
	
	//.印刷カラーモード
	static final String JSON_KEY_PRINTCOLORMODEINTENT = "printcolormodeIntent";
	static final String JSON_KEY_PRINTCOLORMODEINTENT_LIST = "printcolormodeIntentList";

	static final String JSON_KEY_PRINTSCALING = "printScaling";
	static final String JSON_KEY_PRINTSCALING_LIST = "printScalingList";
	
	static final String JSON_KEY_APPLICATION_ID = "applicationId";
	
	// Method name
	static final String METHOD_INIT_SDK                    = "initSDK";
	static final String METHOD_TERM_SDK                    = "termSDK";
	static final String METHOD_START_DISCOVERY             = "startDiscovery";
	static final String METHOD_STOP_DISCOVERY              = "stopDiscovery";
	static final String METHOD_GET_REGIST_PRINTER_LIST     = "getRegisteredPrinterList";
	static final String METHOD_ADD_PRINTER                 = "addPrinter";
	static final String METHOD_REMOVE_PRINTER              = "removePrinter";
	static final String METHOD_SET_PRINTER_NAME            = "setPrinterName";

	static final String METHOD_CREATE_DOC_JOB              = "createDocJob";
	static final String METHOD_CREATE_DOC_JOB_EXT1         = "createDocJobExt1";

	static final String METHOD_CREATE_IMG_JOB              = "createImgJob";
	static final String METHOD_CREATE_IMG_JOB_EXT1         = "createImgJobExt1";

	static final String METHOD_DESTROY_JOB                 = "destroyJob";
	static final String METHOD_GET_CUR_IMG_SETTINGS        = "getCurrentImgSettings";
	static final String METHOD_GET_CUR_DOC_SETTINGS        = "getCurrentDocSettings";
	static final String METHOD_CHECK_IMG_SETTINGS          = "checkImgSettings";
	
	static final String METHOD_CHECK_DOC_SETTINGS          = "checkDocSettings";
	static final String METHOD_SET_CUR_IMG_SETTINGS        = "setCurrentImgSettings";
	static final String METHOD_SET_CUR_IMG_SETTINGS_DEF    = "setCurrentImgSettings2Default";
	static final String METHOD_SET_CUR_DOC_SETTINGS        = "setCurrentDocSettings";
	static final String METHOD_SET_CUR_DOC_SETTINGS_DEF    = "setCurrentDocSettings2Default";
	static final String METHOD_GET_PRINTER_STATUS          = "getPrinterStatus";
	static final String METHOD_EXEC_PREVIEW                = "executePreview";
	static final String METHOD_EXEC_PRINT                  = "executePrint";
	static final String METHOD_EXEC_PRINT_EXT1             = "executePrintExt1";
	static final String METHOD_EXEC_PRINT_EXT2             = "executePrintExt2";
	static final String METHOD_CANCEL_PRINT                = "cancelPrint";
	static final String METHOD_CANCEL_PRINT_EXT2           = "cancelPrintExt2";
	static final String METHOD_GET_DEFAULT_PRINTER         = "getDefaultPrinter";
	static final String METHOD_SET_DEFAULT_PRINTER         = "setDefaultPrinter";
	static final String METHOD_GET_REGISTERED_PRINTER_NUM  = "getRegisteredPrinterNumber";
	static final String METHOD_GET_AVAILABLE_SETTINGS_LIST = "getAvailableSettingsList";
	static final String METHOD_GET_CONFLICT                = "getConflictList";
	
	static final String METHOD_SET_LANG               = "setLanguage";
	static final String METHOD_CLEAN_UP_GARBAGE       = "cleanUpGarbage";
	
	static final String METHOD_GET_PRINTER_NAME             = "getPrinterName";
	static final String METHOD_GET_MAC_ADDR                 = "getMacAddress";
	static final String METHOD_GET_IP_ADDR                  = "getIpAddress";
	static final String METHOD_GET_VERSION                  = "getVersion";
	static final String METHOD_GET_INTERNAL_INFO            = "getInternalInfo";

	static final String METHOD_GET_CAPABILITY               = "getCapability";

	static final String METHOD_GET_ROLL_WIDTH_LIST          = "getRollWidthList";			//ロール幅リスト取得[Get the roll width list]

	static final String METHOD_GET_PRINTABLE_AREA_FOR_ROLL_FIT = "getPrintableAreaForRollFit";		//...印刷可能領域の獲得[Get printable area][ロールフィット用]
	static final String METHOD_GET_PRINTABLE_AREA_FOR_ROLL_FIT_2 = "getPrintableAreaForRollFit2";	//...両面のロールフィット用

	//----------------------------------------------------------------------------
	static final int DEVICE_TYPE_CONSUMER = 0;
	static final int DEVICE_TYPE_LARGE_FORMAT = 1;

	/**
	 * 0xFFFF is 65535. An int setting holding this value is treated as not supported, so 65535
	 * cannot also be used as a real setting value.
	 */
	static final int SETTING_NOT_SUPPORT = 0xFFFF;
	static final int SETTING_VALUE_NO_CUSTOM = 0x00;
	/**
	 * 0x7FFFFFFF equals Integer.MAX_VALUE (2147483647). It is a separate marker from
	 * SETTING_NOT_SUPPORT (65535), so a check against one does not match the other.
	 */
	static final int SETTING_NOT_SUPPORT_CUSTOM = 0x7FFFFFFF;

	/**
	 * This is held as a long with the L suffix. 0xFFFFFFFF as an int is -1, while this value is
	 * 4294967295, so an unsigned 32-bit field can be compared against it without sign extension.
	 */
	static final long SETTING_NOT_SUPPORT_UNSIGNED_INTEGER = 0xFFFFFFFFL;

	static final String STATUS_JOB_IDLE = "3010_26_PrinterStatus_Idle";
	static final String STATUS_JOB_PRINTING = "16_1_printing";
	static final String STATUS_JOB_SUCCEEDED = "4000_042_job_status_finished";
	static final String STATUS_JOB_FAILED = "17_6_msg_failed_print";
	static final String STATUS_JOB_CANCELING = "30_1_canceling";
	static final String STATUS_JOB_CANCELED = "4000_043_job_status_canceled";
	static final String STATUS_JOB_FAILED_PAPER_EMPTY = "17_1_msg_paper_not_set";
	static final String STATUS_JOB_FAILED_COVER_OPEN = "17_2_msg_cover_open";
	static final String STATUS_JOB_FAILED_PAPER_JAM = "17_3_msg_jam";
	static final String STATUS_JOB_FAILED_CONNECT = "17_5_msg_cant_comm_print";

	/**
	 * The printer status strings for paper empty, cover open, jam and network error hold the same
	 * text as the matching STATUS_JOB_FAILED_* strings. Comparing the text alone cannot tell
	 * whether a job failure or a printer state produced it.
	 */
	static final String STATUS_PRINTER_PAPER_EMPTY = "17_1_msg_paper_not_set";
	static final String STATUS_PRINTER_COVER_OPEN = "17_2_msg_cover_open";
	static final String STATUS_PRINTER_PAPER_JAM = "17_3_msg_jam";
	static final String STATUS_PRINTER_NETWORK_ERR = "17_5_msg_cant_comm_print";
	static final String STATUS_PRINTER_CHECK_PRINTER = "17_4_msg_chk_printer";
	static final String STATUS_PRINTER_BUSY = "17_8_msg_busy";
	static final String STATUS_PRINTER_GEN_ERR = "4000_044_printer_status_unknown";
	static final String STATUS_PRINTER_INVALID_SETTINGS = "70_15_printersettings_notsupport";
	/**
	 * All the defaults are the String "1", not the number 1. They must be compared as text against
	 * values read from JSON.
	 */
	static final String VALUE_DEFAULT_INPUTBIN = "1";	//paper
	static final String VALUE_DEFAULT_LOADMEDIA = "1";	//load media
	static final String VALUE_DEFAULT_PAPERGAP = "1";	//paper gap
	static final String VALUE_DEFAULT_DUPLEX = "1";		//duplex
	static final String VALUE_DEFAULT_QUALITY = "1";		//printQuality・printColorMode：共通コード番号[common code numbers]
	static final String VALUE_DEFAULT_COLORMODE = "1";	//printColorMode
	static final String VALUE_DEFAULT_COPIES = "1";		//copies
	static final String VALUE_DEFAULT_BORDERLESS = "1";	//borderless
	
	//Only one instance of CGAPJobHandler is kept
	//唯一のインスタンスで作成済みをチェックします
	private static CGAPJobHandler mCgapJobHandler;
	private CGAPTimer	timer	=	new CGAPTimer();
	/**
	 * Held as a float starting at 0.0.
	 */
	private float msec = (float) 0.0;
	
	// Canon Print Library
	private int mAppId;
	/**
	 * Both a large-format job and a CsPrintJob field are kept. Which one is used is chosen
	 * elsewhere, and both may be null.
	 */
	private LfPrintJob mLfJob;
	private CsPrintJob mJob;
	/**
	 * Starts false, and no SDK call is made by this constructor.
	 */
	private boolean mIsInitSDK    = false;
	/**
	 * Starts as an empty String. Code must treat "" as no printer chosen.
	 */
	private String mPrinterId = "";
	private int mCapResult = 0;
	/**
	 * Null, not empty, until a job name is given. This differs from mPrinterId, which starts
	 * empty.
	 */
	private String mJobName = null;
	
	/**
	 * Static, so the flag is shared by every plugin instance, unlike mIsStartDiscovery, which
	 * belongs to each instance.
	 */
	private static boolean mKeepSearch = false;		//trueの間は検索を続ける
	//Connection destination Wi-Fi 
    private String mBindWifiUsage = null;
    /**
     * Being a Set, a usage added twice is stored once.
     */
    private final Set<String> mUsageSet = new HashSet<String>();
	
	//Search instance
	private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
    //Printer list
	private static ArrayList<IjPrinter> printerList = new ArrayList<IjPrinter>();
	
	/**
	 * Static, so the SVG entries outlive any one plugin instance and are shared by all of them.
	 */
	private static JSONArray mSvgJsonArray = new JSONArray();

	//.言語対応
	static final String[] mLangArray = new String[]{"ja_JP", "en_US", "fr_FR", "de_DE", "it_IT", "es_ES", "pt_BR", "nl_NL", "da_DK",
		"nb_NO", "sv_SE", "fi_FI", "pl_PL", "cs_CZ", "ru_RU", "zh_CN", "zh_TW", "ko_KR", "th_TH", "id_ID", "tr_TR"};
	
    /**
     * A fixed String, so the reported SDK version changes only when this text is edited.
     */
    static final String SDK_VERSION = "4.0.5";

	/**
	 * This flag is per instance, while mKeepSearch and mSearch are static. The two can disagree
	 * across instances.
	 */
	private boolean		mIsStartDiscovery = false;

	/**
	 * printerList is static, so every plugin instance shares one list. Building a new instance
	 * empties the printers an earlier instance had gathered.
	 */
	public CordovaPrinter() {
		printerList.clear();
	}
}
