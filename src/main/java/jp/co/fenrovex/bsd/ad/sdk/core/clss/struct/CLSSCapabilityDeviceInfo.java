/*
 * Holds the device capability a printer reports and keeps its product serial number encrypted.
 * init gives every field its unset value: null strings, false flags, 0xFFFF for the Wi-Fi skip
 * type, empty link arrays and a two-entry mqtt_connection of 0xFFFF. The serial number comes in as
 * plain text in product_serialnumber. encryptProductSerialnumberIfNeeded moves it into the Base64
 * ciphertext and parameter fields. getProductSerialnumber runs that step before it decrypts, so
 * reading the number also encrypts it.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import android.text.TextUtils;
import android.util.Base64;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CipherHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CipherData;

/**
 * Device capability: the printer's IDs, the agreements and device functions it offers, its
 * remote UI links and its product serial number. Filled by CLSSCapabilityResponseDevice. The
 * agreement and questionnaire strings are null when the printer does not offer them.
 */
public class CLSSCapabilityDeviceInfo {

    /**
     * Preference keys, one per field, each named after its field with a _clsscapdev_ prefix; each
     * is given to a SaveDevice annotation, and the serial number key is also the key argument
     * passed to CipherHelper.
     */
    private static final String PREF_CLSSCAPDEV_PDRID = "_clsscapdev_pdrid";
    private static final String PREF_CLSSCAPDEV_HRIID = "_clsscapdev_hriid";
    private static final String PREF_CLSSCAPDEV_CPC_VERSION = "_clsscapdev_cpc_version";
    private static final String PREF_CLSSCAPDEV_PLI_AGREEMENTID = "_clsscapdev_pli_agreementid";
    private static final String PREF_CLSSCAPDEV_WEBSERVICE_AGREEMENT = "_clsscapdev_webservice_agreement";
    private static final String PREF_CLSSCAPDEV_QUESTIONNAIRE_STATE = "_clsscapdev_questionnaire_state";
    private static final String PREF_CLSSCAPDEV_FLG_BININFO_SETTABLE = "_clsscapdev_flg_bininfo_settable";
    private static final String PREF_CLSSCAPDEV_FLG_WEB_MANUAL = "_clsscapdev_flg_web_manual";
    private static final String PREF_CLSSCAPDEV_FLG_REMOTE_CERTIFICATIONGUIDE = "_clsscapdev_flg_remote_certificationguide";
    private static final String PREF_CLSSCAPDEV_FLG_REMOTE_UI = "_clsscapdev_flg_remote_ui";
    private static final String PREF_CLSSCAPDEV_FLG_NETWORK_SETTINGS = "_clsscapdev_flg_network_settings";
    private static final String PREF_CLSSCAPDEV_FLG_WIRELESS_CONNECT_BUTTON = "_clsscapdev_flg_wireless_connect_button";
    private static final String PREF_CLSSCAPDEV_FLG_SHOWABLE_WEBVIEW = "_clsscapdev_flg_showable_webview";
    private static final String PREF_CLSSCAPDEV_FLG_PASSWORD_SKIP_WIFI = "_clsscapdev_flg_password_skip_wifi";
    private static final String PREF_CLSSCAPDEV_FLG_COMMUNICATION_BAR = "_clsscapdev_flg_communication_bar";
    private static final String PREF_CLSSCAPDEV_FLG_BLEMODE_AUTOLAUNCH_DIRECTMODE = "_clsscapdev_flg_blemode_autolaunch_directmode";
    private static final String PREF_CLSSCAPDEV_FLG_PRINTER_SUBSCRIPTION_STATUS = "_clsscapdev_flg_printer_subscription_status";
    private static final String PREF_CLSSCAPDEV_FLG_SET_CONFIGURATION_WITHOUT_START_JOB = "_clsscapdev_flg_set_configuration_without_start_job";
    private static final String PREF_CLSSCAPDEV_FLG_REDUCE_INK_SMUDGES = "_clsscapdev_flg_reduce_ink_smudges";
    private static final String PREF_CLSSCAPDEV_FLG_HDD = "_clsscapdev_flg_hdd";
    private static final String PREF_CLSSCAPDEV_PASSWORD_SKIP_WIFI_TYPE = "_clsscapdev_password_skip_wifi_type";
    private static final String PREF_CLSSCAPDEV_REMOTEUI_LINK = "_clsscapdev_remoteui_link";
    private static final String PREF_CLSSCAPDEV_REMOTEUI_LINK_TYPEA = "_clsscapdev_remoteui_link_typea";
    private static final String PREF_CLSSCAPDEV_REMOTEUI_LINK_TYPEB = "_clsscapdev_remoteui_link_typeb";
    private static final String PREF_CLSSCAPDEV_MQTT_CONNECTION = "_clsscapdev_mqtt_connection";
    private static final String PREF_CLSSCAPDEV_PRODUCT_SERIALNUMBER = "_clsscapdev_product_serialnumber";
    private static final String PREF_CLSSCAPDEV_ENCRYPTED_PRODUCT_SERIALNUMBER = "_clsscapdev_encrypted_product_serialnumber";
    private static final String PREF_CLSSCAPDEV_ENCRYPTED_PRODUCT_SERIALNUMBER_KEY = "_clsscapdev_encrypted_product_serialnumber_key";

