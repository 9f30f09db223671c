/*
 * Models one networked inkjet printer: it stores the printer's identity, capability and
 * configuration XML, addresses and user-flow flags, and persists every field annotated with
 * SaveDevice or SaveFunction through PrinterPreferencesUtil in save(). fetchCapabilities pulls the
 * missing print, device, EIS and configuration XML over a fresh socket per item. The
 * parse*IfNecessary methods turn that XML into CLSS response objects once, and most capability
 * getters read those objects directly, so a parse must succeed before those getters are used.
 * Device ID, device capability XML and product serial number are moved into Base64 CipherHelper
 * output keyed by getDeviceHash. Settings and function lists come from a static FunctionModule
 * that must be installed first, and status and control calls go through PrinterStatusMonitor off
 * the main thread.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import welraria.FunctionItem;
import welraria.Printer;
import welraria.SearchPrinter;
import welraria.SettingItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseEis;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.IpResolver;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CipherHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CipherData;

/**
 * Builds on Printer, which supplies the IP address, MAC address, model name and the base save
 * logic that this class calls or extends.
 */
public class IjPrinter extends Printer {

    /**
     * Shared by every instance and set only through setFunctionModule; getSettings,
     * getSettingClass, getFunctions, getFunctionClass and supports all dereference it, so it has
     * to be installed before any of them runs.
     */
    protected static FunctionModule sFunctionModule;

    /**
     * Preference keys
     */
    private static final String PREF_PRINT_EXECUTED = "print_executed";
    /**
     * getIjDeviceCategory(SharedPreferences) reads PREF_IJ_DEVICE_CATEGORY straight from the
     * preferences, so each key here has to keep matching the name under which the annotated field
     * below was stored; renaming one strands values that are already saved.
     */
    private static final String PREF_IS_SETUP_COMPLETED = "is_setup_completed";
    private static final String PREF_PRINTER_DEVID = "devid";
    /**
     * This pair of keys holds the Base64 ciphertext and the Base64 cipher parameters that
     * encryptDeviceIdIfNeeded produces; decryptDeviceId needs both.
     */
    private static final String PREF_PRINTER_DEVID_ANGO = "uhfsuihgfiuhagiurheguaribiuerhgbiaeuhg";
    private static final String PREF_PRINTER_DEVID_ANGO_KAGI = "uhiduhdfiwehbfibiewbihufiwuhrefuiewhfui";
    private static final String PREF_PRINTER_NICKNAME = "nickname";
    private static final String PREF_PRINTER_CAP_PRINT = "cap_print";
    private static final String PREF_PRINTER_CAP_PRINT_DATA = "cap_print_data";
    private static final String PREF_PRINTER_CAP_PRINT_PARSED = "cap_print_parsed";

    private static final String PREF_PRINTER_CAP_DEVICE = "cap_device";
    /**
     * This pair backs mEncryptedXmlCapDevice and mEncryptedXmlCapDeviceKey, which
     * encryptXmlCapDeviceIfNeeded fills and decryptXmlCapDevice reads.
     */
    private static final String PREF_PRINTER_CAP_DEVICE_ANGO = "ywqyeoincoNibniuhdsuJoiajcoSHN";
    private static final String PREF_PRINTER_CAP_DEVICE_ANGO_KAGI = "oiwjfadnvjndejfiwjbnvjfbnnVIJn";
    private static final String PREF_PRINTER_CAP_DEVICE_PARSED = "cap_device_parsed";
    private static final String PREF_PRINTER_CAP_DEVICE_DATA = "cap_device_data";
    private static final String PREF_PRINTER_CAP_EIS = "cap_eis";
    private static final String PREF_PRINTER_CAP_EIS_PARSED = "cap_eis_parsed";
    private static final String PREF_PRINTER_CAP_EIS_DATA = "cap_eis_data";

    private static final String PREF_PRINTER_CONF_PRINT = "conf_print";
    private static final String PREF_PRINTER_CONF_PRINT_DATA = "conf_print_data";
    private static final String PREF_PRINTER_CONF_PRINT_PARSED = "conf_print_parsed";

    private static final String PREF_PRINTER_CONF_DEVICE = "conf_device";
    private static final String PREF_PRINTER_CONF_DEVICE_DATA = "conf_device_data";
    private static final String PREF_PRINTER_CONF_DEVICE_PARSED = "conf_device_parsed";

    private static final String PREF_PRINTER_STATUS_PRINT = "status_print";
    private static final String PREF_PRINTER_STATUS_DEVICE = "status_device";

    private static final String PREF_BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String PREF_WIRELESS_MAC_ADDRESS = "wireless_mac_address";
    private static final String PREF_WIRELESS_AP_MAC_ADDRESS = "wireless_ap_mac_address";
    private static final String PREF_WFD_MAC_ADDRESS = "wireless_wfd_mac_address";
    private static final String PREF_HAS_NAVIGATED_TO_CANON_ID_REGISTRATION = "has_navigated_to_canon_id_registration";
    private static final String PREF_WIFI_AP_CHANGED_ON_HANDOVER = "wifi_ap_changed_on_handover";
    private static final String PREF_GUIDE_DOWNLOAD_CER_PAGE = "guide_download_certificate_page";
    private static final String PREF_SETTING_SSEREGIST_NAVIGATED = "cloudreg_navigated";
    private static final String PREF_PRINTER_SUBSCRIPTION_STATUS_CHECK_STAGE = "printer_subscription_status_check_stage";
    private static final String PREF_EXTENDED_WARRANTY_STATUS = "extended_warranty_status";

    private static final String PREF_PRODUCT_SERIAL_NUMBER = "product_serial_number";
    /**
     * This pair backs encrypted_product_serialnumber and its parameter field, written by
     * encryptProductSerialnumberIfNeeded.
     */
    private static final String PREF_PRODUCT_SERIAL_NUMBER_ANGO = "uwedgibcBCdosjodhfmkofkpmafj";
    private static final String PREF_PRODUCT_SERIAL_NUMBER_ANGO_KAGI = "ijfojoopkr0t9ir9ugjrgjfregu";
    private static final String PREF_IJ_DEVICE_CATEGORY = "key_device_sub_category";
    private static final String PREF_PROTOCOL_SEARCHING = "protocol_searching";
    private static final String PREF_PROTOCOL_GETTING_STATUS = "protocol_getting_status";
    private static final String PREF_PROTOCOL_PRINTING = "protocol_printing";
    private static final String PREF_PROTOCOL_SCANNING = "protocol_scanning";
    /**
     * Unlike the other preference keys this one is public, so code outside the class can address
     * the stored connection type by the same name.
     */
    public static final String PREF_CONNECTION_TYPE = "connection_type";
    private static final String PREF_PLI_RECORD_TYPE = "pli_record_type";
    private static final String PREF_PLI_QUESTIONNAIRE_TYPE = "pli_questionnaire_type";
    private static final String PREF_PLI_AGREEMENT_TYPE = "pli_agreement_type";
    private static final String PREF_QUESTIONNAIRE_REJECT = "questionnaire_reject";

    private static final String PREF_SETTING_PRINT_FORTMAT = "format";
    private static final String PREF_SETTING_PLI_SUPPORT = "pli_support";
    private static final String PREF_SETTING_PLI = "pli_agreement";
    private static final String PREF_SETTING_BY_APMODE = "setting_by_APmode";
    private static final String PREF_SETTING_WIRED_MAC_ADDRESS = "wired_mac_address";
    private static final String PREF_SETTING_CONNECTED_APPARATUS_NAME = "connected_apparatus_name";
    private static final String PREF_ARS_CONTRACT_STATUS = "ars_contract_status";
    private static final String PREF_INK_SUBSCRIPTION_STATUS = "ink_subscription_status";

    private static final String PREF_INTERFACE_TYPE = "interface_type";
    private static final String PREF_SCAN_SETTINGS = "scan_";
    private static final String PREF_SCANNER_TYPE = "duplex_type";

    /**
     * Initial value of many int fields below until they are set or loaded; for example
     * isHandoverNeededConnectionState treats a connection type still at -1 like a
     * non-infrastructure, non-AP connection.
     */
    public static final int UNDEFINED_VALUE = -1;
    /**
     * Only these two values are accepted by setInterfaceType; updateIpAddress returns -1 for USB
     * without searching.
     */
    public static final int INTERFACE_TYPE_WIFI = 0;
    public static final int INTERFACE_TYPE_USB = 1;
    public static final int IJ_DEVICE_CATEGORY_CS = 1;
    public static final int IJ_DEVICE_CATEGORY_JPEG_DIRECT = 2;
    public static final int IJ_DEVICE_CATEGORY_LF = 3;
    /**
     * Values held in mConnectionType; equals and hashCode single out CONNECTION_TYPE_WFD.
     */
    public static final int CONNECTION_TYPE_INFRA = 0;
    public static final int CONNECTION_TYPE_AP = 1;
    public static final int CONNECTION_TYPE_WFD = 2;

    /**
     * Distinct bits, so both targets can be combined as 3.
     */
    public static final int SAVE_TARGET_DEVICE = 1;
    public static final int SAVE_TARGET_FUNCTION = 1 << 1;

    /**
     * Stage values stored in mPrinterSubscriptionStatusCheckStage, which starts at 0.
     */
    public static final int START_PRINTER_SUBSCRIPTION_ACTIVATE_COMMUNICATION = 0;
    public static final int FINISHED_PRINTER_SUBSCRIPTION_ACTIVATE_COMMUNICATION = 1;
    public static final int FINISHED_PRINTER_SUBSCRIPTION_ACTIVATE_SUCCESS_DIALOG = 2;
    public static final int FINISHED_PRINTER_SUBSCRIPTION_SETUP = 3;


