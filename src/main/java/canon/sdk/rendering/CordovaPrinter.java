/*
 * Bridges JavaScript calls to the print SDK: execute compares the action string with a fixed set
 * of names and answers each through its CallbackContext, mostly via success with a result of
 * "true", "false" or "busy" plus a code and message. Known printers live in the static
 * printerList, filled by discovery, getRegisteredPrinterList and fetchAndApply, and every action
 * finds its printer by device hash through getPrinter. Settings are written into a printer's image
 * or document settings, copied into a job by createImgJob or createDocJob, and started by
 * executePrint, which streams progress on a kept callback. Network work is wrapped in
 * bindWifiNetwork and unbindWifiNetwork, which count holders by usage name.
 */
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
import android.net.Uri;
import android.os.Build;
import canon.sdk.imageprocessing.IBWrapper;
import welraria.Printer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import jp.co.fenrovex.bsd.ad.sdk.core.SdkCore;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFGetPrintAreaFixedSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.IvecToJson;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFMargin;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;
import welraria.SearchPrinter;
import java.util.Collections;
import java.util.Map;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkConfigurator;

/**
 * Cordova plugin for the Canon print SDK. Holds the result and error codes, the keys and
 * method names of the plugin's JSON interface, the printer status strings, and the state
 * kept while the plugin runs.
 */
public class CordovaPrinter extends CordovaPlugin {
	//################## Cordova ##################
	static final String TAG = "CordovaPrinter";

	/**
	 * Name of the SharedPreferences file whose string values updatePrinterInfo reads to rebuild
	 * saved printers; updatePrinterInfo writes the literal "printer_list" instead of this
	 * constant, so a rename has to change both places together.
	 */
	private static final String PREF_PRINTER_LIST = "printer_list";
	/**
	 * Prefix joined with each value from the printer_list file to name that printer's own
	 * preferences file, for example the value "2" gives "common_printer2"; updatePrinterInfo also
	 * builds this name from the literal.
	 */
	private static final String PREFIX_PREF_COMMON_PRINTER = "common_printer";

	/**
	 * Language code sent back as "lang". It stays empty until setLanguage stores one;
	 * getCapability, executePrintExt2 and the print callbacks fill it from the system locale the
	 * first time they find it empty, so once any of them has run it is never empty again.
	 */
	private String mLang = "";

	/**
	 * Both references are refreshed at the start of every execute call; pool threads, search
	 * callbacks and print callbacks read mContext later, so they use whatever activity made the
	 * most recent call.
	 */
	private Context mContext;
	private Activity mActivity;
	/**
	 * File list handed to PrintProperties when a job is created. createImgJob and createDocJob
	 * clear it and add exactly one file, so each job they create starts with a single file taken
	 * from here.
	 */
	private List<PrintFile> mFiles = new ArrayList<PrintFile>();
	/**
	 * Page counter reported as printingPage. executePrint resets it to 1, and each onSheetPrinted
	 * raises it by one only while it is below the job's copies, so it never goes past the copy
	 * count.
	 */
	private int mPrintingPage = 1;
	/**
	 * Network type codes captured when the startDiscovery usage binds Wi-Fi. addPrinter reports
	 * both and then resets them to SETTING_NOT_SUPPORT (0xFFFF, 65535), so only the first
	 * addPrinter after a discovery sees the captured values.
	 */
	private int mActiveNetworkType  = SETTING_NOT_SUPPORT;
	private int mDefaultNetworkType = SETTING_NOT_SUPPORT;

	/**
	 * Contexts kept for actions that answer later or more than once: discovery sends one message
	 * per printer found with keepCallback set, the print context receives every progress update,
	 * and the IP and stop-discovery contexts are answered from pool threads after execute has
	 * returned.
	 */
	private CallbackContext mCallbackContext_discovery;
	private CallbackContext mCallbackContext_ip;
	private CallbackContext mCallbackContext_print;
	private CallbackContext mCallbackContext_stop_discovery;
	
	// Constants to be used as return values and error codes
	final static int CLSS_OK = 0;						//No problem
	/**
	 * Return codes compared with fetchCapabilities in getCapability. Besides these, getCapability
	 * uses -10 as a private marker for a communication failure already answered because Wi-Fi is
	 * off, and any other value is answered as printer busy with code 2005.
	 */
	final static int CLSS_NOT_SUPPORT = 1;				//Not supported
	final static int CLSS_ERROR_OTHER = -2;				//Other
	final static int CLSS_ERROR_SOCKET_OPEN = -1;		//Socket open error
	final static int CLSS_ERROR_TIMEOUT = -3;			//Timeout error

	//Index of margin
	final static int CLSS_MARGIN_TOP    = 0;
	/**
	 * Indexes into the four-element margin arrays the printer returns for input bins and paper
	 * sizes: top 0, left 1, bottom 2, right 3. Margin objects are filled with indexes 0, 2, 3, 1,
	 * which under this layout is top, bottom, right, left.
	 */
	final static int CLSS_MARGIN_LEFT   = 1;
	final static int CLSS_MARGIN_BOTTOM = 2;
	final static int CLSS_MARGIN_RIGHT  = 3;

	//Default print resolution
	final static int DEFAULT_DPI      = 600;
	/**
	 * The layout code passes 600L as dpi when a printer's resolution setting equals 2 and 300L for
	 * every other value, including the 65535 unset marker; fixed-size print areas are always
	 * computed at 600.
	 */
	final static int DPI_300          = 300;
	/**
	 * 0x51 is 81, the size id that setCurrentImgSettings treats as custom size, computing the
	 * print area from the caller's custom width and height instead of from the fixed-size table.
	 */
	final static int CLSS_USER_DEFINITION_SIZE  = 0x51;
	
	/**
	 * Input bin identifiers written in hex: 0x25 is 37, 0x26 is 38, 0x27 is 39 and 0x28 is 40; bin
	 * ids appear as decimal strings when they become JSON keys in capability and roll width
	 * responses.
	 */
	final static int CLSS_INPUTBIN_TYPE_CUT   = 0x25; //Input bin type: Cut sheet
	final static int CLSS_INPUTBINID_ROLL_01  = 0x27; //Input Bin ID: Rollpaper1
	final static int CLSS_INPUTBINID_ROLL_02  = 0x28; //Input Bin ID: Rollpaper2
	final static int CLSS_INPUTBINID_ROLL_AUTO = 0x26;  // Input Bin ID: Rollpaper (auto select)
	
	//Define message ErrorCode
	static final String JSON_KEY_ERR_CODE = "code";
	/**
	 * Every error response carries these two keys next to "result". Code values are strings, not
	 * numbers, and execute writes the same literals directly rather than these constants, so
	 * changing a value here does not change what is sent.
	 */
	static final String JSON_KEY_ERR_MSG = "message";
	
	/**
	 * Most failures are still delivered through callbackContext.success with result "false"; only
	 * termSDK, getPrinterStatus and getPrintableAreaForRollFit use callbackContext.error, each
	 * with 2021. A caller therefore has to inspect "result" rather than rely on the error
	 * callback.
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
	 * Same 200 value that startSearch waits with Util.sleep before restarting a search round while
	 * discovery is being kept running.
	 */
	static final int MONITORING_CYCLE_MILLISECONDS = 200;
	/**
	 * Key read by executePrint: the value "executePrintExt1" turns on decryption of the job's
	 * files, and whatever value is given also serves as the usage name under which Wi-Fi is bound
	 * and later released for that print run.
	 */
	static final String JSON_KEY_FUNCNAME = "funcname";

	/**
	 * rollfit is one of the setting keys that both settings setters require to be present, with ""
	 * meaning unset; jkey is optional and, when present and not JSON null, becomes the job key of
	 * an IjLfPrinter job.
	 */
	static final String JSON_KEY_ROLLFIT = "rollfit";
	static final String JSON_KEY_ROLLFIT_LIST = "rollfitList";
	static final String JSON_KEY_JKEY = "jkey";

	/**
	 * Keys of each executePrint progress message: jobId and totalPage come from the job,
	 * printingPage from mPrintingPage, and jobStatusId with jobStatus from the status mapping in
	 * onStatusUpdate.
	 */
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

	/**
	 * printerId always carries the device hash that getPrinter matches against; printerModelName
	 * comes from getModelName, and userName and computerName, when present and not null, are
	 * copied into IjLfPrinter job settings.
	 */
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
	/**
	 * addPrinter returns these two keys with the network type codes captured by the last
	 * startDiscovery bind, or 65535 when none were captured since the previous addPrinter.
	 */
	static final String JSON_KEY_DEFAULT_NETWORK_TYPE = "defaultNetworkType";
	static final String JSON_KEY_ACTIVE_NETWORK_TYPE = "activeNetworkType";
	static final String JSON_KEY_PRINTERS = "printers";
	static final String JSON_KEY_TOTAL_PAGE = "totalPage";
	/**
	 * Discovery messages carry isComplete "false" for each printer found and "true" for the
	 * closing message sent after a search round ends for good.
	 */
	static final String JSON_KEY_IS_COMLETE = "isComplete";
	static final String JSON_KEY_NUMBER = "number";

	/**
	 * On a failed print, onStatusUpdate copies the job's support code here; every other progress
	 * message sends it as "".
	 */
	static final String JSON_KEY_SUPP_CODE = "supportCode";
	static final String JSON_KEY_RESULT = "result";
	static final String JSON_KEY_AVAILABLE_SETTINGS_LIST = "availableSettingsList";
	
	/**
	 * Capability list keys: getCapability first sets each one to "" so the response always holds
	 * every key, then replaces the supported ones with arrays and records "true" or "false" under
	 * the same name inside SupportInfo.
	 */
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
	/**
	 * executePreview always answers this key with an empty string; no preview image is produced by
	 * this class.
	 */
	final static String JSON_KEY_PREVIEW_IMAGE = "previewImage";
	
	/**
	 * Boolean-like fields in this interface are the strings "true" and "false", not JSON booleans,
	 * including isFinished, isComplete and the SupportInfo flags.
	 */
	final static String JSON_KEY_TRUE  = "true";
	final static String JSON_KEY_FALSE = "false";
	
	/**
	 * getCapability puts this in "result" instead of "false" when fetchCapabilities returns a code
	 * that is neither success, not supported, one of the three communication errors, nor the -10
	 * marker.
	 */
	final static String JSON_KEY_BUSY = "busy";
	final static String JSON_KEY_VERSION = "version";

	/**
	 * getInternalInfo joins "A", the Android release and two printer ids with commas under
	 * internalInfo; getIpAddress and getMacAddress answer under IpAddress and MacAddress, and
	 * getCapability nests its per-list flags under SupportInfo.
	 */
	final static String JSON_KEY_INTERNAL_INFO = "internalInfo";
	final static String JSON_KEY_IP_ADDR = "IpAddress";
	final static String JSON_KEY_MAC_ADDR = "MacAddress";
	final static String JSON_KEY_SUPPORT_INFO = "SupportInfo";
	/**
	 * Keys of each descriptor createImgJobExt1 stores in mSvgJsonArray: paper size and four
	 * margins as doubles, scale and rotate types from renderingTarget, its contents under
	 * original, the imageType under type, and a generated id.
	 */
	static final String JSON_KEY_SVGINFO_PAPER_WIDTH = "paperWidth";
	static final String JSON_KEY_SVGINFO_PAPER_HEIGHT = "paperHeight";
	static final String JSON_KEY_SVGINFO_MARGIN_TOP = "marginTop";
	static final String JSON_KEY_SVGINFO_MARGIN_LEFT = "marginLeft";
	static final String JSON_KEY_SVGINFO_MARGIN_BOTTOM = "marginBottom";
	static final String JSON_KEY_SVGINFO_MARGIN_RIGHT = "marginRight";
	static final String JSON_KEY_SVGINFO_TYPE = "type";
	static final String JSON_KEY_SVGINFO_ROTATE_TYPE = "rotateType";
	static final String JSON_KEY_SVGINFO_SCALE_TYPE = "scaleType";
	static final String JSON_KEY_SVGINFO_ID = "id";
	static final String JSON_KEY_SVGINFO_ORIGINAL = "original";
	
	/**
	 * getCapability reports both multi-tray lists as "" with support "false" for every printer
	 * type, while the settings setters still accept and store the matching values.
	 */
	static final String JSON_KEY_MULTITRAY_TYPE_LIST = "multiTrayTypeList";
	static final String JSON_KEY_MULTITRAY_TYPE = "multiTrayType";
	static final String JSON_KEY_MULTITRAY_OBJ_POS_LIST = "multiTrayObjPosList";
	static final String JSON_KEY_MULTITRAY_OBJ_POS = "multiTrayObjPos";

	/**
	 * Filled from getMarginWideRecommendPapertype when the printer returns a list, for either
	 * printer type; otherwise "" with support "false".
	 */
	static final String JSON_KEY_MARGINWIDERECOMMENDMEDIA_LIST = "marginWideRecommendMediaList";
	
	//.印刷範囲の構造体キー
	static final String JSON_KEY_PRINT_AREA = "printableArea";		//単面印刷用
	/**
	 * printableArea is built for an IjCsPrinter, keyed by paper size id with border, borderless
	 * and duplex entries; printableArea2 is built for an IjLfPrinter, keyed by input bin id with
	 * border and borderless entries. SupportInfo marks which one a response holds.
	 */
	static final String JSON_KEY_PRINT_AREA_2 = "printableArea2";	//両面印刷用
	
	static final String JSON_KEY_PRINT_AREA_DUPLEX = "duplex";	//印刷範囲[両面印刷]
	static final String JSON_KEY_PRINT_AREA_BORDERLESS = "borderless";	//印刷範囲[ふちなし印刷]
	static final String JSON_KEY_PRINT_AREA_BORDER = "border";	//印刷範囲[ふちあり印刷]
	static final String JSON_KEY_PRINT_AREA_WIDTH = "width";		//印刷範囲
	static final String JSON_KEY_PRINT_AREA_HEIGHT = "height";		//印刷範囲
	static final String JSON_KEY_PRINT_AREA_MARGIN_TOP = "marginTop";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_LEFT = "marginLeft";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_BOTTOM = "marginBottom";		//マージン
	static final String JSON_KEY_PRINT_AREA_MARGIN_RIGHT = "marginRight";		//マージン
	/**
	 * min and max wrap the two-element ranges from getCapPaperSizeCustomWidth and
	 * getCapPaperSizeCustomHeightRecommented, index 0 and index 1 of each array.
	 */
	static final String JSON_KEY_PRINT_AREA_MIN = "min";		//範囲
	static final String JSON_KEY_PRINT_AREA_MAX = "max";		//範囲
	/**
	 * imageCorrection, sharpness, printScaling and borderlessExtension lists are filled only for
	 * an IjCsPrinter, while spotColor and grayscaleThroughMode lists are filled only for an
	 * IjLfPrinter; the other printer type always answers "" with support "false".
	 */
	static final String JSON_KEY_SHARPNESS_LIST = "sharpnessList";
	static final String JSON_KEY_IMAGECORRECTION_LIST = "imageCorrectionList";
	static final String JSON_KEY_SPOTCOLORFILTER_LIST = "spotColorList";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE_LIST = "grayscaleThroughModeList";
	
	static final String JSON_KEY_SHARPNESS = "sharpness";
	static final String JSON_KEY_IMAGECORRECTION = "imageCorrection";
	static final String JSON_KEY_SPOTCOLORFILTER = "spotColor";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE = "grayscaleThroughMode";
	
	/**
	 * initSDK passes this value to SVGRenderer.setRenderingInputThresholdPixels, or 0 when called
	 * without arguments; a malformed argument leaves the renderer value as it was while
	 * initialisation still continues.
	 */
	static final String JSON_KEY_RENDERING_INPUT_THRESHOLD_PIXELS = "inputImageLimitValue";

	/**
	 * printImage is a file path for createImgJob and createDocJob but an array of rendering
	 * targets for createImgJobExt1; cleanUpMode and lang are single values read by cleanUpGarbage
	 * and setLanguage.
	 */
	static final String JSON_KEY_PRINT_IMAGE = "printImage";
	static final String JSON_KEY_LANG = "lang";
	static final String JSON_KEY_PRINTING_PAGE = "printingPage";
	
	static final String JSON_KEY_RENDERINGRESOLUTION = "renderingResolution";
	static final String JSON_KEY_RENDERINGRESOLUTION_LIST = "renderingResolutionList";

	//.クリーンアップメソッド
	static final String JSON_KEY_CLEANUPMODE = "cleanUpMode";
	
	//.印刷カラーモード
	static final String JSON_KEY_PRINTCOLORMODEINTENT = "printcolormodeIntent";
	/**
	 * These two keys, like the other setting keys, must be present in the settings setters'
	 * argument; "" stores the 65535 unset marker for the color mode intent.
	 */
	static final String JSON_KEY_PRINTCOLORMODEINTENT_LIST = "printcolormodeIntentList";

	static final String JSON_KEY_PRINTSCALING = "printScaling";
	static final String JSON_KEY_PRINTSCALING_LIST = "printScalingList";
	
	/**
	 * applicationId is passed to createPrintJob by the job-creating actions and, through mAppId,
	 * to CGAPJobHandler by executePrintExt2.
	 */
	static final String JSON_KEY_APPLICATION_ID = "applicationId";
	
	// Method name
	static final String METHOD_INIT_SDK                    = "initSDK";
	/**
	 * Action names understood by execute; execute compares the action against string literals of
	 * the same text, so a rename must touch both. createDocJobExt1 and executePrintExt1 have no
	 * branch of their own; executePrintExt1 is a funcname value inside executePrint.
	 */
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
	/**
	 * Mirrors devType in getAvailableSettingsList: 0 for an IjCsPrinter and 1 for any other
	 * printer object, including a null lookup result.
	 */
	static final int DEVICE_TYPE_LARGE_FORMAT = 1;

	/**
	 * 0xFFFF is 65535, the value the settings setters store for a key given as "", and the value
	 * getCurrentImgSettings and getCurrentDocSettings translate back into ""; execute writes the
	 * literal 65535 rather than this constant.
	 */
	static final int SETTING_NOT_SUPPORT = 0xFFFF;
	/**
	 * 0 is stored as both custom width and height by setCurrentImgSettings whenever either custom
	 * value is "".
	 */
	static final int SETTING_VALUE_NO_CUSTOM = 0x00;
	/**
	 * 0x7FFFFFFF equals Integer.MAX_VALUE, stored by setCurrentDocSettings for each custom width
	 * or height given as "", independently of the other side.
	 */
	static final int SETTING_NOT_SUPPORT_CUSTOM = 0x7FFFFFFF;

	/**
	 * 0xFFFFFFFFL is 4294967295, the unset spot color filter; it needs a long because it lies
	 * beyond the int range.
	 */
	static final long SETTING_NOT_SUPPORT_UNSIGNED_INTEGER = 0xFFFFFFFFL;

	/**
	 * jobStatus strings sent by onStatusUpdate: status 1 idle, 2 printing, 3 finished, 4
	 * canceling, 5 canceled; statuses 6 and 7 send the failed-print string and add a printer
	 * status chosen by the job's error code.
	 */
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
	 * printerStatus strings indexed by job error code: 1 busy, 2 paper not set, 3 jam, 4 cover
	 * open, 5 settings not supported, 6 cannot communicate, 7 check printer, 8 unknown. The paper,
	 * cover, jam and communication strings repeat the job failure strings above.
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
	 * The settings setters use the same "1" when they force a value: setCurrentImgSettings sets
	 * duplex to 1 and setCurrentDocSettings sets border to 1 whenever the printer offers the
	 * matching setting list.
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
	/**
	 * Started by startDiscovery only for a nonzero time. onSearchComplete compares its elapsed
	 * value with msec, and it is stopped by stopDiscovery for a timed discovery or by a failed
	 * search round.
	 */
	private CGAPTimer	timer	=	new CGAPTimer();
	/**
	 * Discovery duration from the time argument; 0 means rounds repeat until stopDiscovery clears
	 * mKeepSearch. Every startDiscovery resets it to 0 before validating its argument.
	 */
	private float msec = (float) 0.0;
	
	// Canon Print Library
	private int mAppId;
	/**
	 * Latest IjLfPrinter job and latest IjCsPrinter job, each replaced by createImgJob or
	 * createDocJob. executePrint and cancelPrint choose between them by the type of the printer
	 * under mPrinterId, while destroyJob looks at mJob first and only checks mLfJob when mJob is
	 * null. mAppId above is set by createImgJobExt1 and createDocJob for executePrintExt2.
	 */
	private LfPrintJob mLfJob;
	private CsPrintJob mJob;
	/**
	 * Set by initSDK and not cleared anywhere in this class; startDiscovery refuses to search with
	 * 2020 until it is true.
	 */
	private boolean mIsInitSDK    = false;
	/**
	 * Current printer id, recorded by addPrinter, setDefaultPrinter, getCapability and
	 * getIpAddress; executePrint, executePrintExt2 and cancelPrint find their printer only through
	 * this value, so one of those calls must come first.
	 */
	private String mPrinterId = "";
	/**
	 * Capability fetch result. fetchAndApply stores the result of the first fetch, and
	 * getCapability overwrites it with a second fetch on the new typed printer object before
	 * choosing its response.
	 */
	private int mCapResult = 0;
	/**
	 * Job name taken by createImgJobExt1 when jobName is present and not null; otherwise the
	 * previous value stays and executePrintExt2 passes it again.
	 */
	private String mJobName = null;
	
	/**
	 * Static so the pool thread running onSearchComplete sees the value that stopDiscovery clears;
	 * startDiscovery sets it before checking any precondition.
	 */
	private static boolean mKeepSearch = false;		//trueの間は検索を続ける
	//Connection destination Wi-Fi 
    private String mBindWifiUsage = null;
    /**
     * Usage names currently holding the Wi-Fi binding, and above it the name of the usage that
     * actually bound (null when unbound). Being a set, the same name held by two overlapping calls
     * counts once, so the first release of that name removes it.
     */
    private final Set<String> mUsageSet = new HashSet<String>();
	
	//Search instance
	private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
    //Printer list
	private static ArrayList<IjPrinter> printerList = new ArrayList<IjPrinter>();
	
	/**
	 * Rendering target descriptors built by createImgJobExt1 and handed to CGAPJobHandler by
	 * executePrintExt2; each createImgJobExt1 replaces the whole array. The static mSearch above
	 * serves every discovery round, and printerList is the shared printer list.
	 */
	private static JSONArray mSvgJsonArray = new JSONArray();

	//.言語対応
	static final String[] mLangArray = new String[]{"ja_JP", "en_US", "fr_FR", "de_DE", "it_IT", "es_ES", "pt_BR", "nl_NL", "da_DK",
		"nb_NO", "sv_SE", "fi_FI", "pl_PL", "cs_CZ", "ru_RU", "zh_CN", "zh_TW", "ko_KR", "th_TH", "id_ID", "tr_TR"};
	
    /**
     * Sent as version by getVersion. mLangArray above lists the only codes setLanguage accepts
     * unchanged.
     */
    static final String SDK_VERSION = "4.0.5";

	/**
	 * True while a discovery session holds its Wi-Fi binding, so repeated startDiscovery calls
	 * bind once; stopDiscovery or the final onSearchComplete clears it and releases the binding.
	 */
	private boolean		mIsStartDiscovery = false;

	/**
	 * Clears the static list, shared by every instance, so a newly created plugin starts with no
	 * known printers until discovery or getRegisteredPrinterList fills it.
	 */
	public CordovaPrinter() {
		printerList.clear();
	}

