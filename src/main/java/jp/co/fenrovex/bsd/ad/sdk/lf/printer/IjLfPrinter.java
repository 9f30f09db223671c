package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ScanCapabilitiesFetcher;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;

/**
 * The Class IjLfPrinter stores printer capability information and current print settings.
 * IjLfPrinter extends IjPrinter. IjLfPrinter inherits printer information from IjPrinter.
 * <p/>
 * IjLfPrinter extends instance variable mImgPrintSettings and mDocPrintSettings, which are
 * used to store current print settings for photo printing and document printing respectively.
 */
public class IjLfPrinter extends IjPrinter {

    private static final String PREF_IMG_PRINT_SETTINGS = "img_";
    private static final String PREF_DOC_PRINT_SETTINGS = "doc_";
    private static final String PREF_PRINTER_SDK_VERSION = "sdk_version";
    private static final int UNKNOWN_VERSION = 0;

    /**
     * To apply current settings for photo printing.
     */
    @SaveFunction(key = PREF_IMG_PRINT_SETTINGS)
    private LfPrintSettings mImgPrintSettings;

    /**
     * To apply current settings for document printing.
     */
    @SaveFunction(key = PREF_DOC_PRINT_SETTINGS)
    private LfPrintSettings mDocPrintSettings;

    /**
     * Instantiates a new ij lf printer.
     */
    public IjLfPrinter() {
        // Both settings objects exist from construction, so the photo and document accessors
        // always have an object to work on.
        mImgPrintSettings = new LfPrintSettings();
        mDocPrintSettings = new LfPrintSettings();
        setIjDeviceCategory(3);
    }