    /**
     * Strategy that supplies settings and functions; every IjPrinter method that delegates to it
     * passes itself as the first argument, so one module serves all printers.
     */
    public interface FunctionModule {
        List<SettingItem> getSettings(IjPrinter printer, Context activity, int settingController);

        List<SettingItem> getSettings(IjPrinter printer, Context activity, int settingController, boolean forTest);

        List<SettingItem> getSettings(IjPrinter printer, Context activity, int settingController, boolean forTest, boolean settingTestOnly);

        Class<?> getSettingClass(IjPrinter printer, int settingFlag);

        List<FunctionItem> getFunctions(IjPrinter printer, Context activity);

        Class<?> getFunctionClass(IjPrinter printer, int functionFlag);

        boolean supports(IjPrinter printer, int flag);
    }


    private static final String RREF_QUESTIONNAIRE_RESULT = "questionnaire_result";
    /**
     * Returned by getCpcVersion when the device capability reports an empty CPC version.
     */
    public static final String CPC_VERSION_NOT_SUPPORT = "0";
    /**
     * Same 0xFFFF start value that mArsContractStatus and mInkSubscriptionStatus use.
     */
    private static final int DEFAULT_EXTENDED_WARRANTY_STATUS = 0xFFFF;

    @SaveDevice(key = PREF_PRINTER_DEVID_ANGO)
    private String mEncryptedDeviceId;
    @SaveDevice(key = PREF_PRINTER_DEVID_ANGO_KAGI)
    private String mEncryptedDeviceIdKey;
    /**
     * The initializer gives -1 while the annotation's defInt is IJ_DEVICE_CATEGORY_CS;
     * updateConfigPrintDevice chooses capability flag 2 only when this equals
     * IJ_DEVICE_CATEGORY_JPEG_DIRECT.
     */
    @SaveDevice(defInt = IJ_DEVICE_CATEGORY_CS, key = PREF_IJ_DEVICE_CATEGORY)
    private int mIjDeviceCategory = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_PRINTER_NICKNAME)
    private String mNickname;
    /**
     * Plaintext device ID, held only until encryptDeviceIdIfNeeded succeeds and sets it to "", so
     * getDeviceId has to go through decryptDeviceId.
     */
    @SaveDevice(key = PREF_PRINTER_DEVID)
    private String mDeviceId;
    /**
     * Each capability or configuration is kept as three fields: raw XML, a parsed flag and the
     * parsed object. Once the flag is true, the matching parse*IfNecessary method does not parse
     * again, so the flag, not the XML, decides when parsing runs.
     */
    @SaveDevice(key = PREF_PRINTER_CAP_PRINT)
    protected String mXmlCapPrint;
    @SaveDevice(key = PREF_PRINTER_CAP_PRINT_PARSED)
    protected boolean mXmlCapPrintParsed;
    @SaveDevice(key = PREF_PRINTER_CAP_PRINT_DATA)
    protected CLSSCapabilityResponsePrint mCapPrint;
    /**
     * Usually "" once encryption has run, with the content held in mEncryptedXmlCapDevice;
     * hasCapability(2) only tests for null, so "" still counts as present.
     */
    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE)
    private String mXmlCapDevice;
    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_PARSED)
    protected boolean mXmlCapDeviceParsed;
    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_DATA)
    protected CLSSCapabilityResponseDevice mCapDevice;
    @SaveDevice(key = PREF_PRINTER_CAP_EIS)
    protected String mXmlCapEis;
    @SaveDevice(key = PREF_PRINTER_CAP_EIS_PARSED)
    protected boolean mXmlCapEisParsed;
    @SaveDevice(key = PREF_PRINTER_CAP_EIS_DATA)
    protected CLSSCapabilityResponseEis mCapEis;
    @SaveDevice(key = PREF_PRINTER_CONF_PRINT)
    protected String mXmlConfPrint;
    @SaveDevice(key = PREF_PRINTER_CONF_PRINT_PARSED)
    protected boolean mXmlConfPrintParsed;
    @SaveDevice(key = PREF_PRINTER_CONF_PRINT_DATA)
    protected CLSSConfigurationResponsePrint mConfPrint;
    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE)
    protected String mXmlConfDevice;
    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE_PARSED)
    protected boolean mXmlConfDeviceParsed;
    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE_DATA)
    protected CLSSConfigurationResponseDevice mConfDevice;
    @SaveDevice(key = PREF_PRINTER_STATUS_PRINT)
    protected String mXmlStatusPrint;
    @SaveDevice(key = PREF_PRINTER_STATUS_DEVICE)
    protected String mXmlStatusDevice;
    /**
     * Filled by setMacAddresses, which stores null instead of an empty string;
     * IpResolver.getTargetMacAddressList reads this printer when isEqualMacAddress matches
     * addresses.
     */
    @SaveDevice(key = PREF_WIRELESS_MAC_ADDRESS)
    protected String mWirelessMacAddress;
    @SaveDevice(key = PREF_WIRELESS_AP_MAC_ADDRESS)
    protected String mWirelessApMacAddress;
    @SaveDevice(key = PREF_BLUETOOTH_ADDRESS)
    protected String mBluetoothAddress;
    @SaveDevice(key = PREF_WFD_MAC_ADDRESS)
    protected String mWfdMacAddress;
    @SaveDevice(key = PREF_SETTING_WIRED_MAC_ADDRESS)
    protected String mWiredMacAddress = null;
    @SaveDevice(key = PREF_SETTING_CONNECTED_APPARATUS_NAME)
    protected String mConnectedApparatusName;
    /**
     * The annotation's default is 0 while the initializer is -1; updateIpAddress uses SNMP search
     * only when mProtocolSearching is 1 and BJNP for any other value, including 0 and -1.
     */
    @SaveDevice(defInt = 0, key = PREF_PROTOCOL_SEARCHING)
    protected int mProtocolSearching = UNDEFINED_VALUE;
    @SaveDevice(defInt = 0, key = PREF_PROTOCOL_GETTING_STATUS)
    protected int mProtocolGettingStatus = UNDEFINED_VALUE;
    @SaveDevice(defInt = 0, key = PREF_PROTOCOL_PRINTING)
    protected int mProtocolPrinting = UNDEFINED_VALUE;
    @SaveDevice(defInt = 0, key = PREF_PROTOCOL_SCANNING)
    protected int mProtocolScanning = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_CONNECTION_TYPE)
    protected int mConnectionType = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_SETTING_PRINT_FORTMAT)
    protected int mPrintFormat = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_SETTING_PLI)
    protected int mPliAgreement = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_SETTING_PLI_SUPPORT)
    protected int mPliSupport = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_SETTING_BY_APMODE)
    protected int mIsSettingByApMode = UNDEFINED_VALUE;
    @SaveDevice(key = PREF_PRINTER_SUBSCRIPTION_STATUS_CHECK_STAGE)
    protected int mPrinterSubscriptionStatusCheckStage = START_PRINTER_SUBSCRIPTION_ACTIVATE_COMMUNICATION;
    @SaveDevice(key = PREF_EXTENDED_WARRANTY_STATUS)
    private int mExtendedWarrantyStatus = DEFAULT_EXTENDED_WARRANTY_STATUS;

    @SaveDevice(key = PREF_SETTING_SSEREGIST_NAVIGATED)
    protected boolean mCloudRegNavigated;
    @SaveDevice(key = PREF_GUIDE_DOWNLOAD_CER_PAGE)
    protected boolean mGuideToDownloadCertificatePage;
    @SaveDevice(key = PREF_HAS_NAVIGATED_TO_CANON_ID_REGISTRATION)
    private boolean mHasNavigatedToCanonIdRegistration;
    @SaveDevice(key = PREF_PRINT_EXECUTED)
    protected boolean mIsPrintExecuted;
    @SaveDevice(key = PREF_QUESTIONNAIRE_REJECT)
    protected boolean mIsQuestionnaireRejected;
    @SaveDevice(key = PREF_IS_SETUP_COMPLETED)
    protected boolean mIsSetUpCompleted;
    @SaveDevice(key = PREF_WIFI_AP_CHANGED_ON_HANDOVER)
    protected boolean mIsWifiApChangedOnHandover;
    @SaveDevice(key = PREF_PLI_AGREEMENT_TYPE)
    private int mPliAgreementType;
    @SaveDevice(key = PREF_PLI_QUESTIONNAIRE_TYPE)
    private int mPliQuestionnaireType;
    @SaveDevice(key = PREF_PLI_RECORD_TYPE)
    private int mPliRecordType;
    @SaveDevice(key = RREF_QUESTIONNAIRE_RESULT)
    protected String mQuestionnaireResult;

    /**
     * Not annotated, so it is not saved; it has to be set through setContext before
     * fetchCapabilities, updateConfigPrintDevice or the status calls, which all pass it on.
     */
    private Context mContext = null;

    /**
     * Guarded by setInterfaceType so only the Wi-Fi or USB value is stored that way; fetchers and
     * the status monitor receive it to choose the transport.
     */
    @SaveDevice(defInt = INTERFACE_TYPE_WIFI, key = PREF_INTERFACE_TYPE)
    protected int mInterfaceType = INTERFACE_TYPE_WIFI;

    @SaveDevice(key = PREF_ARS_CONTRACT_STATUS)
    protected int mArsContractStatus = 0xFFFF;

    @SaveDevice(key = PREF_INK_SUBSCRIPTION_STATUS)
    protected int mInkSubscriptionStatus = 0xFFFF;

    /**
     * Saved under the SaveFunction annotation rather than SaveDevice; the initializer makes it
     * non-null, so the scan getters and setters can delegate without checks.
     */
    @SaveFunction(key = PREF_SCAN_SETTINGS)
    private ScanSettings mScanSettings = new ScanSettings();

    @SaveDevice(key = PREF_SCANNER_TYPE)
    private int mScannerType = UNDEFINED_VALUE;


    /**
     * The null check guarantees that once a module is installed, the delegating methods never see
     * a null module again through this path.
     */
    public static void setFunctionModule(FunctionModule functionModule) {
        if (functionModule == null) {
            throw new IllegalArgumentException("functionModule cannot be null");
        }
        sFunctionModule = functionModule;
    }

    /**
     * Sets the category kept by Printer; mIjDeviceCategory is a separate field that only
     * setIjDeviceCategory or loading changes.
     */
    public IjPrinter() {
        setDeviceCategory(IJ_DEVICE_CATEGORY_CS);
    }


    /**
     * Every FunctionModule-backed method here forwards straight to sFunctionModule, so their
     * results depend entirely on the installed module.
     */
    @Override
    public List<SettingItem> getSettings(Context activity, int settingController) {
        return sFunctionModule.getSettings(this, activity, settingController);
    }

    public List<SettingItem> getSettings(Context activity, int settingController, boolean forTest) {
        return sFunctionModule.getSettings(this, activity, settingController, forTest);
    }

    public List<SettingItem> getSettings(Context activity, int settingController, boolean forTest, boolean settingTestOnly) {
        return sFunctionModule.getSettings(this, activity, settingController, forTest, settingTestOnly);
    }

    @Override
    public Class<?> getSettingClass(int settingFlag) {
        return sFunctionModule.getSettingClass(this, settingFlag);
    }

    @Override
    public Class<?> getFunctionClass(int functionFlag) {
        return sFunctionModule.getFunctionClass(this, functionFlag);
    }

    @Override
    public List<FunctionItem> getFunctions(Context activity) {
        return sFunctionModule.getFunctions(this, activity);
    }

    @Override
    public boolean supports(int flag) {

        return sFunctionModule.supports(this, flag);
    }


    /**
     * True only for PDR IDs "3", "9" or "B"; it inherits getPdrID's need for mCapDevice to be
     * non-null.
     */
    public boolean isLetterModel() {
        String pdrid = getPdrID();
        return pdrid != null && (pdrid.equals("3") || pdrid.equals("9") || pdrid.equals("B"));
    }


    public int getIjDeviceCategory() {
        return mIjDeviceCategory;
    }

    @Override
    public String getNickname() {
        return mNickname;
    }

    /**
     * Encrypting first moves any plaintext still in mDeviceId, for example one loaded from
     * preferences, into the encrypted fields, because decryptDeviceId reads only those; with
     * nothing encrypted it returns "" rather than null.
     */
    public String getDeviceId() {
        encryptDeviceIdIfNeeded();
        return decryptDeviceId();
    }

    public int getProtocolSearching() {
        return mProtocolSearching;
    }

    public int getProtocolGettingStatus() {
        return mProtocolGettingStatus;
    }

    public int getProtocolPrinting() {
        return mProtocolPrinting;
    }

    public int getProtocolScanning() {
        return mProtocolScanning;
    }

    public String getXmlCapPrint() {
        return mXmlCapPrint;
    }

    /**
     * Same encrypt-then-decrypt path as getDeviceId, so the plaintext field is blanked as a side
     * effect and "" comes back when nothing is stored.
     */
    public String getXmlCapDevice() {
        encryptXmlCapDeviceIfNeeded();
        return decryptXmlCapDevice();
    }

    public String getXmlCapEis() {
        return mXmlCapEis;
    }

    public String getXmlConfigPrint() {
        return mXmlConfPrint;
    }

    public String getXmlConfigDevice() {
        return mXmlConfDevice;
    }

    public String getXmlStatusPrint() {
        return mXmlStatusPrint;
    }

    public String getXmlStatusDevice() {
        return mXmlStatusDevice;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    /**
     * Collects papersizeID from each sizeinfo entry of the parsed print capability; for example
     * entries with IDs 1 and 5 give {1, 5}. Returns null both when the capability is not parsed
     * and when it lists no sizes.
     */
    public Integer[] getSupportSizeList() {
        if (mCapPrint == null) {
            return null;
        }
        List<Integer> sizeList = new ArrayList<Integer>();
        for (CLSSPaperSizeInfo sizeInfo : mCapPrint.sizeinfo) {
            sizeList.add(sizeInfo.papersizeID);
        }
        if (sizeList.size() == 0) {
            return null;
        }
        return sizeList.toArray(new Integer[sizeList.size()]);
    }

    protected CLSSCapabilityResponsePrint getCapPrint() {
        return mCapPrint;
    }

    protected CLSSConfigurationResponsePrint getConfPrint() {
        return mConfPrint;
    }

    protected CLSSCapabilityResponseDevice getCapDevice() {
        return mCapDevice;
    }

    protected CLSSConfigurationResponseDevice getConfDevice() {
        return mConfDevice;
    }


    public void setIjDeviceCategory(int category) {
        mIjDeviceCategory = category;
    }

    @Override
    public void setNickname(String nickname) {
        mNickname = nickname;
    }


    public void setProtocolSearching(int protocol) {
        mProtocolSearching = protocol;
    }

    public void setProtocolGettingStatus(int protocol) {
        mProtocolGettingStatus = protocol;
    }

    public void setProtocolPrinting(int protocol) {
        mProtocolPrinting = protocol;
    }

    public void setProtocolScanning(int protocol) {
        mProtocolScanning = protocol;
    }

    /**
     * Encrypts right away; if CipherHelper throws, only the error is logged and the plaintext
     * stays in mDeviceId until a later call encrypts it.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        encryptDeviceIdIfNeeded();
    }

    public void setXmlCapPrint(String xmlCapPrint) {
        mXmlCapPrint = xmlCapPrint;
    }

    public void setXmlConfPrint(String xmlConfPrint) {
        mXmlConfPrint = xmlConfPrint;
    }

    /**
     * Like setDeviceId, the value is encrypted at once and the plaintext field becomes "" on
     * success.
     */
    public void setXmlCapDevice(String xmlCapDevice) {
        mXmlCapDevice = xmlCapDevice;
        encryptXmlCapDeviceIfNeeded();
    }

    public void setXmlConfDevice(String xmlConfDevice) {
        mXmlConfDevice = xmlConfDevice;
    }

    public void setXmlStatusPrint(String xmlStatusPrint) {
        mXmlStatusPrint = xmlStatusPrint;
    }

    public void setXmlStatusDevice(String xmlStatusDevice) {
        mXmlStatusDevice = xmlStatusDevice;
    }

    public void setConnectionType(int connectionType) {
        mConnectionType = connectionType;
    }

    @Deprecated
    public int getPliAgreement() {
        return mPliAgreement;
    }

    public void setPliAgreement(int pliAgreement) {
        mPliAgreement = pliAgreement;
    }

    public int getPliSupport() {
        return mPliSupport;
    }

    public void setPliSupport(int pliSupport) {
        mPliSupport = pliSupport;
    }

    public int getSettingByApMode() {
        return mIsSettingByApMode;
    }

    public void setSettingByApMode(int setupSettingByApMode) {
        mIsSettingByApMode = setupSettingByApMode;
    }

    /**
     * Prefers the pdrID parsed into mCapDevice, which therefore has to be non-null; when that is
     * null or empty it extracts the "PDR" entry from the device ID via Util.parseDeviceId. Because
     * getDeviceId returns "" when nothing is stored, the null branch is reached only if decryption
     * yields null.
     */
    public String getPdrID() {
        if (mCapDevice.pdrID == null || "".equals(mCapDevice.pdrID)) {
            if (getDeviceId() != null) {
                return Util.parseDeviceId(getDeviceId(), "PDR");
            } else {
                return null;
            }
        }
        return mCapDevice.pdrID;
    }


    /**
     * On a plain IjPrinter every Img and Doc print-setting setter, together with the two
     * available-size methods below, throws UnsupportedOperationException.
     */
    public void setImgPrintCopies(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintPaperSize(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintMedia(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintBorder(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintColor(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintDuplex(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintAutoSetting(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintQuality(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintInputBin(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintPaperGap(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintLoadMediaType(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintMultiTrayType(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintMultiTrayPos(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgImagecorrection(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgSharpness(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgPrintscaling(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setImgBorderlessextension(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintCopies(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintPaperSize(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintMedia(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintBorder(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintColor(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintDuplex(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintAutoSetting(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintQuality(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintInputBin(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintPaperGap(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintLoadMediaType(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocImagecorrection(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocSharpness(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocPrintscaling(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocBorderlessextension(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    public void setDocSameSize(int value) {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");


    }

    public List<Integer> getAvailablePrintSizeSettings() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");

    }

    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * These capability getters read mCapDevice or mCapPrint without a null check, so they need
     * parseXmlCapDeviceIfNecessary or parseXmlCapPrintIfNecessary to have succeeded first.
     */
    public String getHriID() {
        return mCapDevice.hriID;
    }

    public int getHostEnvironment() {
        return mCapPrint.host_environment;
    }

    public boolean getSupportDiscLabelPrint() {
        return mCapPrint.isDiscLabelPrint;
    }

    public boolean getSupportMinimalMarginPrinting() { return mCapPrint.isMinimalMarginPrinting; }

    public int getPrintFormat() {
        return mPrintFormat;
    }

    public void setPrintFormat(int format) {
        mPrintFormat = format;
    }

    /**
     * @return 2 if bin info can be set, otherwise 1
     */
    public int getBinInfoSetTable() {
        // Encodes the capability flag as 2 for set and 1 for not set, the same 2/1 convention
        // getRemoteCertificationGuide uses.
        if (mCapDevice.flg_bininfo_settable) {
            return 2;
        }
        return 1;
    }

    public int getSetTimeCommandCapability() {
        return mCapPrint.support_datetime;
    }

    public int getNextPageCommandCapability() {
        return mCapPrint.nextpage;
    }

    public int getDiscDeviceGuideCommandCapability() {
        return mCapPrint.device_side_guide;
    }

    public int getDiscPrintPreparationCommandCapability() {
        return mCapPrint.dvd_print_preparation;
    }

    /**
     * True for any connection type other than infrastructure or AP, which includes WFD and the
     * undefined -1, or when AP-mode setup is 2, or when the handover flag is set. Example:
     * infrastructure, AP-mode setup -1 and flag false gives false; the same printer over WFD gives
     * true.
     */
    public boolean isHandoverNeededConnectionState() {
        return (getConnectionType() != CONNECTION_TYPE_INFRA
                && getConnectionType() != CONNECTION_TYPE_AP)
                || getSettingByApMode() == 2
                || isWifiApChangedOnHandover();
    }

    /**
     * The has* checks read the device capability (mCapDevice) while the matching value getters
     * read the device configuration (mConfDevice), so both have to be parsed before a checked
     * value is read.
     */
    public boolean hasSelfPliAgreement() {
        return mCapDevice.pli_agreementID != null;
    }

    public int getSelfPliAgreement() {
        return mConfDevice.pli_agreement;
    }

    public boolean hasWebserviceAgreement() {
        return mCapDevice.webservice_agreement != null;
    }

    public int getWebserviceAgreement() {
        return mConfDevice.webservice_agreement;
    }

    public int getPurposeAgreementService() {
        return mConfDevice.getPurposeAgreementService();
    }

    public int getPurposeAgreementAnalysis() {
        return mConfDevice.getPurposeAgreementAnalysis();
    }

    public int getPurposeAgreementVersion() {
        return mConfDevice.getPurposeAgreementVersion();
    }

    public boolean hasQuestionnaireState() {
        return mCapDevice.questionnaire_state != null;
    }

    public boolean isQuestionnaireRejected() {
        return mIsQuestionnaireRejected;
    }

    public String getQuestionnaireResult() {
        return mQuestionnaireResult;
    }

    public void setQuestionnaireReject(boolean isReject) {
        mIsQuestionnaireRejected = isReject;
    }

    public void setQuestionnaireResult(String result) {
        mQuestionnaireResult = result;
    }

    /**
     * Despite the is prefix, this returns the questionnaire state number from the parsed device
     * configuration.
     */
    public int isQuestionnaireState() {
        return mConfDevice.questionnaire_state;
    }

    public void setGuideToDownloadCertificatePage(
            boolean showGuideToDownloadCertificatePage) {
        mGuideToDownloadCertificatePage = showGuideToDownloadCertificatePage;
    }

    public void setCloudRegNavigated(
            boolean isCloudRegNavigated) {
        mCloudRegNavigated = isCloudRegNavigated;
    }

    /**
     * setPrinterSubscriptionStatusCheckStage.
     *
     * @param printerSubscriptionStatusCheckStage PRINTER_SUBSCRIPTION_STATUS_CHECK_STAGE.
     */
    public void setPrinterSubscriptionStatusCheckStage(
            int printerSubscriptionStatusCheckStage) {
        mPrinterSubscriptionStatusCheckStage = printerSubscriptionStatusCheckStage;
    }

    /**
     * Set Extended Warranty Status.
     *
     * @param extendedWarrantyStatus warrantyStatus.
     */
    public void setExtendedWarrantyStatus(int extendedWarrantyStatus) {
        mExtendedWarrantyStatus = extendedWarrantyStatus;
    }

    public boolean getCloudRegNavigated() {
        return mCloudRegNavigated;
    }

    /**
     * getPrinterSubscriptionStatusCheckStage.
     *
     * @return printerSubscriptionStatusCheckStage PRINTER_SUBSCRIPTION_STATUS_CHECK_STAGE.
     */
    public int getPrinterSubscriptionStatusCheckStage() {
        return mPrinterSubscriptionStatusCheckStage;
    }


    /**
     * Get Extended Warranty Status.
     *
     * @return extended Warranty Status value.
     */
    public int getExtendedWarrantyStatus() {
        return mExtendedWarrantyStatus;
    }

    public boolean isGuideToDownloadCertificatePage() {
        return mGuideToDownloadCertificatePage;
    }

    public void setWifiApChangedOnHandover(boolean result) {
        mIsWifiApChangedOnHandover = result;
    }

    public boolean isWifiApChangedOnHandover() {
        return mIsWifiApChangedOnHandover;
    }

    public int getPliRecordType() {
        return mPliRecordType;
    }

    public void setPliRecordType(int pliRecordType) {
        mPliRecordType = pliRecordType;
    }

    public int getPliQuestionnaireType() {
        return mPliQuestionnaireType;
    }

    public void setPliQuestionnaireType(int pliQuestionnaireType) {
        mPliQuestionnaireType = pliQuestionnaireType;
    }

    public int getPliAgreementType() {
        return mPliAgreementType;
    }

    public void setPliAgreementType(int pliAgreementType) {
        mPliAgreementType = pliAgreementType;
    }

    public boolean supportsMediaDetectionCommand() {
        return mCapPrint.media_detection;
    }

    public boolean getWebManualSupport() {
        return getCapDevice().flg_web_manual;
    }

    /**
     * Returns 2 when the capability flag is set and 1 otherwise.
     */
    public int getRemoteCertificationGuide() {
        if (getCapDevice().flg_remote_certificationguide) {
            return 2;
        }
        return 1;
    }

    public boolean getHasRemoteUi() {
        return getCapDevice().flg_remote_ui;
    }

    public boolean getNetworkSettingsSupport() {
        return getCapDevice().flg_network_settings;
    }

    public boolean getWirelessConnectButtonSupport() {
        return getCapDevice().flg_wireless_connect_button;
    }

    /**
     * The context is passed to the socket fetchers, PrinterStatusMonitor and nowhere else in this
     * class; it is not persisted.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the interface type; values other than Wi-Fi and USB are ignored.
     *
     * @param interfaceType
     */
    public void setInterfaceType(int interfaceType) {
        // Any other value, for example 2, is dropped silently and the previous type stays.
        if (interfaceType != INTERFACE_TYPE_WIFI && interfaceType != INTERFACE_TYPE_USB) {
            return;
        }
        mInterfaceType = interfaceType;
    }

    public int getInterfaceType() {
        return mInterfaceType;
    }

    /**
     * Get product serialnumber.
     *
     * @return product serialnumber.
     */
    public String getProductSerialnumber() {
        // Encrypts any pending plaintext first, then prefers a non-empty serial from the parsed
        // device capability and only falls back to the locally encrypted copy, which decrypts to
        // "" when none is stored.
        encryptProductSerialnumberIfNeeded();
        if (getCapDevice() != null && getCapDevice().getProductSerialnumber() != null
                && !"".equals(getCapDevice().getProductSerialnumber())) {
            return getCapDevice().getProductSerialnumber();
        }
        return decryptProductSerialnumber();
    }

    public void setProductSerialnumber(String serialnumber) {
        // Stored as plaintext only until the immediate encryption succeeds, after which the field
        // is "".
        product_serialnumber = serialnumber;
        encryptProductSerialnumberIfNeeded();
    }

    /**
     * get Showable Webview support.
     *
     * @return hasShowableWebviewSupport.
     */
    public boolean getShowableWebviewSupport() {
        return getCapDevice().flg_showable_webview;
    }

    /**
     * get Password Skip Wifi support.
     *
     * @return hasPasswordSkipWifiSupport.
     */
    public boolean getPasswordSkipWifiSupport() {
        return getCapDevice().flg_password_skip_wifi;
    }

    /**
     * get  Password Skip Wifi Type.
     *
     * @return PasswordSkipWifiType.
     */
    public int getPasswordSkipWifiType() {
        return getCapDevice().password_skip_wifi_type;
    }

    /**
     * get   Have Communication Bar support.
     *
     * @return  Have Communication Bar support.
     */
    public boolean getCommunicationBarSupport() {
        return getCapDevice().flg_communication_bar;
    }

    /**
     * @return  "blemode_autolaunch_directmode" value.
     */
    public boolean getBlemodeAutolaunchDirectmodeSupport() {
        return getCapDevice().flg_blemode_autolaunch_directmode;
    }

    public boolean getPrinterSubscriptionStatusSupport() {
        return getCapDevice().flg_printer_subscription_status;
    }

    public boolean getSetConfigurationWithoutStartJobSupport() {
        return getCapDevice().flg_set_configuration_without_start_job;
    }

    /**
     * get "reduce ink smudges" value.
     *
     * @return "reduce ink smudges" value.
     */
    public boolean getReduceInkSmudges() {
        return getCapDevice().flg_reduce_ink_smudges;
    }

    /**
     * getRemoteUiUrlParts.
     *
     * @param index remoteui_link index.
     * @return  RemoteUiUrlParts.
     */
    public String getRemoteUiUrlParts(int index) {
        // Returns null when index is at or beyond the link array's length, for example index 6
        // with four entries; a negative index is not guarded and reaches the array access.
        if (getCapDevice().remoteui_link.length <= index) {
            return null;
        }
        return getCapDevice().remoteui_link[index];
    }

    /**
     * @param index remoteui_link_typea index.
     * @return  remoteui_link_typea value.
     */
    public String getRemoteUiUrlPartsByBle(int index) {
        // Same bounds rule as getRemoteUiUrlParts, applied to the remoteui_link_typea array.
        if (getCapDevice().remoteui_link_typea.length <= index) {
            return null;
        }
        return getCapDevice().remoteui_link_typea[index];
    }

    /**
     * @param index remoteui_link_typeb index.
     * @return  remoteui_link_typeb value.
     */
    public String getRemoteUiUrlPartsByWiFi(int index) {
        // Same bounds rule, applied to the remoteui_link_typeb array.
        if (getCapDevice().remoteui_link_typeb.length <= index) {
            return null;
        }
        return getCapDevice().remoteui_link_typeb[index];
    }

    /**
     * Whether the model name denotes an imagePROGRAF printer.
     */
    public boolean isImagePrografPrinter() {
        boolean isImagePrografPrinter;

        // The library's checked CLSS_Exception is turned into an unchecked
        // IllegalArgumentException, so callers need no throws clause.
        try {
            isImagePrografPrinter =
                    CLSSUtility.isImagePrografPrinter(getModelName());
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException("invalid parameter");
        }

        return isImagePrografPrinter;
    }


    /**
     * return {boolean} set up complete flag
     */
    public boolean isSetUpCompleted() {

        return mIsSetUpCompleted;
    }

    /**
     * setIsSetupCompleted.
     *
     * @param isSetUpCompleted set up complete flag
     */
    public void setIsSetupCompleted(boolean isSetUpCompleted) {
        mIsSetUpCompleted = isSetUpCompleted;
    }

    /**
     * get Ars Contract Status value.
     *
     * @return mArsContractStatus.
     */
    public int getArsContractStatus() {
        return mArsContractStatus;
    }

    /**
     * setArsContractStatus.
     *
     * @param arsContractStatus .
     */
    public void setArsContractStatus(int arsContractStatus) {
        mArsContractStatus = arsContractStatus;
    }

    /**
     * get Ink Subscription Status value.
     *
     * @return mInkSubscriptionStatus.
     */
    public int getInkSubscriptionStatus() {
        return mInkSubscriptionStatus;
    }

    /**
     * setInkSubscriptionStatus.
     *
     * @param inkSubscriptionStatus .
     */
    public void setInkSubscriptionStatus(int inkSubscriptionStatus) {
        mInkSubscriptionStatus = inkSubscriptionStatus;
    }

    /**
     * check sky service is available.
     *
     * @return is available sky service.
     */
    public boolean isEnabledSky3() throws CLSS_Exception {
        // Parses the decrypted device capability XML again on each call instead of using
        // mCapDevice, so it works before parseXmlCapDeviceIfNecessary but can throw
        // CLSS_Exception. Available unless either of the first two mqtt_connection entries is
        // 0xFFFF; for example {1, 0xFFFF} gives false, and the array needs at least two entries.
        CLSSCapabilityResponseDevice capDevice = new CLSSCapabilityResponseDevice(getXmlCapDevice());
        int[] mqttConnection = capDevice.mqtt_connection;
        if (mqttConnection[0] == 0xFFFF
                || mqttConnection[1] == 0xFFFF) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * check cloud registration is available.
     *
     * @return is available cloud registration.
     */
    public boolean isEnabledCloudRegistration() {
        // True only when remoteui_link has at least seven entries and entry 6 is non-null, since
        // getRemoteUiUrlParts returns null otherwise.
        String remoteUiUrlParts6 = getRemoteUiUrlParts(6);
        return !(remoteUiUrlParts6 == null);
    }

    /**
     * Maps a setting type number to the matching list in the parsed print capability. It returns
     * null when the capability is not parsed, when the list is null or empty, for types 9, 17 to
     * 20, 27, 28 and 33, and for unknown types. Example: type 4 with availableColorSettings {1, 2}
     * gives [1, 2].
     */
    public List<Integer> getAvailablePrintSettings(int type) {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null) {
            return null;
        }

        List<Integer> supportList;
        switch (type) {
            case 0:
                supportList = convertToList(capPrint.availableMediaSettings);
                break;
            case 1:
                supportList = convertToList(capPrint.availableSizeSettings);
                break;
            case 2:
                supportList = convertToList(capPrint.availableDuplexSettings);
                break;
            case 3:
                supportList = convertToList(capPrint.availableBorderSettings);
                break;
            case 4:
                supportList = convertToList(capPrint.availableColorSettings);
                break;
            case 5:
                supportList = convertToList(capPrint.availableQualitySettings);
                break;
            case 6:
                supportList = convertToList(capPrint.availableInputBinSettings);
                break;
            case 7:
                supportList = convertToList(capPrint.availablePaperGapSettings);
                break;
            case 8:
                supportList = convertToList(capPrint.availableLoadMediaTypeSettings);
                break;
            case 9:
                // Type 9 has no list here; it is logged and null is returned.
                Mes.e("cannot get this print setting type");
                return null;
            case 10:
                supportList = convertToList(capPrint.availableMultiTrayTypeSettings);
                break;
            case 11:
                supportList = convertToList(capPrint.availableMultiTrayPosSettings);
                break;
            case 12:
                supportList = convertToList(capPrint.availableQualityDetailSettings);
                break;
            case 13:
                supportList = convertToList(capPrint.availableCustomPapertypeSettings);
                break;
            case 14:
                supportList = convertToList(capPrint.availablePrintPurposeSettings);
                break;
            case 15:
                supportList = convertToList(capPrint.availablePrintColorModeIntentSettings);
                break;
            case 16:
                supportList = convertToList(capPrint.availablePaperOrientSettings);
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                // these setting types have no capability list
                Mes.e("cannot get this print setting type from capability : " + type);
                return null;
            case 21:
                supportList = convertToList(capPrint.availableRollfitSettings);
                break;
            case 22:
                supportList = convertToList(capPrint.availablePaperSaveSettings);
                break;
            case 23:
                supportList = convertToList(capPrint.availableGrayscaleThroughModeSettings);
                break;
            case 24:
                supportList = convertToList(capPrint.availableRotateSettings);
                break;
            case 25:
                supportList = convertToList(capPrint.availableFitPageSettings);
                break;
            case 26:
                supportList = convertToList(capPrint.availableRenderingResolutionSettings);
                break;
            case 27:
            case 28:
                // these setting types have no capability list
                Mes.e("cannot get this print setting type from capability : " + type);
                return null;
            case 29:
                supportList = convertToList(capPrint.availablePhotoImagecorrectionSettings);
                break;
            case 30:
                supportList = convertToList(capPrint.availablePhotoSharpnessSettings);
                break;
            case 31:
                supportList = convertToList(capPrint.availablePrintscalingSettings);
                break;
            case 32:
                supportList = convertToList(capPrint.availableBorderlessextensionSettings);
                break;
            case 33:
                // Type 33 holds long values, so it is served by getAvailableSpotcolorFilterRange
                // through the long overload of convertToList.
                Mes.e("use function getAvailableSpotcolorFilterSettings return long value.");
                return null;
            default:
                return null;
        }
        return supportList;
    }

    /**
     * Uses the long[] overload of convertToList; null means either no parsed capability or an
     * empty range.
     */
    public List<Long> getAvailableSpotcolorFilterRange() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null) {
            return null;
        }

        List<Long> supportList;
        supportList = convertToList(capPrint.availableSpotcolorFilterRange);
        return supportList;
    }

    /**
     * getMarginWideRecommendPapertype.
     *
     * @return  getMarginWideRecommendPapertype value.
     */
    public List<Integer> getMarginWideRecommendPapertype() {
        // Null when the print capability is not parsed or the recommended paper type array is null
        // or empty.
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null) {
            return null;
        }

        List<Integer> supportList;
        supportList = convertToList(capPrint.marginWideRecommendPapertype);
        return supportList;
    }


    /**
     * Parses the print capability XML once, if it has not been parsed yet.
     *
     * @param capPrintFlag 1 or 2
     * @return 0: success, -1: failure
     */
    protected int parseXmlCapPrintIfNecessary(int capPrintFlag) {
        // The XML check comes first, so a missing XML returns -1 even with a valid flag; the flag
        // must be 1 or 2, and updateConfigPrintDevice shows 2 being chosen for the JPEG-direct
        // category and 1 for others.
        if (getXmlCapPrint() == null) {
            return -1;
        }

        if (capPrintFlag != 2 && capPrintFlag != 1) {
            return -1;
        }

        // On a parse failure the flag stays false, so the next call tries again; after a success
        // the flag argument no longer matters.
        if (!mXmlCapPrintParsed) {
            try {
                mCapPrint = new CLSSCapabilityResponsePrint(getXmlCapPrint(), capPrintFlag);
                mXmlCapPrintParsed = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    protected int parseXmlCapDeviceIfNecessary() {
        // Reading through getXmlCapDevice encrypts any plaintext first and parses the decrypted
        // text, so parsing works whether the XML arrived by setter or by direct field assignment.
        if (getXmlCapDevice() == null) {
            return -1;
        }

        if (!mXmlCapDeviceParsed) {
            try {
                mCapDevice = new CLSSCapabilityResponseDevice(getXmlCapDevice());
                // The parsed object's own copy of the product serial number is encrypted
                // immediately after parsing, before the flag is set.
                mCapDevice.encryptProductSerialnumberIfNeeded();
                mXmlCapDeviceParsed = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    protected int parseXmlCapEisIfNecessary() {
        if (getXmlCapEis() == null) {
            return -1;
        }
        // The full EIS XML is written to the debug log here.
        Mes.d("parse esi service" + getXmlCapEis());
        if (!mXmlCapEisParsed) {
            // There is no try block, so an exception from the constructor propagates and leaves
            // mXmlCapEisParsed false.
            mCapEis = new CLSSCapabilityResponseEis(getXmlCapEis());
            mXmlCapEisParsed = true;
        }

        return 0;
    }

    /**
     * Configuration parsing needs both the configuration XML and the capability XML, and the same
     * 1-or-2 capability flag rule as parseXmlCapPrintIfNecessary.
     */
    protected int parseXmlConfPrintIfNecessary(int capPrintFlag) {
        String xmlConfPrint = getXmlConfigPrint();
        String xmlCapPrint = getXmlCapPrint();

        if (xmlConfPrint == null || xmlCapPrint == null) {
            return -1;
        }

        if (capPrintFlag != 2 && capPrintFlag != 1) {
            return -1;
        }

        if (!mXmlConfPrintParsed) {
            try {
                mConfPrint = new CLSSConfigurationResponsePrint(xmlConfPrint, xmlCapPrint, capPrintFlag);
                mXmlConfPrintParsed = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    protected int parseXmlConfDeviceIfNecessary() {
        if (getXmlConfigDevice() == null) {
            return -1;
        }

        if (!mXmlConfDeviceParsed) {
            try {
                mConfDevice = new CLSSConfigurationResponseDevice(
                        getXmlConfigDevice());
                mXmlConfDeviceParsed = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }


    /**
     * Fetches only missing items, in the order print capability (1), device capability (2), EIS
     * (4, only when requested and the device reports service 10 as 2), print configuration (8) and
     * device configuration (16). A socket open failure returns its code at once, and a response
     * rejected by checkResponseCommon nulls that field and returns -6; items fetched earlier in
     * the same call stay stored.
     */
    public int fetchCapabilities(boolean eisSupported) {
        // Created before the early return, so a fetcher object exists even when nothing needs
        // fetching; it carries the interface type and the getting-status protocol.
        PrintAndDeviceCapabilitiesFetcher clss = new PrintAndDeviceCapabilitiesFetcher(
                mInterfaceType, getProtocolGettingStatus());
        if (hasCapabilities(eisSupported)) {
            return 0;
        }
        // each missing item: open socket, fetch, close, validate
        int captureRes1 = 0;
        if (!hasCapability(1)) {
            captureRes1 = clss.openSocket(getContext(), getIpAddress());
            if (captureRes1 != 0) {
                return captureRes1;
            }
            captureRes1 = clss.fetchCapability(1);
            // The socket is closed before the response is checked, so each item uses its own
            // connection whatever the outcome.
            clss.closeSocket();

            mXmlCapPrint = clss.getXmlCapPrint();
            if (!checkResponseCommon(mXmlCapPrint)) {
                Mes.d("failure fetch mXmlCapPrint");
                mXmlCapPrint = null;
                return -6;
            }
        }
        int captureRes2 = 0;
        if (!hasCapability(2)) {
            captureRes2 = clss.openSocket(getContext(), getIpAddress());
            if (captureRes2 != 0) {
                return captureRes2;
            }
            captureRes2 = clss.fetchCapability(2);
            clss.closeSocket();

            mXmlCapDevice = clss.getXmlCapDevice();
            if (!checkResponseCommon(mXmlCapDevice)) {
                Mes.d("failure fetch mXmlCapDevice");
                mXmlCapDevice = null;
                return -6;
            }
            // Parsed right away because the EIS step below asks mCapDevice for service 10; parsing
            // goes through getXmlCapDevice, which also encrypts the plaintext just assigned.
            parseXmlCapDeviceIfNecessary();
        }

        int captureRes5 = 0;
        if (eisSupported) {
            boolean eisService = false;

            try {
                // Any exception counts as no EIS service, including a null mCapDevice when the
                // device XML was already present and this call did not parse it.
                eisService = mCapDevice.hasService(10) == 2;
            } catch (Exception e) {
                Mes.e("");
            }

            Mes.d("eis service support = " + eisService);

            if (eisService && !hasCapability(4)) {
                captureRes5 = clss.openSocket(getContext(), getIpAddress());
                if (captureRes5 != 0) {
                    return captureRes5;
                }
                captureRes5 = clss.fetchCapability(4);
                clss.closeSocket();

                mXmlCapEis = clss.getXmlCapEis();
                if (!checkResponseCommon(mXmlCapEis)) {
                    Mes.d("failure fetch mXmlCapEis");
                    mXmlCapEis = null;
                    return -6;
                }
            }
        }

        int captureRes12 = 0;
        if (!hasCapability(8)) {
            captureRes12 = clss.openSocket(getContext(), getIpAddress());
            if (captureRes12 != 0) {
                return captureRes12;
            }
            captureRes12 = clss.fetchCapability(8);
            clss.closeSocket();

            mXmlConfPrint = clss.getXmlConfPrint();
            if (!checkResponseCommon(mXmlConfPrint)) {
                Mes.d("failure fetch mXmlConfPrint");
                mXmlConfPrint = null;
                return -6;
            }
        }

        int captureRes10 = 0;
        if (!hasCapability(16)) {
            captureRes10 = clss.openSocket(getContext(), getIpAddress());
            if (captureRes10 != 0) {
                return captureRes10;
            }
            captureRes10 = clss.fetchCapability(16);
            clss.closeSocket();

            mXmlConfDevice = clss.getXmlConfDevice();
            if (!checkResponseCommon(mXmlConfDevice)) {
                Mes.d("failure fetch mXmlConfDevice");
                mXmlConfDevice = null;
                return -6;
            }
        }

        // Reached only when every fetched response passed checkResponseCommon; a fetchCapability
        // code that was non-zero yet came with usable XML is returned here, first in the order
        // shown. Example: only fetchCapability(8) returned 3 with valid XML, so all XML is stored
        // and 3 is returned.
        if (captureRes1 != 0) {
            return captureRes1;
        }
        if (captureRes2 != 0) {
            return captureRes2;
        }
        if (captureRes5 != 0) {
            return captureRes5;
        }
        if (captureRes12 != 0) {
            return captureRes12;
        }
        if (captureRes10 != 0) {
            return captureRes10;
        }

        Mes.v("all print and device capabilities were fetched.");
        return 0;
    }

    /**
     * Same as fetchCapabilities(false), so the EIS step is skipped.
     */
    public int fetchCapabilities() {
        return fetchCapabilities(false);
    }

    /**
     * Accepts a successful response, or a failure whose detail is 3 or 4.
     *
     * @param xmlStr response XML
     * @return whether the response is usable
     */
    private boolean checkResponseCommon(String xmlStr) {
        // Any exception while building CLSSResponseCommon, for example from a null or malformed
        // string, makes the response unusable.
        try {
            CLSSResponseCommon comRes = new CLSSResponseCommon(xmlStr);
            if (comRes.response == 1) {
                return true;
            } else if (comRes.responseDetail == 3
                    || comRes.responseDetail == 4) {
                return true;
            }
        } catch (Exception e) {
            Mes.e("");
        }
        return false;
    }

    /**
     * Bit 0x10 refreshes the device configuration and bit 8 the print configuration, both in one
     * fetch; for example 0x18 updates both and 0x01 throws IllegalArgumentException. The new XML
     * and parsed objects replace the old ones directly without touching the parsed flags.
     */
    public boolean updateConfigPrintDevice(int type) {
        boolean updateDevice = (type & 0x10) != 0;
        boolean updatePrint = (type & 8) != 0;
        if (!updateDevice && !updatePrint) {
            Mes.e("");
            throw new IllegalArgumentException("type mismatch.");
        }

        PrintAndDeviceCapabilitiesFetcher fetcher = new PrintAndDeviceCapabilitiesFetcher(mInterfaceType, getProtocolGettingStatus());

        if (fetcher.openSocket(getContext(), getIpAddress()) != 0) {
            return false;
        }
        int response = fetcher.fetchCapability(type);
        fetcher.closeSocket();

        if (response != 0) {
            return false;
        }

        try {
            int capPrintFlag = 1;
            // Picks the capability flag for configuration parsing: 2 for the JPEG-direct category,
            // 1 otherwise; the print configuration is parsed against the stored mXmlCapPrint.
            if (getIjDeviceCategory() == IJ_DEVICE_CATEGORY_JPEG_DIRECT) {
                capPrintFlag = 2;
            }

            if (updateDevice) {
                mXmlConfDevice = fetcher.getXmlConfDevice();
                mConfDevice = new CLSSConfigurationResponseDevice(mXmlConfDevice);
            }
            // If the device part succeeded and this print parse throws, the device update stays in
            // place while false is returned.
            if (updatePrint) {
                mXmlConfPrint = fetcher.getXmlConfPrint();
                mConfPrint = new CLSSConfigurationResponsePrint(mXmlConfPrint, mXmlCapPrint, capPrintFlag);
            }
            return true;
        } catch (CLSS_Exception e) {
            Mes.e("");
        }
        return false;
    }

    /**
     * Requires capabilities 1, 2, 8 and 16. With EIS requested it also requires 4, but only when
     * mCapDevice reports service 10 as 2; an exception from that check, such as an unparsed
     * mCapDevice, counts as satisfied.
     */
    public boolean hasCapabilities(boolean eisSupported) {
        boolean hasCapabilities = hasCapability(1)
                && hasCapability(2)
                && hasCapability(8)
                && hasCapability(16);

        if (!eisSupported) {
            return hasCapabilities;
        }

        if (hasCapabilities) {
            try {
                if (mCapDevice.hasService(10) != 2) {
                    return true;
                }
            } catch (Exception e) {
                Mes.e("");
                return true;
            }

            return hasCapability(4);
        }

        return false;
    }

    public boolean hasCapabilities() {
        return hasCapabilities(false);
    }

    /**
     * Type values are single bits matching the fetchCapability arguments; 32 always reports
     * missing and any other value throws. Presence means only a non-null XML string, so "" counts.
     */
    public boolean hasCapability(int type) {
        switch (type) {
            case 1:
                return mXmlCapPrint != null;
            case 2:
                return mXmlCapDevice != null;
            case 4:
                return mXmlCapEis != null;
            case 8:
                return mXmlConfPrint != null;
            case 16:
                return mXmlConfDevice != null;
            case 32:
                return false;
            default:
                throw new IllegalArgumentException("unknown type was specified.");
        }
    }

    @Override
    public void save(final SharedPreferences preferences) {
        // Base fields are saved first, then every annotated field of this class through
        // PrinterPreferencesUtil.
        super.save(preferences);
        PrinterPreferencesUtil.save(preferences, this);
    }


    public int applyDefaultDeviceSettings() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }


    public int applyDefaultFunctionSettings() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Reads the saved device category, falling back to IJ_DEVICE_CATEGORY_CS.
     *
     * @param preferences preferences to read
     * @return device category
     */
    public static int getIjDeviceCategory(SharedPreferences preferences) {
        // Non-positive stored values fall back to IJ_DEVICE_CATEGORY_CS; for example a stored 3
        // gives 3 while a stored -1 or 0 gives 1. The preference is read twice, once to test and
        // once to return.
        if (preferences.getInt(PREF_IJ_DEVICE_CATEGORY, IJ_DEVICE_CATEGORY_CS) > 0) {
            return preferences.getInt(PREF_IJ_DEVICE_CATEGORY, IJ_DEVICE_CATEGORY_CS);
        }
        return IJ_DEVICE_CATEGORY_CS;
    }

    /**
     * Searches for this printer and updates its IP address.
     *
     * @param placedIpAddress address to search, broadcast if null
     * @return 0: success, -1: failure
     */
    public int updateIpAddress(String placedIpAddress) {
        // USB printers have no IP to search, so -1 is returned without searching.
        if (mInterfaceType == INTERFACE_TYPE_USB) {
            return -1;
        }

        SearchPrinter search;
        if (getProtocolSearching() == 1) {
            if (placedIpAddress == null) {
                placedIpAddress = "255.255.255.255";
            }
            search = new SnmpSearch(placedIpAddress);
        } else {
            if (placedIpAddress == null) {
                placedIpAddress = "255.255.255.255";
            }

            search = new BjnpSearch(placedIpAddress);
        }

        // IpResolver matches search results against this printer; the IP is changed only when a
        // printer with a non-null address comes back.
        Printer myPrinter = new IpResolver()
                .addModule(search)
                .resolve(this);

        if (myPrinter == null || myPrinter.getIpAddress() == null) {
            return -1;
        }

        setIpAddress(myPrinter.getIpAddress());
        return 0;
    }

    /**
     * Each empty address becomes null so getters report absence uniformly; every field of
     * statusDevice has to be non-null because equals is called on each.
     */
    public void setMacAddresses(final CLSSStatusResponseDevice statusDevice) {
        mWiredMacAddress = statusDevice.macAddressWired.equals("") ? null : statusDevice.macAddressWired;
        mWirelessMacAddress = statusDevice.macAddressWireless.equals("") ? null
                : statusDevice.macAddressWireless;
        mWirelessApMacAddress = statusDevice.macAddressAPmode.equals("") ? null
                : statusDevice.macAddressAPmode;
        mWfdMacAddress = statusDevice.macAddressWFD.equals("") ? null : statusDevice.macAddressWFD;
        mBluetoothAddress = statusDevice.bluetoothAddress.equals("") ? null : statusDevice.bluetoothAddress;
    }

    public String getWiredMacAddress() {
        return mWiredMacAddress;
    }

    public String getWirelessMacAddress() {
        return mWirelessMacAddress;
    }

    public String getWirelessApMacAddress() {
        return mWirelessApMacAddress;
    }

    public String getWfdMacAddress() {
        return mWfdMacAddress;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public void setWiredMacAddress(String mac) {
        mWiredMacAddress = mac;
    }

    public void setWirelessMacAddress(String mac) {
        mWirelessMacAddress = mac;
    }

    public void setWirelessApMacAddress(String mac) {
        mWirelessApMacAddress = mac;
    }

    public void setWfdMacAddress(String mac) {
        mWfdMacAddress = mac;
    }

    public void setBluetoothAddress(String mac) {
        mBluetoothAddress = mac;
    }


    /**
     * Compares case-insensitively against the MAC list IpResolver builds for this printer; a null
     * argument or any exception while building the list gives false.
     */
    public boolean isEqualMacAddress(String myAddress) {
        boolean isEqual = false;
        if (myAddress == null) {
            return false;
        }
        ArrayList<String> targetMacAddressList = null;
        try {
            targetMacAddressList = IpResolver.getTargetMacAddressList(this);
        } catch (Exception e1) {
            return isEqual;
        }
        for (String macAddress : targetMacAddressList) {
            if (myAddress.equalsIgnoreCase(macAddress)) {
                isEqual = true;
                break;
            }
        }

        return isEqual;
    }


    public void setConnectedApparatusName(String connectedApparatusName) {
        mConnectedApparatusName = connectedApparatusName;
    }

    public String getConnectedApparatusName() {
        return mConnectedApparatusName;
    }

    /**
     * False until the EIS capability has been parsed into mCapEis.
     */
    public boolean isSupportIkkyu() {
        if (mCapEis == null) {
            return false;
        }
        return mCapEis.ikkyu || mCapEis.ikkyuSky;
    }

    public byte[] getMacAddressBinary() {
        return Util.getMacAddressBinary(getMacAddress());
    }

    /**
     * Extracts the 9-character serial number following "PSE:" in the device ID.
     *
     * @return serial number bytes, zero-filled if absent, null if malformed
     */
    public byte[] parseSerialNumber() {
        // Takes the text after the first "PSE:" up to the next ";" and returns its bytes if it is
        // exactly nine characters; for example "...;PSE:ABC123456;..." gives the bytes of
        // "ABC123456". No "PSE:", or "PSE:" with nothing after it, gives nine zero bytes; any
        // other length gives null.
        String deviceId = getDeviceId();
        if (deviceId == null) {
            Mes.e("Device ID is null.");
            return null;
        }
        String[] serialString = deviceId.split("PSE:");
        if (serialString.length < 2) {
            Mes.e("Serial number is not contained into the device ID.");
            byte[] zeroUnique = new byte[9];

            return zeroUnique;
        }

        String[] serialDetail = serialString[1].split(";");
        if (serialDetail.length < 1 || serialDetail[0].length() != 9) {
            Mes.e("The format of serial number is illegal.");
            return null;
        }

        return serialDetail[0].getBytes(CoreSpec.DEFAULT_CHARSET);
    }

    public boolean isPrintExecuted() {
        return mIsPrintExecuted;
    }

    public void setPrintExecuted(boolean isPrintExecuted) {
        mIsPrintExecuted = isPrintExecuted;
    }

    /**
     * A null context is rejected with an exception, while no current BSSID gives false; otherwise
     * the BSSID is compared case-insensitively with the printer's MAC address.
     */
    public boolean isSameAsConnectedAP(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        String bssid = NetworkUtil.getConnectedBSSID(context);
        if (bssid == null) {
            return false;
        }

        return bssid.equalsIgnoreCase(getMacAddress());
    }

    public boolean updateConnectedApparatusName(Context context) {
        if (context == null) {
            return false;
        }

        // For Wi-Fi Direct the stored name is left unchanged and true is returned without reading
        // the SSID.
        if (getConnectionType() == CONNECTION_TYPE_WFD) {
            return true;
        }

        String ssid = NetworkUtil.getConnectedSSID(context);
        if (ssid == null) {
            return false;
        }

        setConnectedApparatusName(ssid);
        return true;
    }

    /**
     * Equal when MAC addresses match case-insensitively and the connection types are the same or
     * neither is WFD; for example infrastructure and AP with the same MAC are equal, while
     * infrastructure and WFD are not.
     */
    @Override
    public boolean equals(Object another) {
        if (another == null) {
            return false;
        } else if (another instanceof IjPrinter) {
            if (!(getMacAddress().equalsIgnoreCase(((Printer) another).getMacAddress()))) {
                return false;
            } else {
                int anotherType = ((IjPrinter) another).getConnectionType();
                return getConnectionType() == anotherType || !(getConnectionType() == CONNECTION_TYPE_WFD || anotherType == CONNECTION_TYPE_WFD);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds 1 to the inherited hash for WFD, so WFD and non-WFD entries for one MAC address
        // usually land in different buckets.
        return super.hashCode() + (getConnectionType() == CONNECTION_TYPE_WFD ? 1 : 0);
    }

    /**
     * Each call builds a new PrinterStatusMonitor from the context, interface type, IP address and
     * getting-status protocol; the main-thread check runs first, so misuse fails before any I/O.
     */
    public PrinterStatus getStatus() {
        // network access is not allowed on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
        return new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus()).getStatus();
    }

    /**
     * Same main-thread rule and per-call monitor as getStatus.
     */
    public int shutdown() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
        return new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus()).shutdown();
    }

    public int resumeError() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
        return new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus()).resumeError();
    }

    public int reset() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
        return new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus()).reset();
    }

    public boolean hasNavigatedToCanonIdRegistration() {
        return mHasNavigatedToCanonIdRegistration;
    }

    public void setHasNavigatedToCanonIdRegistration(boolean hasNavigated) {
        mHasNavigatedToCanonIdRegistration = hasNavigated;
    }

    /**
     * Needs both the parsed capability and its XML, which are passed together to
     * hasHostApplication; otherwise false.
     */
    public boolean hasHostApplication(int applicationId) {
        if (mCapPrint != null && mXmlCapPrint != null) {
            return mCapPrint.hasHostApplication(applicationId, mXmlCapPrint);
        }
        return false;
    }

    /**
     * Unlike the status calls, the sender gets only the IP address and protocol, not the context
     * or interface type.
     */
    public boolean sendSetConfigurationWithoutStartJob(CLSSSetConfigurationWithoutStartJobParam param) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
        return new IvecCommandSender(getIpAddress(), getProtocolGettingStatus()).setConfigurationWithoutStartJob(param);
    }

    /**
     * Returns null for both a null and an empty array, so callers cannot tell those cases apart.
     */
    private List<Integer> convertToList(int[] array) {
        if (array == null || array.length == 0) {
            return null;
        } else {
            List<Integer> dst = new ArrayList<Integer>();
            for (int elem : array) {
                dst.add(elem);
            }
            return dst;
        }
    }

    private List<Long> convertToList(long[] array) {
        if (array == null || array.length == 0) {
            return null;
        } else {
            List<Long> dst = new ArrayList<Long>();
            for (long elem : array) {
                dst.add(elem);
            }
            return dst;
        }
    }

    /**
     * MD5 hex digest of model name and MAC address.
     *
     * @return hash string, or null if MD5 is unavailable
     */
    public String getDeviceHash() {
        // Hashes modelName + "_" + macAddress with MD5 into 32 lowercase hex digits, two per byte
        // via b & 0xFF. The value is the third argument of every encrypt and decrypt here, so the
        // model name and MAC address have to be set before encrypting and stay the same for
        // decryption to get the same hash.
        String digestString = getModelName() + "_" + getMacAddress();
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            return null;
        }
        messageDigest.update(digestString.getBytes());

        StringBuilder builder = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            builder.append(String.format("%1$02x", b & 0xFF));
        }

        return builder.toString();
    }

    /**
     * No-op for null or empty plaintext. On success it replaces both Base64 fields and blanks the
     * plaintext; on failure it logs and leaves the plaintext in place.
     */
    private void encryptXmlCapDeviceIfNeeded() {
        if (TextUtils.isEmpty(mXmlCapDevice)) {
            return;
        }
        try {
            CipherData cipherData = CipherHelper.encrypt(mXmlCapDevice,
                    PREF_PRINTER_CAP_DEVICE, getDeviceHash());
            mEncryptedXmlCapDevice = Base64.encodeToString(
                    cipherData.getData(), Base64.DEFAULT);
            mEncryptedXmlCapDeviceKey = Base64.encodeToString(
                    cipherData.getParams(), Base64.DEFAULT);
            // Blanking makes later calls no-ops and keeps plaintext out of the saved field.
            mXmlCapDevice = "";
            Mes.d("mXmlCapDeviceEncrypt ... " + mEncryptedXmlCapDevice);
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    /**
     * Returns "" when nothing is encrypted or decryption throws; the key field has to be set
     * whenever the ciphertext is, because its decoding runs outside the try block.
     */
    private String decryptXmlCapDevice() {
        if (TextUtils.isEmpty(mEncryptedXmlCapDevice)) {
            return "";
        }
        CipherData cipherData = new CipherData(Base64.decode(
                mEncryptedXmlCapDevice.getBytes(), Base64.DEFAULT),
                Base64.decode(mEncryptedXmlCapDeviceKey.getBytes(),
                        Base64.DEFAULT));
        try {
            return CipherHelper.decrypt(cipherData, PREF_PRINTER_CAP_DEVICE,
                    getDeviceHash());
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Declared down here but annotated like the other fields, so it is saved with them.
     */
    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_ANGO)
    private String mEncryptedXmlCapDevice;
    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_ANGO_KAGI)
    private String mEncryptedXmlCapDeviceKey;


    @SaveDevice(key = PREF_PRODUCT_SERIAL_NUMBER)
    private String product_serialnumber;

    @SaveDevice(key = PREF_PRODUCT_SERIAL_NUMBER_ANGO)
    private String encrypted_product_serialnumber;
    @SaveDevice(key = PREF_PRODUCT_SERIAL_NUMBER_ANGO_KAGI)
    private String encrypted_product_serialnumber_key;

    /**
     * Same pattern as encryptXmlCapDeviceIfNeeded: Base64 ciphertext and parameters replace the
     * plaintext, which becomes "" only on success.
     */
    private void encryptProductSerialnumberIfNeeded() {
        if (TextUtils.isEmpty(product_serialnumber)) {
            return;
        }
        try {
            CipherData cipherData = CipherHelper.encrypt(product_serialnumber,
                    PREF_PRODUCT_SERIAL_NUMBER, getDeviceHash());
            encrypted_product_serialnumber = Base64.encodeToString(
                    cipherData.getData(), Base64.DEFAULT);
            encrypted_product_serialnumber_key = Base64.encodeToString(
                    cipherData.getParams(), Base64.DEFAULT);
            product_serialnumber = "";
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    /**
     * Gives "" when no ciphertext is stored or decryption fails, so callers see "" rather than an
     * exception.
     */
    private String decryptProductSerialnumber() {
        if (TextUtils.isEmpty(encrypted_product_serialnumber)) {
            return "";
        }
        CipherData cipherData = new CipherData(Base64.decode(
                encrypted_product_serialnumber.getBytes(), Base64.DEFAULT),
                Base64.decode(encrypted_product_serialnumber_key.getBytes(),
                        Base64.DEFAULT));
        try {
            return CipherHelper.decrypt(cipherData,
                    PREF_PRODUCT_SERIAL_NUMBER, getDeviceHash());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same pattern as the other two encrypt helpers, with PREF_PRINTER_DEVID passed as the second
     * argument.
     */
    private void encryptDeviceIdIfNeeded() {
        if (TextUtils.isEmpty(mDeviceId)) {
            return;
        }
        try {
            CipherData cipherData = CipherHelper.encrypt(mDeviceId,
                    PREF_PRINTER_DEVID, getDeviceHash());
            mEncryptedDeviceId = Base64.encodeToString(
                    cipherData.getData(), Base64.DEFAULT);
            mEncryptedDeviceIdKey = Base64.encodeToString(
                    cipherData.getParams(), Base64.DEFAULT);
            mDeviceId = "";
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    private String decryptDeviceId() {
        if (TextUtils.isEmpty(mEncryptedDeviceId)) {
            return "";
        }
        CipherData cipherData = new CipherData(Base64.decode(
                mEncryptedDeviceId.getBytes(), Base64.DEFAULT),
                Base64.decode(mEncryptedDeviceIdKey.getBytes(),
                        Base64.DEFAULT));
        try {
            return CipherHelper.decrypt(cipherData, PREF_PRINTER_DEVID,
                    getDeviceHash());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs every encryption step, including the one inside the parsed device capability, so
     * mCapDevice has to be non-null here.
     */
    public void encryptAllSerialnumber() {
        encryptXmlCapDeviceIfNeeded();
        encryptProductSerialnumberIfNeeded();
        encryptDeviceIdIfNeeded();
        getCapDevice().encryptProductSerialnumberIfNeeded();
    }

    /**
     * The scan accessors delegate to mScanSettings, which the SaveFunction annotation persists.
     */
    public int getScanType() {
        return mScanSettings.getType();
    }

    public int getScanColor() {
        return mScanSettings.getColor();
    }

    public int getScanPaperSizeForBook() {
        return mScanSettings.getPaperSizeForBook();
    }

    public int getScanPaperSizeForAdf() {
        return mScanSettings.getPaperSizeForAdf();
    }

    public int getScanDuplex() {
        return mScanSettings.getDuplex();
    }

    public int getScanFormat() {
        return mScanSettings.getFormat();
    }

    public ScanSettings getScanSettings() {
        return mScanSettings;
    }

    public void setScanType(int type) {
        mScanSettings.setType(type);
    }

    public void setScanColor(int color) {
        mScanSettings.setColor(color);
    }

    public void setScanPaperSizeForBook(int size) {
        mScanSettings.setPaperSizeForBook(size);
    }

    public void setScanPaperSizeForBookListType(int type) { mScanSettings.setPaperSizeForBookListType(type); }

    public void setScanPaperSizeForAdf(int size) {
        mScanSettings.setPaperSizeForAdf(size);
    }

    public void setScanDuplex(int duplex) {
        mScanSettings.setDuplex(duplex);
    }

    public void setScanFormat(int format) {
        mScanSettings.setFormat(format);
    }

    public void setScannerType(int scannerType) { mScannerType = scannerType; }

    public int getScannerType() { return mScannerType; }

    /**
     * getCpcVersion.
     *
     * @return  cpc version value.
     */
    public String getCpcVersion() {
        // Converts an empty version to "0"; a null version is returned unchanged because
        // Objects.equals(null, "") is false. mCapDevice has to be parsed.
        if (Objects.equals(mCapDevice.cpc_version, "")) {
            return CPC_VERSION_NOT_SUPPORT;
        }
        return mCapDevice.cpc_version;
    }

    /**
     * The Img and Doc print-setting getters on a plain IjPrinter all return the fixed value 1.
     */
    public int getImgPrintCopies() { return 1; }

    public int getImgPrintPaperSize() { return 1; }

    public int getImgPrintMedia() { return 1; }

    public int getImgPrintBorder() { return 1; }

    public int getImgPrintColor() { return 1; }

    public int getImgPrintDuplex() { return 1; }

    public int getImgPrintAutoSetting() { return 1; }

    public int getImgPrintQuality() { return 1; }

    public int getImgPrintInputBin() { return 1; }

    public int getImgPrintPaperGap() { return 1; }

    public int getImgPrintLoadMediaType() { return 1; }

    public int getImgImagecorrection() { return 1; }

    public int getImgSharpness() { return 1; }

    public int getImgPrintscaling() { return 1; }

    public int getImgBorderlessextension() { return 1; }

    public int getDocPrintCopies() { return 1; }

    public int getDocPrintPaperSize() { return 1; }

    public int getDocPrintMedia() { return 1; }

    public int getDocPrintBorder() { return 1; }

    public int getDocPrintColor() { return 1; }

    public int getDocPrintDuplex() { return 1; }

    public int getDocPrintAutoSetting() { return 1; }

    public int getDocPrintQuality() { return 1; }

    public int getDocPrintInputBin() { return 1; }

    public int getDocPrintPaperGap() { return 1; }

    public int getDocPrintLoadMediaType() { return 1; }

    public int getDocImagecorrection() { return 1; }

    public int getDocSharpness() { return 1; }

    public int getDocPrintscaling() { return 1; }

    public int getDocBorderlessextension() { return 1; }

    public int getDocSameSize() { return 1; }
}