    /**
     * Executes the request.
     *
     * This method is called from the WebView thread. To do a non-trivial amount of work, use:
     *     cordova.getThreadPool().execute(runnable);
     *
     * To run on the UI thread, use:
     *     cordova.getActivity().runOnUiThread(runnable);
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Every action first refreshes the activity and application context; execute then compares
        // the action with each name in turn, and each branch answers through its own callback
        // path, directly or from a pool thread, before returning true.
        mActivity = cordova.getActivity();
        mContext = cordova.getActivity().getApplicationContext();

        // initSDK must come before startDiscovery: it sets the renderer threshold, initialises the
        // SDK core, registers printer factories and job strategies, and reloads the saved printers
        // from preferences.
        if (action.equals("initSDK")) {
            try {
                // The first argument is optional; without it the threshold is reset to 0. A
                // malformed argument is logged and initialisation continues with the previous
                // threshold.
                if (args.length() > 0){
                    JSONObject paramJson = new JSONObject(args.getString(0));
                    // params:{"inputImageLimitValue":Integer}
                    SVGRenderer.setRenderingInputThresholdPixels(paramJson.getInt("inputImageLimitValue"));
                } else {
                    // 初期値のセット
                    SVGRenderer.setRenderingInputThresholdPixels(0);
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }

            // The response is built before the SDK work and always reports "true"; a failure in
            // the steps below leaves execute before the callback is reached.
            JSONObject result = new JSONObject();
            result.put("result", "true");

            // Order matters: both printer factories must be registered before updatePrinterInfo,
            // which asks IjPrinterFactory to build a printer for each saved category, and the two
            // create strategies let PrintJobFactory build CsPrintJob and LfPrintJob objects later.
            SdkCore.initializeSdk();
            mIsInitSDK = true;
            IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
            IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
            PrintJobFactory.addCreateStrategy(new CsPrintJobCreateStrategy());
            PrintJobFactory.addCreateStrategy(new LfPrintJobCreateStrategy());

            // May throw IllegalStateException when a saved category yields no printer; that
            // escapes execute, and no response is sent for this initSDK call.
            updatePrinterInfo();

            callbackContext.success(result);

            return true;
        } else if (action.equals("termSDK")) {
            // termSDK is not supported: it is answered through the error callback with 2021, and
            // nothing is shut down or released.
            JSONObject result = new JSONObject();
            result.put("result", "false");
            result.put("code", "2021");
            result.put("message", "Not support API error");

            callbackContext.error(result);
            return true;
        } else if (action.equals("setLanguage")) {
            // Result starts as success. An empty lang selects the system locale, a code listed in
            // mLangArray is stored as given, and any other code stores en_US and reports 2002; for
            // example "fr_FR" is kept while "fr" becomes en_US with an argument error, still sent
            // through success.
            JSONObject result = new JSONObject();
            result.put("result", "true");

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"lang":""}
                String lang = paramJson.getString("lang");
                if (lang.isEmpty()) {
                    // lang is empty
                    mLang = CgapUtil.getSystemLocale();
                } else if (Arrays.asList(mLangArray).contains(lang)) {
                    // found
                    mLang = lang;
                } else {
                    mLang = "en_US";
                    // errorResponse
                    result.put("result", "false");
                    result.put("code","2002");
                    result.put("message","Argument error");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                // A missing argument or lang key leaves mLang unchanged and reports an argument
                // error.
                result.put("result", "false");
                result.put("code","2002");
                result.put("message","Argument error");
            }

            callbackContext.success(result);
            return true;
        } else if (action.equals("getVersion")) {
            // SDK_VERSION is sent as version; the failure branch only applies if building the JSON
            // throws.
            JSONObject result = new JSONObject();
            try {
                result.put("result", "true");
                result.put("version", SDK_VERSION);
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code","2003");
                result.put("message","Getting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("startDiscovery")) {
            // msec, mKeepSearch and the discovery callback are set before any check; every refusal
            // below answers with result "false" through success and starts no search round.
            msec = 0;
            mKeepSearch = true;
            mCallbackContext_discovery = callbackContext;


            JSONObject result;
            try {
                JSONObject paramJson;
                // Three gates in order: SDK initialised, else 2020; Wi-Fi enabled, else 2018; a
                // time that is zero or a positive integer, else 2002. A malformed argument object
                // is reported as 2020 from the catch.
                if (mIsInitSDK) {
                    // Wi-Fi接続状態をチェックする
                    if (CgapUtil.isWifiStateEnabled(mContext)) {
                        // Each discovery starts from an empty list, so printers registered or
                        // found earlier are unknown to getPrinter until they are found again or
                        // getRegisteredPrinterList reloads them.
                        printerList.clear();

                        paramJson = new JSONObject(args.getString(0));
                        // params:{"time":integer}
                        if (CgapUtil.isPositiveIntAndZero(paramJson.getString("time"))) {
                            // time is compared with the timer's elapsed value in onSearchComplete;
                            // "0" keeps restarting rounds until stopDiscovery, while for example
                            // "5000" stops restarting once the elapsed value reaches 5000. The
                            // long is stored in the float field msec.
                            msec = paramJson.getLong("time");
                            // Only the first start of a discovery session binds Wi-Fi; the binding
                            // is released once, either by stopDiscovery or by the final
                            // onSearchComplete.
                            if (mIsStartDiscovery == false) {
                                mIsStartDiscovery = true;
                                bindWifiNetwork("startDiscovery");
                            }
                            // Runs the search on a pool thread; results reach JavaScript through
                            // mCallbackContext_discovery with keepCallback set, so this call
                            // returns without answering.
                            startSearch();

                            // The timer receives the search object and is started only for a
                            // nonzero duration; with 0 no timer runs and stopDiscovery does not
                            // stop one.
                            if (msec != 0) { // < msec : stop discovery >
                                timer.Start(msec, 100L, mSearch);
                            }
                        } else {
                            //errorResponse
                            result = new JSONObject();
                            result.put("result", "false");
                            result.put("code", "2002");
                            result.put("message", "Argument error");

                            callbackContext.success(result);
                        }
                    } else {
                        // errorResponse
                        result = new JSONObject();
                        result.put("result", "false");
                        result.put("code", "2018");
                        result.put("message", "Unconnected Wi-Fi error");

                        callbackContext.success(result);
                    }
                } else {
                    // errorResponse
                    result = new JSONObject();
                    result.put("result", "false");
                    result.put("code", "2020");
                    result.put("message", "Start discovery error");

                    callbackContext.success(result);
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result = new JSONObject();
                result.put("result", "false");
                result.put("code", "2020");
                result.put("message", "Start discovery error");

                callbackContext.success(result);
            }
            return true;
        } else if (action.equals("stopDiscovery")) {
            // Releases the discovery binding at once on the calling thread, then on a pool thread
            // stops the search and, for a timed discovery, the timer before answering through the
            // stored context.
            mCallbackContext_stop_discovery = callbackContext;

            if (mIsStartDiscovery) {
                mIsStartDiscovery = false;
                unbindWifiNetwork("startDiscovery");
            }

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONObject result = new JSONObject();
                    try {
                        if (mSearch != null) {
                            result.put("result", "true");
                            // Clearing mKeepSearch before stopping makes the next onSearchComplete
                            // send its closing message instead of restarting another round.
                            mKeepSearch = false;
                            mSearch.stop();

                            if (msec > 0) { // < msec : stop discovery >
                                timer.Stop();
                            }
                        } else {
                            // errorResponse
                            result.put("result", "false");
                            result.put("code", "2013");
                            result.put("message", "Stop discovery error");
                        }
                    } catch (JSONException e) {
                        SDKCustomLog.printStackTrace(e);
                    }

                    mCallbackContext_stop_discovery.success(result);
                }
            });
            return true;
        } else if (action.equals("setCurrentImgSettings")) {
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                // Validation marks the result as failed but does not stop: every check runs, and
                // settings are applied only if result is still "true". size, media and copies are
                // required positive integers; every other key must still be present but may be "".
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String,"size":int,"media":int,"copies":int, ...}
                if (CgapUtil.isPositiveInt(paramJson.getString("size")) == false ||
                        CgapUtil.isPositiveInt(paramJson.getString("media")) == false ||
                        CgapUtil.isPositiveInt(paramJson.getString("copies")) == false) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                // copies must lie in 1..100; for example "150" fails here even though it passed
                // the positive-integer check. A non-numeric value throws NumberFormatException,
                // caught below as 2002.
                if (Integer.parseInt(paramJson.getString("copies")) < 1 ||
                        Integer.parseInt(paramJson.getString("copies")) > 100) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                // Each optional key is accepted when it is "" or a positive integer; a missing key
                // makes getString throw JSONException, which the catch below reports as an
                // argument error.
                if (!((paramJson.getString("borderless").equals("")) ||
                        (paramJson.getString("borderless") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("borderless"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("colorMode").equals("")) ||
                        (paramJson.getString("colorMode") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("colorMode"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("printQuality").equals("")) ||
                        (paramJson.getString("printQuality") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printQuality"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("inputbinid").equals("")) ||
                        (paramJson.getString("inputbinid") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("inputbinid"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("papergap").equals("")) ||
                        (paramJson.getString("papergap") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papergap"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("loadmedia").equals("")) ||
                        (paramJson.getString("loadmedia") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("loadmedia"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("multiTrayType").equals("")) ||
                        (paramJson.getString("multiTrayType") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("multiTrayType"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("multiTrayObjPos").equals("")) ||
                        (paramJson.getString("multiTrayObjPos") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("multiTrayObjPos"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("printPurpose").equals("")) ||
                        (paramJson.getString("printPurpose") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printPurpose"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("printcolormodeIntent").equals("")) ||
                        (paramJson.getString("printcolormodeIntent") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printcolormodeIntent"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("paperOrient").equals("")) ||
                        (paramJson.getString("paperOrient") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("paperOrient"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("rollfit").equals("")) ||
                        (paramJson.getString("rollfit") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("rollfit"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("paperSave").equals("")) ||
                        (paramJson.getString("paperSave") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("paperSave"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("grayscaleThroughMode").equals("")) ||
                        (paramJson.getString("grayscaleThroughMode") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("grayscaleThroughMode"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("rotate").equals("")) ||
                        (paramJson.getString("rotate") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("rotate"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("fitPage").equals("")) ||
                        (paramJson.getString("fitPage") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("fitPage"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("renderingResolution").equals("")) ||
                        (paramJson.getString("renderingResolution") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("renderingResolution"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("papersizeCustomWidth").equals("")) ||
                        (paramJson.getString("papersizeCustomWidth") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papersizeCustomWidth"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("papersizeCustomHeight").equals("")) ||
                        (paramJson.getString("papersizeCustomHeight") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papersizeCustomHeight"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("imageCorrection").equals("")) ||
                        (paramJson.getString("imageCorrection") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("imageCorrection"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("sharpness").equals("")) ||
                        (paramJson.getString("sharpness") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("sharpness"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("printScaling").equals("")) ||
                        (paramJson.getString("printScaling") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printScaling"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("borderlessExtension").equals("")) ||
                        (paramJson.getString("borderlessExtension") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("borderlessExtension"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                if (!((paramJson.getString("spotColor").equals("")) ||
                        (paramJson.getString("spotColor") == null) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("spotColor"))))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }

                // Printer lookup by device hash in printerList; an unknown id, or any failed check
                // above, leads to the 2002 response in the else branch further down.
                IjPrinter selectedPrinter = getPrinter(paramJson.getString("printerId"));
                // Settings are applied only when every value above was accepted.
                if (selectedPrinter != null && result.getString("result").equals("true")) {
                    // IjCsPrinter path: the current values are saved first so that, if
                    // isPrintableSettings rejects the new combination, the settings object is
                    // written back and the printer keeps its previous image settings.
                    if (selectedPrinter instanceof IjCsPrinter) {

                        IjCsPrinter csCapPrinter = (IjCsPrinter) selectedPrinter;
                        CsPrintSettings csPrintSettings = csCapPrinter.getImgPrintSettings();
                        // Save Print Settings
                        int savePrintSize = csPrintSettings.getSize();
                        int saveMedia = csPrintSettings.getMedia();
                        int saveBorder = csPrintSettings.getBorder();
                        int saveColor = csPrintSettings.getColor();
                        int saveQuality = csPrintSettings.getQuality();
                        int saveInputBin = csPrintSettings.getInputBin();
                        int savePaperGap = csPrintSettings.getPaperGap();
                        int saveLoadMedia = csPrintSettings.getLoadMediaType();
                        int saveMultiTrayType = csPrintSettings.getMultiTrayType();
                        int saveMultiTrayPos = csPrintSettings.getMultiTrayPos();
                        int saveCopies = csPrintSettings.getCopies();
                        int saveImageCorrection = csPrintSettings.getImagecorrection();
                        int saveSharpness = csPrintSettings.getSharpness();
                        int savePrintScaling = csPrintSettings.getPrintscaling();
                        int saveBorderlessExtension = csPrintSettings.getBorderlessextension();
                        int saveColorModeIntent = csPrintSettings.getPrintColorModeIntent();

                        // size and media are read with getInt without an empty check; they passed
                        // the positive-integer test above, so they are numbers here.
                        csPrintSettings.setSize(paramJson.getInt("size"));
                        csPrintSettings.setMedia(paramJson.getInt("media"));

                        // Duplex is forced to 1 whenever the printer returns a list for setting
                        // index 2, the index getCapability reads as the duplex list; image
                        // settings never take duplex from the caller.
                        if (csCapPrinter.getAvailablePrintSettings(2) != null) {
                            int index_duplex = Integer.parseInt("1");
                            csPrintSettings.setDuplex(index_duplex);
                        }

                        // Border is taken from borderless only when the printer has a list for
                        // index 3, the borderless list in getCapability, and the value is
                        // non-empty; otherwise the stored border is left untouched.
                        if (csCapPrinter.getAvailablePrintSettings(3) != null) {
                            if (paramJson.getString("borderless").equals("") == false) {
                                csPrintSettings.setBorder(paramJson.getInt("borderless"));
                            }
                        }

                        // Each optional value is stored when given, and "" is stored as 65535
                        // (SETTING_NOT_SUPPORT), which the getters later report back as "".
                        if (paramJson.getString("colorMode").equals("") == false) {
                            csPrintSettings.setColor(paramJson.getInt("colorMode"));
                        } else {
                            csPrintSettings.setColor(65535);
                        }

                        if (paramJson.getString("printQuality").equals("") == false) {
                            csPrintSettings.setQuality(paramJson.getInt("printQuality"));
                        } else {
                            csPrintSettings.setQuality(65535);
                        }

                        if (paramJson.getString("inputbinid").equals("") == false) {
                            csPrintSettings.setInputBin(paramJson.getInt("inputbinid"));
                        } else {
                            csPrintSettings.setInputBin(65535);
                        }

                        if (paramJson.getString("papergap").equals("") == false) {
                            csPrintSettings.setPaperGap(paramJson.getInt("papergap"));
                        } else {
                            csPrintSettings.setPaperGap(65535);
                        }

                        if (paramJson.getString("loadmedia").equals("") == false) {
                            csPrintSettings.setLoadMediaType(paramJson.getInt("loadmedia"));
                        } else {
                            csPrintSettings.setLoadMediaType(65535);
                        }

                        if (paramJson.getString("multiTrayType").equals("") == false) {
                            csPrintSettings.setMultiTrayType(paramJson.getInt("multiTrayType"));
                        } else {
                            csPrintSettings.setMultiTrayType(65535);
                        }

                        if (paramJson.getString("multiTrayObjPos").equals("") == false) {
                            csPrintSettings.setMultiTrayPos(paramJson.getInt("multiTrayObjPos"));
                        } else {
                            csPrintSettings.setMultiTrayPos(65535);
                        }


                        // copies was range-checked above, so only 1..100 reaches the settings
                        // here.
                        csPrintSettings.setCopies(paramJson.getInt("copies"));

                        if (paramJson.getString("imageCorrection").equals("") == false) {
                            csPrintSettings.setImagecorrection(paramJson.getInt("imageCorrection"));
                        } else {
                            csPrintSettings.setImagecorrection(65535);
                        }

                        if (paramJson.getString("sharpness").equals("") == false) {
                            csPrintSettings.setSharpness(paramJson.getInt("sharpness"));
                        } else {
                            csPrintSettings.setSharpness(65535);
                        }

                        if (paramJson.getString("printScaling").equals("") == false) {
                            csPrintSettings.setPrintscaling(paramJson.getInt("printScaling"));
                        } else {
                            csPrintSettings.setPrintscaling(65535);
                        }

                        if (paramJson.getString("borderlessExtension").equals("") == false) {
                            csPrintSettings.setBorderlessextension(paramJson.getInt("borderlessExtension"));
                        } else {
                            csPrintSettings.setBorderlessextension(65535);
                        }

                        if (paramJson.getString("printcolormodeIntent").equals("") == false) {
                            csPrintSettings.setColorModeIntent(paramJson.getInt("printcolormodeIntent"));
                        } else {
                            csPrintSettings.setColorModeIntent(65535);
                        }

                        // The printer decides whether the whole combination can print; only this
                        // IjCsPrinter path makes that check, the IjLfPrinter path below stores
                        // values without it.
                        boolean isPrintable = csCapPrinter.isPrintableSettings(csPrintSettings);

                        // Every saved field is written back and 2007 is returned; duplex was not
                        // among the saved fields, so it keeps the 1 written above.
                        if (isPrintable == false) {
                            // Cancel Print Settings
                            csPrintSettings.setSize(savePrintSize);
                            csPrintSettings.setMedia(saveMedia);
                            csPrintSettings.setBorder(saveBorder);
                            csPrintSettings.setColor(saveColor);
                            csPrintSettings.setQuality(saveQuality);
                            csPrintSettings.setInputBin(saveInputBin);
                            csPrintSettings.setPaperGap(savePaperGap);
                            csPrintSettings.setLoadMediaType(saveLoadMedia);
                            csPrintSettings.setMultiTrayType(saveMultiTrayType);
                            csPrintSettings.setMultiTrayPos(saveMultiTrayPos);
                            csPrintSettings.setCopies(saveCopies);
                            csPrintSettings.setImagecorrection(saveImageCorrection);
                            csPrintSettings.setSharpness(saveSharpness);
                            csPrintSettings.setPrintscaling(savePrintScaling);
                            csPrintSettings.setBorderlessextension(saveBorderlessExtension);
                            csPrintSettings.setColorModeIntent(saveColorModeIntent);

                            result.put("result", "false");
                            result.put("code", "2007");
                            result.put("message", "Invalid values error");
                        }
                    } else {
                        // IjLfPrinter path: values go straight into the image settings, then the
                        // print area is derived from the chosen input bin, border mode and paper
                        // size so a later job gets a ready print area.
                        IjLfPrinter lfCapPrinter = (IjLfPrinter) selectedPrinter;
                        LfPrintSettings lfPrintSettings = lfCapPrinter.getImgPrintSettings();
                        int savePrintSize = lfPrintSettings.getSize();
                        int saveMedia = lfPrintSettings.getMediaType();
                        int saveBorder = lfPrintSettings.getBorder();
                        int saveColor = lfPrintSettings.getColor();
                        int saveQuality = lfPrintSettings.getQuality();
                        int saveInputBin = lfPrintSettings.getInputBin();
                        int savePaperGap = lfPrintSettings.getPaperGap();
                        int saveLoadMediaType = lfPrintSettings.getLoadMediaType();
                        int saveMultiTrayType = lfPrintSettings.getMultiTrayType();
                        int saveMultiTrayPos = lfPrintSettings.getMultiTrayPos();
                        int savePrintPurpose = lfPrintSettings.getPrintPurpose();
                        int saveColorModeIntent = lfPrintSettings.getColorModeIntent();
                        int saveOrient = lfPrintSettings.getOrient();
                        int saveRollFit = lfPrintSettings.getRollFit();
                        int savePaperSave = lfPrintSettings.getpaperSave();
                        int saveGrayScaleThroughMode = lfPrintSettings.getGrayScaleThroughMode();
                        int saveImageRotate = lfPrintSettings.getImageRotate();
                        int saveFitPage = lfPrintSettings.getFitPage();
                        int saveResolution = lfPrintSettings.getResolution();
                        int saveCustomWidth = lfPrintSettings.getCustomWidth();
                        int saveCustomHeight = lfPrintSettings.getCustomHeight();
                        int saveCopies = lfPrintSettings.getCopies();

                        // Set Print Settings
                        Integer value_size = paramJson.getInt("size");
                        // size is kept in value_size because it later chooses between the
                        // custom-size and the fixed-size print area calculation.
                        lfPrintSettings.setSize(value_size);
                        // value_border stays 0 unless borderless is given and offered, and 0
                        // selects the borderless margins below; with borderless "" the layout uses
                        // borderless margins while the stored border stays as it was.
                        int value_border = 0;
                        if (lfCapPrinter.getAvailablePrintSettings(3) != null) {
                            if (paramJson.getString("borderless").equals("") == false) {
                                value_border = Integer.valueOf(paramJson.getInt("borderless"));
                                lfPrintSettings.setBorder(value_border);
                            }
                        }

                        if (paramJson.getString("colorMode").equals("") == false) {
                            lfPrintSettings.setColor(Integer.valueOf(paramJson.getInt("colorMode")));
                        } else {
                            lfPrintSettings.setColor(65535);
                        }

                        if (paramJson.getString("printQuality").equals("") == false) {
                            lfPrintSettings.setQuality(Integer.valueOf(paramJson.getInt("printQuality")));
                        } else {
                            lfPrintSettings.setQuality(65535);
                        }

                        // value_bin remembers the requested bin for the capability search below;
                        // with inputbinid "" it stays 0 while 65535 is stored, and the search then
                        // looks for bin id 0.
                        int value_bin = 0;
                        if (paramJson.getString("inputbinid").equals("") == false) {
                            value_bin = Integer.valueOf(paramJson.getInt("inputbinid"));
                            lfPrintSettings.setInputBin(value_bin);
                        } else {
                            lfPrintSettings.setInputBin(65535);
                        }

                        if (paramJson.getString("printPurpose").equals("") == false) {
                            lfPrintSettings.setPrintPurpose(Integer.valueOf(paramJson.getInt("printPurpose")));
                        } else {
                            lfPrintSettings.setPrintPurpose(65535);
                        }

                        if (paramJson.getString("printcolormodeIntent").equals("") == false) {
                            lfPrintSettings.setColorModeIntent(Integer.valueOf(paramJson.getInt("printcolormodeIntent")));
                        } else {
                            lfPrintSettings.setColorModeIntent(65535);
                        }

                        if (paramJson.getString("paperOrient").equals("") == false) {
                            lfPrintSettings.setOrient(Integer.valueOf(paramJson.getInt("paperOrient")));
                        } else {
                            lfPrintSettings.setOrient(65535);
                        }

                        int is_rollfit = 0;
                        if (paramJson.getString("rollfit").equals("") == false) {
                            lfPrintSettings.setRollFit(Integer.valueOf(paramJson.getInt("rollfit")));
                        } else {
                            lfPrintSettings.setRollFit(65535);
                        }

                        if (paramJson.getString("paperSave").equals("") == false) {
                            lfPrintSettings.setPaperSave(Integer.valueOf(paramJson.getInt("paperSave")));
                        } else {
                            lfPrintSettings.setPaperSave(65535);
                        }

                        if (paramJson.getString("grayscaleThroughMode").equals("") == false) {
                            lfPrintSettings.setPrefPrintSettingGrayScaleThrough(Integer.valueOf(paramJson.getInt("grayscaleThroughMode")));
                        } else {
                            lfPrintSettings.setPrefPrintSettingGrayScaleThrough(65535);
                        }

                        // value_rotate becomes rotateManual of the fixed-size layout; it is 0 when
                        // rotate is "", while 65535 is stored in the settings.
                        int value_rotate = 0;
                        if (paramJson.getString("rotate").equals("") == false) {
                            value_rotate = Integer.valueOf(paramJson.getInt("rotate"));
                            lfPrintSettings.setImageRotate(value_rotate);
                        } else {
                            lfPrintSettings.setImageRotate(65535);
                        }

                        if (paramJson.getString("fitPage").equals("") == false) {
                            lfPrintSettings.setFitPage(Integer.valueOf(paramJson.getInt("fitPage")));
                        } else {
                            lfPrintSettings.setFitPage(65535);
                        }

                        if (paramJson.getString("renderingResolution").equals("") == false) {
                            lfPrintSettings.setResolution(Integer.valueOf(paramJson.getInt("renderingResolution")));
                        } else {
                            lfPrintSettings.setResolution(65535);
                        }

                        // Custom size is stored only when both width and height are given; if
                        // either is "", 0 x 0 (SETTING_VALUE_NO_CUSTOM) is stored and the two
                        // locals stay 0 for the custom print area below.
                        Integer value_custom_width = 0;
                        Integer value_custom_height = 0;
                        if (paramJson.getString("papersizeCustomWidth").equals("") == false) {
                            if (paramJson.getString("papersizeCustomHeight").equals("") == false) {
                                value_custom_width = Integer.valueOf(paramJson.getInt("papersizeCustomWidth"));
                                value_custom_height = Integer.valueOf(paramJson.getInt("papersizeCustomHeight"));
                                lfPrintSettings.setCustomSize(value_custom_width, value_custom_height);
                            } else {
                                lfPrintSettings.setCustomSize(0, 0);
                            }

                        } else {
                            lfPrintSettings.setCustomSize(0, 0);
                        }

                        // spotColor is read as a long; "" stores 4294967295L,
                        // SETTING_NOT_SUPPORT_UNSIGNED_INTEGER, which getCurrentImgSettings turns
                        // back into "".
                        if (paramJson.getString("spotColor").equals("") == false) {
                            lfPrintSettings.setSpotcolorFilter(paramJson.getLong("spotColor"));
                        } else {
                            lfPrintSettings.setSpotcolorFilter(4294967295L);
                        }

                        // Check Printer Capable Input Bin Setting
                        int    findBinIndex = 0;

                        // Find the capability index of the requested bin id; findBinIndex then
                        // addresses the margin tables. Example: capability bin ids 39 and 40 with
                        // inputbinid 40 give index 1, while 37 runs off the end and is rejected.
                        for(findBinIndex = 0; findBinIndex < lfCapPrinter.getCapInputBinLength(); findBinIndex++) {
                            if(value_bin == lfCapPrinter.getCapInputBinId(findBinIndex)) {
                                break;
                            }
                        }
                        if (findBinIndex == lfCapPrinter.getCapInputBinLength()) {
                            // The printer has no such input bin: an argument error
                            throw new JSONException("inputbinid " + value_bin);
                        }

                        // Get Output Size
                        CNLFFixedSizePrintInformation  printInfo = new CNLFFixedSizePrintInformation();
                        CNLFMargin                     fixSize_border = new CNLFMargin();
                        CNLFPrintareaSize              areaSize = new CNLFPrintareaSize();
                        CNLFLayoutInformation          layoutInfo = new CNLFLayoutInformation();
                        long top, left;

                        // Border mode 1 uses the bordered margins, a long array, and any other
                        // value the borderless margins, an int array; both are passed as indexes
                        // 0, 2, 3, 1, and top and left are kept for the print area origin.
                        if (value_border == 1) {
                            long[] capMargin = lfCapPrinter.getCapInputBinMarginBorder(findBinIndex);
                            fixSize_border.set(capMargin[0], capMargin[2], capMargin[3], capMargin[1]);
                            top = capMargin[0]; left = capMargin[1];
                        } else {
                            int[] capMargin = lfCapPrinter.getCapInputBinMarginBorderless(findBinIndex);
                            fixSize_border.set(capMargin[0], capMargin[2], capMargin[3], capMargin[1]);
                            top = capMargin[0]; left = capMargin[1];
                        }

                        // Size 81 (CLSS_USER_DEFINITION_SIZE) takes the area from the custom size
                        // minus the top and left margins twice: width 10000 with left 300 gives
                        // 9400, height 14000 with top 200 gives 13600, placed at (300, 200).
                        if(value_size == 81) { //Custom Size
                            int print_area_width = (int)(value_custom_width  - (long)(left * 2));
                            int print_area_height = (int)(value_custom_height - (long)(top * 2));
                            lfPrintSettings.setPrintArea((int)left, (int)top, print_area_width, print_area_height);
                            lfPrintSettings.setSize(81);
                        } else {
                            // Fixed sizes: bin margins and size give a pixel area at 600 dpi,
                            // which is then laid out at the printer's resolution (600 when
                            // resolution is 2, else 300) with the requested rotation; the layout's
                            // width and height become the print area at the margin origin.
                            printInfo.set(value_size, fixSize_border, 600L);
                            CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInfo,areaSize);

                            CNLFPrintsettings settings = new CNLFPrintsettings();
                            settings.imagePixelWidth = areaSize.printAreaPixelWidth;
                            settings.imagePixelHeight = areaSize.printAreaPixelHeight;
                            settings.borderless = lfPrintSettings.getBorder();
                            settings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED;
                            settings.paperSize = lfPrintSettings.getSize();
                            if(lfPrintSettings.getResolution() == 2){
                                settings.dpi = 600L;
                            } else {
                                settings.dpi = 300L;
                            }

                            settings.rotateManual = value_rotate;
                            CNLFCalcLayoutInformation.cnlfGetLayoutInformation(settings, layoutInfo);

                            lfPrintSettings.setPrintArea((int)left, (int)top, (int)layoutInfo.printAreaWidth, (int)layoutInfo.printAreaHeight);
                        }

                        // copies is written last, after the print area, using the range-checked
                        // value.
                        lfPrintSettings.setCopies(Integer.valueOf(paramJson.getInt("copies")));
                    }
                } else {
                    // errorResponse
                    result.put("result", "false");
                    // Reached for an unknown printer and also when a check above already failed;
                    // both end with 2002 and no settings written.
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }
            } catch (JSONException | NumberFormatException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                // Missing keys, non-numeric values and an input bin the printer lacks, thrown as
                // JSONException, all end here as an argument error, possibly after some values
                // were already written on the IjLfPrinter path.
                result.put("result", "false");
                result.put("code", "2002");
                result.put("message", "Argument error");
            } catch (CLSS_Exception e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                // CLSS_Exception from the margin and layout calls is also reported as an argument
                // error.
                result.put("result", "false");
                result.put("code", "2002");
                result.put("message", "Argument error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("setCurrentDocSettings")) {
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                // Unlike the image variant, validation stops at the first failure and no settings
                // are touched. Every key must be present, and each value must be "" or a positive
                // integer.
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String,"size":int,"media":int,"copies":int, ...}
                if ((CgapUtil.isPositiveInt(paramJson.getString("size")) == false &&
                        !paramJson.getString("size").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("media")) == false &&
                                !paramJson.getString("media").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("duplex")) == false &&
                                !paramJson.getString("duplex").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("colorMode")) == false &&
                                !paramJson.getString("colorMode").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printQuality")) == false &&
                                !paramJson.getString("printQuality").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("inputbinid")) == false &&
                                !paramJson.getString("inputbinid").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papergap")) == false &&
                                !paramJson.getString("papergap").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("loadmedia")) == false &&
                                !paramJson.getString("loadmedia").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("copies")) == false &&
                                !paramJson.getString("copies").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("multiTrayType")) == false &&
                                !paramJson.getString("multiTrayType").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("multiTrayObjPos")) == false &&
                                !paramJson.getString("multiTrayObjPos").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printPurpose")) == false &&
                                !paramJson.getString("printPurpose").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printcolormodeIntent")) == false &&
                                !paramJson.getString("printcolormodeIntent").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("paperOrient")) == false &&
                                !paramJson.getString("paperOrient").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("rollfit")) == false &&
                                !paramJson.getString("rollfit").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("paperSave")) == false &&
                                !paramJson.getString("paperSave").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("grayscaleThroughMode")) == false &&
                                !paramJson.getString("grayscaleThroughMode").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("rotate")) == false &&
                                !paramJson.getString("rotate").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("fitPage")) == false &&
                                !paramJson.getString("fitPage").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("renderingResolution")) == false &&
                                !paramJson.getString("renderingResolution").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papersizeCustomWidth")) == false &&
                                !paramJson.getString("papersizeCustomWidth").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("papersizeCustomHeight")) == false &&
                                !paramJson.getString("papersizeCustomHeight").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("imageCorrection")) == false &&
                                !paramJson.getString("imageCorrection").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("sharpness")) == false &&
                                !paramJson.getString("sharpness").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("printScaling")) == false &&
                                !paramJson.getString("printScaling").equals("")) ||
                        (CgapUtil.isPositiveInt(paramJson.getString("borderlessExtension")) == false &&
                                !paramJson.getString("borderlessExtension").equals(""))) {
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                } else if (Integer.parseInt(paramJson.getString("copies")) < 1 ||
                        Integer.parseInt(paramJson.getString("copies")) > 100) {
                    // copies is parsed separately: "" passes the first test but parseInt("")
                    // throws NumberFormatException and ends as 2002; values outside 1..100 give
                    // 2002 here.
                    result.put("result", "false");
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                } else {
                    // Reached only after both checks pass; an unknown printer id still gives 2002.
                    IjPrinter selectedPrinter = getPrinter(paramJson.getString("printerId"));
                    if (selectedPrinter != null) {
                        if (selectedPrinter instanceof IjCsPrinter) {
                            // IjCsPrinter document path: all values including duplex are saved,
                            // duplex is taken from the caller, border is forced to 1 when the
                            // printer has a list for index 3, and a rejected combination is rolled
                            // back with 2007.
                            IjCsPrinter csCapPrinter = (IjCsPrinter) selectedPrinter;
                            CsPrintSettings csPrintSettings = csCapPrinter.getDocPrintSettings();
                            int savePrintSize = csPrintSettings.getSize();
                            int saveMedia = csPrintSettings.getMedia();
                            int saveDuplex = csPrintSettings.getDuplex();
                            int saveColor = csPrintSettings.getColor();
                            int saveQuality = csPrintSettings.getQuality();
                            int saveInputBin = csPrintSettings.getInputBin();
                            int savePaperGap = csPrintSettings.getPaperGap();
                            int saveLoadMedia = csPrintSettings.getLoadMediaType();
                            int saveMultiTrayType = csPrintSettings.getMultiTrayType();
                            int saveMultiTrayPos = csPrintSettings.getMultiTrayPos();
                            int saveCopies = csPrintSettings.getCopies();
                            int saveImageCorrection = csPrintSettings.getImagecorrection();
                            int saveSharpness = csPrintSettings.getSharpness();
                            int savePrintScaling = csPrintSettings.getPrintscaling();
                            int saveBorderlessExtension = csPrintSettings.getBorderlessextension();
                            int saveColorModeIntent = csPrintSettings.getPrintColorModeIntent();

                            // size and media may pass validation as "", but getInt("") throws
                            // JSONException here, so in practice both must be numbers.
                            csPrintSettings.setSize(paramJson.getInt("size"));
                            csPrintSettings.setMedia(paramJson.getInt("media"));

                            // Unlike the image settings, duplex comes from the caller, "" storing
                            // 65535.
                            if (paramJson.getString("duplex").equals("") == false) {
                                csPrintSettings.setDuplex(paramJson.getInt("duplex"));
                            } else {
                                csPrintSettings.setDuplex(65535);
                            }

                            // Document settings always print with border 1 when the printer offers
                            // a borderless list; the caller cannot choose it.
                            if (csCapPrinter.getAvailablePrintSettings(3) != null) {
                                String valueString = "1";
                                int index_border = Integer.parseInt(valueString);
                                csPrintSettings.setBorder(index_border);
                            }

                            if (paramJson.getString("colorMode").equals("") == false) {
                                csPrintSettings.setColor(paramJson.getInt("colorMode"));
                            } else {
                                csPrintSettings.setColor(65535);
                            }

                            if (paramJson.getString("printQuality").equals("") == false) {
                                csPrintSettings.setQuality(paramJson.getInt("printQuality"));
                            } else {
                                csPrintSettings.setQuality(65535);
                            }

                            if (paramJson.getString("inputbinid").equals("") == false) {
                                csPrintSettings.setInputBin(paramJson.getInt("inputbinid"));
                            } else {
                                csPrintSettings.setInputBin(65535);
                            }

                            if (paramJson.getString("papergap").equals("") == false) {
                                csPrintSettings.setPaperGap(paramJson.getInt("papergap"));
                            } else {
                                csPrintSettings.setPaperGap(65535);
                            }

                            if (paramJson.getString("loadmedia").equals("") == false) {
                                csPrintSettings.setLoadMediaType(paramJson.getInt("loadmedia"));
                            } else {
                                csPrintSettings.setLoadMediaType(65535);
                            }

                            if (paramJson.getString("multiTrayType").equals("") == false) {
                                csPrintSettings.setMultiTrayType(paramJson.getInt("multiTrayType"));
                            } else {
                                csPrintSettings.setMultiTrayType(65535);
                            }

                            if (paramJson.getString("multiTrayObjPos").equals("") == false) {
                                csPrintSettings.setMultiTrayPos(paramJson.getInt("multiTrayObjPos"));
                            } else {
                                csPrintSettings.setMultiTrayPos(65535);
                            }


                            csPrintSettings.setCopies(paramJson.getInt("copies"));

                            if (paramJson.getString("imageCorrection").equals("") == false) {
                                csPrintSettings.setImagecorrection(paramJson.getInt("imageCorrection"));
                            } else {
                                csPrintSettings.setImagecorrection(65535);
                            }

                            if (paramJson.getString("sharpness").equals("") == false) {
                                csPrintSettings.setSharpness(paramJson.getInt("sharpness"));
                            } else {
                                csPrintSettings.setSharpness(65535);
                            }

                            if (paramJson.getString("printScaling").equals("") == false) {
                                csPrintSettings.setPrintscaling(paramJson.getInt("printScaling"));
                            } else {
                                csPrintSettings.setPrintscaling(65535);
                            }

                            if (paramJson.getString("borderlessExtension").equals("") == false) {
                                csPrintSettings.setBorderlessextension(paramJson.getInt("borderlessExtension"));
                            } else {
                                csPrintSettings.setBorderlessextension(65535);
                            }

                            if (paramJson.getString("printcolormodeIntent").equals("") == false) {
                                csPrintSettings.setColorModeIntent(paramJson.getInt("printcolormodeIntent"));
                            } else {
                                csPrintSettings.setColorModeIntent(65535);
                            }

                            // Same printability check and rollback as the image path, this time
                            // including duplex in the restored fields.
                            boolean isPrintable = csCapPrinter.isPrintableSettings(csPrintSettings);

                            if (isPrintable == false) {
                                // Cancel Print Settings
                                csPrintSettings.setSize(savePrintSize);
                                csPrintSettings.setMedia(saveMedia);
                                csPrintSettings.setDuplex(saveDuplex);
                                csPrintSettings.setColor(saveColor);
                                csPrintSettings.setQuality(saveQuality);
                                csPrintSettings.setInputBin(saveInputBin);
                                csPrintSettings.setPaperGap(savePaperGap);
                                csPrintSettings.setLoadMediaType(saveLoadMedia);
                                csPrintSettings.setMultiTrayType(saveMultiTrayType);
                                csPrintSettings.setMultiTrayPos(saveMultiTrayPos);
                                csPrintSettings.setCopies(saveCopies);
                                csPrintSettings.setImagecorrection(saveImageCorrection);
                                csPrintSettings.setSharpness(saveSharpness);
                                csPrintSettings.setPrintscaling(savePrintScaling);
                                csPrintSettings.setBorderlessextension(saveBorderlessExtension);
                                csPrintSettings.setColorModeIntent(saveColorModeIntent);

                                result.put("result", "false");
                                result.put("code", "2007");
                                result.put("message", "Invalid values error");
                            }
                        } else {
                            // IjLfPrinter document path: no printability check, no input bin check
                            // and no print area calculation; border is forced to 1 when offered
                            // and duplex is not written.
                            IjLfPrinter lfCapPrinter = (IjLfPrinter) selectedPrinter;
                            LfPrintSettings lfPrintSettings = lfCapPrinter.getDocPrintSettings();
                            int savePrintSize = lfPrintSettings.getSize();
                            int saveMedia = lfPrintSettings.getMediaType();
                            int saveDuplex = lfPrintSettings.getDuplex();
                            int saveColor = lfPrintSettings.getColor();
                            int saveQuality = lfPrintSettings.getQuality();
                            int saveInputBin = lfPrintSettings.getInputBin();
                            int savePaperGap = lfPrintSettings.getPaperGap();
                            int saveLoadMediaType = lfPrintSettings.getLoadMediaType();
                            int saveMultiTrayType = lfPrintSettings.getMultiTrayType();
                            int saveMultiTrayPos = lfPrintSettings.getMultiTrayPos();
                            int savePrintPurpose = lfPrintSettings.getPrintPurpose();
                            int saveColorModeIntent = lfPrintSettings.getColorModeIntent();
                            int saveOrient = lfPrintSettings.getOrient();
                            int saveRollFit = lfPrintSettings.getRollFit();
                            int savePaperSave = lfPrintSettings.getpaperSave();
                            int saveGrayScaleThroughMode = lfPrintSettings.getGrayScaleThroughMode();
                            int saveImageRotate = lfPrintSettings.getImageRotate();
                            int saveFitPage = lfPrintSettings.getFitPage();
                            int saveResolution = lfPrintSettings.getResolution();
                            int saveCustomWidth = lfPrintSettings.getCustomWidth();
                            int saveCustomHeight = lfPrintSettings.getCustomHeight();
                            int saveCopies = lfPrintSettings.getCopies();

                            // size is stored first; for an IjLfPrinter the media value is not
                            // written by this path.
                            lfPrintSettings.setSize(paramJson.getInt("size"));
                            if (lfCapPrinter.getAvailablePrintSettings(3) != null) {
                                lfPrintSettings.setBorder(Integer.valueOf(Integer.parseInt("1")));
                            }

                            if (paramJson.getString("colorMode").equals("") == false) {
                                lfPrintSettings.setColor(Integer.valueOf(paramJson.getInt("colorMode")));
                            } else {
                                lfPrintSettings.setColor(65535);
                            }

                            if (paramJson.getString("printQuality").equals("") == false) {
                                lfPrintSettings.setQuality(Integer.valueOf(paramJson.getInt("printQuality")));
                            } else {
                                lfPrintSettings.setQuality(65535);
                            }

                            if (paramJson.getString("inputbinid").equals("") == false) {
                                lfPrintSettings.setInputBin(Integer.valueOf(paramJson.getInt("inputbinid")));
                            } else {
                                lfPrintSettings.setInputBin(65535);
                            }

                            if (paramJson.getString("printPurpose").equals("") == false) {
                                lfPrintSettings.setPrintPurpose(Integer.valueOf(paramJson.getInt("printPurpose")));
                            } else {
                                lfPrintSettings.setPrintPurpose(65535);
                            }

                            if (paramJson.getString("printcolormodeIntent").equals("") == false) {
                                lfPrintSettings.setColorModeIntent(Integer.valueOf(paramJson.getInt("printcolormodeIntent")));
                            } else {
                                lfPrintSettings.setColorModeIntent(65535);
                            }

                            if (paramJson.getString("paperOrient").equals("") == false) {
                                lfPrintSettings.setOrient(Integer.valueOf(paramJson.getInt("paperOrient")));
                            } else {
                                lfPrintSettings.setOrient(65535);
                            }

                            if (paramJson.getString("rollfit").equals("") == false) {
                                lfPrintSettings.setRollFit(Integer.valueOf(paramJson.getInt("rollfit")));
                            } else {
                                lfPrintSettings.setRollFit(65535);
                            }

                            if (paramJson.getString("paperSave").equals("") == false) {
                                lfPrintSettings.setPaperSave(Integer.valueOf(paramJson.getInt("paperSave")));
                            } else {
                                lfPrintSettings.setPaperSave(65535);
                            }

                            if (paramJson.getString("grayscaleThroughMode").equals("") == false) {
                                lfPrintSettings.setPrefPrintSettingGrayScaleThrough(Integer.valueOf(paramJson.getInt("grayscaleThroughMode")));
                            } else {
                                lfPrintSettings.setPrefPrintSettingGrayScaleThrough(65535);
                            }

                            if (paramJson.getString("rotate").equals("") == false) {
                                lfPrintSettings.setImageRotate(Integer.valueOf(paramJson.getInt("rotate")));
                            } else {
                                lfPrintSettings.setImageRotate(65535);
                            }

                            if (paramJson.getString("fitPage").equals("") == false) {
                                lfPrintSettings.setFitPage(Integer.valueOf(paramJson.getInt("fitPage")));
                            } else {
                                lfPrintSettings.setFitPage(65535);
                            }

                            if (paramJson.getString("renderingResolution").equals("") == false) {
                                lfPrintSettings.setResolution(Integer.valueOf(paramJson.getInt("renderingResolution")));
                            } else {
                                lfPrintSettings.setResolution(65535);
                            }

                            // Each missing custom side is stored as Integer.MAX_VALUE
                            // (SETTING_NOT_SUPPORT_CUSTOM) on its own, for example width "5000"
                            // with height "" stores 5000 x 2147483647; the image path instead
                            // stores 0 x 0 unless both are given.
                            if (paramJson.getString("papersizeCustomWidth").equals("") == false) {
                                Integer value_width = paramJson.getInt("papersizeCustomWidth");
                                if (paramJson.getString("papersizeCustomHeight").equals("") == false) {
                                    Integer value_height = paramJson.getInt("papersizeCustomHeight");
                                    lfPrintSettings.setCustomSize(value_width, value_height);
                                } else {
                                    lfPrintSettings.setCustomSize(value_width, Integer.MAX_VALUE);
                                }
                            } else if (paramJson.getString("papersizeCustomHeight").equals("") == false) {
                                Integer value_height = paramJson.getInt("papersizeCustomHeight");
                                lfPrintSettings.setCustomSize(Integer.MAX_VALUE, value_height);
                            } else {
                                lfPrintSettings.setCustomSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
                            }

                            // copies passed the 1..100 check above.
                            lfPrintSettings.setCopies(Integer.valueOf(paramJson.getInt("copies")));
                        }
                    } else {
                        // errorResponse
                        result.put("result", "false");
                        result.put("code", "2002");
                        result.put("message", "Argument error");
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("code", "2002");
                result.put("message", "Argument error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("setCurrentImgSettings2Default")) {
            // Resets the image settings to the printer's defaults; a nonzero return, an unknown
            // printer or a bad argument all give 2006 rather than 2002.
            JSONObject result = new JSONObject();
            result.put("result", "true");

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}
                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {
                    if (printer instanceof IjCsPrinter) {
                        int ret = ((IjCsPrinter) printer).applyDefaultImgPrintSettings();
                        if (ret != 0) {
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2006");
                            result.put("message", "Setting values error");
                        }
                    } else {
                        int ret = ((IjLfPrinter) printer).applyDefaultImgPrintSettings();
                        if (ret != 0) {
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2006");
                            result.put("message", "Setting values error");
                        }
                    }
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2006");
                    result.put("message", "Setting values error");
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code", "2006");
                result.put("message", "Setting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("setCurrentDocSettings2Default")) {
            // Same as the image variant, applied to the document settings, with 2006 for every
            // failure.
            JSONObject result = new JSONObject();
            result.put("result", "true");

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}
                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {
                    if (printer instanceof IjCsPrinter) {
                        int ret = ((IjCsPrinter) printer).applyDefaultDocPrintSettings();
                        if (ret != 0) {
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2006");
                            result.put("message", "Setting values error");
                        }
                    } else {
                        int ret = ((IjLfPrinter) printer).applyDefaultDocPrintSettings();
                        if (ret != 0) {
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2006");
                            result.put("message", "Setting values error");
                        }
                    }
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2006");
                    result.put("message", "Setting values error");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("code", "2006");
                result.put("message", "Setting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("checkImgSettings")) {
            // Only an IjCsPrinter is actually checked with isPrintableSettings; an IjLfPrinter
            // always answers "true". For an unknown printer the response object is sent empty,
            // without a result key.
            JSONObject result = new JSONObject();

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}
                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {
                    boolean isPrintable = true;

                    if (printer instanceof IjCsPrinter) {
                        IjCsPrinter csPrinter = (IjCsPrinter) printer;
                        isPrintable = csPrinter.isPrintableSettings(csPrinter.getImgPrintSettings());
                    } else {
                        IjLfPrinter lfPrinter = (IjLfPrinter) printer;
                        lfPrinter.getImgPrintSettings();
                    }

                    if (isPrintable) {
                        result.put("result", "true");
                    } else {
                        result.put("result", "false");
                    }
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("checkDocSettings")) {
            // Document-settings counterpart of checkImgSettings, with the same IjLfPrinter and
            // unknown-printer behaviour.
            JSONObject result = new JSONObject();

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}
                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {
                    boolean isPrintable = true;

                    if (printer instanceof IjCsPrinter) {
                        IjCsPrinter csPrinter = (IjCsPrinter) printer;
                        isPrintable = csPrinter.isPrintableSettings(csPrinter.getDocPrintSettings());
                    } else {
                        IjLfPrinter lfPrinter = (IjLfPrinter) printer;
                        lfPrinter.getDocPrintSettings();
                    }

                    if (isPrintable) {
                        result.put("result", "true");
                    } else {
                        result.put("result", "false");
                    }
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getPrinterStatus")) {
            // Not supported: answered through the error callback with 2021.
            JSONObject result = new JSONObject();
            result.put("result", "false");
            result.put("code", "2021");
            result.put("message", "Not support API error");

            callbackContext.error(result);
            return true;
        } else if (action.equals("getPrintableAreaForRollFit")) {
            // Answered as unsupported through the error callback with 2021.
            JSONObject result = new JSONObject();
            result.put("result", "false");
            result.put("code", "2021");
            result.put("message", "Not support API error");

            callbackContext.error(result);
            return true;
        } else if (action.equals("getPrintableAreaForRollFit2")) {
            // Computes the roll-fit layout for an image of the given pixel size on a roll of
            // rollWidth, using the printer's current image settings for border, resolution and
            // rotation, and returns it with the margins of the currently selected input bin.
            JSONObject result = new JSONObject();
            // Forced binding WiFi connection
            bindWifiNetwork("getPrintableAreaForRollFit2");
            // Wi-Fi was bound just before; JSON and CLSS failures are caught so the release after
            // the try still runs for them.
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));

                // The printer is cast to IjLfPrinter directly; only that type offers the bin
                // tables used below.
                IjLfPrinter printer = (IjLfPrinter) getPrinter(paramJson.getString("printerId"));
                if (printer != null) {
                    LfPrintSettings lfPrintSettings = printer.getImgPrintSettings();

                    CNLFPrintsettings settings = new CNLFPrintsettings();
                    CNLFLayoutInformation layoutInfo = new CNLFLayoutInformation();
                    String width = paramJson.getString("width");
                    String height = paramJson.getString("height");
                    String rollWidth = paramJson.getString("rollWidth");
                    // width, height and rollWidth arrive as strings and are parsed as longs; the
                    // paper size type tells the layout to fit the roll.
                    settings.imagePixelWidth = Long.parseLong(width);
                    settings.imagePixelHeight = Long.parseLong(height);
                    settings.rollPaperWidth = Long.parseLong(rollWidth);
                    settings.borderless = lfPrintSettings.getBorder();
                    settings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
                    // Same resolution rule as the image settings: 2 gives 600 dpi, every other
                    // value 300.
                    if (lfPrintSettings.getResolution() == 2) {
                        settings.dpi = 600L;
                    } else {
                        settings.dpi = 300L;
                    }

                    settings.rotateManual = lfPrintSettings.getImageRotate();
                    CNLFCalcLayoutInformation.cnlfGetLayoutInformation(settings, layoutInfo);

                    JSONObject printableAreaList = new JSONObject();

                    int binId = lfPrintSettings.getInputBin();
                    int border = lfPrintSettings.getBorder();

                    // Find the selected bin's capability index; a bin the printer does not list
                    // ends as result "false" through the JSONException.
                    int bin = 0;
                    for (bin = 0; bin < printer.getCapInputBinLength(); bin++) {
                        if (binId == printer.getCapInputBinId(bin)) {
                            break;
                        }
                    }
                    if (bin == printer.getCapInputBinLength()) {
                        throw new JSONException("inputbinid " + binId);
                    }
                    CNLFMargin margin = new CNLFMargin();
                    // Border 1 selects the bordered margins, anything else the borderless ones;
                    // indexes 0, 2, 3, 1 fill top, bottom, right, left.
                    if (border == 1) {
                        long[] capMargin = printer.getCapInputBinMarginBorder(bin);
                        margin.set(capMargin[0], capMargin[2],capMargin[3], capMargin[1]);
                    } else {
                        int[] capMargin = printer.getCapInputBinMarginBorderless(bin);
                        margin.set(capMargin[0], capMargin[2],capMargin[3], capMargin[1]);
                    }

                    // printableArea holds the layout's print area and custom paper size plus the
                    // four bin margins; an unknown printer leaves the response empty, without
                    // result.
                    printableAreaList.put("width", layoutInfo.printAreaWidth);
                    printableAreaList.put("height", layoutInfo.printAreaHeight);
                    printableAreaList.put("customWidth", layoutInfo.customPaperWidth);
                    printableAreaList.put("customHeight", layoutInfo.customPaperHeight);
                    printableAreaList.put("marginTop", margin.topMargin);
                    printableAreaList.put("marginBottom", margin.bottomMargin);
                    printableAreaList.put("marginRight", margin.rightMargin);
                    printableAreaList.put("marginLeft", margin.leftMargin);

                    result.put("printableArea", printableAreaList);
                    result.put("result", "true");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            } catch (CLSS_Exception e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            }
            // Wi-Fiの強制接続処理を破棄
            unbindWifiNetwork("getPrintableAreaForRollFit2");
            callbackContext.success(result);
            return true;
        } else if (action.equals("getRollWidthList")) {
            // Lists, for each input bin of an IjLfPrinter, the paper width of the size loaded in
            // that bin, keyed by bin id. Wi-Fi off gives 2003; any other printer type gives result
            // "false" with no code.
            JSONObject result = new JSONObject();
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                String printerId = paramJson.getString("printerId");

                // Wi-Fi is bound only inside this branch, but the release after the try runs on
                // every path.
                if (CgapUtil.isWifiStateEnabled(mContext)) {
                    bindWifiNetwork("getRollWidthList");
                    IjPrinter printer = getPrinter(printerId);
                    if (printer != null) {
                        if (printer instanceof IjLfPrinter) {
                            IjLfPrinter lfPrinter = (IjLfPrinter) printer;
                            // The printer's address is refreshed using the Wi-Fi broadcast address
                            // before its capabilities are read; a nonzero result is reported as
                            // 2003.
                            int updateReult = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                            if (updateReult == 0) {
                                JSONObject printableAreaList = new JSONObject();
                                // Example response for a printer whose only bin has id 39:
                                // printableArea {"39": {"width": w}}, with w looked up by
                                // getPaperSizeWidth from the size id of that bin.
                                for(int binIdx = 0; binIdx < lfPrinter.getCapInputBinLength(); binIdx++) {
                                    JSONObject bin = new JSONObject();
                                    int binId = lfPrinter.getCapInputBinId(binIdx);
                                    int size = lfPrinter.getCapInputBin(binIdx);
                                    bin.put("width", lfPrinter.getPaperSizeWidth(size));
                                    printableAreaList.put(String.valueOf(binId), bin);
                                }

                                result.put("printableArea", printableAreaList);
                                result.put("result", "true");
                            } else {
                                result.put("result", "false");
                                result.put("code", "2003");
                                result.put("message", "Getting values error");
                            }
                        } else {
                            // Printers that are not IjLfPrinter have no roll bins here; the
                            // response has no code.
                            result.put("result", "false");
                        }
                    }
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2003");
                    result.put("message", "Getting values error");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            }
            // Wi-Fiの強制接続処理を破棄
            unbindWifiNetwork("getRollWidthList");
            callbackContext.success(result);
            return true;
        } else if (action.equals("setPrinterName")) {
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));

                String printerId = paramJson.getString("printerId");
                String printerName = paramJson.getString("printerName");

                // Sets the nickname on the printer object found by id; an unknown id or missing
                // key gives 2002.
                IjPrinter printer = getPrinter(printerId);
                if (printer != null) {
                    printer.setNickname(printerName);
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2002");
                    result.put("message", "Argument error");
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code", "2002");
                result.put("message", "Argument error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("createImgJob")) {
            // Runs on a pool thread. The finally block answers exactly once on every path,
            // including each early return, and releases Wi-Fi only if this run bound it.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONObject result = new JSONObject();
                    JSONObject paramJson = null;

                    // set once the Wi-Fi binding is made, so that it is released at the end
                    boolean isBound = false;
                    try {
                        paramJson = new JSONObject(args.getString(0));
                        /**
                         * params:{"printerId":String,"printImage":String,"applicationId":int}
                         */
                        String printerId = paramJson.getString("printerId");
                        // result stays "false" until a job is created, so each early return below
                        // reports failure with its own code.
                        result.put("result", "false");
                        String filePath = paramJson.getString("printImage");
                        File printFile = new File(filePath);
                        if (!printFile.exists() || !printFile.isFile()) {
                            result.put("jobId", "");
                            // errorResponse
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                            return;
                        } else {
                            filePath = "file://" + filePath;
                        }
                        PrintJobFactory factory = new PrintJobFactory(mContext);
                        PrintFile file = new PrintFile(Uri.parse(filePath));
                        // mFiles is shared state: it now holds only this file, and PrintProperties
                        // below is built from it.
                        mFiles.clear();
                        mFiles.add(file);

