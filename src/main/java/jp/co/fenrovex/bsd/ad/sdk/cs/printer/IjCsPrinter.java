package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/* CS Printer Class */
public class IjCsPrinter extends IjPrinter {
    /**
     * CS printer keeping separate print settings for images and for documents. Both are filled
     * from the parsed print capability and configuration, and 65535 is used throughout as UNDEF.
     */
    private static final String PREF_IMG_PRINT_SETTINGS =
            "img_";
    private static final String PREF_DOC_PRINT_SETTINGS =
            "doc_";
    private static final String PREF_SCANNER_TYPE =
            "duplex_type";
    /**
     * Key for the format version written by save() and read by convertObsoletePreferences().
     * Renaming it makes every existing preference look unversioned, which triggers a full reset of
     * the function settings on the next load.
     */
    private static final String PREF_PRINTER_SDK_VERSION =
            "sdk_version";

    /** Print settings for images */
    @SaveFunction(key = PREF_IMG_PRINT_SETTINGS)
    private CsPrintSettings mImgPrintSettings = new CsPrintSettings();

    /** Print settings for documents */
    @SaveFunction(key = PREF_DOC_PRINT_SETTINGS)
    private CsPrintSettings mDocPrintSettings = new CsPrintSettings();

    /** Value that indicates that the version of SDK is not set */
    private static final int UNKNOWN_VERSION = 0;

    /** Constructor for internal storage */
    public IjCsPrinter() {
        super();
        // Both constructors set device category 1.
        setIjDeviceCategory(1);
    }