    /**
     * Instantiates a new ij lf printer.
     *
     * @param printerData the printer data
     * @param ssid        the ssid
     * @param passphrase  the passphrase
     * @throws IllegalArgumentException the illegal argument exception
     */
    public IjLfPrinter(IjPrinterCapabilityData printerData,
                       String ssid, String passphrase) throws IllegalArgumentException {
        super();

        if (printerData == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        mImgPrintSettings = new LfPrintSettings();
        mDocPrintSettings = new LfPrintSettings();
        setIjDeviceCategory(3);

        DeliveryPrinterInfo info;
        try {
            // Decode failures surface with the same message as a null printerData, so callers
            // cannot tell the two apart.
            info = new DeliveryPrinterInfo().setDencodeParms(
                    printerData.data,
                    printerData.parms,
                    ssid,
                    passphrase).excecuteDecode();
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException("invalid parameter");
        }

        // The XML strings are stored before the parse calls at the end of the constructor, which
        // run after them.
        setMacAddress(info.mMacAddress);
        setDeviceId(info.mDeviceId);
        // The model name is the "MDL" field of the decoded device id.
        setModelName(Util.parseDeviceId(info.mDeviceId, "MDL"));
        setNickname(info.mNickname);
        setProtocolSearching(info.mProtocolSearching);
        setProtocolGettingStatus(info.mProtocolGettingstatus);
        setProtocolPrinting(info.mProtocolPrinting);
        setProtocolScanning(info.mProtocolScanning);
        setXmlCapPrint(info.mXmlCapPrint);
        setXmlCapDevice(info.mXmlCapDevice);
        setXmlConfPrint(info.mXmlConfPrint);
        setXmlConfDevice(info.mXmlConfDevice);

        // Argument 2 matches the one parseCapabilities passes to the same print parses.
        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(final SharedPreferences pref) {
        // The order matters. The base class loads first, then the @SaveFunction fields are filled
        // from the "img_" and "doc_" keys. Conversion runs last so it works on the loaded values
        // and can save them again.
        super.load(pref);
        PrinterPreferencesUtil.load(pref, this);
        convertObsoletePreferences(pref);
    }

    private void convertObsoletePreferences(final SharedPreferences pref) {

        // A store that was never stamped reads as 0. That is below 35000, so it also takes the
        // subscription-stage branch.
        final int lastVersion = pref.getInt(PREF_PRINTER_SDK_VERSION, UNKNOWN_VERSION);
        final int currVersion = 36200;

        // Conversion runs whenever the stamp differs from 36200, including when the stored value
        // is higher. After one successful pass it is skipped.
        if (lastVersion == currVersion) {
            // no need to convert
            return;
        }

        // Capabilities are re-parsed and serial numbers encrypted before saving, so the saved
        // state reflects both.
        parseCapabilities();
        encryptAllSerialnumber();

        final SharedPreferences.Editor editor = pref.edit();

        // check version
        if (lastVersion < 35000 && getPrinterSubscriptionStatusCheckStage() == -1) {
            setPrinterSubscriptionStatusCheckStage(0);
        }

        // apply() writes asynchronously. The version stamp and the later full save are two
        // separate writes.
        editor.putInt(PREF_PRINTER_SDK_VERSION, currVersion);
        editor.apply();

        PrinterPreferencesUtil.save(pref, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int applyDefaultDeviceSettings() {
        // With no device configuration the PLI agreement keeps its value. This method always
        // returns 0.
        final CLSSConfigurationResponseDevice conf = getConfDevice();
        if (conf != null) {
            setPliAgreement(conf.pli_agreement);
        }
        try {
            setPliSupport(CLSSUtility.hasPLI(getDeviceId()));
        } catch (CLSS_Exception cle) {
            // keep the current PLI support flag
        }
        setWiredMacAddress(null);
        setSettingByApMode(1);
        setConnectedApparatusName(null);

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int applyDefaultFunctionSettings() {
        // Steps stop at the first nonzero code. A failed photo default leaves document and scan
        // settings unapplied.
        int ret = applyDefaultImgPrintSettings();
        if (ret != 0) {
            return ret;
        }
        ret = applyDefaultDocPrintSettings();
        if (ret != 0) {
            return ret;
        }

        ret = applyDefaultScanSettings();
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Apply default img print settings.
     *
     * @return the int, 0:succeeded in applying -1:failed to apply
     */
    public int applyDefaultImgPrintSettings() {
        return applyDefaultPrintSettings(true);
    }

    /**
     * Apply default doc print settings.
     *
     * @return the int
     */
    public int applyDefaultDocPrintSettings() {
        return applyDefaultPrintSettings(false);
    }

    /**
     * Apply default print settings.
     *
     * @param onlyImage true for the photo print settings, false for the document print settings
     */
    private int applyDefaultPrintSettings(final boolean onlyImage) {

        final CLSSConfigurationResponsePrint config = getConfPrint();
        final CLSSCapabilityResponsePrint capability = getCapPrint();

        // On -1 the settings object is left untouched. Empty sizeinfo is rejected because
        // sizeinfo[0] is read below.
        if (config == null ||
                capability == null ||
                capability.sizeinfo == null ||
                capability.mediainfo == null ||
                capability.sizeinfo.length == 0 ||
                capability.mediainfo.length == 0) {
            return -1;
        }

        LfPrintSettings s;
        if (onlyImage) {
            s = mImgPrintSettings;
        } else {
            s = mDocPrintSettings;
        }

        s.setCopies(1);
        s.setSize(config.papersize);
        s.setBorder(1);
        s.setColor(1);

        // Default:ROLL_01
        s.setInputBin(39);

        // Default:No Spotcolor Filter
        s.setSpotcolorFilter(4294967295L);

        // Use the first available size if no default size is specified (65535)
        int defaultsize = s.getSize();
        // For example, config.papersize 65535 becomes capability.sizeinfo[0].papersizeID.
        if (defaultsize == 65535) {
            s.setSize(capability.sizeinfo[0].papersizeID);
        }

        // If either setter throws, border and color both become 65535 and the method still returns
        // 0.
        try {
            if (s.getBorder() != 65535) {
                s.setBorder(1);
            }

            if (s.getColor() != 65535) {
                s.setColor(1);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            s.setBorder(65535);
            s.setColor(65535);
        }
        return 0;
    }

    /**
     * Gets the img print settings.
     *
     * @return the img print settings
     */
    public LfPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    /**
     * Gets the doc print settings.
     *
     * @return the doc print settings
     */
    public LfPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }

    /**
     * Parses the capabilities and checks that the printer supports the default input bin and media.
     *
     * @return 0 on success, -5 otherwise
     */
    public int parseCapabilities() {
        // Every parsed flag is cleared so that each parse step runs again. The protocols come
        // first because they are derived from the device id.
        setProtocols();
        mXmlCapEisParsed = false;
        mXmlConfDeviceParsed = false;
        mXmlCapDeviceParsed = false;
        mXmlConfPrintParsed = false;
        mXmlCapPrintParsed = false;
        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();

        boolean isThereDefaultInputbin = false;
        boolean isThereDefaultMedia = false;

        // Without parsed print capability or an input bin list, the method returns -5 with "LFP
        // Not Support".
        if (mXmlCapPrintParsed && getCapPrint().availableInputBinSettings != null) {
            for (int val : getCapPrint().availableInputBinSettings) {
                if (val == 39) {
                    isThereDefaultInputbin = true;
                    break;
                }
            }
            for (int val : getCapPrint().availableMediaSettings) {
                if (val == 27) {
                    isThereDefaultMedia = true;
                    break;
                }
            }

            // Empty pdrID and hriID are replaced on the shared capability object itself. The
            // change stays even when the method then returns -5.
            if (getCapDevice() == null) {
                return -5;
            }

            // set default values for null or empty pdrID and hriID
            if (getCapDevice().pdrID == null || getCapDevice().pdrID.equals("")) {
                getCapDevice().pdrID = "0";
            }
            if (getCapDevice().hriID == null || getCapDevice().hriID.equals("")) {
                getCapDevice().hriID = "0";
            }


            // Success needs all four parse flags plus bin 39 and media 27. The EIS parse result is
            // not checked.
            if (mXmlCapPrintParsed && mXmlConfPrintParsed
                    && mXmlCapDeviceParsed && mXmlConfDeviceParsed
                    && isThereDefaultInputbin
                    && isThereDefaultMedia) {
                return 0;
            }

            return -5;
        }

        Mes.e("LFP Not Support");
        return -5;
    }

    /**
     * Gets the paper size width.
     *
     * @param inputbinID the inputbin id
     * @return the paper size width
     */
    public long getPaperSizeWidth(int inputbinID) {

        // Each call queries status at getIpAddress(). The result is 0 when there is no status, no
        // bin list, or no matching bin, and callers read 0 as failure.
        int retid = 0;
        LfpStatusMonitor status = new LfpStatusMonitor(getIpAddress(),
                getProtocolGettingStatus(),
                -1);
        status.getStatus();

        CLSSStatusResponsePrint statusPrint = status.getStatusPrintResponse();
        if (statusPrint == null || statusPrint.bininfo_number == null) {
            return 0;
        }
        for (; retid < statusPrint.bininfo_number.length; retid++) {
            if (statusPrint.bininfo_number[retid] == inputbinID) {
                break;
            }
        }

        if (retid == statusPrint.bininfo_number.length) {
            Mes.d("");
            return 0;
        }

        // The index found in bininfo_number is used in bininfo_current_papersize_width, so the two
        // arrays are read as parallel.
        return statusPrint.bininfo_current_papersize_width[retid];
    }

    /**
     * Gets the status response print.
     *
     * @return the status response print
     */
    public CLSSStatusResponsePrint getStatusResponsePrint() {
        LfpStatusMonitor status = new LfpStatusMonitor(getIpAddress(),
                getProtocolGettingStatus());
        status.getStatus();

        return status.getStatusPrintResponse();
    }

    /**
     * Sets the resolution.
     *
     * @param settings the new resolution
     */
    public void setResolution(LfPrintSettings settings) {
        settings.setResolution(1);
    }

    /**
     * Sets the roll paper width if need.
     *
     * @param settings the new roll paper width if need
     * @return true, if successful
     */
    public boolean setRollPaperWidthIfNeed(LfPrintSettings settings) {

        // 39, 40: roll paper input bins
        if (settings.getInputBin() == 39
                || settings.getInputBin() == 40) {
            // Only roll bins are checked. The bin is matched by id, but the width is queried with
            // the bin's raw code from getInputbin. The result is false when the bin is missing
            // from capability or the width is not positive.
            int inputbinindex = 0;
            for (; inputbinindex < getCapPrint().inputbininfo.length; inputbinindex++) {
                if (getCapPrint().inputbininfo[inputbinindex].getInputbinid() == settings.getInputBin()) {
                    break;
                }
            }

            if (inputbinindex == getCapPrint().inputbininfo.length) {
                Mes.d("");
                return false;
            }
            long w = getPaperSizeWidth(getCapPrint().inputbininfo[inputbinindex].getInputbin());
            if (w > 0) {
                settings.setRollPaperWidth(w);
            } else {
                return false;
            }
        }
        return true;
    }

    private List<Integer> convertToList(int[] array) {
        // Both null and empty arrays give null rather than an empty list.
        if (array == null || array.length == 0) {
            return null;
        }

        List<Integer> ret = new ArrayList<Integer>();
        for (int val : array) {
            ret.add(val);
        }
        return ret;
    }

    private void setProtocols() {
        setProtocolPrinting(LfProtocolType.getProtocolPrinting(getDeviceId()));
        setProtocolScanning(LfProtocolType.getProtocolScanning(getDeviceId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrinterStatus getStatus() {

        // A status query on the main thread fails fast with IllegalStateException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        return new LfpStatusMonitor(getIpAddress(), getProtocolGettingStatus()).getStatus();
    }


    /**
     * The Class LfSettingList.
     */
    public static class LfSettingList {

        /**
         * The ui strings.
         */
        public ArrayList<String> uiStrings;

        /**
         * The selected id.
         */
        public int selectedId;

        /**
         * The type.
         */
        public int type;

        /**
         * The is minimal margin.
         */
        public boolean isMinimalMargin;

        /**
         * Instantiates a new LfSettingList.
         *
         * @param aType        setting type
         * @param isMinimalPrint the is minimal margin
         */
        public LfSettingList(int aType, boolean isMinimalPrint) {
            // -1 means nothing is selected yet. getSelectedUIString then returns "error".
            this.type = aType;
            this.uiStrings = new ArrayList<String>();
            this.selectedId = -1;
            this.isMinimalMargin = isMinimalPrint;
        }

        /**
         * Gets the selected ui string.
         *
         * @return the selected ui string
         */
        public String getSelectedUIString() {
            // Any failure, such as index -1 or a null list, yields "error" instead of throwing.
            String ret = "";
            try {
                ret = uiStrings.get(this.selectedId);
            } catch (Exception e) {
                Mes.e(e.toString());
                ret = "error"; // for avoid crashing.
            }
            return ret;
        }

        /**
         * Gets the selected clss id.
         *
         * @param context the context
         * @param isImg   the is img
         * @return the selected clss id
         */
        public int getSelectedCLSSid(Context context, boolean isImg) {
            // A null context, or a failed conversion, returns 65535.
            if (context == null) {
                return 65535;
            }
            String ui = uiStrings.get(this.selectedId);
            Mes.d(ui);
            int ret = 65535;
            try {
                ret = LfSettingUtil.convertUistring2Clssid(context, type, ui, isImg,
                        isMinimalMargin);
            } catch (Exception e) {
                Mes.e("");
            }
            Mes.d("id " + ret);
            return ret;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {

            // A null list hashes as -1. Equal instances share list contents and selectedId, so
            // their hashes agree.
            int uiStringsHashCode = uiStrings != null ? uiStrings.hashCode() : -1;
            return uiStringsHashCode ^ selectedId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LfSettingList)) {
                return false;
            }

            LfSettingList compare = (LfSettingList) o;
            // If either list is null the result is false.
            if (compare.uiStrings == null || uiStrings == null) {
                return false;
            }

            if (compare.selectedId != selectedId) {
                return false;
            }

            if (compare.uiStrings.size() != uiStrings.size()) {
                return false;
            }

            for (int i = 0; i < uiStrings.size(); i++) {
                if (!uiStrings.get(i).equals(compare.uiStrings.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns Available Settings list, selecting the currently stored value.
     *
     * @param context    the context
     * @param type       the type
     * @param isImgPrint the is img
     * @return the available print settings
     */
    public LfSettingList getAvailablePrintSettings(Context context, int type, boolean isImgPrint) {
        // 65535 means the stored setting is selected. The 61439 entry is not offered here.
        return getAvailablePrintSettings(context, type, isImgPrint, 65535, false);
    }

    /**
     * Returns Available Settings list
     *
     * @param context      the context
     * @param type         the type
     * @param isImgPrint   the is img
     * @param defaultValue the default value
     * @param extraMode    the extra mode
     * @return the available print settings
     */
    public LfSettingList getAvailablePrintSettings(Context context, int type,
                                                   boolean isImgPrint, int defaultValue, boolean extraMode) {

        CLSSCapabilityResponsePrint capability = getCapPrint();
        if (capability == null) {
            return null;
        }

        boolean isMinimalMarginPrinting = capability.isMinimalMarginPrinting;

        LfSettingList ret = new LfSettingList(type, isMinimalMarginPrinting);
        // getSettingList builds a new list on every call. Inserting and narrowing below never
        // touch the capability arrays.
        ArrayList<Integer> idList = getSettingList(type, isImgPrint);
        if (idList == null) {
            return null;
        }

        // type 0 (size): prepend the special fit entries 61438 and 61439
        if (type == 0) {
            // The fit entries sit at positions 0 and 1 so that they line up with stringList[0] and
            // stringList[1] taken below. They also match the fixed selectedId of 0 or 1 chosen for
            // those values at the end.
            idList.add(0, new Integer(61438));
            if (!isImgPrint && extraMode) {
                idList.add(1, new Integer(61439));
            }
        }

        LfPrintSettings printSettings;
        if (isImgPrint) {
            printSettings = this.getImgPrintSettings();
        } else {
            printSettings = this.getDocPrintSettings();
        }

        // 65535 as defaultValue means "use the stored setting"
        int currentValue = -1;
        // For types 9 and 2, an explicit defaultValue is replaced by a value recomputed from the
        // stored size and bin, and idList is narrowed as a side effect. With 65535 the stored
        // value is used and the list is not narrowed. Any exception yields null.
        try {
            if (type == 0) {
                currentValue = defaultValue != 65535 ?
                        defaultValue : printSettings.getSize();
            } else if (type == 9) {
                currentValue = defaultValue != 65535 ?
                        defaultValue : printSettings.getInputBin();
                if (type == 9 && defaultValue != 65535) {
                    int newInputBin = getDefaultInputBinSettingLf(printSettings.getSize(),
                            printSettings.getInputBin(), idList);
                    currentValue = newInputBin;
                }
            } else if (type == 2) {
                currentValue = defaultValue != 65535 ?
                        defaultValue : printSettings.getBorder();
                if (type == 2 && defaultValue != 65535) {
                    int newBorder = getDefaultBorderSettingLf(printSettings.getInputBin(),
                            printSettings.getBorder(),
                            printSettings.getSize(), idList);
                    currentValue = newBorder;
                }
            } else if (type == 3) {
                currentValue = defaultValue != 65535 ?
                        defaultValue : printSettings.getColor();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }

        boolean hasSelect = false;
        String[] stringList = null;

        // get UI strings for the setting type
        if (type == 0) {
            stringList = LfSettingUtil.getStringList(context, "list_pscale");
        } else if (type == 9) {
            stringList = LfSettingUtil.getStringList(context, "list_pinputbin");
        } else if (type == 2) {
            if (isMinimalMarginPrinting) {
                stringList = LfSettingUtil.getStringList(context, "list_pmargin");
            } else {
                stringList = LfSettingUtil.getStringList(context, "list_pborder");
            }
        } else if (type == 3) {
            stringList = LfSettingUtil.getStringList(context, "list_pcolormode");
        }

        String uiStr = null;
        int uiStringsCount = 0;
        int i = 0;

        if (type == 0) {
            uiStr = stringList[0];
            ret.uiStrings.add(uiStr);
            uiStringsCount++;
            i++;
            if (!isImgPrint && extraMode) {
                uiStr = stringList[1];
                ret.uiStrings.add(uiStr);
                uiStringsCount++;
                i++;
            }
        }
        // selectedId counts only ids that produced a string, so it can differ from the id's index
        // in idList. When several ids match, the last match wins.
        for (; i < idList.size(); i++) {
            try {
                uiStr = LfSettingUtil.convertClssid2Uistring(context,
                        type, idList.get(i), isImgPrint, isMinimalMarginPrinting);

            } catch (Exception e) {
                Mes.e("");
                uiStr = null;
            }
            if (uiStr != null) {
                ret.uiStrings.add(uiStr);
                uiStringsCount++;

                if (idList.get(i) == currentValue) {
                    ret.selectedId = uiStringsCount - 1;
                    hasSelect = true;

                }
            }
        }

        if (type == 0) {
            if (currentValue == 61438) {
                ret.selectedId = 0;
                hasSelect = true;
            } else if (currentValue == 61439) {
                ret.selectedId = 1;
                hasSelect = true;
            }
        }
        // A null result means the current value is not selectable. applyTrimmingSize relies on
        // this to reject a size and restore the old one.
        if (ret.uiStrings.size() == 0 || !hasSelect) {
            Mes.e("err : type = " + type + "list num = " + ret.uiStrings.size());
            ret = null;
        }
        return ret;
    }

    /**
     * Get Available Print Settings
     *
     * @param type       the setting type (0: size, 9: input bin, 2: border, 3: color)
     * @param isImgPrint the is img
     * @return the available setting ids, or null if none
     */
    private ArrayList<Integer> getSettingList(int type, boolean isImgPrint) {
        // Type 0 lists sizes, 9 input bins, 2 the fixed ids 1 and 2, and 3 colors. An unknown type
        // or an empty result gives null.
        CLSSCapabilityResponsePrint capability = getCapPrint();
        if (capability == null) {
            return null;
        }

        ArrayList<Integer> ret = new ArrayList<Integer>();

        switch (type) {
            case 0:
                for (int i = 0; i < capability.sizeinfo.length; i++) {
                    ret.add(capability.sizeinfo[i].papersizeID);
                }
                break;
            case 9:
                for (int i = 0; i < capability.availableInputBinSettings.length; i++) {
                    ret.add(capability.availableInputBinSettings[i]);
                }
                break;
            case 2:
                ret.add(1);
                ret.add(2);
                break;
            case 3:
                for (int i = 0; i < capability.availableColorSettings.length; i++) {
                    ret.add(capability.availableColorSettings[i]);
                }
                break;
            default:
                ret = null;
                break;
        }
        if (ret != null) {
            if (ret.size() == 0) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Gets the sizeinfo index from Subclass of paper size.
     *
     * @param value the value
     * @return the index
     * @throws Exception the exception
     */
    private int getSizeIndex(int value) throws Exception {
        // The return value is an index into sizeinfo, not a size id.
        int index = 0;
        for (; index < getCapPrint().sizeinfo.length; index++) {
            if (getCapPrint().sizeinfo[index].papersizeID == value) {
                break;
            }
        }
        if (index == getCapPrint().sizeinfo.length) {
            throw new Exception();
        }
        return index;
    }

    /**
     * Gets the img print copies.
     *
     * @return the img print copies
     */
    @Override
    public int getImgPrintCopies() {
        return getImgPrintSettings().getCopies();
    }

    /**
     * Gets the img print paper size.
     *
     * @return the img print paper size
     */
    @Override
    public int getImgPrintPaperSize() {
        return getImgPrintSettings().getSize();
    }

    /**
     * Gets the img print border.
     *
     * @return the img print border
     */
    @Override
    public int getImgPrintBorder() {
        return getImgPrintSettings().getBorder();
    }

    /**
     * Gets the img print color.
     *
     * @return the img print color
     */
    @Override
    public int getImgPrintColor() {

        return getImgPrintSettings().getColor();
    }

    /**
     * Gets the img print quality.
     *
     * @return the img print quality
     */
    @Override
    public int getImgPrintQuality() {
        return getImgPrintSettings().getQuality();
    }

    /**
     * Gets the img print input bin.
     *
     * @return the img print input bin
     */
    @Override
    public int getImgPrintInputBin() {
        return getImgPrintSettings().getInputBin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintCopies(int aCopies) {
        getImgPrintSettings().setCopies(aCopies);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintPaperSize(int aSize) {
        getImgPrintSettings().setSize(aSize);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintBorder(int aBorder) {
        getImgPrintSettings().setBorder(aBorder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintColor(int aColor) {
        getImgPrintSettings().setColor(aColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintQuality(int aQuality) {
        getImgPrintSettings().setQuality(aQuality);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImgPrintInputBin(int aInputBin) {
        getImgPrintSettings().setInputBin(aInputBin);
    }

    /**
     * Gets the doc print copies.
     *
     * @return the doc print copies
     */
    @Override
    public int getDocPrintCopies() {
        return getDocPrintSettings().getCopies();
    }

    /**
     * Gets the doc print paper size.
     *
     * @return the doc print paper size
     */
    @Override
    public int getDocPrintPaperSize() {
        return getDocPrintSettings().getSize();
    }

    /**
     * Gets the doc print border.
     *
     * @return the doc print border
     */
    @Override
    public int getDocPrintBorder() {
        return getDocPrintSettings().getBorder();
    }

    /**
     * Gets the doc print color.
     *
     * @return the doc print color
     */
    @Override
    public int getDocPrintColor() {

        return getDocPrintSettings().getColor();
    }

    /**
     * Gets the doc print quality.
     *
     * @return the doc print quality
     */
    @Override
    public int getDocPrintQuality() {
        return getDocPrintSettings().getQuality();
    }

    /**
     * Gets the doc print input bin.
     *
     * @return the doc print input bin
     */
    @Override
    public int getDocPrintInputBin() {
        return getDocPrintSettings().getInputBin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintCopies(int aCopies) {
        getDocPrintSettings().setCopies(aCopies);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintPaperSize(int aSize) {
        getDocPrintSettings().setSize(aSize);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintBorder(int aBorder) {
        getDocPrintSettings().setBorder(aBorder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintColor(int aColor) {
        getDocPrintSettings().setColor(aColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintQuality(int aQuality) {
        getDocPrintSettings().setQuality(aQuality);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocPrintInputBin(int aInputBin) {
        getDocPrintSettings().setInputBin(aInputBin);
    }

    /**
     * Gets the cap input bin border margins.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap input bin border margins
     */
    public long[] getCapInputBinMarginBorder(int inputbinindex) {
        // inputbinindex is a position in inputbininfo, not a bin id. getInputBinIndex converts one
        // to the other.
        return getCapPrint().inputbininfo[inputbinindex].getMargin_border();
    }

    /**
     * Gets the cap input bin borderless margins.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap input bin borderless margins
     */
    public int[] getCapInputBinMarginBorderless(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getMargin_borderless();
    }

    /**
     * Gets the cap input bin.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap input bin
     */
    public int getCapInputBin(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getInputbin();
    }

    /**
     * Gets the cap inputbin id.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap inputbin id
     */
    public int getCapInputBinId(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getInputbinid();
    }

    /**
     * Gets the cap inputbininfo length.
     *
     * @return the cap inputbininfo length
     */
    public int getCapInputBinLength() {
        return getCapPrint().inputbininfo.length;
    }

    /**
     * Gets the cap paper size custom width.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap paper size custom width
     */
    public long[] getCapPaperSizeCustomWidth(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getPapersize_custom_width();
    }

    /**
     * Gets the cap paper size custom height.
     *
     * @param inputbinindex the inputbinindex
     * @return the cap paper size custom height
     */
    public long[] getCapPaperSizeCustomHeight(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getPapersize_custom_height();
    }

    /**
     * Gets the cap paper size custom recommended height
     *
     * @param inputbinindex the inputbinindex
     * @return the cap paper size custom recommended height
     */
    public long[] getCapPaperSizeCustomHeightRecommented(int inputbinindex) {
        return getCapPrint().inputbininfo[inputbinindex].getPapersize_custom_height_recommended();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> getAvailablePrintSizeSettings() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        // The result is null when print capability is absent or lists no sizes.
        return capPrint != null ? convertToList(capPrint.availableSizeSettings) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        // Arrays.asList returns a fixed-size view backed by sizeinfo. Writes to elements reach the
        // capability data, and add or remove throw.
        return Arrays.asList(getCapPrint().sizeinfo);
    }

    /**
     * Apply new paper size then checks conflicts with other print settings.
     * If conflicted settings were found then convert settings to avaiable one.
     *
     * @param context       the context
     * @param printer       the printer settings
     * @param aNewPaperSize the new paper size
     * @return true, if successful
     */
    public static boolean applyTrimmingSize(
            Context context, IjLfPrinter printer, int aNewPaperSize) {
        // A negative size is rejected. Only the photo settings' size is validated through the
        // list, but the bin fix below covers both photo and document settings. The printer is
        // saved only on success.
        if (context == null || printer == null || aNewPaperSize < 0) {
            throw new IllegalArgumentException();
        }

        int oldPaperSize = printer.getImgPrintPaperSize();
        printer.setImgPrintPaperSize(aNewPaperSize);
        LfSettingList list = printer.getAvailablePrintSettings(
                context, 0, true);

        if (list == null) {
            printer.setImgPrintPaperSize(oldPaperSize);
            return false;
        }

        printer.fixInputbinConflictedSettings();

        PrinterManager manager = new PrinterManager(context);
        manager.savePrinter(printer);

        return true;
    }

    /**
     * Resolve result of {@link #getAvailablePrintSettings(android.content.Context, int, boolean)}
     * can not be selected because inputbin conflicted other settings.
     */
    public void fixInputbinConflictedSettings() {
        // Bin 65535 is left alone. On failure the bin keeps its old value. The narrowed list is
        // only a side effect and is discarded.
        int paperSize = getImgPrintPaperSize();
        int inputbin = getImgPrintInputBin();
        if (inputbin != 65535) {
            try {
                ArrayList<Integer> list = getSettingList(9,
                        true
                );
                int newInputBin = getDefaultInputBinSettingLf(paperSize, inputbin, list);
                setImgPrintInputBin(newInputBin);
            } catch (Exception ignore) {
                Mes.e("");
            }
        }

        paperSize = getDocPrintPaperSize();
        inputbin = getDocPrintInputBin();
        if (inputbin != 65535) {
            try {
                ArrayList<Integer> list = getSettingList(9,
                        false
                );
                int newInputBin = getDefaultInputBinSettingLf(paperSize, inputbin, list);
                setDocPrintInputBin(newInputBin);
            } catch (Exception ignore) {
                Mes.e("");
            }
        }
    }

    /**
     * Gets the default border setting lf.
     *
     * @param inputbinindex the inputbinindex
     * @param defaultValue  the defaultValue
     * @param sizevalue     the sizevalue
     * @param idList        the id list
     * @return the default border setting lf
     * @throws Exception the exception
     */
    private int getDefaultBorderSettingLf(int inputbinindex, int defaultValue, int sizevalue,
                                          ArrayList<Integer> idList) throws Exception {
        // The first parameter receives an input bin id. It is looked up by id, and 65535 from the
        // search means not found. idList is changed in place.
        if (idList == null) {
            throw new Exception("input idList is null");
        }
        int borderId = defaultValue;
        CLSSInputbinInfo[] inputbininfo = getCapPrint().inputbininfo;
        int bindindex = CLSSUtility.CLSSSearchInputbinInfoIndexByInputbinId(
                inputbininfo, inputbinindex);

        if (bindindex == 65535) {
            throw new Exception("setting bin is not available");
        }

        // Borderless is dropped when the bin's first borderless margin is 0 or the size is 61439.
        // Then the list shrinks to the single id 1 and the result is 1, whatever value was passed
        // in.
        if (inputbininfo[bindindex].getMargin_borderless()[0] == 0) {
            idList.clear();
            idList.add(0, new Integer(1));
            Mes.d("Borderless turn OFF");
            borderId = 1;
        }

        if (sizevalue == 61439) {
            idList.clear();
            idList.add(0, new Integer(1));
            Mes.d("Borderless turn OFF");
            borderId = 1;
        }
        return borderId;
    }

    /**
     * Gets the default input bin setting lf.
     *
     * @param sizevalue     the sizevalue
     * @param inputbinindex the inputbinindex
     * @param idList        the id list
     * @return the default input bin setting lf
     * @throws Exception the exception
     */
    private int getDefaultInputBinSettingLf(int sizevalue, int inputbinindex,
                                            ArrayList<Integer> idList) throws Exception {
        int newbinsetting = inputbinindex;

        if (idList == null) {
            throw new Exception("input idList is null");
        }

        // Size 61439 keeps the bin and leaves idList as it was. Size 61438 forces bin 39 unless
        // the bin is already 39 or 40, and removes ids 37 and 2 from the list. Any other size
        // checks the bin against that size's available bins.
        if (sizevalue == 61439) {
            return newbinsetting;
        } else if (sizevalue != 61438) {
            // This throws when the size is not in capability sizeinfo. Callers treat that like any
            // other failure: getAvailablePrintSettings returns null, and
            // fixInputbinConflictedSettings leaves the bin unchanged.
            int sizeIndex = getSizeIndex(sizevalue);
            int[] canpapersizeinputbin = getCapPrint().sizeinfo[sizeIndex].getAvailableinputbin();
            CLSSInputbinInfo[] inputbininfo = getCapPrint().inputbininfo;
            int settinginputbin = CLSSUtility.CLSSConvertInputbinId2Inputbin(inputbininfo, inputbinindex);

            if (settinginputbin == 65535) {
                throw new Exception("setting bin is not available");
            }

            int k = 0;
            for (; k < canpapersizeinputbin.length; k++) {
                if (canpapersizeinputbin[k] == settinginputbin) {
                    break;
                }
            }

            // the current bin is not available for this size: pick the first usable one
            if (k == canpapersizeinputbin.length) {
                boolean resetOK = false;
                for (k = 0; k < canpapersizeinputbin.length; k++) {
                    if (canpapersizeinputbin[k] == 1
                            || canpapersizeinputbin[k] == 65535) {
                        continue;
                    } else {
                        resetOK = true;
                        break;
                    }
                }

                if (resetOK) {
                    newbinsetting = CLSSUtility.CLSSConvertInputbin2InputbinId(
                            inputbininfo, canpapersizeinputbin[k]);
                } else {
                    newbinsetting = 39;
                }
            }

            // idList is rebuilt in place from the size's bins. It stops at the first 65535 entry
            // or the first code that has no id, so entries after either are never offered.
            idList.clear();
            for (int pinputbin : canpapersizeinputbin) {
                if (pinputbin == 65535) {
                    break;
                }
                int pid = CLSSUtility.CLSSConvertInputbin2InputbinId(inputbininfo, pinputbin);
                if (pid == 65535) {
                    break;
                } else {
                    idList.add(pid);
                }
            }
        } else {
            if (inputbinindex != 39 && inputbinindex != 40) {
                Mes.d("InputbinId change ROLL_01");
                newbinsetting = 39;
            }
            // The Integer wrapper makes this remove by value. A bare int would call remove(int
            // index) and drop whatever sits at position 37 or 2, or throw when the list is
            // shorter.
            idList.remove(new Integer(37));
            idList.remove(new Integer(2));
        }

        Mes.d("idList inputbin : " + idList);
        return newbinsetting;
    }

    /**
     * Gets the input bin index.
     *
     * @param printSetting the print setting
     * @return the input bin index
     */
    public int getInputBinIndex(LfPrintSettings printSetting) {
        // The return value is a position in inputbininfo, as the index-taking getters below
        // expect, or 65535 when the bin id is absent.
        int retid = 0;
        for (; retid < getCapPrint().inputbininfo.length; retid++) {
            if (getCapPrint().inputbininfo[retid].getInputbinid()
                    == printSetting.getInputBin()) {
                break;
            }
        }

        if (retid == getCapPrint().inputbininfo.length) {
            Mes.e("");
            return 65535;
        }
        return retid;
    }

    /**
     * This always returns 0. Letter models get different book and ADF sizes.
     */
    private int applyDefaultScanSettings() {
        setScanType(0);
        setScanColor(0);
        final boolean isLetterModel = isLetterModel();
        setScanPaperSizeForBook(isLetterModel
                ? 13 : 11);
        setScanPaperSizeForAdf(isLetterModel
                ? 1 : 0);
        setScanDuplex(0);
        setScanFormat(0);
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int fetchCapabilities(final boolean forceFetch) {
        // A scan capability fetch happens only after the base fetch succeeds and while the scanner
        // type is still -1. Its error code becomes the result.
        final int ret = super.fetchCapabilities(forceFetch);
        if (ret != 0) {
            return ret;
        }
        if (hasScanCapability()) {
            return ret;
        }
        final ScanCapabilitiesFetcher fetcher =
                new ScanCapabilitiesFetcher(getProtocolGettingStatus(), getIpAddress(),
                        getModelName());
        final int errorCode = fetcher.fetchCapability(32);
        if (errorCode == 0) {
            Mes.v("scan capability was fetched." + fetcher.getScannerType());
            setScannerType(fetcher.getScannerType());
        }
        return errorCode;
    }

    private boolean hasScanCapability() {
        // -1 means the scanner type has not been fetched yet.
        return super.getScannerType() != -1;
    }

    /**
     * nothing to do
     */
    public int updateMediaList() {
        return 0;
    }

    /**
     * Checks whether the printer has an HDD
     *
     * @return true if the printer has an HDD
     */
    public boolean hasHdd() {
        return mCapDevice.flg_hdd;
    }

    /**
     * Checks whether the printer has the copies capability or not
     *
     * @return true if the number of copies is supported
     */
    public boolean hasCapabilityCopies() {
        // A first jobcopies entry of 65535 is read as no copies support.
        return mCapPrint.setJobCapabilityInfo.jobcopies[0] != 65535;
    }
}