                        IjPrinter printer = getPrinter(printerId);
                        if (printer == null) {
                            result.put("jobId", "");
                            // errorResponse
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                            return;
                        }
                        // The application id stays local here and mAppId is not touched, unlike
                        // createDocJob.
                        int appId = paramJson.getInt("applicationId");

                        if (printer instanceof IjCsPrinter) {
                            IjCsPrinter csPrinter = (IjCsPrinter) printer;
                            CsPrintSettings settings = new CsPrintSettings();

                            // Forced binding WiFi connection
                            bindWifiNetwork("createImgJob");
                            // isBound is set together with the bind, so the finally block releases
                            // Wi-Fi even when the address refresh below fails.
                            isBound = true;
                            // The printer's address is refreshed through the Wi-Fi broadcast
                            // address; a nonzero result is answered with 2004.
                            int updateReult = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                            if (updateReult == 0) {
                                // The image settings are copied field by field into a new
                                // CsPrintSettings, so a later setCurrentImgSettings does not
                                // change this job.
                                settings.setMedia(csPrinter.getImgPrintSettings().getMedia());
                                settings.setSize(csPrinter.getImgPrintSettings().getSize());
                                settings.setDuplex(csPrinter.getImgPrintSettings().getDuplex());
                                settings.setBorder(csPrinter.getImgPrintSettings().getBorder());
                                settings.setColor(csPrinter.getImgPrintSettings().getColor());
                                settings.setQuality(csPrinter.getImgPrintSettings().getQuality());
                                settings.setInputBin(csPrinter.getImgPrintSettings().getInputBin());
                                settings.setPaperGap(csPrinter.getImgPrintSettings().getPaperGap());
                                settings.setLoadMediaType(csPrinter.getImgPrintSettings().getLoadMediaType());
                                settings.setMultiTrayType(csPrinter.getImgPrintSettings().getMultiTrayType());
                                settings.setMultiTrayPos(csPrinter.getImgPrintSettings().getMultiTrayPos());
                                settings.setCopies(csPrinter.getImgPrintSettings().getCopies());
                                settings.setImagecorrection(csPrinter.getImgPrintSettings().getImagecorrection());
                                settings.setSharpness(csPrinter.getImgPrintSettings().getSharpness());
                                settings.setPrintscaling(csPrinter.getImgPrintSettings().getPrintscaling());
                                settings.setBorderlessextension(csPrinter.getImgPrintSettings().getBorderlessextension());
                                settings.setColorModeIntent(csPrinter.getImgPrintSettings().getPrintColorModeIntent());

                                // Any of these fields at -1 means the settings were never filled,
                                // and the job is refused with 2016; copies and the image
                                // correction group are not part of this test.
                                if (settings.getMedia() == -1 || settings.getSize() == -1 || settings.getDuplex() == -1 || settings.getBorder() == -1 ||
                                        settings.getColor() == -1 || settings.getQuality() == -1 || settings.getInputBin() == -1||
                                        settings.getPaperGap() == -1 || settings.getLoadMediaType() == -1 || settings.getMultiTrayType() == -1 ||
                                        settings.getMultiTrayPos() == -1) {
                                    // errorResponse
                                    result.put("jobId", "");
                                    result.put("code", "2016");
                                    result.put("message", "Create job error");
                                    return;
                                }

                                try {
                                    // createPrintJob gets the single file, the copied settings and
                                    // the application id; the returned job replaces mJob and its
                                    // id is sent as jobId.
                                    PrintProperties properties = new PrintProperties(mFiles);
                                    mJob = (CsPrintJob)factory.createPrintJob(csPrinter, settings, properties, appId, false, false);
                                    result.put("result", "true");
                                    result.put("jobId", mJob.getJobId());
                                } catch (JSONException e) {
                                    // errorResponse
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        result.put("jobId", "");
                                        result.put("code", "2002");
                                        result.put("message", "Argument error");
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    return;
                                }

                            } else {
                                // errorResponse
                                result.put("jobId", "");
                                result.put("code", "2004");
                                result.put("message", "Communication error");
                                return;
                            }
                        } else {
                            // Same flow for an IjLfPrinter, additionally copying the stored print
                            // area and roll paper width and the optional job name, user name,
                            // computer name and job key.
                            IjLfPrinter lfPrinter = (IjLfPrinter) printer;
                            LfPrintSettings settings = new LfPrintSettings();

                            // Forced binding WiFi connection
                            bindWifiNetwork("createImgJob");
                            isBound = true;
                            int updateReult = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                            if (updateReult == 0) {
                                settings.setSize(lfPrinter.getImgPrintSettings().getSize());
                                settings.setBorder(lfPrinter.getImgPrintSettings().getBorder());
                                settings.setColor(lfPrinter.getImgPrintSettings().getColor());
                                settings.setQuality(lfPrinter.getImgPrintSettings().getQuality());
                                settings.setInputBin(lfPrinter.getImgPrintSettings().getInputBin());
                                settings.setPrintPurpose(lfPrinter.getImgPrintSettings().getPrintPurpose());
                                settings.setColorModeIntent(lfPrinter.getImgPrintSettings().getColorModeIntent());
                                settings.setOrient(lfPrinter.getImgPrintSettings().getOrient());
                                settings.setRollFit(lfPrinter.getImgPrintSettings().getRollFit());
                                settings.setPaperSave(lfPrinter.getImgPrintSettings().getpaperSave());
                                settings.setPrefPrintSettingGrayScaleThrough(lfPrinter.getImgPrintSettings().getGrayScaleThroughMode());
                                settings.setImageRotate(lfPrinter.getImgPrintSettings().getImageRotate());
                                settings.setFitPage(lfPrinter.getImgPrintSettings().getFitPage());
                                settings.setResolution(lfPrinter.getImgPrintSettings().getResolution());
                                settings.setCustomSize(lfPrinter.getImgPrintSettings().getCustomWidth(), lfPrinter.getImgPrintSettings().getCustomHeight());
                                // The print area computed by setCurrentImgSettings is carried over
                                // unchanged.
                                int leftPx = lfPrinter.getImgPrintSettings().getPrintAreaLeft();
                                int topPx = lfPrinter.getImgPrintSettings().getPrintAreaTop();
                                settings.setPrintArea(leftPx, topPx, lfPrinter.getImgPrintSettings().getPrintAreaWidth(), lfPrinter.getImgPrintSettings().getPrintAreaHeight());
                                settings.setRollPaperWidth(lfPrinter.getImgPrintSettings().getRollPaperWidth());
                                // Each optional text field is copied only when the key is present
                                // and not JSON null.
                                if (!paramJson.isNull("jobName")) {
                                    settings.setJobName(paramJson.getString("jobName"));
                                }
                                if (!paramJson.isNull("userName")) {
                                    settings.setUserName(paramJson.getString("userName"));
                                }
                                if (!paramJson.isNull("computerName")) {
                                    settings.setComputerName(paramJson.getString("computerName"));
                                }
                                if (!paramJson.isNull("jkey")) {
                                    settings.setJobKey(paramJson.getString("jkey"));
                                }

                                settings.setCopies(lfPrinter.getImgPrintSettings().getCopies());
                                settings.setSpotcolorFilter(lfPrinter.getImgPrintSettings().getSpotcolorFilter());

                                // Refused with 2016 when size, border, color or input bin is -1,
                                // or when all layout fields from orientation to spot color are -1
                                // together.
                                if (settings.getSize() == -1 || settings.getBorder() == -1 ||
                                        settings.getColor() == -1 || settings.getInputBin() == -1 ||
                                        (settings.getOrient() == -1 && settings.getRollFit() == -1 && settings.getImageRotate() == -1 &&
                                                settings.getFitPage() == -1 && settings.getCustomWidth() == -1 &&
                                                settings.getCustomHeight() == -1 && settings.getSpotcolorFilter() == -1L)) {
                                    result.put("jobId", "");
                                    result.put("code", "2016");
                                    result.put("message", "Create job error");
                                    return;
                                }

                                try {
                                    PrintProperties properties = new PrintProperties(mFiles);
                                    // Through mode is set only for image jobs; createDocJob leaves
                                    // it at the LfPrintSettings default.
                                    settings.setThroughMode(true);
                                    mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, settings, properties, appId, false, false);
                                    result.put("result", "true");
                                    result.put("jobId", mLfJob.getJobId());
                                } catch (JSONException e) {
                                    // errorResponse
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        result.put("jobId", "");
                                        result.put("code", "2002");
                                        result.put("message", "Argument error");
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    return;
                                }
                            } else {
                                // errorResponse
                                result.put("jobId", "");
                                result.put("code", "2004");
                                result.put("message", "Communication error");
                                return;
                            }
                        }
                    } catch (JSONException e2) {
                        // errorResponse
                        SDKCustomLog.printStackTrace(e2);
                        try {
                            result.put("jobId", "");
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    } finally {
                        // isBound is true only after bindWifiNetwork ran, so failures before
                        // binding do not release a binding held by another caller.
                        if (isBound == true)
                        {
                            // Stop forced binding WiFi connection
                            unbindWifiNetwork("createImgJob");
                        }

                        // The single answer for every outcome, sent after Wi-Fi is released.
                        callbackContext.success(result);
                    }
                }
            });
            return true;
        } else if (action.equals("createImgJobExt1")) {
            // Runs on the WebView thread and contacts no printer: it records the application id,
            // the optional job name and one descriptor per rendering target for executePrintExt2.
            // A missing field throws JSONException out of execute without a response.
            JSONObject result = new JSONObject();
            JSONObject paramJson = new JSONObject(args.getString(0));

            JSONArray jsonArray = paramJson.getJSONArray("printImage");

            // Wi-Fi off is answered with 2004 here, not the 2018 other actions use.
            if (CgapUtil.isWifiStateEnabled(mContext)) {

                mAppId = paramJson.getInt("applicationId");

                if (!paramJson.isNull("jobName")) {
                    mJobName = paramJson.getString("jobName");
                }

                // Descriptors from an earlier call are discarded before the new ones are added.
                mSvgJsonArray = new JSONArray();

                for (int i=0; i < jsonArray.length(); i++) {

                    JSONObject renderingTarget = null;
                    JSONObject temp = new JSONObject();
                    // Each entry gets the id "Print Data" followed by a random UUID, so entries
                    // stay distinct even with identical contents.
                    UUID uuid = UUID.randomUUID();
                    JSONObject paramSvgJson = jsonArray.getJSONObject(i);
                    renderingTarget = paramSvgJson.getJSONObject("renderingTarget");
                    temp.put("id", "Print Data" + uuid.toString());
                    temp.put("original", renderingTarget.getString("contents"));
                    temp.put("paperWidth", renderingTarget.getDouble("width"));
                    temp.put("paperHeight", renderingTarget.getDouble("height"));
                    temp.put("scaleType", renderingTarget.getInt("scaleType"));
                    temp.put("rotateType", renderingTarget.getInt("rotateType"));
                    temp.put("marginTop", renderingTarget.getDouble("marginTop"));
                    temp.put("marginLeft", renderingTarget.getDouble("marginLeft"));
                    temp.put("marginBottom", renderingTarget.getDouble("marginBottom"));
                    temp.put("marginRight", renderingTarget.getDouble("marginRight"));
                    temp.put("type", paramSvgJson.getString("imageType"));

                    mSvgJsonArray.put(temp);
                }

                // No job exists yet, so jobId is sent empty.
                result.put("jobId", "");
                result.put("result", "true");
                callbackContext.success(result);
                return true;
            } else {
                result.put("result", "false");
                // errorResponse
                result.put("jobId", "");
                result.put("code", "2004");
                result.put("message", "Communication error");

                callbackContext.success(result);
                return true;
            }
        } else if (action.equals("createDocJob")) {
            // Document counterpart of createImgJob on a pool thread, answered once from finally;
            // it reads the document settings and also stores the application id in mAppId.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONObject result = new JSONObject();
                    JSONObject paramJson = null;

                    // set once the Wi-Fi binding is made, so that it is released at the end
                    boolean isBound = false;
                    try {
                        paramJson = new JSONObject(args.getString(0));
                        /**
                         * params:{"printerId":String,"printImage":String,"applicationId":int}
                         */
                        String printerId = paramJson.getString("printerId");
                        String filePath = paramJson.getString("printImage");
                        result.put("result", "false");
                        File printFile = new File(filePath);
                        if (!printFile.exists() || !printFile.isFile()) {
                            result.put("jobId", "");
                            // errorResponse
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                            return;
                        } else {
                            filePath = "file://" + filePath;
                        }
                        PrintJobFactory factory = new PrintJobFactory(mContext);
                        PrintFile file = new PrintFile(Uri.parse(filePath));
                        mFiles.clear();
                        mFiles.add(file);
                        IjPrinter printer = getPrinter(printerId);
                        if (printer == null) {
                            result.put("jobId", "");
                            // errorResponse
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                            return;
                        } else {
                            // mAppId is shared with executePrintExt2, so a document job also sets
                            // the id a later executePrintExt2 passes on.
                            mAppId = paramJson.getInt("applicationId");
                        }

                        if (printer instanceof IjCsPrinter) {
                            IjCsPrinter csPrinter = (IjCsPrinter) printer;
                            CsPrintSettings settings = new CsPrintSettings();

                            // Forced binding WiFi connection
                            bindWifiNetwork("createDocJob");
                            isBound = true;
                            int updateReult = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                            if (updateReult == 0) {
                                // The document settings are copied into a new object, so later
                                // setCurrentDocSettings calls do not change this job.
                                settings.setMedia(csPrinter.getDocPrintSettings().getMedia());
                                settings.setSize(csPrinter.getDocPrintSettings().getSize());
                                settings.setDuplex(csPrinter.getDocPrintSettings().getDuplex());
                                settings.setBorder(csPrinter.getDocPrintSettings().getBorder());
                                settings.setColor(csPrinter.getDocPrintSettings().getColor());
                                settings.setQuality(csPrinter.getDocPrintSettings().getQuality());
                                settings.setInputBin(csPrinter.getDocPrintSettings().getInputBin());
                                settings.setPaperGap(csPrinter.getDocPrintSettings().getPaperGap());
                                settings.setLoadMediaType(csPrinter.getDocPrintSettings().getLoadMediaType());
                                settings.setMultiTrayType(csPrinter.getDocPrintSettings().getMultiTrayType());
                                settings.setMultiTrayPos(csPrinter.getDocPrintSettings().getMultiTrayPos());
                                settings.setCopies(csPrinter.getDocPrintSettings().getCopies());
                                settings.setImagecorrection(csPrinter.getDocPrintSettings().getImagecorrection());
                                settings.setSharpness(csPrinter.getDocPrintSettings().getSharpness());
                                settings.setPrintscaling(csPrinter.getDocPrintSettings().getPrintscaling());
                                settings.setBorderlessextension(csPrinter.getDocPrintSettings().getBorderlessextension());
                                settings.setColorModeIntent(csPrinter.getDocPrintSettings().getPrintColorModeIntent());

                                if (settings.getMedia() == -1 || settings.getSize() == -1 || settings.getDuplex() == -1 || settings.getBorder() == -1 ||
                                        settings.getColor() == -1 || settings.getQuality() == -1 || settings.getInputBin() == -1||
                                        settings.getPaperGap() == -1 || settings.getLoadMediaType() == -1 || settings.getMultiTrayType() == -1 ||
                                        settings.getMultiTrayPos() == -1) {
                                    // errorResponse
                                    result.put("jobId", "");
                                    result.put("code", "2016");
                                    result.put("message", "Create job error");
                                    return;
                                }

                                try {
                                    PrintProperties properties = new PrintProperties(mFiles);
                                    mJob = (CsPrintJob)factory.createPrintJob(csPrinter, settings, properties, mAppId, false, false);
                                    result.put("result", "true");
                                    result.put("jobId", mJob.getJobId());
                                } catch (JSONException e) {
                                    // errorResponse
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        result.put("jobId", "");
                                        result.put("code", "2002");
                                        result.put("message", "Argument error");
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    return;
                                }
                            } else {
                                // errorResponse
                                result.put("jobId", "");
                                result.put("code", "2004");
                                result.put("message", "Communication error");
                                return;
                            }
                        } else {
                            // IjLfPrinter document job: compared with the image job it copies no
                            // print area, roll width or spot color and does not set through mode.
                            IjLfPrinter lfPrinter = (IjLfPrinter) printer;
                            LfPrintSettings settings = new LfPrintSettings();

                            // Forced binding WiFi connection
                            bindWifiNetwork("createDocJob");
                            isBound = true;
                            int updateReult = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                            if (updateReult == 0) {
                                settings.setSize(lfPrinter.getDocPrintSettings().getSize());
                                settings.setBorder(lfPrinter.getDocPrintSettings().getBorder());
                                settings.setColor(lfPrinter.getDocPrintSettings().getColor());
                                settings.setQuality(lfPrinter.getDocPrintSettings().getQuality());
                                settings.setInputBin(lfPrinter.getDocPrintSettings().getInputBin());
                                settings.setPrintPurpose(lfPrinter.getDocPrintSettings().getPrintPurpose());
                                settings.setColorModeIntent(lfPrinter.getDocPrintSettings().getColorModeIntent());
                                settings.setOrient(lfPrinter.getDocPrintSettings().getOrient());
                                settings.setRollFit(lfPrinter.getDocPrintSettings().getRollFit());
                                settings.setPaperSave(lfPrinter.getDocPrintSettings().getpaperSave());
                                settings.setPrefPrintSettingGrayScaleThrough(lfPrinter.getDocPrintSettings().getGrayScaleThroughMode());
                                settings.setImageRotate(lfPrinter.getDocPrintSettings().getImageRotate());
                                settings.setFitPage(lfPrinter.getDocPrintSettings().getFitPage());
                                settings.setResolution(lfPrinter.getDocPrintSettings().getResolution());
                                settings.setCustomSize(lfPrinter.getDocPrintSettings().getCustomWidth(), lfPrinter.getDocPrintSettings().getCustomHeight());
                                if (!paramJson.isNull("jobName")) {
                                    settings.setJobName(paramJson.getString("jobName"));
                                }
                                if (!paramJson.isNull("userName")) {
                                    settings.setUserName(paramJson.getString("userName"));
                                }
                                if (!paramJson.isNull("computerName")) {
                                    settings.setComputerName(paramJson.getString("computerName"));
                                }
                                if (!paramJson.isNull("jkey")) {
                                    settings.setJobKey(paramJson.getString("jkey"));
                                }

                                settings.setCopies(lfPrinter.getDocPrintSettings().getCopies());

                                // The grouped test here covers orientation to custom height only;
                                // spot color is not copied for document jobs.
                                if (settings.getSize() == -1 || settings.getBorder() == -1 ||
                                        settings.getColor() == -1 || settings.getInputBin() == -1 ||
                                        (settings.getOrient() == -1 && settings.getRollFit() == -1 && settings.getImageRotate() == -1 &&
                                                settings.getFitPage() == -1 && settings.getCustomWidth() == -1 &&
                                                settings.getCustomHeight() == -1)) {
                                    result.put("jobId", "");
                                    result.put("code", "2016");
                                    result.put("message", "Create job error");
                                    return;
                                }

                                try {
                                    PrintProperties properties = new PrintProperties(mFiles);
                                    mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, settings, properties, mAppId, false, false);
                                    result.put("result", "true");
                                    result.put("jobId", mLfJob.getJobId());
                                } catch (JSONException e) {
                                    // errorResponse
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        result.put("jobId", "");
                                        result.put("code", "2002");
                                        result.put("message", "Argument error");
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    return;
                                }

                            } else {
                                // errorResponse
                                result.put("jobId", "");
                                result.put("code", "2004");
                                result.put("message", "Communication error");
                                return;
                            }
                        }
                    } catch (JSONException e2) {
                        // errorResponse
                        SDKCustomLog.printStackTrace(e2);
                        try {
                            result.put("jobId", "");
                            result.put("code", "2002");
                            result.put("message", "Argument error");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    } finally {
                        if (isBound == true)
                        {
                            // Stop forced binding WiFi connection
                            unbindWifiNetwork("createDocJob");
                        }

                        callbackContext.success(result);
                    }
                }
            });
            return true;
        } else if (action.equals("destroyJob")) {
            // Only drops the stored reference; nothing is sent to the printer. mJob is checked
            // first, so while mJob is set a jobId that matches only mLfJob gives 2017: with mJob
            // id 5 and mLfJob id 7, jobId 7 fails.
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"jobId":Integer}
                int jobId = paramJson.getInt("jobId");
                if (mJob != null) {
                    if (mJob.getJobId() == jobId) {
                        mJob = null;
                    } else {
                        result.put("result", "false");
                        // errorResponse
                        result.put("code", "2017");
                        result.put("message", "Destroy job error");
                    }
                } else if (mLfJob != null) {
                    if (mLfJob.getJobId() == jobId) {
                        mLfJob = null;
                    } else {
                        result.put("result", "false");
                        // errorResponse
                        result.put("code", "2017");
                        result.put("message", "Destroy job error");
                    }
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2017");
                    result.put("message", "Destroy job error");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("code", "2017");
                result.put("message", "Destroy job error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getCurrentImgSettings")) {
            // Reports the stored image settings, turning the 65535 marker into "". An IjCsPrinter
            // response has no IjLfPrinter-only keys such as rollfit or rotate, and its duplex and
            // spotColor are always "".
            JSONObject result = new JSONObject();
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}

                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {

                    if (printer instanceof IjCsPrinter) {
                        IjCsPrinter csPrinter = (IjCsPrinter)printer;
                        CsPrintSettings printSetting = csPrinter.getImgPrintSettings();

                        result.put("result", "true");
                        result.put("media", printSetting.getMedia());
                        result.put("size", printSetting.getSize());
                        if (printSetting.getBorder() != 65535) {
                            result.put("borderless", printSetting.getBorder());
                        } else {
                            result.put("borderless", "");
                        }
                        result.put("duplex", "");
                        if (printSetting.getColor() != 65535) {
                            result.put("colorMode", printSetting.getColor());
                        } else {
                            result.put("colorMode", "");
                        }

                        if (printSetting.getQuality() != 65535) {
                            result.put("printQuality", printSetting.getQuality());
                        } else {
                            result.put("printQuality", "");
                        }

                        if (printSetting.getInputBin() != 65535) {
                            result.put("inputbinid", printSetting.getInputBin());
                        } else {
                            result.put("inputbinid", "");
                        }

                        if (printSetting.getPaperGap() != 65535) {
                            result.put("papergap", printSetting.getPaperGap());
                        } else {
                            result.put("papergap", "");
                        }

                        if (printSetting.getLoadMediaType() != 65535) {
                            result.put("loadmedia", printSetting.getLoadMediaType());
                        } else {
                            result.put("loadmedia", "");
                        }

                        if (printSetting.getMultiTrayType() != 65535) {
                            result.put("multiTrayType", printSetting.getMultiTrayType());
                        } else {
                            result.put("multiTrayType", "");
                        }

                        if (printSetting.getMultiTrayPos() != 65535) {
                            result.put("multiTrayObjPos", printSetting.getMultiTrayPos());
                        } else {
                            result.put("multiTrayObjPos", "");
                        }

                        result.put("copies", printSetting.getCopies());

                        if (printSetting.getImagecorrection() != 65535) {
                            result.put("imageCorrection", printSetting.getImagecorrection());
                        } else {
                            result.put("imageCorrection", "");
                        }

                        if (printSetting.getSharpness() != 65535) {
                            result.put("sharpness", printSetting.getSharpness());
                        } else {
                            result.put("sharpness", "");
                        }

                        if (printSetting.getPrintscaling() != 65535) {
                            result.put("printScaling", printSetting.getPrintscaling());
                        } else {
                            result.put("printScaling", "");
                        }

                        if (printSetting.getBorderlessextension() != 65535) {
                            result.put("borderlessExtension", printSetting.getBorderlessextension());
                        } else {
                            result.put("borderlessExtension", "");
                        }

                        if (printSetting.getPrintColorModeIntent() != 65535) {
                            result.put("printcolormodeIntent", printSetting.getPrintColorModeIntent());
                        } else {
                            result.put("printcolormodeIntent", "");
                        }

                        result.put("spotColor", "");

                    } else  {
                        // For an IjLfPrinter the IjCsPrinter-only keys are sent as "", spot color
                        // uses 4294967295L as its unset marker, and media comes from getMediaType.
                        IjLfPrinter lfCapPrinter = (IjLfPrinter)printer;
                        LfPrintSettings printSetting = lfCapPrinter.getImgPrintSettings();

                        result.put("result", "true");
                        result.put("media", printSetting.getMediaType());
                        result.put("size", printSetting.getSize());
                        if (printSetting.getBorder() != 65535) {
                            result.put("borderless", printSetting.getBorder());
                        } else {
                            result.put("borderless", "");
                        }
                        result.put("duplex", "");
                        if (printSetting.getColor() != 65535) {
                            result.put("colorMode", printSetting.getColor());
                        } else {
                            result.put("colorMode", "");
                        }
                        if (printSetting.getQuality() != 65535) {
                            result.put("printQuality", printSetting.getQuality());
                        } else {
                            result.put("printQuality", "");
                        }
                        if (printSetting.getInputBin() != 65535) {
                            result.put("inputbinid", printSetting.getInputBin());
                        } else {
                            result.put("inputbinid", "");
                        }
                        if (printSetting.getPaperGap() != 65535) {
                            result.put("papergap", printSetting.getPaperGap());
                        } else {
                            result.put("papergap", "");
                        }
                        if (printSetting.getLoadMediaType() != 65535) {
                            result.put("loadmedia", printSetting.getLoadMediaType());
                        } else {
                            result.put("loadmedia", "");
                        }
                        if (printSetting.getMultiTrayType() != 65535) {
                            result.put("multiTrayType", printSetting.getMultiTrayType());
                        } else {
                            result.put("multiTrayType", "");
                        }
                        if (printSetting.getMultiTrayPos() != 65535) {
                            result.put("multiTrayObjPos", printSetting.getMultiTrayPos());
                        } else {
                            result.put("multiTrayObjPos", "");
                        }
                        if (printSetting.getPrintPurpose() != 65535) {
                            result.put("printPurpose", printSetting.getPrintPurpose());
                        } else {
                            result.put("printPurpose", "");
                        }
                        if (printSetting.getColorModeIntent() != 65535) {
                            result.put("printcolormodeIntent", printSetting.getColorModeIntent());
                        } else {
                            result.put("printcolormodeIntent", "");
                        }
                        if (printSetting.getOrient() != 65535) {
                            result.put("paperOrient", printSetting.getOrient());
                        } else {
                            result.put("paperOrient", "");
                        }
                        if (printSetting.getRollFit() != 65535) {
                            result.put("rollfit", printSetting.getRollFit());
                        } else {
                            result.put("rollfit", "");
                        }
                        if (printSetting.getpaperSave() != 65535) {
                            result.put("paperSave", printSetting.getpaperSave());
                        } else {
                            result.put("paperSave", "");
                        }
                        if (printSetting.getGrayScaleThroughMode() != 65535) {
                            result.put("grayscaleThroughMode", printSetting.getGrayScaleThroughMode());
                        } else {
                            result.put("grayscaleThroughMode", "");
                        }
                        if (printSetting.getImageRotate() != 65535) {
                            result.put("rotate", printSetting.getImageRotate());
                        } else {
                            result.put("rotate", "");
                        }
                        if (printSetting.getFitPage() != 65535) {
                            result.put("fitPage", printSetting.getFitPage());
                        } else {
                            result.put("fitPage", "");
                        }
                        if (printSetting.getResolution() != 65535) {
                            result.put("renderingResolution", printSetting.getResolution());
                        } else {
                            result.put("renderingResolution", "");
                        }
                        if (printSetting.getCustomWidth() != 65535) {
                            result.put("papersizeCustomWidth", printSetting.getCustomWidth());
                        } else {
                            result.put("papersizeCustomWidth", "");
                        }
                        if (printSetting.getCustomHeight() != 65535) {
                            result.put("papersizeCustomHeight", printSetting.getCustomHeight());
                        } else {
                            result.put("papersizeCustomHeight", "");
                        }
                        if (printSetting.getSpotcolorFilter() != 4294967295L) {
                            result.put("spotColor", printSetting.getSpotcolorFilter());
                        } else {
                            result.put("spotColor", "");
                        }

                        result.put("copies", printSetting.getCopies());
                        result.put("imageCorrection", "");
                        result.put("sharpness", "");
                        result.put("printScaling", "");
                        result.put("borderlessExtension", "");
                    }
                } else {
                    // Unknown printer: every key is sent as "" with 2003, giving the same shape as
                    // a success.
                    result.put("result", "false");
                    result.put("media", "");
                    result.put("size", "");
                    result.put("borderless", "");
                    result.put("duplex", "");
                    result.put("colorMode", "");
                    result.put("printQuality", "");
                    result.put("inputbinid", "");
                    result.put("papergap", "");
                    result.put("loadmedia", "");
                    result.put("multiTrayType", "");
                    result.put("multiTrayObjPos", "");
                    result.put("printPurpose", "");
                    result.put("printcolormodeIntent", "");
                    result.put("paperOrient", "");
                    result.put("rollfit", "");
                    result.put("paperSave", "");
                    result.put("grayscaleThroughMode", "");
                    result.put("rotate", "");
                    result.put("fitPage", "");
                    result.put("renderingResolution", "");
                    result.put("papersizeCustomWidth", "");
                    result.put("papersizeCustomHeight", "");
                    result.put("copies", "");
                    result.put("imageCorrection", "");
                    result.put("sharpness", "");
                    result.put("printScaling", "");
                    result.put("borderlessExtension", "");
                    // errorResponse
                    result.put("code", "2003");
                    result.put("message", "Getting values error");
                    result.put("spotColor", "");
                }
            } catch (JSONException e) {
                // A JSON failure is only logged; whatever was put so far is sent, possibly without
                // result.
                SDKCustomLog.printStackTrace(e);
            }
            callbackContext.success(result);
            return true;

        } else if (action.equals("getCurrentDocSettings")) {
            // Document counterpart: borderless is always "", duplex is reported, and no spotColor
            // key is sent for either printer type.
            JSONObject result = new JSONObject();
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":String}

                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {

                    if (printer instanceof IjCsPrinter) {
                        IjCsPrinter csPrinter = (IjCsPrinter)printer;
                        CsPrintSettings printSetting = csPrinter.getDocPrintSettings();

                        result.put("result", "true");
                        result.put("media", printSetting.getMedia());
                        result.put("size", printSetting.getSize());
                        result.put("borderless", "");
                        if (printSetting.getDuplex() != 65535) {
                            result.put("duplex", printSetting.getDuplex());
                        }
                        else {
                            result.put("duplex", "");
                        }

                        if (printSetting.getColor() != 65535) {
                            result.put("colorMode", printSetting.getColor());
                        } else {
                            result.put("colorMode", "");
                        }

                        if (printSetting.getQuality() != 65535) {
                            result.put("printQuality", printSetting.getQuality());
                        } else {
                            result.put("printQuality", "");
                        }

                        if (printSetting.getInputBin() != 65535) {
                            result.put("inputbinid", printSetting.getInputBin());
                        } else {
                            result.put("inputbinid", "");
                        }

                        if (printSetting.getPaperGap() != 65535) {
                            result.put("papergap", printSetting.getPaperGap());
                        } else {
                            result.put("papergap", "");
                        }

                        if (printSetting.getLoadMediaType() != 65535) {
                            result.put("loadmedia", printSetting.getLoadMediaType());
                        } else {
                            result.put("loadmedia", "");
                        }

                        if (printSetting.getMultiTrayType() != 65535) {
                            result.put("multiTrayType", printSetting.getMultiTrayType());
                        } else {
                            result.put("multiTrayType", "");
                        }

                        if (printSetting.getMultiTrayPos() != 65535) {
                            result.put("multiTrayObjPos", printSetting.getMultiTrayPos());
                        } else {
                            result.put("multiTrayObjPos", "");
                        }

                        result.put("copies", printSetting.getCopies());

                        if (printSetting.getImagecorrection() != 65535) {
                            result.put("imageCorrection", printSetting.getImagecorrection());
                        } else {
                            result.put("imageCorrection", "");
                        }

                        if (printSetting.getSharpness() != 65535) {
                            result.put("sharpness", printSetting.getSharpness());
                        } else {
                            result.put("sharpness", "");
                        }

                        if (printSetting.getPrintscaling() != 65535) {
                            result.put("printScaling", printSetting.getPrintscaling());
                        } else {
                            result.put("printScaling", "");
                        }

                        if (printSetting.getBorderlessextension() != 65535) {
                            result.put("borderlessExtension", printSetting.getBorderlessextension());
                        } else {
                            result.put("borderlessExtension", "");
                        }

                        if (printSetting.getPrintColorModeIntent() != 65535) {
                            result.put("printcolormodeIntent", printSetting.getPrintColorModeIntent());
                        } else {
                            result.put("printcolormodeIntent", "");
                        }

                    } else {
                        IjLfPrinter lfCapPrinter = (IjLfPrinter)printer;
                        LfPrintSettings printSetting = lfCapPrinter.getDocPrintSettings();

                        result.put("result", "true");
                        result.put("media", printSetting.getMediaType());
                        result.put("size", printSetting.getSize());
                        result.put("borderless", "");
                        if (printSetting.getDuplex() != 65535) {
                            result.put("duplex", printSetting.getDuplex());
                        }
                        else {
                            result.put("duplex", "");
                        }

                        if (printSetting.getColor() != 65535) {
                            result.put("colorMode", printSetting.getColor());
                        } else {
                            result.put("colorMode", "");
                        }

                        if (printSetting.getQuality() != 65535) {
                            result.put("printQuality", printSetting.getQuality());
                        } else {
                            result.put("printQuality", "");
                        }

                        if (printSetting.getInputBin() != 65535) {
                            result.put("inputbinid", printSetting.getInputBin());
                        } else {
                            result.put("inputbinid", "");
                        }

                        if (printSetting.getPaperGap() != 65535) {
                            result.put("papergap", printSetting.getPaperGap());
                        } else {
                            result.put("papergap", "");
                        }

                        if (printSetting.getLoadMediaType() != 65535) {
                            result.put("loadmedia", printSetting.getLoadMediaType());
                        } else {
                            result.put("loadmedia", "");
                        }

                        if (printSetting.getMultiTrayType() != 65535) {
                            result.put("multiTrayType", printSetting.getMultiTrayType());
                        } else {
                            result.put("multiTrayType", "");
                        }

                        if (printSetting.getMultiTrayPos() != 65535) {
                            result.put("multiTrayObjPos", printSetting.getMultiTrayPos());
                        } else {
                            result.put("multiTrayObjPos", "");
                        }

                        if (printSetting.getPrintPurpose() != 65535) {
                            result.put("printPurpose", printSetting.getPrintPurpose());
                        } else {
                            result.put("printPurpose", "");
                        }

                        if (printSetting.getColorModeIntent() != 65535) {
                            result.put("printcolormodeIntent", printSetting.getColorModeIntent());
                        } else {
                            result.put("printcolormodeIntent", "");
                        }

                        if (printSetting.getOrient() != 65535) {
                            result.put("paperOrient", printSetting.getOrient());
                        } else {
                            result.put("paperOrient", "");
                        }

                        if (printSetting.getRollFit() != 65535) {
                            result.put("rollfit", printSetting.getRollFit());
                        } else {
                            result.put("rollfit", "");
                        }

                        if (printSetting.getpaperSave() != 65535) {
                            result.put("paperSave", printSetting.getpaperSave());
                        } else {
                            result.put("paperSave", "");
                        }

                        if (printSetting.getGrayScaleThroughMode() != 65535) {
                            result.put("grayscaleThroughMode", printSetting.getGrayScaleThroughMode());
                        } else {
                            result.put("grayscaleThroughMode", "");
                        }

                        if (printSetting.getImageRotate() != 65535) {
                            result.put("rotate", printSetting.getImageRotate());
                        } else {
                            result.put("rotate", "");
                        }

                        if (printSetting.getFitPage() != 65535) {
                            result.put("fitPage", printSetting.getFitPage());
                        } else {
                            result.put("fitPage", "");
                        }

                        if (printSetting.getResolution() != 65535) {
                            result.put("renderingResolution", printSetting.getResolution());
                        } else {
                            result.put("renderingResolution", "");
                        }

                        if (printSetting.getCustomWidth() != 65535) {
                            result.put("papersizeCustomWidth", printSetting.getCustomWidth());
                        } else {
                            result.put("papersizeCustomWidth", "");
                        }

                        if (printSetting.getCustomHeight() != 65535) {
                            result.put("papersizeCustomHeight", printSetting.getCustomHeight());
                        } else {
                            result.put("papersizeCustomHeight", "");
                        }

                        result.put("copies", printSetting.getCopies());

                        result.put("imageCorrection", "");
                        result.put("sharpness", "");
                        result.put("printScaling", "");
                        result.put("borderlessExtension", "");
                    }
                } else {
                    result.put("result", "false");
                    result.put("media", "");
                    result.put("size", "");
                    result.put("borderless", "");
                    result.put("duplex", "");
                    result.put("colorMode", "");
                    result.put("printQuality", "");
                    result.put("inputbinid", "");
                    result.put("papergap", "");
                    result.put("loadmedia", "");
                    result.put("multiTrayType", "");
                    result.put("multiTrayObjPos", "");
                    result.put("printPurpose", "");
                    result.put("printcolormodeIntent", "");
                    result.put("paperOrient", "");
                    result.put("rollfit", "");
                    result.put("paperSave", "");
                    result.put("grayscaleThroughMode", "");
                    result.put("rotate", "");
                    result.put("fitPage", "");
                    result.put("renderingResolution", "");
                    result.put("papersizeCustomWidth", "");
                    result.put("papersizeCustomHeight", "");
                    result.put("copies", "");
                    result.put("imageCorrection", "");
                    result.put("sharpness", "");
                    result.put("printScaling", "");
                    result.put("borderlessExtension", "");
                    // errorResponse
                    result.put("code", "2003");
                    result.put("message", "Getting values error");
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getConflictList")) {
            // Always answers success with no conflict data.
            JSONObject result = new JSONObject();
            result.put("result", "true");

            callbackContext.success(result);
            return true;
        } else if (action.equals("addPrinter")) {
            // Runs on a pool thread: applies the printer's default device settings, saves it
            // through PrinterManager and makes it the current printer id. The network types
            // captured by the last discovery bind are returned, then reset after the response.
            cordova.getThreadPool().execute(new Runnable() {
                public void run()
                {
                    JSONObject result = new JSONObject();
                    try {
                        // result starts as "false"; a JSON failure is logged and this bare failure
                        // is sent without code.
                        result.put("result", "false");
                        JSONObject paramJson = new JSONObject(args.getString(0));
                        // params:{"printerId":string}
                        String printerId = paramJson.getString("printerId");

                        IjPrinter printer = getPrinter(printerId);
                        if (printer != null) {
                            mPrinterId = printerId;
                            PrinterManager pm = new PrinterManager(mContext);
                            if (printer instanceof IjCsPrinter) {

                                IjCsPrinter csPrinter = (IjCsPrinter) printer;

                                csPrinter.applyDefaultDeviceSettings();

                                pm.savePrinter(csPrinter);
                            } else {
                                IjLfPrinter lfPrinter = (IjLfPrinter) printer;

                                // プリンタのデフォルト登録情報設定反映
                                lfPrinter.applyDefaultDeviceSettings();

                                pm.savePrinter(lfPrinter);
                            }

                            result.put("activeNetworkType", mActiveNetworkType);
                            result.put("defaultNetworkType", mDefaultNetworkType);
                            result.put("result", "true");
                        } else {
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2014");
                            result.put("message", "Add printer error");
                        }
                    } catch (JSONException e) {
                        SDKCustomLog.printStackTrace(e);
                    }

                    callbackContext.success(result);
                    // Reset after answering so the captured values are reported once per
                    // discovery; the next addPrinter sees 65535 for both.
                    mActiveNetworkType = SETTING_NOT_SUPPORT;
                    mDefaultNetworkType = SETTING_NOT_SUPPORT;
                }
            });
            return true;
        } else if (action.equals("removePrinter")) {
            // Deletes the printer from persistent storage and from printerList, so later lookups
            // of this id return null. An unknown id gives 2015, a bad argument 2002.
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                // params:{"printerId":string}
                String printerId = paramJson.getString("printerId");
                IjPrinter printer = getPrinter(printerId);
                if (printer != null) {
                    PrinterManager pm = new PrinterManager(mContext);
                    pm.deletePrinter(printer);
                    printerList.remove(printer);

                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2015");
                    result.put("message", "Remove printer error");
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code", "2002");
                result.put("message", "Argument error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getRegisteredPrinterList")) {
            // Rebuilds printerList from the saved printers, so printers found by discovery but
            // never added are unknown to getPrinter afterwards.
            printerList.clear();
            JSONArray printers = new JSONArray();
            JSONObject result = new JSONObject();
            try {
                PrinterManager pm = new PrinterManager(mContext);
                List<Printer> printerTypeList = pm.getAllPrinters();

                result.put("result", "true");
                for (Printer printer : printerTypeList) {
                    printerList.add((IjPrinter)printer);
                    JSONObject entry = new JSONObject();
                    String printerIdString = ((IjPrinter) printer).getDeviceHash();
                    // A saved printer without a device hash aborts the listing: printers is
                    // emptied and 2003 returned, while the printers already added to printerList
                    // stay there.
                    if(printerIdString != null) {
                        entry.put("printerId", printerIdString);
                        entry.put("printerModelName", printer.getModelName());

                        printers.put(entry);
                    } else {
                        result.put("result", "false");
                        // errorResponse
                        result.put("code", "2003");
                        result.put("message", "Getting values error");
                        printers = new JSONArray();
                        break;
                    }
                }
                result.put("printers", printers);
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("printers", "");
                result.put("code", "2003");
                result.put("message", "Getting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("setDefaultPrinter")) {
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));

                String printerId = paramJson.getString("printerId");
                boolean isExistPrinter = false;

                IjPrinter foundPrinter = getPrinter(printerId);

                if (foundPrinter != null) {
                    // mPrinterId changes as soon as the id is found in printerList, even if the
                    // printer is not saved and 2006 follows.
                    mPrinterId = printerId;
                    PrinterManager pm = new PrinterManager(mContext);
                    // The printer is selected only if it is also among the saved printers, matched
                    // by device id.
                    for (Printer printer : pm.getAllPrinters()) {
                        if (((IjPrinter) printer).getDeviceId().equals(foundPrinter.getDeviceId())) {
                            pm.setSelectedPrinter(foundPrinter);
                            isExistPrinter = true;
                            break;
                        }
                    }
                }

                if (isExistPrinter == false) {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2006");
                    result.put("message", "Setting values error");
                }
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("code", "2002");
                result.put("message", "Argument error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getDefaultPrinter")) {
            // Reads the selected printer from PrinterManager, not from printerList; with none
            // selected both fields are "" and result is still "true".
            JSONObject result = new JSONObject();
            result.put("result", "true");

            PrinterManager pm = new PrinterManager(mContext);
            IjPrinter selectedPrinter = (IjPrinter)pm.getSelectedPrinter();

            if(selectedPrinter != null) {
                result.put("printerId", selectedPrinter.getDeviceHash());
                result.put("printerModelName", selectedPrinter.getModelName());
            } else {
                result.put("printerId", "");
                result.put("printerModelName", "");
            }

            callbackContext.success(result);
            return true;
        } else if (action.equals("getRegisteredPrinterNumber")) {
            // Counts saved printers through PrinterManager, independent of printerList.
            JSONObject result = new JSONObject();
            PrinterManager pm = new PrinterManager(mContext);

            try {
                int numAllPrinters = pm.getNumAllPrinters();
                result.put("result", "true");
                result.put("number", numAllPrinters);
            } catch (JSONException e) {
                // errorResponse
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                result.put("number", "");
                result.put("code", "2003");
                result.put("message", "Getting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getCapability")) {
            // Arguments are parsed on the WebView thread, so a JSONException here leaves execute
            // without a response. A known printer is handled on a pool thread; an unknown one gets
            // an all-empty response with 2003.
            JSONObject paramJson = new JSONObject(args.getString(0));
            String printerId = paramJson.getString("printerId");
            IjPrinter requestedPrinter = getPrinter(printerId);

            if (requestedPrinter != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        JSONObject result = new JSONObject();

                        // mCapResult is reset so no earlier call's value carries over; Wi-Fi stays
                        // bound until just before the response.
                        mCapResult = 0;
                        // Forced binding WiFi connection
                        bindWifiNetwork("getCapability");
                        try {
                            // fetchAndApply replaces the printer in printerList with a typed
                            // object and returns it, or null; a non-null result also makes this
                            // printer current for printing.
                            IjPrinter capPrinter = fetchAndApply(requestedPrinter);
                            if (capPrinter != null) {
                                mPrinterId = printerId;

                                if (capPrinter instanceof IjCsPrinter) {

                                    IjCsPrinter capCsPrinter = (IjCsPrinter) capPrinter;

                                    // These calls' return values are discarded; the lists used for
                                    // the response are read again after fetchCapabilities.
                                    capCsPrinter.getAvailablePrintSettings(1);
                                    capCsPrinter.getAvailablePrintSettings(0);
                                    capCsPrinter.getAvailablePrintSettings(4);
                                    capCsPrinter.getAvailablePrintSettings(2);
                                    capCsPrinter.getAvailablePrintSettings(3);
                                    capCsPrinter.getAvailablePrintSettings(5);
                                    capCsPrinter.getAvailablePrintSettings(6);
                                    capCsPrinter.getAvailablePrintSettings(7);
                                    capCsPrinter.getAvailablePrintSettings(8);
                                    capCsPrinter.getAvailablePrintSettings(15);

                                    // Every list key is first set to "" so error paths keep the
                                    // same response shape.
                                    result.put("sizeList", "");
                                    result.put("mediaList", "");
                                    result.put("colorModeList", "");
                                    result.put("duplexList", "");
                                    result.put("borderlessList", "");
                                    result.put("printQualityList", "");
                                    result.put("inputbinidList", "");
                                    result.put("papergapList", "");
                                    result.put("loadmediaList", "");
                                    result.put("multiTrayTypeList", "");
                                    result.put("multiTrayObjPosList", "");
                                    result.put("printPurposeList", "");
                                    result.put("printcolormodeIntentList", "");
                                    result.put("paperOrientList", "");
                                    result.put("rollfitList", "");
                                    result.put("paperSaveList", "");
                                    result.put("grayscaleThroughModeList", "");
                                    result.put("rotateList", "");
                                    result.put("fitPageList", "");
                                    result.put("renderingResolutionList", "");
                                    result.put("papersizeCustomWidthList", "");
                                    result.put("papersizeCustomHeightList", "");
                                    result.put("imageCorrectionList", "");
                                    result.put("sharpnessList", "");
                                    result.put("printScalingList", "");
                                    result.put("borderlessExtensionList", "");
                                    result.put("marginWideRecommendMediaList", "");
                                    result.put("spotColorList", "");

                                    // Second capability fetch, on the typed object. A
                                    // communication error while Wi-Fi is off is answered here with
                                    // 2004 and mCapResult becomes -10, so no branch below
                                    // overwrites it; with Wi-Fi on the same error reaches the last
                                    // branch and is also 2004.
                                    mCapResult = capCsPrinter.fetchCapabilities();
                                    if ((mCapResult == CLSS_ERROR_SOCKET_OPEN) || (mCapResult == CLSS_ERROR_OTHER) || (mCapResult == CLSS_ERROR_TIMEOUT)) {
                                        if (CgapUtil.isWifiStateEnabled(mContext) == false) {
                                            result.put("result", "false");
                                            // errorResponse
                                            result.put("code", "2004");
                                            result.put("message", "Communication error");
                                            mCapResult = -10;
                                        }
                                    }

                                    // Settings never filled, with media and size both -1, get the
                                    // printer defaults, so later job creation passes its -1 test.
                                    if (mCapResult == CLSS_OK) {
                                        CsPrintSettings imgPrintSettings = capCsPrinter.getImgPrintSettings();
                                        if(imgPrintSettings.getMedia() == -1 && imgPrintSettings.getSize() == -1) {
                                            capCsPrinter.applyDefaultImgPrintSettings();
                                        }
                                        CsPrintSettings docPrintSettings = capCsPrinter.getDocPrintSettings();
                                        if(docPrintSettings.getMedia() == -1 && docPrintSettings.getSize() == -1) {
                                            capCsPrinter.applyDefaultDocPrintSettings();
                                        }

                                        // Setting indexes as the variables name them: 1 size, 0
                                        // media, 4 color, 2 duplex, 3 border, 5 quality, 6 input
                                        // bin, 7 paper gap, 8 load media, 15 color mode intent,
                                        // and 29 to 32 image correction, sharpness, scaling and
                                        // borderless extension.
                                        List<Integer> size_list = capCsPrinter.getAvailablePrintSettings(1);
                                        List<Integer> media_list = capCsPrinter.getAvailablePrintSettings(0);
                                        List<Integer> color_list = capCsPrinter.getAvailablePrintSettings(4);
                                        List<Integer> duplex_list = capCsPrinter.getAvailablePrintSettings(2);
                                        List<Integer> border_list = capCsPrinter.getAvailablePrintSettings(3);
                                        List<Integer> quality_list = capCsPrinter.getAvailablePrintSettings(5);
                                        List<Integer> multibin_list = capCsPrinter.getAvailablePrintSettings(6);
                                        List<Integer> papergap_list = capCsPrinter.getAvailablePrintSettings(7);
                                        List<Integer> loadmedia_list = capCsPrinter.getAvailablePrintSettings(8);
                                        List<Integer> colorModeIntent_list = capCsPrinter.getAvailablePrintSettings(15);
                                        List<Integer> imageCorrection_list = capCsPrinter.getAvailablePrintSettings(29);
                                        List<Integer> sharpness_list = capCsPrinter.getAvailablePrintSettings(30);
                                        List<Integer> printScaling_list = capCsPrinter.getAvailablePrintSettings(31);
                                        List<Integer> borderlessExtension_list = capCsPrinter.getAvailablePrintSettings(32);
                                        List<Integer> marginWideRecommendPlainList = capCsPrinter.getMarginWideRecommendPapertype();

                                        JSONObject supportInfo = new JSONObject();

                                        result.put("result", "true");

                                        // sizeList and mediaList are written without a null test,
                                        // while their SupportInfo flags still record whether the
                                        // lists were null.
                                        result.put("sizeList", new JSONArray(size_list));
                                        result.put("mediaList", new JSONArray(media_list));
                                        if(media_list != null) {
                                            supportInfo.put("mediaList", "true");
                                        } else {
                                            supportInfo.put("mediaList", "false");
                                        }
                                        if(size_list != null) {
                                            supportInfo.put("sizeList", "true");
                                        } else {
                                            supportInfo.put("sizeList", "false");
                                        }
                                        if(color_list != null) {
                                            result.put("colorModeList", new JSONArray(color_list));
                                            supportInfo.put("colorModeList", "true");
                                        } else {
                                            result.put("colorModeList", "");
                                            supportInfo.put("colorModeList", "false");
                                        }
                                        if(duplex_list != null) {
                                            result.put("duplexList", new JSONArray(duplex_list));
                                            supportInfo.put("duplexList", "true");
                                        } else {
                                            result.put("duplexList", "");
                                            supportInfo.put("duplexList", "false");
                                        }
                                        if(border_list != null) {
                                            result.put("borderlessList", new JSONArray(border_list));
                                            supportInfo.put("borderlessList", "true");
                                        } else {
                                            result.put("borderlessList", "");
                                            supportInfo.put("borderlessList", "false");
                                        }
                                        if(quality_list != null) {
                                            result.put("printQualityList", new JSONArray(quality_list));
                                            supportInfo.put("printQualityList", "true");
                                        } else {
                                            result.put("printQualityList", "");
                                            supportInfo.put("printQualityList", "false");
                                        }
                                        if(multibin_list != null) {
                                            result.put("inputbinidList", new JSONArray(multibin_list));
                                            supportInfo.put("inputbinidList", "true");
                                        } else {
                                            result.put("inputbinidList", "");
                                            supportInfo.put("inputbinidList", "false");
                                        }
                                        if(papergap_list != null) {
                                            result.put("papergapList", new JSONArray(papergap_list));
                                            supportInfo.put("papergapList", "true");
                                        } else {
                                            result.put("papergapList", "");
                                            supportInfo.put("papergapList", "false");
                                        }
                                        if(loadmedia_list != null) {
                                            result.put("loadmediaList", new JSONArray(loadmedia_list));
                                            supportInfo.put("loadmediaList", "true");
                                        } else {
                                            result.put("loadmediaList", "");
                                            supportInfo.put("loadmediaList", "false");
                                        }
                                        {
                                            // Keys an IjCsPrinter never fills: always "" with
                                            // support "false".
                                            result.put("multiTrayTypeList", "");
                                            supportInfo.put("multiTrayTypeList", "false");
                                        }
                                        {
                                            result.put("multiTrayObjPosList", "");
                                            supportInfo.put("multiTrayObjPosList", "false");
                                        }
                                        {
                                            result.put("printPurposeList", "");
                                            supportInfo.put("printPurposeList", "false");
                                        }
                                        if(colorModeIntent_list != null) {
                                            result.put("printcolormodeIntentList", new JSONArray(colorModeIntent_list));
                                            supportInfo.put("printcolormodeIntentList", "true");
                                        } else {
                                            result.put("printcolormodeIntentList", "");
                                            supportInfo.put("printcolormodeIntentList", "false");
                                        }
                                        {
                                            result.put("paperOrientList", "");
                                            supportInfo.put("paperOrientList", "false");
                                        }
                                        {
                                            result.put("rollfitList", "");
                                            supportInfo.put("rollfitList", "false");
                                        }
                                        {
                                            result.put("paperSaveList", "");
                                            supportInfo.put("paperSaveList", "false");
                                        }
                                        {
                                            result.put("grayscaleThroughModeList", "");
                                            supportInfo.put("grayscaleThroughModeList", "false");
                                        }
                                        {
                                            result.put("rotateList", "");
                                            supportInfo.put("rotateList", "false");
                                        }
                                        {
                                            result.put("fitPageList", "");
                                            supportInfo.put("fitPageList", "false");
                                        }
                                        {
                                            result.put("renderingResolutionList", "");
                                            supportInfo.put("renderingResolutionList", "false");
                                        }
                                        {
                                            result.put("papersizeCustomWidthList", "");
                                            supportInfo.put("papersizeCustomWidthList", "false");
                                        }
                                        {
                                            result.put("papersizeCustomHeightList", "");
                                            supportInfo.put("papersizeCustomHeightList", "false");
                                        }
                                        if(imageCorrection_list != null) {
                                            result.put("imageCorrectionList", new JSONArray(imageCorrection_list));
                                            supportInfo.put("imageCorrectionList", "true");
                                        } else {
                                            result.put("imageCorrectionList", "");
                                            supportInfo.put("imageCorrectionList", "false");
                                        }
                                        if(sharpness_list != null) {
                                            result.put("sharpnessList", new JSONArray(sharpness_list));
                                            supportInfo.put("sharpnessList", "true");
                                        } else {
                                            result.put("sharpnessList", "");
                                            supportInfo.put("sharpnessList", "false");
                                        }
                                        if(printScaling_list != null) {
                                            result.put("printScalingList", new JSONArray(printScaling_list));
                                            supportInfo.put("printScalingList", "true");
                                        } else {
                                            result.put("printScalingList", "");
                                            supportInfo.put("printScalingList", "false");
                                        }
                                        if(borderlessExtension_list != null) {
                                            result.put("borderlessExtensionList", new JSONArray(borderlessExtension_list));
                                            supportInfo.put("borderlessExtensionList", "true");
                                        } else {
                                            result.put("borderlessExtensionList", "");
                                            supportInfo.put("borderlessExtensionList", "false");
                                        }
                                        if(marginWideRecommendPlainList != null) {
                                            result.put("marginWideRecommendMediaList", new JSONArray(marginWideRecommendPlainList));
                                            supportInfo.put("marginWideRecommendMediaList", "true");
                                        } else {
                                            result.put("marginWideRecommendMediaList", "");
                                            supportInfo.put("marginWideRecommendMediaList", "false");
                                        }
                                        {
                                            result.put("spotColorList", "");
                                            supportInfo.put("spotColorList", "false");
                                        }
                                        // IjCsPrinter responses carry printableArea, per paper
                                        // size, and not printableArea2.
                                        supportInfo.put("printableArea", "true");
                                        supportInfo.put("printableArea2", "false");

                                        result.put("SupportInfo", supportInfo);

                                        // For each paper size id three entries are built,
                                        // bordered, borderless and duplex, each with width, height
                                        // and margins read at indexes 0 top, 2 bottom, 1 left, 3
                                        // right, giving printableArea {border: {id: ...},
                                        // borderless: {...}, duplex: {...}}.
                                        List<CLSSPaperSizeInfo> PaperSizeInfo = capCsPrinter.getAvailablePrintSizeDetails();
                                        JSONObject printableAreaInfo = new JSONObject();
                                        JSONObject printableAreaInfo1 = new JSONObject();
                                        JSONObject printableAreaInfo2 = new JSONObject();
                                        JSONObject printableAreaInfo3 = new JSONObject();
                                        for(int i=0; i<PaperSizeInfo.size(); i++){
                                            JSONObject dataEntry = new JSONObject();
                                            dataEntry.put("width", PaperSizeInfo.get(i).borderprintWidth);
                                            dataEntry.put("height", PaperSizeInfo.get(i).borderprintLength);
                                            dataEntry.put("marginTop", PaperSizeInfo.get(i).marginBorder[0]);
                                            dataEntry.put("marginBottom", PaperSizeInfo.get(i).marginBorder[2]);
                                            dataEntry.put("marginLeft", PaperSizeInfo.get(i).marginBorder[1]);
                                            dataEntry.put("marginRight", PaperSizeInfo.get(i).marginBorder[3]);
                                            printableAreaInfo1.put(String.valueOf(PaperSizeInfo.get(i).papersizeID), dataEntry);
                                            JSONObject dataEntry2 = new JSONObject();
                                            dataEntry2.put("width", PaperSizeInfo.get(i).borderlessprintWidth);
                                            dataEntry2.put("height", PaperSizeInfo.get(i).borderlessprintLength);
                                            dataEntry2.put("marginTop", PaperSizeInfo.get(i).marginBorderless[0]);
                                            dataEntry2.put("marginBottom", PaperSizeInfo.get(i).marginBorderless[2]);
                                            dataEntry2.put("marginLeft", PaperSizeInfo.get(i).marginBorderless[1]);
                                            dataEntry2.put("marginRight", PaperSizeInfo.get(i).marginBorderless[3]);
                                            printableAreaInfo2.put(String.valueOf(PaperSizeInfo.get(i).papersizeID), dataEntry2);
                                            JSONObject dataEntry3 = new JSONObject();
                                            dataEntry3.put("width", PaperSizeInfo.get(i).duplexprintWidth);
                                            dataEntry3.put("height", PaperSizeInfo.get(i).duplexprintLength);
                                            dataEntry3.put("marginTop", PaperSizeInfo.get(i).marginDuplex[0]);
                                            dataEntry3.put("marginBottom", PaperSizeInfo.get(i).marginDuplex[2]);
                                            dataEntry3.put("marginLeft", PaperSizeInfo.get(i).marginDuplex[1]);
                                            dataEntry3.put("marginRight", PaperSizeInfo.get(i).marginDuplex[3]);
                                            printableAreaInfo3.put(String.valueOf(PaperSizeInfo.get(i).papersizeID), dataEntry3);
                                        }
                                        printableAreaInfo.put("border", printableAreaInfo1);
                                        printableAreaInfo.put("borderless", printableAreaInfo2);
                                        printableAreaInfo.put("duplex", printableAreaInfo3);
                                        result.put("printableArea", printableAreaInfo);
                                    } else if (mCapResult == CLSS_NOT_SUPPORT) {
                                        // errorResponse
                                        result.put("result", "false");
                                        result.put("code", "2019");
                                        result.put("message", "Not support printer error");
                                    } else if ((mCapResult != CLSS_ERROR_SOCKET_OPEN) && (mCapResult != CLSS_ERROR_OTHER) && (mCapResult != CLSS_ERROR_TIMEOUT)) {
                                        // -10 marks the Wi-Fi-off case answered above; any other
                                        // unexpected code becomes result "busy" with 2005, for
                                        // example a return of 5.
                                        if (mCapResult != -10) {
                                            // errorResponse
                                            result.put("result", "busy");
                                            result.put("code", "2005");
                                            result.put("message", "Printer busy error");
                                        }
                                    } else {
                                        // errorResponse
                                        result.put("result", "false");
                                        result.put("code", "2004");
                                        result.put("message", "Communication error");
                                    }

                                    // Language and model name are added whatever the outcome,
                                    // resolving an empty mLang from the system locale once.
                                    if (mLang.isEmpty()) {
                                        mLang = CgapUtil.getSystemLocale();
                                    }
                                    result.put("lang", mLang);
                                    result.put("printerModelName", capCsPrinter.getModelName());
                                } else {
                                    // IjLfPrinter path: same outline with its own setting indexes,
                                    // and printableArea2 built per input bin.
                                    IjLfPrinter capLfPrinter = (IjLfPrinter) capPrinter;

                                    // Scanner type is set to 0 before the availability queries and
                                    // the capability fetch.
                                    capLfPrinter.setScannerType(0);
                                    capLfPrinter.getAvailablePrintSettings(1);
                                    capLfPrinter.getAvailablePrintSettings(0);
                                    capLfPrinter.getAvailablePrintSettings(4);
                                    capLfPrinter.getAvailablePrintSettings(2);
                                    capLfPrinter.getAvailablePrintSettings(3);
                                    capLfPrinter.getAvailablePrintSettings(5);
                                    capLfPrinter.getAvailablePrintSettings(6);
                                    capLfPrinter.getAvailablePrintSettings(7);
                                    capLfPrinter.getAvailablePrintSettings(8);
                                    capLfPrinter.getAvailablePrintSettings(14);
                                    capLfPrinter.getAvailablePrintSettings(15);
                                    capLfPrinter.getAvailablePrintSettings(16);
                                    capLfPrinter.getAvailablePrintSettings(21);
                                    capLfPrinter.getAvailablePrintSettings(22);
                                    capLfPrinter.getAvailablePrintSettings(23);
                                    capLfPrinter.getAvailablePrintSettings(24);
                                    capLfPrinter.getAvailablePrintSettings(25);
                                    capLfPrinter.getAvailablePrintSettings(26);

                                    result.put("sizeList", "");
                                    result.put("mediaList", "");
                                    result.put("colorModeList", "");
                                    result.put("duplexList", "");
                                    result.put("borderlessList", "");
                                    result.put("printQualityList", "");
                                    result.put("inputbinidList", "");
                                    result.put("papergapList", "");
                                    result.put("loadmediaList", "");
                                    result.put("multiTrayTypeList", "");
                                    result.put("multiTrayObjPosList", "");
                                    result.put("printPurposeList", "");
                                    result.put("printcolormodeIntentList", "");
                                    result.put("paperOrientList", "");
                                    result.put("rollfitList", "");
                                    result.put("paperSaveList", "");
                                    result.put("grayscaleThroughModeList", "");
                                    result.put("rotateList", "");
                                    result.put("fitPageList", "");
                                    result.put("renderingResolutionList", "");
                                    result.put("papersizeCustomWidthList", "");
                                    result.put("papersizeCustomHeightList", "");
                                    result.put("papersizeCustomHeightRecommendedList", "");
                                    result.put("imageCorrectionList", "");
                                    result.put("sharpnessList", "");
                                    result.put("printScalingList", "");
                                    result.put("borderlessExtensionList", "");
                                    result.put("marginWideRecommendMediaList", "");
                                    result.put("spotColorList", "");

                                    mCapResult = capLfPrinter.fetchCapabilities();
                                    if ((mCapResult == CLSS_ERROR_SOCKET_OPEN) || (mCapResult == CLSS_ERROR_OTHER) || (mCapResult == CLSS_ERROR_TIMEOUT)) {
                                        if (CgapUtil.isWifiStateEnabled(mContext) == false) {
                                            result.put("result", "false");
                                            // errorResponse
                                            result.put("code", "2004");
                                            result.put("message", "Communication error");
                                            mCapResult = -10;
                                        }
                                    }

                                    if (mCapResult == CLSS_OK) {
                                        // Only size is tested here: settings whose size is -1 get
                                        // the printer defaults.
                                        if (capLfPrinter.getImgPrintSettings().getSize() == -1) {
                                            capLfPrinter.applyDefaultImgPrintSettings();
                                        }
                                        if (capLfPrinter.getDocPrintSettings().getSize() == -1) {
                                            capLfPrinter.applyDefaultDocPrintSettings();
                                        }

                                        // Extra indexes for an IjLfPrinter, as the variables name
                                        // them: 14 print purpose, 16 orientation, 21 roll fit, 22
                                        // paper save, 23 grayscale through mode, 24 rotate, 25 fit
                                        // page, 26 resolution.
                                        List<Integer> size_list = capLfPrinter.getAvailablePrintSettings(1);
                                        List<Integer> media_list = capLfPrinter.getAvailablePrintSettings(0);
                                        List<Integer> color_list = capLfPrinter.getAvailablePrintSettings(4);
                                        List<Integer> duplex_list = capLfPrinter.getAvailablePrintSettings(2);
                                        List<Integer> border_list = capLfPrinter.getAvailablePrintSettings(3);
                                        List<Integer> quality_list = capLfPrinter.getAvailablePrintSettings(5);
                                        List<Integer> multibin_list = capLfPrinter.getAvailablePrintSettings(6);
                                        List<Integer> papergap_list = capLfPrinter.getAvailablePrintSettings(7);
                                        List<Integer> loadmedia_list = capLfPrinter.getAvailablePrintSettings(8);
                                        List<Integer> printPurpose_list = capLfPrinter.getAvailablePrintSettings(14);
                                        List<Integer> colorModeIntent_list = capLfPrinter.getAvailablePrintSettings(15);
                                        List<Integer> paperOrient_list = capLfPrinter.getAvailablePrintSettings(16);
                                        List<Integer> rollfit_list = capLfPrinter.getAvailablePrintSettings(21);
                                        List<Integer> paperSave_list = capLfPrinter.getAvailablePrintSettings(22);
                                        List<Integer> grayscale_list = capLfPrinter.getAvailablePrintSettings(23);
                                        List<Integer> rotate_list = capLfPrinter.getAvailablePrintSettings(24);
                                        List<Integer> fitPage_list = capLfPrinter.getAvailablePrintSettings(25);
                                        List<Integer> resolution_list = capLfPrinter.getAvailablePrintSettings(26);
                                        // The custom width range of bin index 0 only decides
                                        // whether custom sizes are supported; per-bin ranges are
                                        // read in the loop below.
                                        long[] customWidthRange = capLfPrinter.getCapPaperSizeCustomWidth(0);
                                        List<Integer> marginWideRecommendPlainList = capLfPrinter.getMarginWideRecommendPapertype();
                                        List<Long> spotcolorFilterList = capLfPrinter.getAvailableSpotcolorFilterRange();

                                        JSONObject supportInfo = new JSONObject();

                                        result.put("result", "true");

                                        result.put("sizeList", new JSONArray(size_list));
                                        result.put("mediaList", new JSONArray(media_list));
                                        if(media_list != null) {
                                            supportInfo.put("mediaList", "true");
                                        } else {
                                            supportInfo.put("mediaList", "false");
                                        }
                                        if(size_list != null) {
                                            supportInfo.put("sizeList", "true");
                                        } else {
                                            supportInfo.put("sizeList", "false");
                                        }
                                        if(color_list != null) {
                                            result.put("colorModeList", new JSONArray(color_list));
                                            supportInfo.put("colorModeList", "true");
                                        } else {
                                            result.put("colorModeList", "");
                                            supportInfo.put("colorModeList", "false");
                                        }
                                        if(duplex_list != null) {
                                            result.put("duplexList", new JSONArray(duplex_list));
                                            supportInfo.put("duplexList", "true");
                                        } else {
                                            result.put("duplexList", "");
                                            supportInfo.put("duplexList", "false");
                                        }
                                        if(border_list != null) {
                                            result.put("borderlessList", new JSONArray(border_list));
                                            supportInfo.put("borderlessList", "true");
                                        } else {
                                            result.put("borderlessList", "");
                                            supportInfo.put("borderlessList", "false");
                                        }
                                        if(quality_list != null) {
                                            result.put("printQualityList", new JSONArray(quality_list));
                                            supportInfo.put("printQualityList", "true");
                                        } else {
                                            result.put("printQualityList", "");
                                            supportInfo.put("printQualityList", "false");
                                        }
                                        if(multibin_list != null) {
                                            result.put("inputbinidList", new JSONArray(multibin_list));
                                            supportInfo.put("inputbinidList", "true");
                                        } else {
                                            result.put("inputbinidList", "");
                                            supportInfo.put("inputbinidList", "false");
                                        }
                                        if(papergap_list != null) {
                                            result.put("papergapList", new JSONArray(papergap_list));
                                            supportInfo.put("papergapList", "true");
                                        } else {
                                            result.put("papergapList", "");
                                            supportInfo.put("papergapList", "false");
                                        }
                                        if(loadmedia_list != null) {
                                            result.put("loadmediaList", new JSONArray(loadmedia_list));
                                            supportInfo.put("loadmediaList", "true");
                                        } else {
                                            result.put("loadmediaList", "");
                                            supportInfo.put("loadmediaList", "false");
                                        }
                                        {
                                            result.put("multiTrayTypeList", "");
                                            supportInfo.put("multiTrayTypeList", "false");
                                        }
                                        {
                                            result.put("multiTrayObjPosList", "");
                                            supportInfo.put("multiTrayObjPosList", "false");
                                        }
                                        if(printPurpose_list != null) {
                                            result.put("printPurposeList", new JSONArray(printPurpose_list));
                                            supportInfo.put("printPurposeList", "true");
                                        } else {
                                            result.put("printPurposeList", "");
                                            supportInfo.put("printPurposeList", "false");
                                        }
                                        if(colorModeIntent_list != null) {
                                            result.put("printcolormodeIntentList", new JSONArray(colorModeIntent_list));
                                            supportInfo.put("printcolormodeIntentList", "true");
                                        } else {
                                            result.put("printcolormodeIntentList", "");
                                            supportInfo.put("printcolormodeIntentList", "false");
                                        }
                                        if(paperOrient_list != null) {
                                            result.put("paperOrientList", new JSONArray(paperOrient_list));
                                            supportInfo.put("paperOrientList", "true");
                                        } else {
                                            result.put("paperOrientList", "");
                                            supportInfo.put("paperOrientList", "false");
                                        }
                                        if(rollfit_list != null) {
                                            result.put("rollfitList", new JSONArray(rollfit_list));
                                            supportInfo.put("rollfitList", "true");
                                        } else {
                                            result.put("rollfitList", "");
                                            supportInfo.put("rollfitList", "false");
                                        }
                                        if(paperSave_list != null) {
                                            result.put("paperSaveList", new JSONArray(paperSave_list));
                                            supportInfo.put("paperSaveList", "true");
                                        } else {
                                            result.put("paperSaveList", "");
                                            supportInfo.put("paperSaveList", "false");
                                        }
                                        if(grayscale_list != null) {
                                            result.put("grayscaleThroughModeList", new JSONArray(grayscale_list));
                                            supportInfo.put("grayscaleThroughModeList", "true");
                                        } else {
                                            result.put("grayscaleThroughModeList", "");
                                            supportInfo.put("grayscaleThroughModeList", "false");
                                        }
                                        if(rotate_list != null) {
                                            result.put("rotateList", new JSONArray(rotate_list));
                                            supportInfo.put("rotateList", "true");
                                        } else {
                                            result.put("rotateList", "");
                                            supportInfo.put("rotateList", "false");
                                        }
                                        if(fitPage_list != null) {
                                            result.put("fitPageList", new JSONArray(fitPage_list));
                                            supportInfo.put("fitPageList", "true");
                                        } else {
                                            result.put("fitPageList", "");
                                            supportInfo.put("fitPageList", "false");
                                        }
                                        if(resolution_list != null) {
                                            result.put("renderingResolutionList", new JSONArray(resolution_list));
                                            supportInfo.put("renderingResolutionList", "true");
                                        } else {
                                            result.put("renderingResolutionList", "");
                                            supportInfo.put("renderingResolutionList", "false");
                                        }
                                        // When supported, the width and recommended-height lists
                                        // are filled per bin after the loop; otherwise all three
                                        // stay "" with flag "false".
                                        if(customWidthRange != null) {
                                            supportInfo.put("papersizeCustomWidthList", "true");
                                            supportInfo.put("papersizeCustomHeightList", "true");
                                            supportInfo.put("papersizeCustomHeightRecommendedList", "true");
                                        } else {
                                            result.put("papersizeCustomWidthList", "");
                                            supportInfo.put("papersizeCustomWidthList", "false");
                                            result.put("papersizeCustomHeightList", "");
                                            supportInfo.put("papersizeCustomHeightList", "false");
                                            result.put("papersizeCustomHeightRecommendedList", "");
                                            supportInfo.put("papersizeCustomHeightRecommendedList", "false");
                                        }
                                        if(marginWideRecommendPlainList != null) {
                                            result.put("marginWideRecommendMediaList", new JSONArray(marginWideRecommendPlainList));
                                            supportInfo.put("marginWideRecommendMediaList", "true");
                                        } else {
                                            result.put("marginWideRecommendMediaList", "");
                                            supportInfo.put("marginWideRecommendMediaList", "false");
                                        }
                                        if(spotcolorFilterList != null) {
                                            result.put("spotColorList", new JSONArray(spotcolorFilterList));
                                            supportInfo.put("spotColorList", "true");
                                        } else {
                                            result.put("spotColorList", "");
                                            supportInfo.put("spotColorList", "false");
                                        }
                                        {
                                            result.put("imageCorrectionList", "");
                                            supportInfo.put("imageCorrectionList", "false");
                                        }
                                        {
                                            result.put("sharpnessList", "");
                                            supportInfo.put("sharpnessList", "false");
                                        }
                                        {
                                            result.put("printScalingList", "");
                                            supportInfo.put("printScalingList", "false");
                                        }
                                        {
                                            result.put("borderlessExtensionList", "");
                                            supportInfo.put("borderlessExtensionList", "false");
                                        }

                                        // IjLfPrinter responses carry printableArea2 instead of
                                        // printableArea.
                                        supportInfo.put("printableArea", "false");
                                        supportInfo.put("printableArea2", "true");

                                        result.put("SupportInfo", supportInfo);

                                        // These objects are reused for every bin and size; each
                                        // computed area is copied into JSON at once, so reuse does
                                        // not mix entries.
                                        CNLFFixedSizePrintInformation printInfo = new CNLFFixedSizePrintInformation();
                                        CNLFMargin fixSize_border = new CNLFMargin();
                                        CNLFMargin fixSize_borderless = new CNLFMargin();
                                        CNLFPrintareaSize areaSize = new CNLFPrintareaSize();
                                        JSONObject lfSupportPrintableAreaInfo = new JSONObject();
                                        JSONObject customWidthInfoList = new JSONObject();
                                        JSONObject customHeightInfoList = new JSONObject();

                                        // Printable area and margins for each input bin and paper size
                                        for (int loop = 0; loop < multibin_list.size(); loop++) {
                                            // Position loop in multibin_list serves both as the
                                            // capability bin index for margins and ranges and,
                                            // through its value, as the response key. Example:
                                            // bins 39 and 40 give printableArea2 {"39": {border,
                                            // borderless}, "40": {...}}.
                                            JSONObject inputBinBorder = new JSONObject();
                                            JSONObject inputBinBorderless = new JSONObject();

                                            long[] capMargin = capLfPrinter.getCapInputBinMarginBorder(loop);
                                            fixSize_border.set(capMargin[0], capMargin[2], capMargin[3], capMargin[1]);
                                            int[] capMargin2 = capLfPrinter.getCapInputBinMarginBorderless(loop);
                                            fixSize_borderless.set(capMargin2[0], capMargin2[2], capMargin2[3], capMargin2[1]);

                                            // For every size id the pixel area at 600 dpi is
                                            // computed twice, with bordered and with borderless
                                            // margins, and stored under the size id as a string.
                                            for (int index = 0; index < size_list.size(); index++) {
                                                JSONObject printableAreaBorder = new JSONObject();
                                                printInfo.set(size_list.get(index).intValue(), fixSize_border, 600L);
                                                CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInfo, areaSize);
                                                printableAreaBorder.put("height", areaSize.printAreaPixelHeight);
                                                printableAreaBorder.put("width", areaSize.printAreaPixelWidth);
                                                inputBinBorder.put(String.valueOf(size_list.get(index)), printableAreaBorder);

                                                JSONObject printableAreaBorderless = new JSONObject();
                                                printInfo.set(size_list.get(index).intValue(), fixSize_borderless, 600L);
                                                CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInfo, areaSize);
                                                printableAreaBorderless.put("height", areaSize.printAreaPixelHeight);
                                                printableAreaBorderless.put("width", areaSize.printAreaPixelWidth);
                                                inputBinBorderless.put(String.valueOf(size_list.get(index)), printableAreaBorderless);
                                            }

                                            // Margins go into the same objects as the per-size
                                            // areas, so each border or borderless object mixes
                                            // size-id keys with marginTop, marginBottom,
                                            // marginLeft and marginRight.
                                            JSONObject binEntry = new JSONObject();
                                            inputBinBorder.put("marginTop", fixSize_border.topMargin);
                                            inputBinBorder.put("marginBottom", fixSize_border.bottomMargin);
                                            inputBinBorder.put("marginLeft", fixSize_border.leftMargin);
                                            inputBinBorder.put("marginRight", fixSize_border.rightMargin);
                                            inputBinBorderless.put("marginTop", fixSize_borderless.topMargin);
                                            inputBinBorderless.put("marginBottom", fixSize_borderless.bottomMargin);
                                            inputBinBorderless.put("marginLeft", fixSize_borderless.leftMargin);
                                            inputBinBorderless.put("marginRight", fixSize_borderless.rightMargin);
                                            binEntry.put("border", inputBinBorder);
                                            binEntry.put("borderless", inputBinBorderless);
                                            lfSupportPrintableAreaInfo.put(String.valueOf(multibin_list.get(loop)), binEntry);

                                            // Index 0 is the minimum and index 1 the maximum of
                                            // each range.
                                            JSONObject customWidthInfo = new JSONObject();
                                            long customWidth[] = capLfPrinter.getCapPaperSizeCustomWidth(loop);
                                            customWidthInfo.put("min", customWidth[0]);
                                            customWidthInfo.put("max", customWidth[1]);
                                            customWidthInfoList.put(String.valueOf(multibin_list.get(loop)), customWidthInfo);

                                            JSONObject customHeightInfo = new JSONObject();
                                            long customHeight[] = capLfPrinter.getCapPaperSizeCustomHeightRecommented(loop);
                                            customHeightInfo.put("min", customHeight[0]);
                                            customHeightInfo.put("max", customHeight[1]);
                                            customHeightInfoList.put(String.valueOf(multibin_list.get(loop)), customHeightInfo);
                                        }
                                        // printableArea2 and the two per-bin custom range maps
                                        // replace the "" placeholders set earlier.
                                        result.put("printableArea2", lfSupportPrintableAreaInfo);
                                        result.put("papersizeCustomWidthList", customWidthInfoList);
                                        result.put("papersizeCustomHeightRecommendedList", customHeightInfoList);
                                    } else if (mCapResult == CLSS_NOT_SUPPORT) {
                                        // errorResponse
                                        result.put("result", "false");
                                        result.put("code", "2019");
                                        result.put("message", "Not support printer error");
                                    } else if ((mCapResult != CLSS_ERROR_SOCKET_OPEN) && (mCapResult != CLSS_ERROR_OTHER) && (mCapResult != CLSS_ERROR_TIMEOUT)) {
                                        if (mCapResult != -10) {
                                            // errorResponse
                                            result.put("result", "busy");
                                            result.put("code", "2005");
                                            result.put("message", "Printer busy error");
                                        }
                                    } else {
                                        // errorResponse
                                        result.put("result", "false");
                                        result.put("code", "2004");
                                        result.put("message", "Communication error");
                                    }

                                    if (mLang.isEmpty()) {
                                        mLang = CgapUtil.getSystemLocale();
                                    }
                                    result.put("lang", mLang);
                                    result.put("printerModelName", capLfPrinter.getModelName());
                                }
                            } else {
                                // fetchAndApply returned null: a response with every list "" and
                                // 2003 is sent from here.
                                JSONObject errorResult = new JSONObject();
                                errorResult.put("result", "false");
                                errorResult.put("sizeList", "");
                                errorResult.put("mediaList", "");
                                errorResult.put("colorModeList", "");
                                errorResult.put("duplexList", "");
                                errorResult.put("borderlessList", "");
                                errorResult.put("printQualityList", "");
                                errorResult.put("inputbinidList", "");
                                errorResult.put("papergapList", "");
                                errorResult.put("loadmediaList", "");
                                errorResult.put("multiTrayTypeList", "");
                                errorResult.put("multiTrayObjPosList", "");
                                errorResult.put("printPurposeList", "");
                                errorResult.put("printcolormodeIntentList", "");
                                errorResult.put("paperOrientList", "");
                                errorResult.put("rollfitList", "");
                                errorResult.put("paperSaveList", "");
                                errorResult.put("grayscaleThroughModeList", "");
                                errorResult.put("rotateList", "");
                                errorResult.put("fitPageList", "");
                                errorResult.put("renderingResolutionList", "");
                                errorResult.put("papersizeCustomWidthList", "");
                                errorResult.put("papersizeCustomHeightList", "");
                                errorResult.put("imageCorrectionList", "");
                                errorResult.put("sharpnessList", "");
                                errorResult.put("printScalingList", "");
                                errorResult.put("borderlessExtensionList", "");
                                errorResult.put("spotColorList", "");
                                // errorResponse
                                errorResult.put("code", "2003");
                                errorResult.put("message", "Getting values error");
                                callbackContext.success(errorResult);
                            }
                        } catch (JSONException e) {
                            // JSON or CLSS failures are only logged; the partly built result is
                            // still sent below.
                            SDKCustomLog.printStackTrace(e);
                        } catch (CLSS_Exception e) {
                            SDKCustomLog.printStackTrace(e);
                        }

                        // Stop forced binding WiFi connection
                        unbindWifiNetwork("getCapability");

                        // Answered after Wi-Fi is released.
                        callbackContext.success(result);
                    }
                });
            } else {
                // Unknown printer: all-empty lists with 2003, answered on the WebView thread.
                JSONObject result = new JSONObject();
                result.put("result", "false");
                result.put("sizeList", "");
                result.put("mediaList", "");
                result.put("colorModeList", "");
                result.put("duplexList", "");
                result.put("borderlessList", "");
                result.put("printQualityList", "");
                result.put("inputbinidList", "");
                result.put("papergapList", "");
                result.put("loadmediaList", "");
                result.put("multiTrayTypeList", "");
                result.put("multiTrayObjPosList", "");
                result.put("printPurposeList", "");
                result.put("printcolormodeIntentList", "");
                result.put("paperOrientList", "");
                result.put("rollfitList", "");
                result.put("paperSaveList", "");
                result.put("grayscaleThroughModeList", "");
                result.put("rotateList", "");
                result.put("fitPageList", "");
                result.put("renderingResolutionList", "");
                result.put("papersizeCustomWidthList", "");
                result.put("papersizeCustomHeightList", "");
                result.put("imageCorrectionList", "");
                result.put("sharpnessList", "");
                result.put("printScalingList", "");
                result.put("borderlessExtensionList", "");
                result.put("marginWideRecommendMediaList", "");
                result.put("spotColorList", "");
                // errorResponse
                result.put("code", "2003");
                result.put("message", "Getting values error");

                callbackContext.success(result);
            }
            return true;
        } else if (action.equals("getPrinterName")) {
            // printerName is always present, "" when the printer is unknown or the argument is
            // bad.
            JSONObject result = new JSONObject();
            result.put("result", "true");
            try {
                String nickname = "";
                JSONObject paramJson = new JSONObject(args.getString(0));
                String printerId = paramJson.getString("printerId");
                IjPrinter printer = getPrinter(printerId);
                if (printer != null) {
                    nickname = printer.getNickname();
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2003");
                    result.put("message", "Getting values error");
                }
                result.put("printerName", nickname);
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code", "2003");
                result.put("message", "Getting values error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getAvailableSettingsList")) {
            JSONObject paramJson_settings = new JSONObject(args.getString(0));
            String printerId_settings = paramJson_settings.getString("printerId");
            final IjPrinter p = getPrinter(printerId_settings);
            // devType is 0 for an IjCsPrinter and 1 otherwise, matching DEVICE_TYPE_CONSUMER and
            // DEVICE_TYPE_LARGE_FORMAT; it is computed before the null test.
            final int devType = (p instanceof IjCsPrinter) ? 0 : 1; // 0:CS, 1:LF
            if (p != null) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        JSONObject result = new JSONObject();
                        {
                            // Forced binding WiFi connection
                            bindWifiNetwork("getAvailableSettingsList");
                            try {
                                // IvecToJson returns the settings list as JSON text, parsed here
                                // and nested under availableSettingsList; null gives result
                                // "false" with "". Caught exceptions leave the response without
                                // result.
                                String availableSettingsList = IvecToJson.getAvailableSettingsList(p, devType);
                                if (availableSettingsList != null) {
                                    JSONObject availableSettingsListJson = new JSONObject(availableSettingsList);
                                    result.put("result", "true");
                                    result.put("availableSettingsList", availableSettingsListJson);
                                } else {
                                    result.put("result", "false");
                                    result.put("availableSettingsList", "");
                                }
                            } catch (CLSS_Exception e) {
                                SDKCustomLog.printStackTrace(e);
                            } catch (JSONException e) {
                                SDKCustomLog.printStackTrace(e);
                            }

                            // Stop forced binding WiFi connection
                            unbindWifiNetwork("getAvailableSettingsList");
                            callbackContext.success(result);
                        }
                    }
                });
            } else {
                JSONObject result = new JSONObject();
                result.put("result", "false");
                result.put("availableSettingsList", "");
                // errorResponse
                result.put("code", "2002");
                result.put("message", "Argument error");
                callbackContext.success(result);
            }
            return true;
        } else if (action.equals("cleanUpGarbage")) {
            // Always reports success; a malformed argument is only logged and nothing is cleaned.
            // Mode 0 frees IBWrapper memory before the renderer cleanup; other modes run only the
            // renderer cleanup.
            JSONObject result = new JSONObject();
            try {
                JSONObject paramJson = new JSONObject(args.getString(0));
                SDKCustomLog.d(CordovaPrinter.class.getSimpleName(), "cleanUpGarbage(cleanUpMode:" + paramJson.getString("cleanUpMode") + ") called");

                int cleanUpMode = paramJson.getInt("cleanUpMode");
                if (cleanUpMode == 0) {
                    new IBWrapper(cordova.getActivity()).freeIBAllMemory();
                }
                SVGRendererClient.cleanUp(cordova.getActivity(), cleanUpMode);
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }

            result.put("result", "true");
            callbackContext.success(result);
            return true;
        } else if (action.equals("getIpAddress")) {
            // Answered on a pool thread through the stored context: the printer's address is
            // refreshed with the Wi-Fi broadcast address and the refreshed address returned, or ""
            // with 2003.
            mCallbackContext_ip = callbackContext;

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("result", "true");
                        // Forced binding WiFi connection
                        bindWifiNetwork("getIpAddress");
                        try {
                            JSONObject paramJson = new JSONObject(args.getString(0));
                            String printerId = paramJson.getString("printerId");

                            IjPrinter printer = getPrinter(printerId);

                            if (printer != null) {
                                // The printer becomes current even if the refresh then fails.
                                mPrinterId = printerId;
                                int updateReult = printer.updateIpAddress(Util.getWifiBroadcastAddress(mContext));

                                if (updateReult == 0) {
                                    result.put("IpAddress", printer.getIpAddress());

                                } else {
                                    result.put("IpAddress", "");
                                    result.put("result", "false");
                                    // errorResponse
                                    result.put("code", "2003");
                                    result.put("message", "Getting values error");
                                }
                            } else {
                                result.put("IpAddress", "");
                                result.put("result", "false");
                                // errorResponse
                                result.put("code", "2003");
                                result.put("message", "Getting values error");
                            }
                        } catch (JSONException e) {
                            SDKCustomLog.printStackTrace(e);
                            result.put("result", "false");
                            // errorResponse
                            result.put("code", "2003");
                            result.put("message", "Getting values error");
                        }
                        // Stop forced binding WiFi connection
                        unbindWifiNetwork("getIpAddress");

                        mCallbackContext_ip.success(result);

                    } catch (Exception e) {
                        // Any other failure is only printed, and then no response is sent.
                        e.printStackTrace();
                    }
                }
            });

            return true;
        } else if (action.equals("getMacAddress")) {
            // Reads the MAC address the printer object already holds, without network work;
            // MacAddress is always sent, "" on failure.
            JSONObject result = new JSONObject();
            result.put("result", "true");
            String macAddress = "";
            try {

                JSONObject paramJson_macaddress = new JSONObject(args.getString(0));
                String printerId_mac = paramJson_macaddress.getString("printerId");

                IjPrinter printer = getPrinter(printerId_mac);

                if (printer != null) {
                    macAddress = printer.getMacAddress();
                } else {
                    result.put("result", "false");
                    // errorResponse
                    result.put("code", "2003");
                    result.put("message", "Getting values error");
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
                // errorResponse
                result.put("code", "2003");
                result.put("message", "Getting values error");
            }
            result.put("MacAddress", macAddress);
            callbackContext.success(result);
            return true;
        } else if (action.equals("executePrint")) {
            // Stores the context because progress arrives later from print callbacks; every
            // message from here on uses keepCallback so the same JavaScript callback receives all
            // of them.
            mCallbackContext_print = callbackContext;

            // Wi-Fi接続状態をチェックする
            if (CgapUtil.isWifiStateEnabled(mContext)) {

                // Page counter restarts for this run.
                mPrintingPage = 1;

                // No job from createImgJob or createDocJob: answer 2008 with every progress key
                // empty.
                if (mJob == null && mLfJob == null) {
                    JSONObject result = new JSONObject();
                    result.put("result", "false");
                    result.put("jobId", "");
                    result.put("totalPage", "");
                    result.put("printingPage", "");
                    result.put("isFinished", "");
                    result.put("jobStatusId", "");
                    result.put("jobStatus", "");
                    result.put("printerStatusId", "");
                    result.put("printerStatus", "");
                    result.put("supportCode", "");
                    result.put("lang", "");
                    result.put("code", "2008");
                    result.put("message", "Start print error");

                    PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                    r.setKeepCallback(true);
                    mCallbackContext_print.sendPluginResult(r);

                } else {

                    try {
                        JSONObject paramJson_print = new JSONObject(args.getString(0));
                        String funcname = paramJson_print.getString("funcname");
                        // The printer comes from mPrinterId, so addPrinter, setDefaultPrinter,
                        // getCapability or getIpAddress must have named it; its type decides
                        // between mJob and mLfJob.
                        IjPrinter printer = getPrinter(mPrinterId);

                        if (funcname.equals("executePrintExt1")) {
                            // Decrypts each file with an RC4 cipher keyed by the bytes of the
                            // file's password; if the cipher cannot be set up it returns null
                            // instead of a stream.
                            PrintFile.CipherProvider provider = new PrintFile.CipherProvider() {

                                @Override
                                public CipherInputStream getCipherInputStream(InputStream inputStream, PrintFile printFile) {
                                    // 暗号化されたファイルを復号化して返す。
                                    // PrintFileのgetPassword()で複合鍵は取得できる。
                                    CipherInputStream cipherInputStream = null;
                                    Cipher cipher = null;
                                    boolean error = false;
                                    String secretKey = printFile.getPassword();
                                    try {
                                        cipher = Cipher.getInstance("ARC4");
                                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Util.getBytes(secretKey), "RC4"));
                                    } catch (Throwable t) {
                                        error = true;
                                    }
                                    if (!error) {
                                        InputStream bis;
                                        // The source is buffered unless it already is, then
                                        // wrapped so reads return decrypted bytes.
                                        if (inputStream instanceof BufferedInputStream) {
                                            bis = inputStream;
                                        } else {
                                            bis = new BufferedInputStream(inputStream);
                                        }

                                        cipherInputStream = new CipherInputStream(bis, cipher);
                                    }
                                    return cipherInputStream;
                                }
                            };

                            List<PrintFile> printFiles = new ArrayList<PrintFile>();

                            // the decryption key of each file is its file name without the extension
                            if ((printer instanceof IjCsPrinter) == true) {
                                // Example: a URI ending in job_ab12.dat gives the key job_ab12; a
                                // name without a dot makes substring throw
                                // StringIndexOutOfBoundsException, which the JSONException handler
                                // does not catch.
                                for (PrintFile pf : mJob.getPrintFiles()) {
                                    File printFile = new File(pf.getUri().toString());
                                    String name = printFile.getName();
                                    pf.setPassword(name.substring(0, name.lastIndexOf(".")), provider);
                                    printFiles.add(pf);
                                }
                                // The job's file list is replaced by the same files, now carrying
                                // key and provider.
                                mJob.setPrintFiles(printFiles);
                            }
                            else {
                                for (PrintFile pf : mLfJob.getPrintFiles()) {
                                    File printFile = new File(pf.getUri().toString());
                                    String name = printFile.getName();
                                    pf.setPassword(name.substring(0, name.lastIndexOf(".")), provider);
                                    printFiles.add(pf);
                                }
                                mLfJob.setPrintFiles(printFiles);
                            }
                        }

                        int ret = 0;
                        if ((printer instanceof IjCsPrinter) == true) {
                            // Forced binding WiFi connection
                            bindWifiNetwork(funcname);
                            // funcname doubles as the Wi-Fi usage name, so the release in the
                            // callbacks and on start failure uses the same name.
                            ret = mJob.startPrint(new PrintCallback() {
                                // Each printed sheet sends a printing update. The counter rises
                                // only while below copies: with copies 3, successive sheets report
                                // 2, 3, 3.
                                @Override
                                public void onSheetPrinted(final int numOfSheet) {
                                    SDKCustomLog.d(CordovaPrinter.class.getSimpleName(), "onPagePrinted called : " + mPrintingPage);
                                    JSONObject result = new JSONObject();
                                    try {
                                        if (mPrintingPage < mJob.getPrintSettings().getCopies()) {
                                            mPrintingPage++;
                                        }
                                        result.put("result", "true");
                                        result.put("jobId", mJob.getJobId());
                                        result.put("totalPage", mJob.getPrintSettings().getCopies());
                                        result.put("printingPage", mPrintingPage);
                                        result.put("jobStatusId", "2");
                                        result.put("jobStatus", "16_1_printing");
                                        result.put("printerStatus", "");
                                        result.put("isFinished", "false");
                                        result.put("supportCode", "");
                                        if (mLang.isEmpty()) {
                                            mLang = CgapUtil.getSystemLocale();
                                        }
                                        result.put("lang", mLang);

                                        PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                                        r.setKeepCallback(true);
                                        mCallbackContext_print.sendPluginResult(r);
                                    } catch (JSONException e) {
                                        SDKCustomLog.printStackTrace(e);
                                    }
                                }

                                // Maps the job status to a message: 1 idle, 2 printing, 3
                                // finished, 4 canceling, 5 canceled, and 6 or 7 a failure detailed
                                // by getErrorCode. isFinished is "true" for finished, canceled and
                                // error codes 3, 5, 6 and 8.
                                @Override
                                public void onStatusUpdate(final int jobStatus) {
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("result", "true");
                                        result.put("jobId", mJob.getJobId());
                                        result.put("totalPage", mJob.getPrintSettings().getCopies());
                                        result.put("printingPage", mPrintingPage);
                                        result.put("isFinished", "false");
                                        result.put("printerStatusId", "");
                                        result.put("printerStatus", "");
                                        result.put("supportCode", "");

                                        SDKCustomLog.d(CordovaPrinter.class.getSimpleName(), "jobStatus : " + jobStatus);

                                        if (mLang.isEmpty()) {
                                            mLang = CgapUtil.getSystemLocale();
                                        }
                                        result.put("lang", mLang);

                                        switch (jobStatus) {
                                            case 1:
                                                result.put("jobStatusId", "1");
                                                result.put("jobStatus", "3010_26_PrinterStatus_Idle");
                                                break;
                                            case 2:
                                                result.put("jobStatusId", "2");
                                                result.put("jobStatus", "16_1_printing");
                                                break;
                                            case 3:
                                                result.put("jobStatusId", "3");
                                                result.put("jobStatus", "4000_042_job_status_finished");
                                                result.put("isFinished", "true");
                                                break;
                                            case 4:
                                                result.put("jobStatusId", "4");
                                                result.put("jobStatus", "30_1_canceling");
                                                break;
                                            case 5:
                                                result.put("jobStatusId", "5");
                                                result.put("jobStatus", "4000_043_job_status_canceled");
                                                result.put("isFinished", "true");
                                                break;
                                            case 6:
                                            case 7:
                                                // For a failure the printer status id equals the
                                                // error code, and the job's support code is added.
                                                int errorCode = mJob.getErrorCode();
                                                result.put("jobStatusId", "6");
                                                result.put("supportCode", mJob.getSupportCode());
                                                switch (errorCode) {
                                                    case 1:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "1");
                                                        result.put("printerStatus", "17_8_msg_busy");
                                                        break;
                                                    case 2:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "2");
                                                        result.put("printerStatus", "17_1_msg_paper_not_set");
                                                        break;
                                                    case 3:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "3");
                                                        result.put("printerStatus", "17_3_msg_jam");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 4:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "4");
                                                        result.put("printerStatus", "17_2_msg_cover_open");
                                                        break;
                                                    case 5:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "5");
                                                        result.put("printerStatus", "70_15_printersettings_notsupport");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 6:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "6");
                                                        result.put("printerStatus", "17_5_msg_cant_comm_print");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 7:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "7");
                                                        result.put("printerStatus", "17_4_msg_chk_printer");
                                                        break;
                                                    case 8:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "8");
                                                        result.put("printerStatus", "4000_044_printer_status_unknown");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    // An unknown error code or status throws
                                                    // IllegalStateException, caught below; the message
                                                    // is still sent with isFinished "false" and without
                                                    // jobStatus.
                                                    default:
                                                        throw new IllegalStateException("Unknown error");
                                                }
                                                break;
                                            default:
                                                throw new IllegalStateException("Unknown status");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }

                                    // Stop forced binding WiFi connection
                                    try {
                                        // Wi-Fi is released only for a final message, so it stays
                                        // bound through errors reported as not finished.
                                        if (result.getString("isFinished").equals("true")) {
                                            unbindWifiNetwork(funcname);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Even final messages keep the callback, so JavaScript must
                                    // use isFinished to know the run ended.
                                    PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                                    r.setKeepCallback(true);
                                    mCallbackContext_print.sendPluginResult(r);
                                }
                            });

                        } else {
                            // Forced binding WiFi connection
                            bindWifiNetwork(funcname);
                            // Same callbacks for an IjLfPrinter job, reading mLfJob.
                            ret = mLfJob.startPrint(new PrintCallback() {
                                @Override
                                public void onSheetPrinted(final int numOfSheet) {
                                    SDKCustomLog.d(CordovaPrinter.class.getSimpleName(), "onPagePrinted called : " + mPrintingPage);
                                    JSONObject result = new JSONObject();
                                    try {
                                        if (mPrintingPage < mLfJob.getPrintSettings().getCopies()) {
                                            mPrintingPage++;
                                        }
                                        result.put("result", "true");
                                        result.put("jobId", mLfJob.getJobId());
                                        result.put("totalPage", mLfJob.getPrintSettings().getCopies());
                                        result.put("printingPage", mPrintingPage);
                                        result.put("jobStatusId", "2");
                                        result.put("jobStatus", "16_1_printing");
                                        result.put("printerStatus", "");
                                        result.put("isFinished", "false");
                                        result.put("supportCode", "");
                                        if (mLang.isEmpty()) {
                                            mLang = CgapUtil.getSystemLocale();
                                        }
                                        result.put("lang", mLang);

                                        PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                                        r.setKeepCallback(true);
                                        mCallbackContext_print.sendPluginResult(r);
                                    } catch (JSONException e) {
                                        SDKCustomLog.printStackTrace(e);
                                    }
                                }

                                @Override
                                public void onStatusUpdate(final int jobStatus) {
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("result", "true");
                                        result.put("jobId", mLfJob.getJobId());
                                        result.put("totalPage", mLfJob.getPrintSettings().getCopies());
                                        result.put("printingPage", mPrintingPage);
                                        result.put("isFinished", "false");
                                        result.put("printerStatusId", "");
                                        result.put("printerStatus", "");
                                        result.put("supportCode", "");

                                        SDKCustomLog.d(CordovaPrinter.class.getSimpleName(), "jobStatus : " + jobStatus);

                                        if (mLang.isEmpty()) {
                                            mLang = CgapUtil.getSystemLocale();
                                        }
                                        result.put("lang", mLang);

                                        switch (jobStatus) {
                                            case 1:
                                                result.put("jobStatusId", "1");
                                                result.put("jobStatus", "3010_26_PrinterStatus_Idle");
                                                break;
                                            case 2:
                                                result.put("jobStatusId", "2");
                                                result.put("jobStatus", "16_1_printing");
                                                break;
                                            case 3:
                                                result.put("jobStatusId", "3");
                                                result.put("jobStatus", "4000_042_job_status_finished");
                                                result.put("isFinished", "true");
                                                break;
                                            case 4:
                                                result.put("jobStatusId", "4");
                                                result.put("jobStatus", "30_1_canceling");
                                                break;
                                            case 5:
                                                result.put("jobStatusId", "5");
                                                result.put("jobStatus", "4000_043_job_status_canceled");
                                                result.put("isFinished", "true");
                                                break;
                                            case 6:
                                            case 7:
                                                int errorCode = mLfJob.getErrorCode();
                                                result.put("jobStatusId", "6");
                                                result.put("supportCode", mLfJob.getSupportCode());
                                                switch (errorCode) {
                                                    case 1:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "1");
                                                        result.put("printerStatus", "17_8_msg_busy");
                                                        break;
                                                    case 2:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "2");
                                                        result.put("printerStatus", "17_1_msg_paper_not_set");
                                                        break;
                                                    case 3:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "3");
                                                        result.put("printerStatus", "17_3_msg_jam");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 4:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "4");
                                                        result.put("printerStatus", "17_2_msg_cover_open");
                                                        break;
                                                    case 5:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "5");
                                                        result.put("printerStatus", "70_15_printersettings_notsupport");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 6:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "6");
                                                        result.put("printerStatus", "17_5_msg_cant_comm_print");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    case 7:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "7");
                                                        result.put("printerStatus", "17_4_msg_chk_printer");
                                                        break;
                                                    case 8:
                                                        result.put("jobStatus", "17_6_msg_failed_print");
                                                        result.put("printerStatusId", "8");
                                                        result.put("printerStatus", "4000_044_printer_status_unknown");
                                                        result.put("isFinished", "true");
                                                        break;
                                                    default:
                                                        throw new IllegalStateException("Unknown error");
                                                }
                                                break;
                                            default:
                                                throw new IllegalStateException("Unknown status");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }

                                    // Stop forced binding WiFi connection
                                    try {
                                        if (result.getString("isFinished").equals("true")) {
                                            unbindWifiNetwork(funcname);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                                    r.setKeepCallback(true);
                                    mCallbackContext_print.sendPluginResult(r);
                                }
                            });

                        }

                        // startPrint returned nonzero: 2008 with the job id, and the binding taken
                        // above is released.
                        if (ret != 0) {
                            // errorResponse
                            JSONObject result = new JSONObject();
                            result.put("result", "false");
                            result.put("jobId", (printer instanceof IjCsPrinter) ? mJob.getJobId() : mLfJob.getJobId());
                            result.put("totalPage", "");
                            result.put("printingPage", "");
                            result.put("isFinished", "");
                            result.put("printerStatus", "");
                            result.put("supportCode", "");
                            result.put("lang", "");
                            result.put("code", "2008");
                            result.put("message", "Start print error");

                            PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                            r.setKeepCallback(true);
                            // Stop forced binding WiFi connection
                            unbindWifiNetwork(funcname);
                            mCallbackContext_print.sendPluginResult(r);
                        }

                    } catch (JSONException e) {
                        // A missing funcname or bad argument is only printed; the print callback
                        // receives no message.
                        e.printStackTrace();
                    }
                }
            } else {
                // Wi-Fi off: 2018 with every progress key empty, sent without keepCallback.
                JSONObject result = new JSONObject();
                result.put("result", "false");
                result.put("jobId","");
                result.put("totalPage","");
                result.put("printingPage", "");
                result.put("isFinished", "");
                result.put("jobStatusId", "");
                result.put("jobStatus", "");
                result.put("printerStatusId", "");
                result.put("printerStatus", "");
                result.put("supportCode", "");
                result.put("lang", "");
                // errorResponse
                result.put("code", "2018");
                result.put("message", "Unconnected Wi-Fi error");

                callbackContext.success(result);
            }

            return true;
        } else if (action.equals("executePrintExt2")) {
            // Prints the rendering targets recorded by createImgJobExt1 through a new
            // CGAPJobHandler for the current printer; result is prefilled for the two error
            // answers.
            JSONObject result = new JSONObject();
            JSONObject paramJson_print = new JSONObject(args.getString(0));
            result.put("result", "false");
            result.put("jobId","");
            result.put("totalPage","");
            result.put("printingPage", "");
            result.put("isFinished", "");
            result.put("jobStatusId", "");
            result.put("jobStatus", "");
            result.put("printerStatusId", "");
            result.put("printerStatus", "");
            result.put("supportCode", "");
            result.put("lang", "");

            // The printer comes from mPrinterId; without an earlier call naming it, getPrinter
            // returns null.
            IjPrinter printer = getPrinter(mPrinterId);

            // Wi-Fi接続状態をチェックする
            if (CgapUtil.isWifiStateEnabled(mContext)) {
                // Bound before the address refresh; the handler's finishedCallback releases it,
                // and the refresh-failure path releases it directly.
                bindWifiNetwork("executePrintExt2");
                // プリンタの状態をチェックする
                int updateReult = printer.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
                if (updateReult == 0) {
                    // Any earlier handler is dropped; only the newest can be cancelled through
                    // cancelPrintExt2.
                    if (mCgapJobHandler != null) {
                        mCgapJobHandler = null;
                    }
                    if (mLang.isEmpty()) {
                        mLang = CgapUtil.getSystemLocale();
                    }

                    // The handler receives callbackContext, the descriptors, mAppId and the
                    // language, so this branch sends no response of its own on success.
                    mCgapJobHandler = new CGAPJobHandler(mActivity, callbackContext, printer, mSvgJsonArray, mAppId, new CGAPJobHandler.Callback() {
                        @Override
                        public void finishedCallback() {
                            unbindWifiNetwork("executePrintExt2");
                        }
                    }, mLang);

                    // mJobName may still hold a name from an earlier createImgJobExt1.
                    mCgapJobHandler.setJobName(mJobName);
                    mCgapJobHandler.startPrint();
                } else {
                    result.put("code", "2004");
                    result.put("message", "Communication error");

                    // Stop forced binding WiFi connection
                    unbindWifiNetwork("executePrintExt2");

                    callbackContext.success(result);
                }
            } else {
                result.put("code", "2018");
                result.put("message", "Unconnected Wi-Fi error");

                callbackContext.success(result);
            }
            return true;
        } else if (action.equals("cancelPrint")) {
            JSONObject result = new JSONObject();
            result.put("result", "false");
            try {
                JSONObject paramJson_print = new JSONObject(args.getString(0));
                // params:{"jobId":integer}
                int jobId = paramJson_print.getInt("jobId");

                // Which stored job is checked depends on the type of the printer under mPrinterId;
                // a mismatched id or bad argument gives 2009.
                IjPrinter printer = getPrinter(mPrinterId);
                if (printer instanceof IjCsPrinter) {
                    if (mJob.getJobId() == jobId) {
                        mJob.stopPrint();
                        result.put("result", "true");
                    } else {
                        result.put("code", "2009");
                        result.put("message", "Stop print error");
                    }

                } else {
                    if (mLfJob.getJobId() == jobId) {
                        mLfJob.stopPrint();
                        result.put("result", "true");
                    } else {
                        result.put("code", "2009");
                        result.put("message", "Stop print error");
                    }
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                // errorResponse
                result.put("code", "2009");
                result.put("message", "Stop print error");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("cancelPrintExt2")) {
            // Cancels through the newest CGAPJobHandler; with none stored it reports success. A
            // nonzero cancel result gives 2009.
            JSONObject result = new JSONObject();
            result.put("result", "false");
            if (mCgapJobHandler != null) {
                int ret = mCgapJobHandler.cancelPrint();
                if (ret == 0) {
                    result.put("result", "true");
                } else {
                    result.put("code", "2009");
                    result.put("message", "Stop print error");
                }
            } else {
                result.put("result", "true");
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("executePreview")) {
            // Replaces the print callback context and returns an empty previewImage; no preview is
            // rendered.
            mCallbackContext_print = callbackContext;

            JSONObject result = new JSONObject();
            try {
                result.put("result", "true");
                result.put("previewImage", "");
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
            callbackContext.success(result);
            return true;
        } else if (action.equals("getInternalInfo")) {
            JSONObject result = new JSONObject();

            // Forced binding WiFi connection
            bindWifiNetwork("getInternalInfo");

            try {
                JSONObject paramJson = new JSONObject(args.getString(0));

                IjPrinter printer = getPrinter(paramJson.getString("printerId"));
                if (printer != null) {

                    // Builds "A" plus the Android release, then two ids: release 13 gives
                    // "A13,<pdr>,<hri>" for an IjCsPrinter and "A13,0,0" otherwise. An unknown
                    // printer leaves the response empty.
                    String internalInfoString = "A" + Build.VERSION.RELEASE;
                    if (printer instanceof IjCsPrinter) {
                        IjCsPrinter csPrinter = (IjCsPrinter) printer;

                        String pdrid = csPrinter.getPdrID();
                        internalInfoString += "," + pdrid;

                        String hriid = csPrinter.getHriID();
                        internalInfoString += "," + hriid;

                        result.put("result", "true");
                        result.put("internalInfo", internalInfoString);
                    } else {
                        internalInfoString += ",0,0"; // LF printers report 0 for both IDs
                        result.put("result", "true");
                        result.put("internalInfo", internalInfoString);
                    }
                }
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
                result.put("result", "false");
            }

            // Stop forced binding WiFi connection
            unbindWifiNetwork("getInternalInfo");

            callbackContext.success(result);
            return true;
        }

        // Unrecognised action names return true without any callback.
        return true;
    }
    /**
     * Linear search of printerList by device hash; the first match wins, and null means the id was
     * never found or was removed. Every printer lookup in execute and its worker threads goes
     * through here.
     */
    private static IjPrinter getPrinter(String id) {
        for (IjPrinter ijPrinter : printerList) {
            if (ijPrinter.getDeviceHash().equals(id)) {
                return ijPrinter;
            }
        }
        return null;
    }

    /**
     * Starts one discovery round on a pool thread. onSearchComplete either restarts another round
     * after 200 ms or sends the closing message; the discovery binding is released after the
     * closing message, not when a round restarts.
     */
    private void startSearch() {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    SDKCustomLog.d("CordovaPrinter", "start search");

                    // Stop and re-init before each start so a round never runs over the previous
                    // one.
                    mSearch.stop();
                    mSearch.init();

                    mSearch.start(mContext, new SearchPrinter.Callback() {

                        @Override
                        public void onSearchResult(Printer ijPrinter) {

                            SDKCustomLog.d("CordovaPrinter", "onSearchResult");

                            sendSearchResult((IjPrinter) ijPrinter);
                        }

                        @Override
                        public void onSearchComplete(int result) {

                            if (result >= 0) {

                                // A round ended normally. With time left (msec above the elapsed
                                // value) or no limit (0), search restarts while mKeepSearch holds;
                                // msec 5000 with elapsed 3000 restarts, elapsed 6000 goes to the
                                // else branch.
                                if (msec > timer.getElipseTime() || msec == 0) {

                                    if (mKeepSearch) {
                                        Util.sleep(200);
                                        SDKCustomLog.d("CordovaPrinter", "restart search");
                                        startSearch();
                                        return;
                                    } else {
                                        // mKeepSearch was cleared by stopDiscovery: send
                                        // isComplete "true" and keep the callback open.
                                        mSearch.stop();

                                        SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                        JSONObject jsonObj = new JSONObject();

                                        try {
                                            jsonObj.put("printerId","");
                                            jsonObj.put("printerModelName","");
                                            jsonObj.put("isComplete", "true");
                                            jsonObj.put("result", "true");
                                        } catch (JSONException e) {
                                            SDKCustomLog.printStackTrace(e);
                                            try {
                                                jsonObj.put("result", "false");
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                        pluginResult.setKeepCallback(true);
                                        mCallbackContext_discovery.sendPluginResult(pluginResult);
                                    }

                                } else {

                                    // Time used up: the same closing message as after
                                    // stopDiscovery.
                                    mSearch.stop();

                                    SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                    JSONObject jsonObj = new JSONObject();

                                    try {
                                        jsonObj.put("result", "true");
                                        jsonObj.put("printerId","");
                                        jsonObj.put("printerModelName","");
                                        jsonObj.put("isComplete", "true");
                                    } catch (JSONException e) {
                                        SDKCustomLog.printStackTrace(e);
                                        try {
                                            jsonObj.put("result", "false");
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                    pluginResult.setKeepCallback(true);
                                    mCallbackContext_discovery.sendPluginResult(pluginResult);
                                }

                            } else {
                                // A negative result is treated as Wi-Fi lost: search and timer
                                // stop and 2018 is sent with keepCallback false, closing the
                                // discovery callback.
                                mSearch.stop();
                                timer.Stop();

                                SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                JSONObject jsonObj = new JSONObject();

                                try {
                                    jsonObj.put("result", "false");
                                    jsonObj.put("printerId","");
                                    jsonObj.put("printerModelName","");
                                    jsonObj.put("isComplete", "true");
                                    jsonObj.put("code", "2018");
                                    jsonObj.put("message", "Unconnected Wi-Fi error");
                                } catch (JSONException e) {
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        jsonObj.put("result", "false");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                pluginResult.setKeepCallback(false);
                                mCallbackContext_discovery.sendPluginResult(pluginResult);
                            }

                            // Restarted rounds return earlier, so this release runs once per
                            // discovery session.
                            if (mIsStartDiscovery) {
                                mIsStartDiscovery = false;
                                unbindWifiNetwork("startDiscovery");
                            }

                            return;
                        }
                    });

                } catch (RemoteException e2) {
                    SDKCustomLog.printStackTrace(e2);
                    return;
                }
            }
        });
    }

    /**
     * Deduplicates by device hash, so a printer seen in several rounds is reported once; a failure
     * while comparing is logged and counted as no match.
     */
    private void sendSearchResult(IjPrinter ijPrinter) {

        SDKCustomLog.d("CordovaPrinter", "printer : " + ijPrinter.getNickname());

        boolean isAdded = false;

        for ( int i = 0 ; i < printerList.size() ; i++) {
            try {
                if (ijPrinter.getDeviceHash().equals(printerList.get(i).getDeviceHash())) {
                    SDKCustomLog.d("CordovaPrinter", "Already added");
                    isAdded = true;
                    break;
                }
            } catch (Exception e) {
                SDKCustomLog.printStackTrace(e);
            }
        }

        // New printers join printerList, making them usable by getPrinter, and are reported with
        // isComplete "false" on the kept discovery callback.
        if (!isAdded) {
            printerList.add(ijPrinter);

            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("result", "true");
                jsonObj.put("printerId", ijPrinter.getDeviceHash());
                jsonObj.put("printerModelName", ijPrinter.getModelName());
                jsonObj.put("ipAddress", ijPrinter.getIpAddress());
                jsonObj.put("isComplete", "false");
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            pluginResult.setKeepCallback(true);
            mCallbackContext_discovery.sendPluginResult(pluginResult);
        }
    }

    /**
     * Turns a found printer into its typed form: capabilities are fetched into mCapResult,
     * IjPrinterFactory builds a new object, and that object takes the old one's place in
     * printerList. A printer with an address but no status returns null without being contacted.
     */
    private IjPrinter fetchAndApply(IjPrinter ijPrinter) {

        if (ijPrinter.getIpAddress() != null && ijPrinter.getStatus() == null) {
            return null;
        }

        mCapResult = ijPrinter.fetchCapabilities();
        IjPrinter newPrinter = IjPrinterFactory.createIjPrinter(ijPrinter);
        if (newPrinter != null) {
            // Device category 1 is set for an IjCsPrinter and 3 for any other type.
            if (newPrinter instanceof IjCsPrinter) {
                newPrinter.setIjDeviceCategory(1);
            } else {
                newPrinter.setIjDeviceCategory(3);
            }
            // The new object goes to the end, so remove still finds the older entry first;
            // getPrinter with the same hash then finds the new object. A null factory result
            // leaves the old object in the list.
            printerList.add(newPrinter);
            printerList.remove(ijPrinter);
            ijPrinter = newPrinter;
        } else {
            ijPrinter = null;
        }

        return ijPrinter;
    }

    /**
     * Requests the Wi-Fi binding under a usage name; every call should be paired with
     * unbindWifiNetwork using the same name.
     */
    private void bindWifiNetwork(String strUsage) {
        setWifiNetwork(strUsage, true);
    }

    /**
     * Releases the usage; the network is unbound only when no usage remains.
     */
    private void unbindWifiNetwork(String strUsage) {
        setWifiNetwork(strUsage, false);
    }

    /**
     * Reference counting by usage name, synchronized because pool threads and print callbacks call
     * it concurrently. Only the first user while unbound decides whether to bind; later users just
     * join the set.
     */
    private synchronized void setWifiNetwork(final String strUsage, boolean bBindNetwork) {
        if ( bBindNetwork ) {
            mUsageSet.add(strUsage);
            if ( mBindWifiUsage == null ) {
                // Network types are read only when nothing is bound; for the startDiscovery usage
                // they are also kept for addPrinter.
                int nActiveNetwork = CgapUtil.getActiveNetworkType(mContext);
                int nDefaultNetwork = CgapUtil.getDefaultNetworkType(mContext);
                if ( strUsage == "startDiscovery" ) {
                    mActiveNetworkType = nActiveNetwork;
                    mDefaultNetworkType = nDefaultNetwork;
                }
                // Binding happens only for these two combinations of active and default network
                // type codes; otherwise mBindWifiUsage stays null and the release path does
                // nothing.
                if ( (nActiveNetwork == 2 && nDefaultNetwork != 1) ||
                        (nActiveNetwork == 1 && nDefaultNetwork == 2) ) {
                    try {
                        Log.i("CordovaPrinter", "===== bindWifiNetwork(" + strUsage + ") start =====");
                        boolean ret = NetworkConfigurator.bindWifiNetwork(strUsage, mContext);
                        Log.i("CordovaPrinter",
                                "===== bindWifiNetwork(" + strUsage + ") end:" + (ret ? "success" : "error") +
                                        " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recorded even if the bind call failed or threw, so a release is still
                    // attempted later.
                    mBindWifiUsage = strUsage;
                }
            }
        } else {
            // Example: getCapability binds and getIpAddress joins; releasing getCapability keeps
            // the binding for getIpAddress, and releasing getIpAddress unbinds under the name
            // getCapability.
            mUsageSet.remove(strUsage);
            if ( mBindWifiUsage != null && mUsageSet.size() == 0 ) {
                try {
                    Log.i("CordovaPrinter", "===== unbindWifiNetwork(" + strUsage + ") start =====");
                    boolean ret = NetworkConfigurator.unbindWifiNetwork(mBindWifiUsage, mContext);
                    Log.i("CordovaPrinter",
                            "===== unbindWifiNetwork(" + strUsage + ") end:" + (ret ? "success" : "error") +
                                    " =====");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBindWifiUsage = null;
            }
        }
    }

    /**
     * Recreates every saved printer from preferences: each string value in printer_list names a
     * common_printer file, whose stored category selects the factory before load fills the object.
     */
    private void updatePrinterInfo() {
        SharedPreferences sp = mContext.getSharedPreferences("printer_list",Context.MODE_PRIVATE);

        Map<String, ?> keys = sp.getAll();

        ArrayList<String> value_arrlist = new ArrayList<String>();

        for (Object value_obj: keys.values())
        {
            if (value_obj instanceof String) {
                value_arrlist.add((String) value_obj);
            }
        }

        // Values are sorted in reverse string order, so "1", "10" and "2" load as "2", "10", "1".
        Collections.sort(value_arrlist, Collections.reverseOrder());

        for (String value : value_arrlist) {
            SharedPreferences spPrinter = mContext.getSharedPreferences("common_printer" + value,Context.MODE_PRIVATE);
            int ijDeviceCategory = IjPrinter.getIjDeviceCategory(spPrinter);
            Printer ijPrinter = IjPrinterFactory.createIjPrinter(ijDeviceCategory);
            // The loaded objects stay local to this loop; printerList is filled by
            // getRegisteredPrinterList and discovery.
            if (ijPrinter != null) {
                ijPrinter.load(spPrinter);
            } else {
                // A saved category no factory accepts stops the loop with IllegalStateException,
                // which escapes initSDK.
                throw new IllegalStateException("printer cannot be null");
            }
        }
    }
}