    /**
     * Constructor for CS printer.
     *
     * @param data IjPrinterCapabilityData associated with discovered printer
     * @param sn decode parameter
     * @param ln decode parameter
     *
     * @throws IllegalArgumentException Thrown when invalid parameter is found
     */
    public IjCsPrinter(IjPrinterCapabilityData data, String sn, String ln) throws IllegalArgumentException {
        super();

        // Null data is rejected before any decoding is attempted.
        if (data == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        setIjDeviceCategory(1);

        DeliveryPrinterInfo printer = null;
        try {
            printer = new DeliveryPrinterInfo();
            // A decode failure is reported as the same IllegalArgumentException as null data.
            printer = printer.setDencodeParms(data.data, data.parms, sn, ln).excecuteDecode();
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException("invalid parameter");
        }

        setMacAddress(printer.mMacAddress);
        setDeviceId(printer.mDeviceId);
        // The model name is the MDL entry of the decoded device ID.
        setModelName(Util.parseDeviceId(printer.mDeviceId, "MDL"));
        setNickname(printer.mNickname);
        setProtocolSearching(printer.mProtocolSearching);
        setProtocolGettingStatus(printer.mProtocolGettingstatus);
        setProtocolPrinting(printer.mProtocolPrinting);
        setProtocolScanning(printer.mProtocolScanning);
        setXmlCapPrint(printer.mXmlCapPrint);
        setXmlCapDevice(printer.mXmlCapDevice);
        setXmlConfPrint(printer.mXmlConfPrint);
        setXmlConfDevice(printer.mXmlConfDevice);
        parseXmlCapPrintIfNecessary(1);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(1);
        parseXmlConfDeviceIfNecessary();
        setScannerType(printer.mScanType);
    }

    // ************************************************************************
    // Public Methods
    // ************************************************************************

    /**
     *{@inheritDoc}
     */
    @Override
    public void save(SharedPreferences sp) {
        super.save(sp);
        final SharedPreferences.Editor editor = sp.edit();
        // Records the current format version; load() compares against this value to decide whether
        // to migrate.
        editor.putInt(PREF_PRINTER_SDK_VERSION, 36200);
        editor.apply();
    }

    /**
     * Save the printer function settings to SharedPreferences.
     *
     *@param sp SharedPreferences to save settings
     */
    public void saveFunctionSettings(SharedPreferences sp) {
        PrinterPreferencesUtil.saveFunctionSettings(sp, this);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void load(SharedPreferences sp) {
        super.load(sp);
        PrinterPreferencesUtil.load(sp, this);
        convertObsoletePreferences(sp);
    }

    // ************************************************************************
    // Getter and Setter
    // ************************************************************************
    /**
     * Get the CsPrintSettings for images.
     *
     * @return The CsPrintSetting class used for images
     */
    public CsPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    /**
     * Get the CsPrintSettings for documents.
     *
     * @return The CsPrintSettings class used for documents
     */
    public CsPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }

    /**
     * Apply the default printer settings for this device (not per print job)
     *
     * @return 0 on success
     *        -1 on failure
     */
    @Override
    public int applyDefaultDeviceSettings() {
        // With no parsed print capability the format is left unchanged and 0 is returned. -1 comes
        // only when the capability offers neither jpegpage nor jpeg, and jpegpage takes
        // precedence.
        int err = 0;

        // choose supported print format
        if (getCapPrint() != null) {
            if (getCapPrint().jpegpage) {
                setPrintFormat(3);
            } else if (getCapPrint().jpeg) {
                setPrintFormat(2);
            } else {
                // No supported print format. cannot print with this device.
                err = -1;
            }
        }
        return err;
    }

    /**
     * Apply the default printer function settings for this device (not per print job)
     *
     * @return 0 on success
     *        -1 on failure
     */
    @Override
    public int applyDefaultFunctionSettings() {
        int err = 0;

        // Short-circuits: if the image defaults fail, the document defaults are not applied at
        // all. Both calls share the same precondition check, so they fail together.
        if (applyDefaultImgPrintSettings() != 0
                || applyDefaultDocPrintSettings() != 0) {
            err = -1;
        }

        return err;
    }

    /**
     * Apply the default printer settings for printing images for this device (not per print job)
     *
     * @return 0 on success
     *        -1 on failure
     */
    public int applyDefaultImgPrintSettings() {
        return this.applyDefaultPrintSettings(true);
    }


    /**
     * Apply the default printer settings for printing documents for this device (not per print job)
     *
     * @return 0 on success
     *        -1 on failure
     */
    public int applyDefaultDocPrintSettings() {
        return this.applyDefaultPrintSettings(false);
    }

    /**
     * Private method for applying the default printer settings for this device (not per print job)
     *
     * @param imagePrint boolean that indicates the print type
     * @return 0 on success
     *        -1 on failure
     */
    private int applyDefaultPrintSettings(boolean imagePrint) {

        CLSSConfigurationResponsePrint configPrint = getConfPrint();
        CLSSCapabilityResponsePrint capPrint = getCapPrint();

        // Empty size or media lists are rejected here because the UNDEF fallback below reads
        // element 0 of both.
        if (configPrint == null
                || capPrint == null
                || capPrint.sizeinfo == null
                || capPrint.mediainfo == null
                || capPrint.sizeinfo.length == 0
                || capPrint.mediainfo.length == 0) {
            return -1;
        }

        CsPrintSettings print = null;
        if (imagePrint) {
            print = mImgPrintSettings;
        } else {
            print = mDocPrintSettings;
        }

        print.setCopies(1);
        print.setSize(configPrint.papersize);
        print.setMedia(configPrint.mediatype);
        print.setBorder(configPrint.borderlessprint);
        print.setColor(configPrint.colormode);
        print.setDuplex(configPrint.duplexprint);
        print.setAutoSetting(1);
        print.setQuality(configPrint.quality);
        print.setInputBin(configPrint.inputbin);
        print.setPaperGap(configPrint.papergap);
        print.setLoadMediaType(configPrint.loadmediatype);
        print.setMultiTrayType(configPrint.multitraytype);
        print.setMultiTrayPos(configPrint.multitraypos);
        // These start as UNDEF, so whichever of them the image or document branch below does not
        // compute stays UNDEF.
        print.setImagecorrection(65535);
        print.setSharpness(65535);
        print.setPrintscaling(65535);
        print.setBorderlessextension(65535);

        // Documents always get a fixed size (1 on letter models, 4 otherwise) and media 1,
        // overriding the configured values. Neither is UNDEF, so the fallback below only ever
        // applies to image settings.
        if (!imagePrint) {
            if (isLetterModel()) {
                print.setSize(1);
            } else {
                print.setSize(4);
            }
            print.setMedia(1);
        }

        // If either size or media is UNDEF, both are replaced by the first capability entries, so
        // the pair always comes from the capability lists together.
        boolean isUndefSettings = false;
        if (print.getSize() == 65535) {
            isUndefSettings = true;
        }
        if (print.getMedia() == 65535) {
            isUndefSettings = true;
        }
        // since the config print value was UNDEF
        if (isUndefSettings) {
            // set first size as default
            print.setSize(capPrint.sizeinfo[0].papersizeID);
            print.setMedia(capPrint.mediainfo[0].papertypeID);
        }

        // Order matters: the border is settled before the borderless extension, which depends on
        // the final border value. Any exception here resets the listed fields to UNDEF, including
        // getSizeID or getMediaID not finding the chosen size or media. Size, media and print
        // scaling keep their values.
        try {
            // A configured border of UNDEF is kept. Otherwise the configured value is not passed
            // on; the preferred mode is 2 for images and 1 for documents.
            if (print.getBorder() != 65535) {
                int defaultBorder = this.getDefaultBorderSetting(
                        print.getSize(),
                        print.getMedia(),
                        print.getSameSize(),
                        imagePrint ? 2 : 1);
                print.setBorder(defaultBorder);
            }
            if (print.getColor() != 65535) {
                int defaultColor = this.getDefaultColorSetting(
                        print.getMedia(),
                        print.getColor());
                print.setColor(defaultColor);
            }
            if (print.getDuplex() != 65535) {
                int defaultDuplex = this.getDefaultDuplexSetting(
                        print.getSize(),
                        print.getMedia(),
                        print.getDuplex());
                print.setDuplex(defaultDuplex);
            }

            if (imagePrint) {
                // The first argument is always true in this branch, so the auto setting is on. 2
                // is the requested value, and the first listed value is used if the printer does
                // not offer it.
                int defaultImageCorrection = this.getDefaultImageCorrection(imagePrint, 2);
                print.setImagecorrection(defaultImageCorrection);

                int defaultSharpness = this.getDefaultSharpness(imagePrint, 2);
                print.setSharpness(defaultSharpness);
            } else {
                int defaultPrintScaling = this.getDefaultPrintScaling(1);
                print.setPrintscaling(defaultPrintScaling);
            }

            // Yields UNDEF unless the border ended up as 2; 3 is the requested extension.
            int defaultBorderlessExtension = this.getDefaultBorderlessExtension(print.getBorder(), 3);
            print.setBorderlessextension(defaultBorderlessExtension);
        } catch (Exception e) {

            Mes.e(e.toString());
            print.setBorder(65535);
            print.setColor(65535);
            print.setDuplex(65535);
            print.setImagecorrection(65535);
            print.setSharpness(65535);
            print.setBorderlessextension(65535);
        }

        // Returns 0 even when the block above fell back to UNDEF; -1 comes only from the
        // precondition check.
        return 0;
    }

    /**
     * Returns default duplex setting for the given size/media combination.
     *
     * The given duplex setting is returned if the paper type supports it and the
     * paper size supports duplex print, i.e. the duplexprintWidth and
     * duplexprintLength have non-zero values. Otherwise single-sided print is returned.
     * If the paper type has no duplex setting, UNDEF is returned.
     *
     * @param paperSizeID the paper size id to get default duplex setting for
     * @param paperTypeID the paper type id to get default duplex setting for
     * @param duplexprint the duplex setting
     * @return see above
     * @exception Exception when a specified argument is wrong
     */
    public int getDefaultDuplexSetting(
            int paperSizeID,
            int paperTypeID,
            int duplexprint) throws Exception {
        // Throws on a missing capability, a negative ID, an UNDEF request, or a size or media not
        // in the lists. Returns UNDEF when the media has no duplex list or its first entry is
        // UNDEF. Otherwise the request is returned only when it is listed and the size has a
        // nonzero duplex width and length; in every other case the result is 1. Example: with
        // duplexID {1, 2}, requesting 2 on a size with a 0 x 0 duplex area gives 1, on a size with
        // a nonzero area gives 2, and requesting 5 gives 1.
        int ret = 65535;

        if (null == getCapPrint()
                || null == getCapPrint().sizeinfo
                || null == getCapPrint().mediainfo
                || paperSizeID < 0
                || paperTypeID < 0
                || duplexprint == 65535) {
            throw new Exception();
        }

        int paperSizeIndex = this.getSizeID(paperSizeID);
        int paperTypeIndex = this.getMediaID(paperTypeID);

        // paperTypeID has no duplex setting
        if (null == getCapPrint().mediainfo[paperTypeIndex].duplexID
                || 0 == getCapPrint().mediainfo[paperTypeIndex].duplexID.length) {
            return 65535;
        }

        // duplexprint is not defined for the paper type
        if (65535 == getCapPrint().mediainfo[paperTypeIndex].duplexID[0]) {
            return 65535;
        }

        // check for given duplexprint
        boolean disableDuplexPrint = true;
        for (int i = 0; i < getCapPrint().mediainfo[paperTypeIndex].duplexID.length; ++i) {
            if (getCapPrint().mediainfo[paperTypeIndex].duplexID[i] == duplexprint) {
                if (0 != getCapPrint().sizeinfo[paperSizeIndex].duplexprintLength
                        && 0 != getCapPrint().sizeinfo[paperSizeIndex].duplexprintWidth) {
                    disableDuplexPrint = false;
                }
                ret = duplexprint;
                break;
            }
        }

        // the param duplexprint is invalid
        if (ret == 65535) {
            ret = 1;
        }

        if (disableDuplexPrint) {
            ret = 1;
        }

        return ret;
    }

    /**
     * Returns default border setting : borderless or with borders.
     * <p>
     *   This method return defaut border setting based on size/media combinations.
     * </p>
     *
     * @param paperSizeID the paper size id
     * @param paperTypeID the paper type id
     * @param sameSize the same size checker
     * @param borderprint the border print setting
     * @return the default border print type
     * @exception Exception when the given argument is wrong
     */
    public int getDefaultBorderSetting(
            int paperSizeID,
            int paperTypeID,
            int sameSize,
            int borderprint) throws Exception {
        // A mode is available only when the size has a nonzero width and length for it and the
        // media's flag for it is set. borderprint 2 tries borderless first, then bordered; any
        // other value tries bordered first, then borderless. Example: a size with only a bordered
        // area and a media allowing both modes gives 1 even for borderprint 2.
        int ret = 65535;

        if (null == getCapPrint()
                || null == getCapPrint().sizeinfo
                || null == getCapPrint().mediainfo
                || paperSizeID < 0
                || paperTypeID < 0) {
            throw new Exception();
        }

        int paperSizeIndex = this.getSizeID(paperSizeID);
        int paperTypeIndex = this.getMediaID(paperTypeID);

        // image
        if (borderprint == 2) {
            // borderless can be used first
            if (0 != getCapPrint().sizeinfo[paperSizeIndex].borderlessprintLength
                    && 0 != getCapPrint().sizeinfo[paperSizeIndex].borderlessprintWidth) {
                if (getCapPrint().mediainfo[paperTypeIndex].borderlessprintAvailable) {
                    ret = 2;
                }
            }
            if (65535 == ret) {
                if (0 != getCapPrint().sizeinfo[paperSizeIndex].borderprintLength
                        && 0 != getCapPrint().sizeinfo[paperSizeIndex].borderprintWidth) {
                    if (getCapPrint().mediainfo[paperTypeIndex].borderprintAvailable) {
                        ret = 1;
                    }
                }
            }

            // Document type
        } else {
            // border can be used first
            if (0 != getCapPrint().sizeinfo[paperSizeIndex].borderprintLength
                    && 0 != getCapPrint().sizeinfo[paperSizeIndex].borderprintWidth) {
                if (getCapPrint().mediainfo[paperTypeIndex].borderprintAvailable) {
                    ret = 1;
                }
            }
            if (65535 == ret) {
                if (0 != getCapPrint().sizeinfo[paperSizeIndex].borderlessprintLength
                        && 0 != getCapPrint().sizeinfo[paperSizeIndex].borderlessprintWidth) {
                    if (getCapPrint().mediainfo[paperTypeIndex].borderlessprintAvailable) {
                        ret = 2;
                    }
                }
            }
        }

        // Neither mode is available for this size/media pair; applyDefaultPrintSettings catches
        // this and resets to UNDEF.
        if (65535 == ret) {
            throw new Exception();
        }

        // sameSize 1 forces bordered even when only borderless was found. It is applied after the
        // availability check, so it cannot avoid the exception above.
        if (sameSize == 1) {
            ret = 1;
        }

        return ret;
    }

    /**
     * Returns default image correction.
     * <p>
     *   This method return default imgae correction setting based on the given setting.
     * </p>
     *
     * @param autoSetting the auto setting checker
     * @param imagecorrection the given image correction
     * @return the default imgae correction
     * @throws Exception when the given argument is wrong
     */
    public int getDefaultImageCorrection(boolean autoSetting, int imagecorrection) throws Exception {
        // An UNDEF first capability entry means the printer offers no choice, and UNDEF is
        // returned whatever is requested. With autoSetting false the result is also UNDEF. A
        // request not in the list yields the first entry; for example, list {4, 2} with request 3
        // gives 4.
        int ret = 65535;
        int index = 65535;

        if (null == getCapPrint()
                || null == getCapPrint().imageProcessPhoto
                || imagecorrection == 65535) {
            throw new Exception();
        }

        if (getCapPrint().imageProcessPhoto.imagecorrection[0] == 65535) {
            return 65535;
        }

        if (false == autoSetting) {
            ret = 65535;
        } else {
            for (index = 0; index < getCapPrint().imageProcessPhoto.imagecorrection.length; ++index) {
                if (getCapPrint().imageProcessPhoto.imagecorrection[index] == imagecorrection) {
                    ret = imagecorrection;
                    break;
                }
            }

            // the given imgae correction is not available
            if (index == getCapPrint().imageProcessPhoto.imagecorrection.length) {
                ret = getCapPrint().imageProcessPhoto.imagecorrection[0];
            }
        }

        return ret;
    }


    /**
     * Returns default sharpness value.
     * <p>
     *   This method return default sharpness value based on the given value.
     * </p>
     *
     * @param autoSetting the auto-settting checker
     * @param sharpness the given sharpness value
     * @return the default sharpness
     * @throws Exception when the argument is wrong
     */
    public int getDefaultSharpness(boolean autoSetting, int sharpness) throws Exception {
        // Same rules as getDefaultImageCorrection, applied to the sharpness list.
        int ret = 65535;
        int index = 65535;

        if (null == getCapPrint() || null == getCapPrint().imageProcessPhoto || sharpness == 65535) {
            throw new Exception();
        }

        if (getCapPrint().imageProcessPhoto.sharpness[0] == 65535) {
            return 65535;
        }

        if (false == autoSetting) {
            ret = 65535;
        } else {
            for (index = 0; index < getCapPrint().imageProcessPhoto.sharpness.length; ++index) {
                if (getCapPrint().imageProcessPhoto.sharpness[index] == sharpness) {
                    ret = sharpness;
                    break;
                }
            }

            // if the given, sharpness is not available
            if (index == getCapPrint().imageProcessPhoto.sharpness.length) {
                ret = getCapPrint().imageProcessPhoto.sharpness[0];
            }
        }

        return ret;
    }

    /**
     * Returns default borderlessextension value.
     * <p>
     *   This method return default borderlessextension value based on the given value.
     * </p>
     *
     * @param borderprint the border print setting
     * @param bleval the given borderextension value
     * @return the default borderlessextension
     * @throws Exception when the argument is wrong
     */
    public int getDefaultBorderlessExtension(int borderprint, int bleval) throws Exception {
        // Only a borderprint of 2 gets an extension; any other border yields UNDEF. A bleval not
        // found among the borderInfo extensions yields the first one; for example, extensions {1,
        // 2} with bleval 3 gives 1.
        int ret = 65535;
        int index = 65535;

        if (null == getCapPrint() || null == getCapPrint().borderInfo) {
            throw new Exception();
        }

        if (getCapPrint().borderInfo[0].extension == 65535) {
            return 65535;
        }

        if (2 != borderprint) {
            ret = 65535;
        } else {
            // find the given, bleval
            for (index = 0; index < getCapPrint().borderInfo.length; ++index) {
                if (getCapPrint().borderInfo[index].extension == bleval) {
                    ret = bleval;
                    break;
                }
            }

            // the given, bleval was not available
            if (index == getCapPrint().borderInfo.length) {
                ret = getCapPrint().borderInfo[0].extension;
            }
        }

        return ret;
    }

    /**
     * Returns default printscaling value.
     * <p>
     *   This method return default printscaling value based on the given value.
     * </p>
     *
     * @param printScaling the print scaling value
     * @return the default print scaling
     * @throws Exception when the argument is wrong
     */
    public int getDefaultPrintScaling(int printScaling) throws Exception {
        // Only 1 and 2 pass through, and only when availableFitToPaper is set; everything else
        // gives UNDEF. Throws only when no capability is parsed.
        int ret = 65535;

        if (null == getCapPrint()) {
            throw new Exception();
        }

        if (false == getCapPrint().availableFitToPaper
                || (printScaling != 2
                    && printScaling != 1)) {
            return 65535;
        }

        ret = printScaling;
        return ret;
    }

    /**
     * Check that the given <code>paperSizeID</code>, <code>paperTypeID</code> and
     * <code>borderprint</code> setting is supported by the current printer cs printer
     * settings.
     *
     * @param paperSizeID the paper size ID to query
     * @param paperTypeID paper type ID to query
     * @param borderprint the border print setting to query
     *
     * @return <code>true</code> if and only if all of the given settings are supported
     *         by the current printer settings else @return <code>false</code>
     */
    private boolean supportsPrintBorderSetting(int paperSizeID, int paperTypeID, int borderprint) {
        // Uses the same availability rules as getDefaultBorderSetting but answers true or false
        // instead of throwing.
        boolean hasBorderless = false;
        boolean hasBorder = false;

        if (null == getCapPrint()
                || null == getCapPrint().sizeinfo
                || null == getCapPrint().mediainfo
                || paperSizeID < 0
                || paperTypeID < 0) {
            return false; // invalid arguments
        }

        int paperSizeIDIndex;
        int paperTypeIDIndex;
        try {
            paperSizeIDIndex = this.getSizeID(paperSizeID);
            paperTypeIDIndex = this.getMediaID(paperTypeID);
        } catch (Exception e) {
            return false; // given paperSizeID/paperTypeID not available in cs printer
        }

        // check if borderlessprint and/or borderprint are available
        if (0 != getCapPrint().sizeinfo[paperSizeIDIndex].borderlessprintLength
                    && 0 != getCapPrint().sizeinfo[paperSizeIDIndex].borderlessprintWidth) {
            if (getCapPrint().mediainfo[paperTypeIDIndex].borderlessprintAvailable) {
                hasBorderless = true;
            }
        }

        if (0 != getCapPrint().sizeinfo[paperSizeIDIndex].borderprintLength
                    && 0 != getCapPrint().sizeinfo[paperSizeIDIndex].borderprintWidth) {
            if (getCapPrint().mediainfo[paperTypeIDIndex].borderprintAvailable) {
                hasBorder = true;
            }
        }

        // ckeck if given borderprint parameter is availabe for given settings
        if (borderprint == 2) {
            return hasBorderless;
        } else if (borderprint == 1) {
            return hasBorder;
        } else if (borderprint == 65535) {
            // UNDEF counts as supported only when the size/media pair allows neither mode. Any
            // value other than 1, 2 or UNDEF is unsupported.
            return (!hasBorderless && !hasBorder);
        }

        return false;
    }

    /**
     * Check if the given <code>colorSettings</code> is available for the given size/media
     * combination.
     *
     * @param paperTypeID The paper type to get the color setting available for
     * @param colorSettings The color settting to check availability
     * @return <code>true</code> if and only if the given <code>colorSettings</code> is
     * available for the given <code>paperTypeID</code> else <code>false</code> is returned
     */
    private boolean supportsPrintColorSetting(int paperTypeID, int colorSettings) {

        if (null == getCapPrint()
                || null == getCapPrint().mediainfo
                || paperTypeID < 0) {
            return false; // invalid input parameters
        }

        int paperTypeIndex;
        try {
            paperTypeIndex = this.getMediaID(paperTypeID);
        } catch (Exception e) {
            return false; // paperTypeID not available in cs printer
        }

        // With a colormode list, the value must appear in it (UNDEF only if listed). With no list,
        // only UNDEF is accepted.
        if (null != getCapPrint().mediainfo[paperTypeIndex].colormodeID
                && 0 != getCapPrint().mediainfo[paperTypeIndex].colormodeID.length) {
            boolean isSupported = false;
            for (int i = 0; i < getCapPrint().mediainfo[paperTypeIndex].colormodeID.length; ++i) {
                if (getCapPrint().mediainfo[paperTypeIndex].colormodeID[i] == colorSettings) {
                    isSupported = true;
                    break;
                }
            }
            return isSupported;
        } else { // colorSetting is undefined for paperTypeID
            if (colorSettings == 65535) { // undef setting is supported here
                return true;
            }
        }

        return false;
    }

    /**
     * Check that the given <code>duplexSetting</code> setting is available for the current
     * size/media settings according to the printers published capabilities.
     *
     * @param paperSizeID The paper size to check support for
     * @param paperTypeID The paper type to check support for
     * @param duplexSetting The duplex setting to check support for
     *
     * @return <code>true</code> if and only if the given <code>duplexSetting</code> is supported
     * by the current size/media settings else <code>false</code> is returned
     */
    private boolean supportsPrintDuplexSetting(int paperSizeID, int paperTypeID, int duplexSetting) {

        if (null == getCapPrint()
                || null == getCapPrint().sizeinfo
                || null == getCapPrint().mediainfo
                || paperSizeID < 0
                || paperTypeID < 0) {
            return false;
        }

        int paperSizeIDIndex;
        int paperTypeIDIndex;
        try {
            paperSizeIDIndex = this.getSizeID(paperSizeID);
            paperTypeIDIndex = this.getMediaID(paperTypeID);
        } catch (Exception e) {
            return false; // given paperSizeID/paperTypeID not available in cs printer
        }

        // check for given duplexprint if paper type and paper size support it
        if (null != getCapPrint().mediainfo[paperTypeIDIndex].duplexID
                && 0 != getCapPrint().mediainfo[paperTypeIDIndex].duplexID.length) {

            // The value must be listed for the media. Values 1 and UNDEF need no duplex area on
            // the size; any other value needs a nonzero duplex width and length.
            for (int i = 0; i < getCapPrint().mediainfo[paperTypeIDIndex].duplexID.length; ++i) {
                if (getCapPrint().mediainfo[paperTypeIDIndex].duplexID[i] == duplexSetting) {
                    // undefined and single-sided settings need no duplex print area
                    if (duplexSetting == 65535
                            || duplexSetting == 1) {
                        return true;
                    } else if (0 != getCapPrint().sizeinfo[paperSizeIDIndex].duplexprintLength
                            && 0 != getCapPrint().sizeinfo[paperSizeIDIndex].duplexprintWidth) {
                        return true;
                    }
                }
            }
        // paper type has no duplex setting
        } else {
           // With no duplex list, only UNDEF is accepted.
           if (duplexSetting == 65535) // undef duplex setting supported here
               return true;
        }

        return false;
    }


    /**
     * Get the ID (listindex num) for size info based on the given size
     *
     * @param paperSizeID the paper size id to set
     * @return the ID (listindex) associated with the given size id
     * @exception Exception when getting the id was failed
     */
    protected int getSizeID(int paperSizeID) throws Exception {
        // Returns the array position, not the ID, and the first match wins if an ID repeats.
        // Callers must already have checked that getCapPrint() and sizeinfo are non-null. An ID
        // not in the list throws.
        int index = 0;
        for (index = 0; index < getCapPrint().sizeinfo.length; ++index) {
            if (getCapPrint().sizeinfo[index].papersizeID == paperSizeID) {
                break;
            }
        }

        if (index == getCapPrint().sizeinfo.length) {
            throw new Exception();
        }

        return index;
    }


    /**
     * Get the IDindex for paper type info based on the given type.
     *
     * @param paperTypeID the paper type id to get index for
     * @return The Id (listindex) associated with the given type id
     * @exception Exception when getting the id was failed
     */
    protected int getMediaID(int paperTypeID) throws Exception {
        // Returns the position in mediainfo, with the same rules as getSizeID.
        int index = 0;
        for (index = 0; index < getCapPrint().mediainfo.length; ++index) {
            if (getCapPrint().mediainfo[index].papertypeID == paperTypeID) {
                break;
            }
        }

        if (index == getCapPrint().mediainfo.length) {
            throw new Exception();
        }

        return index;
    }

    /**
     * Get default color setting for this size/media combination.
     *
     * @param paperTypeID the given paper type id
     * @param colormode the color mode id
     * @return the default color setting for the given color mode
     * @exception Exception when a specified arguments are wrong
     */
    public int getDefaultColorSetting(int paperTypeID, int colormode) throws Exception {
        // A missing or empty colormode list for the media gives UNDEF. A listed colormode is kept;
        // otherwise the first listed one is used, e.g. list {2, 1} with request 3 gives 2. Throws
        // when the media ID is not listed.
        int ret = 65535;

        if (null == getCapPrint()
                || null == getCapPrint().mediainfo
                || paperTypeID < 0) {
            throw new Exception();
        }

        int paperTypeIndex = this.getMediaID(paperTypeID);

        // colormode not defined
        if (null == getCapPrint().mediainfo[paperTypeIndex].colormodeID
                || 0 == getCapPrint().mediainfo[paperTypeIndex].colormodeID.length) {
            return ret;
        }

        boolean isColorSettingSupported = false;
        for (int i = 0; i < getCapPrint().mediainfo[paperTypeIndex].colormodeID.length; ++i) {
            if (getCapPrint().mediainfo[paperTypeIndex].colormodeID[i] == colormode) {
                isColorSettingSupported = true;
            }
        }

        if (isColorSettingSupported) {
            ret = colormode;
        } else {
            ret = getCapPrint().mediainfo[paperTypeIndex].colormodeID[0];
        }

        return ret;
    }

    /**
     * Get the available size settings currently available for this device. <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print size settings that are currently available for this device
     */
    @Override
    public List<Integer> getAvailablePrintSizeSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableSizeSettings);
        }

        return ret;
    }

    /**
     * Get the available size/media details currently available for this device.  <br />
     * <br />
     * NOTE: All capabilities information related to the given size setting is contained within
     *       the given CLSSPaperSizeInfo.
     *       Be aware that these types are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print size/media details that are currently available for this device
     */
    @Override
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null == capPrint || null == capPrint.sizeinfo) {
            return null;
        }
        CLSSPaperSizeInfo[] availableSizeSettingDetails = capPrint.sizeinfo;
        // Arrays.asList returns a fixed-size view over capPrint.sizeinfo: set() writes through to
        // the capability data, and add or remove throws.
        return Arrays.asList(availableSizeSettingDetails);
    }

    /**
     * Get the available media type settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print media settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintMediaSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableMediaSettings);
        }

        return ret;
    }

    /**
     * Get the available border settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print border settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintBorderSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableBorderSettings);
        }

        return ret;
    }

    /**
     * Get the available color settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print color settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintColorSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableColorSettings);
        }

        return ret;
    }

    /**
     * Get the available duplex settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print duplex settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintDuplexSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableDuplexSettings);
        }

        return ret;
    }

    /**
     * Get the available quality settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print quality settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintQualitySettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableQualitySettings);
        }

        return ret;
    }

    /**
     * Get the available input bin settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print input bin settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintInputBinSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableInputBinSettings);
        }

        return ret;
    }

    /**
     * Get the available paper gap settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all print paper gap settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintPaperGapSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availablePaperGapSettings);
        }

        return ret;
    }

    /**
     * Get the available load media type settings currently available for this device  <br />
     * <br />
     * NOTE: be aware that these settings are invalidated by
     *       any changes to this device capabilities or configuration.
     *
     * @return a list containing all load media type settings that are currently available for this device
     */
    public List<Integer> getAvailablePrintLoadMediaTypeSettings() {
        List<Integer> ret = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null != capPrint) {
            ret = this.convertToList(capPrint.availableLoadMediaTypeSettings);
        }

        return ret;
    }

    /**
     * Check if this printer supports printing with the given CsPrintSettings.
     *
     * @param settings the settings to check for support
     * @return true if the settings are compatible with this printer capabilities
     */
    public boolean isPrintableSettings(CsPrintSettings settings) {
        // A null argument throws, while a missing capability or a copy count of 0 or less returns
        // false.
        if (null == settings) {
            throw new IllegalArgumentException("settings cannot be null");
        }

        if (settings.getCopies() <= 0) {
            return false;
        }

        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (null == capPrint) {
            return false;
        }
        CLSSPrintSettingsInfo printSettings = new CLSSPrintSettingsInfo();
        // Arguments are positional and must follow the parameter order of
        // CLSSPrintSettingsInfo.set. The positions not taken from settings are fixed constants.
        printSettings.set(settings.getSize(),
                settings.getMedia(),
                settings.getBorder(),
                settings.getColor(),
                settings.getDuplex(),
                settings.getQuality(),
                settings.getInputBin(),
                settings.getPaperGap(),
                settings.getLoadMediaType(),
                settings.getMultiTrayType(),
                settings.getMultiTrayPos(),
                65535,
                65535,
                65535,
                settings.getPrintColorModeIntent(),
                65535,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                0xffffffffL,
                0xffffffffL,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                0xffffffffL,
                0xffffffffL,
                settings.getImagecorrection(),
                settings.getSharpness(),
                settings.getPrintscaling(),
                settings.getBorderlessextension(),
                0xffffffffL);

        // Passes the raw print capability XML along with the parsed settings.
        return capPrint.isPrintableSettings(printSettings,
                1,
                this.mXmlCapPrint);
    }

    /**
     * Get the mac address of this printer as byte array
     *
     * @return mac address as byte[]
     */
    @Override
    public byte[] getMacAddressBinary() {
        return Util.getMacAddressBinary(getMacAddress());
    }

    /**
     * Get configured colormode of device.
     *
     * @return configured colormode of device, or UNDEF if there is no configuration
     */
    public int getConfColormode() {
        CLSSConfigurationResponsePrint configuration = getConfPrint();
        if (null == configuration) {
            // UNDEF when no configuration has been parsed.
            return 65535;
        }
        return configuration.colormode;
    }

    /**
     * Migrate printer preferences saved by another SDK version.
     *
     * @param sp SharedPreferences to migrate
     */
    private void convertObsoletePreferences(SharedPreferences sp) {
        // A missing version key reads as UNKNOWN_VERSION (0), which is below 2300, so preferences
        // with no recorded version are both re-parsed and reset to defaults. A stored 36200 means
        // nothing needs migrating.
        final int previousSDKVersion = sp.getInt(PREF_PRINTER_SDK_VERSION, UNKNOWN_VERSION);
        if (previousSDKVersion == 36200) {
            return;
        }

        // Capabilities and configuration must be parsed before applyDefaultFunctionSettings,
        // because the defaults are read from getCapPrint() and getConfPrint(). Without them it
        // returns -1 and the loaded settings are left as they are.
        this.parseCapabilities();

        // settings saved by older versions are reset to defaults
        if (previousSDKVersion < 2300) {
            // Example: a stored version of 2200 resets both image and document settings, while
            // 3000 keeps the loaded settings and is only re-parsed and re-encrypted. The return
            // value is ignored, so a failed reset still marks the preferences as migrated.
            applyDefaultFunctionSettings();
        }

        encryptAllSerialnumber();

        // Update printer version in prefs. From the next run, do not perform migration
        final SharedPreferences.Editor editor = sp.edit();
        // Must match the value written in save() and the early-return check above. If they differ,
        // every load repeats the migration.
        editor.putInt(PREF_PRINTER_SDK_VERSION, 36200);
        editor.apply();

        // Save back with the modified parameter
        PrinterPreferencesUtil.save(sp, this);
    }

    /**
     * Parse all CS capabilities and configurations.
     *
     * @return 0 on success, -5 on a parsing error or when roll paper input is available
     */
    public int parseCapabilities() {
        // Protocols are recomputed from the device ID first. All parsed flags are then cleared, so
        // each parse runs again instead of reusing earlier results.
        setProtocols();
        mXmlCapEisParsed      = false;
        mXmlConfDeviceParsed  = false;
        mXmlCapDeviceParsed   = false;
        mXmlConfPrintParsed   = false;
        mXmlCapPrintParsed    = false;

        parseXmlCapPrintIfNecessary(1);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(1);
        parseXmlConfDeviceIfNecessary();

        // An available input bin of 39 returns -5 even when every parse succeeded.
        if (null != getCapPrint()
                && null != getCapPrint().availableInputBinSettings) {
            for (int papertray : getCapPrint().availableInputBinSettings) {
                if (papertray == 39) {
                    return -5;
                }
            }
        }

        // The EIS parse is not part of the success check.
        if (mXmlCapPrintParsed
                && mXmlConfPrintParsed
                && mXmlCapDeviceParsed
                && mXmlConfDeviceParsed) {
            return 0;
        } else {
            return -5;
        }
    }

    private void setProtocols() {
        setProtocolPrinting(CsProtocolType.getProtocolPrinting(this.getDeviceId()));
        setProtocolScanning(CsProtocolType.getProtocolScanning(this.getDeviceId()));
    }

    /**
     * Get a hash value unique for this device
     *
     * @return hash value as string
     */
    @Override
    public String getDeviceHash() {
        // Returns null if MD5 is unavailable on the platform.
        MessageDigest msgDig = null;
        try {
            msgDig = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // The same model name and MAC address always give the same hash. A null value becomes the
        // text "null" through string concatenation, and getBytes uses the platform default
        // charset.
        String source = this.getModelName() + "_" + this.getMacAddress();
        msgDig.update(source.getBytes());
        StringBuilder buf = new StringBuilder();
        for (byte digest : msgDig.digest()) {
            // The & 0xff maps a negative byte to 0–255, so each byte prints as two lowercase hex
            // digits (e.g. -1 gives "ff"). The result is always 32 characters.
            buf.append(String.format("%1$02x", digest & 0xff));
        }
        return buf.toString();
    }

    // ************************************************************************
    // Private Methods
    // ************************************************************************
    private List<Integer> convertToList(int[] arrayToConvert) {
        // Returns null for both a null and an empty array, never an empty list. The
        // getAvailablePrint*Settings callers can therefore return null even when a capability is
        // parsed.
        List<Integer> ret = null;

        if (null != arrayToConvert) {
            if (arrayToConvert.length != 0) {
                ret = new ArrayList<Integer>();
                for (int value : arrayToConvert) {
                    ret.add(value);
                }
            }
        }

        return ret;
    }
}