    @SaveDevice(key = PREF_CLSSCAPDEV_PDRID)
    public String pdrID;
    @SaveDevice(key = PREF_CLSSCAPDEV_HRIID)
    public String hriID;
    @SaveDevice(key = PREF_CLSSCAPDEV_CPC_VERSION)
    public String cpc_version;
    @SaveDevice(key = PREF_CLSSCAPDEV_PLI_AGREEMENTID)
    public String pli_agreementID;
    @SaveDevice(key = PREF_CLSSCAPDEV_WEBSERVICE_AGREEMENT)
    public String webservice_agreement;
    @SaveDevice(key = PREF_CLSSCAPDEV_QUESTIONNAIRE_STATE)
    public String questionnaire_state;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_BININFO_SETTABLE)
    public boolean flg_bininfo_settable;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_WEB_MANUAL)
    public boolean flg_web_manual;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_REMOTE_CERTIFICATIONGUIDE)
    public boolean flg_remote_certificationguide;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_REMOTE_UI)
    public boolean flg_remote_ui;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_NETWORK_SETTINGS)
    public boolean flg_network_settings;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_WIRELESS_CONNECT_BUTTON)
    public boolean flg_wireless_connect_button;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_SHOWABLE_WEBVIEW)
    public boolean flg_showable_webview;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_PASSWORD_SKIP_WIFI)
    public boolean flg_password_skip_wifi;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_COMMUNICATION_BAR)
    public boolean flg_communication_bar;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_BLEMODE_AUTOLAUNCH_DIRECTMODE)
    public boolean flg_blemode_autolaunch_directmode;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_PRINTER_SUBSCRIPTION_STATUS)
    public boolean flg_printer_subscription_status;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_SET_CONFIGURATION_WITHOUT_START_JOB)
    public boolean flg_set_configuration_without_start_job;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_REDUCE_INK_SMUDGES)
    public boolean flg_reduce_ink_smudges;
    @SaveDevice(key = PREF_CLSSCAPDEV_FLG_HDD)
    public boolean flg_hdd;
    /**
     * defInt 0xFFFF matches the unset value init gives this int, as mqtt_connection does below;
     * the string, boolean and array fields give no default.
     */
    @SaveDevice(key = PREF_CLSSCAPDEV_PASSWORD_SKIP_WIFI_TYPE, defInt = 0xFFFF)
    public int password_skip_wifi_type;
    /**
     * init leaves the three link arrays empty rather than null, so a caller can loop over them
     * right after construction without a null check.
     */
    @SaveDevice(key = PREF_CLSSCAPDEV_REMOTEUI_LINK)
    public String[] remoteui_link;
    @SaveDevice(key = PREF_CLSSCAPDEV_REMOTEUI_LINK_TYPEA)
    public String[] remoteui_link_typea;
    @SaveDevice(key = PREF_CLSSCAPDEV_REMOTEUI_LINK_TYPEB)
    public String[] remoteui_link_typeb;
    /** Two entries; 0xFFFF in either means the service is not available. */
    @SaveDevice(key = PREF_CLSSCAPDEV_MQTT_CONNECTION, defInt = 0xFFFF)
    public int[] mqtt_connection;
    /**
     * The serial number as parsed. encryptProductSerialnumberIfNeeded moves it into the two
     * encrypted fields and leaves "" here, as IjPrinter does with its own copy.
     */
    @SaveDevice(key = PREF_CLSSCAPDEV_PRODUCT_SERIALNUMBER)
    private String product_serialnumber;
    @SaveDevice(key = PREF_CLSSCAPDEV_ENCRYPTED_PRODUCT_SERIALNUMBER)
    private String encrypted_product_serialnumber;
    @SaveDevice(key = PREF_CLSSCAPDEV_ENCRYPTED_PRODUCT_SERIALNUMBER_KEY)
    private String encrypted_product_serialnumber_key;

    /**
     * Every new instance starts from the unset values written by init, the same state a later call
     * to init returns it to.
     */
    public CLSSCapabilityDeviceInfo() {
        init();
    }

    /**
     * Protected so a subclass can reset these fields; it clears all of them, including the three
     * serial number fields, so a reset also drops an already encrypted number.
     */
    protected void init() {
        pdrID = null;
        hriID = null;
        cpc_version = null;
        pli_agreementID = null;
        webservice_agreement = null;
        questionnaire_state = null;
        flg_bininfo_settable = false;
        flg_web_manual = false;
        flg_remote_certificationguide = false;
        flg_remote_ui = false;
        flg_network_settings = false;
        flg_wireless_connect_button = false;
        flg_showable_webview = false;
        flg_password_skip_wifi = false;
        flg_communication_bar = false;
        flg_blemode_autolaunch_directmode = false;
        flg_printer_subscription_status = false;
        flg_set_configuration_without_start_job = false;
        flg_reduce_ink_smudges = false;
        flg_hdd = false;
        password_skip_wifi_type = 0xFFFF;
        remoteui_link = new String[0];
        remoteui_link_typea = new String[0];
        remoteui_link_typeb = new String[0];
        // mqtt_connection keeps two entries even while unset, so reading index 0 or 1 after init
        // needs no length check.
        mqtt_connection = new int[] {0xFFFF, 0xFFFF};
        product_serialnumber = null;
        encrypted_product_serialnumber = null;
        encrypted_product_serialnumber_key = null;
    }

    /**
     * The device hash that IjPrinter uses as the key is not known here, so the key is the
     * preference key alone. If encryption fails the plain value is kept and tried again later.
     */
    public void encryptProductSerialnumberIfNeeded() {
        // isEmpty is true for both null and "", so after a successful pass has left "" here, later
        // calls return at once and do not overwrite the encrypted fields.
        if (TextUtils.isEmpty(product_serialnumber)) {
            return;
        }
        try {
            // Decrypting needs both the ciphertext and the cipher parameters, so both are kept,
            // each stored as Base64 text.
            CipherData cipherData = CipherHelper.encrypt(product_serialnumber,
                    PREF_CLSSCAPDEV_PRODUCT_SERIALNUMBER, "");
            // Base64.DEFAULT wraps the output into lines; getProductSerialnumber decodes with the
            // same flag.
            encrypted_product_serialnumber = Base64.encodeToString(cipherData.getData(), Base64.DEFAULT);
            encrypted_product_serialnumber_key = Base64.encodeToString(cipherData.getParams(), Base64.DEFAULT);
            // Cleared only after both encrypted fields are written; if encrypt or encoding throws,
            // this line is skipped and the plain number stays, to be tried again on the next call.
            product_serialnumber = "";
        } catch (Exception e) {
            // The failure is only logged and the caller is not told; getProductSerialnumber then
            // still returns the plain value.
            Mes.e(e.toString());
        }
    }

    /**
     * The plain value while it is not encrypted, else the decrypted one ("" if that fails).
     */
    public String getProductSerialnumber() {
        // Encrypting first means a number set in plain text is moved out of product_serialnumber
        // on its first read.
        encryptProductSerialnumberIfNeeded();
        // An empty encrypted field means either no number was set or encryption failed; the plain
        // field is returned then, which is null for an instance fresh from init.
        if (TextUtils.isEmpty(encrypted_product_serialnumber)) {
            return product_serialnumber;
        }
        try {
            // Uses the same key argument as encrypt; any error from Base64 decoding or decryption
            // ends in "" below, not in an exception.
            return CipherHelper.decrypt(new CipherData(
                    Base64.decode(encrypted_product_serialnumber, Base64.DEFAULT),
                    Base64.decode(encrypted_product_serialnumber_key, Base64.DEFAULT)),
                    PREF_CLSSCAPDEV_PRODUCT_SERIALNUMBER, "");
        } catch (Exception e) {
            return "";
        }
    }
}
