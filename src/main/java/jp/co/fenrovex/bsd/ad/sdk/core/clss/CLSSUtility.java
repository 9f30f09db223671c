package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCorrespondPaperSize;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEidInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusPrintInfo;

/**
 * Static wrappers around native calls. Most turn UnsatisfiedLinkError into CLSS_Exception with
 * STR_ERROR and any other Exception into CLSS_Exception, usually with code -3.
 */
public final class CLSSUtility
{
    /**
     * Constant of String that shows error
     */
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Private so the class is never instantiated.
     */
    private CLSSUtility()
    {
    }

    /**
     * Determines whether the device is a BJNP protocol device supported from autumn 2014.<br>
     * 2014年秋以降にサポートされたBJNPプロトコル機種かを判断する。
     * <br>
     * @param xml
     *            Status Response XML スターテスレスポンスXML
     *            <br>
     * @return true if supported
     * @throws CLSS_Exception
     */
    public static boolean isSupportBJNPFrom14Autumn(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportBJNPFrom14Autumn( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            // -3 is the code used for every Exception from the native call in these wrappers.
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * プロトコルを返す
     * 
     * @param xml
     *            Status Response XML スターテスレスポンスXML 
     *            <br>
     *            
     * @return プロトコル
     * @throws CLSS_Exception
     */
    public static int getProtocol(String xml)
            throws CLSS_Exception
    {
        int result;

        try{
            result = WrapperCLSSGetProtocol( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSHasIVEC<br>
     * 
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @return result of the native call<br>
     * @throws CLSS_Exception
     */
    public static int hasIVEC(String xml)
            throws CLSS_Exception
    {
        // The -3 default is never returned, because both catch paths throw.
        int result = -3;

        try{
            result = WrapperCLSSHasIVEC( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSHasPLI<br>
     * 
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @return result of the native call<br>
     * @throws CLSS_Exception
     */
    public static int hasPLI(String xml)
            throws CLSS_Exception
    {
        int result = -3;

        try {
            result = WrapperCLSSHasPLI( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSIsSupportReCableLessSetupPrinter<br>
     * 
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @return true :support 支持<br>
     *         false:non support 不支持<br>
     * @throws CLSS_Exception
     */
    public static boolean isSupportReCableLessSetupPrinter(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportReCableLessSetupPrinter( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSGetPaperOutwardSizeWidth<br>
     * 
     * @param paperType
     *            PaperType for inspection 検査対象のPaperType<br>
     * @return paper width 用紙幅<br>
     * @throws CLSS_Exception
     */
    public static int getPaperOutwardSizeWidth(int paperType)
            throws CLSS_Exception
    {
        int result;

        try {
            result = WrapperCLSSGetPaperOutwardSizeWidth( paperType );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSGetPaperOutwardSizeHeight<br>
     * 
     * @param paperType
     *            PaperType for inspection 検査対象のPaperType<br>
     * @return The paper height 用紙高さ<br>
     * @throws CLSS_Exception
     */
    public static int getPaperOutwardSizeHeight(int paperType)
            throws CLSS_Exception
    {
        int result;

        try {
            result = WrapperCLSSGetPaperOutwardSizeHeight( paperType );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Obtaining the appropriate size<br>
     * 適正サイズを取得する 
     * <br>
     * <br>
     * @param oem 
     *            passed to the native call<br>
     * @param paperType
     *            Number of the PaperType 適正サイズを取得するPaperTypeの番号<br>            
     * @param type 
     *            passed to the native call<br>
     * @return paper size, or null when the native call returns -7
     * @throws CLSS_Exception
     */
    public static CLSSCorrespondPaperSize getCorrespondPaperSize(int oem,
            int paperType, int type)
            throws CLSS_Exception
    {
        CLSSCorrespondPaperSize result = new CLSSCorrespondPaperSize();
        // val starts at -3 so an exception thrown before the native call returns still carries -3.
        // A negative native result is carried as the code instead. For example, a return of -2
        // throws CLSS_Exception with code -2.
        int val = -3;
        try {
            val = WrapperCLSSGetCorrespondSize( oem, paperType, type, result );
            // -7 is the only negative result reported as null instead of an exception.
            if (val == -7) {
                return null;
            } else if(val < 0){
                throw new Exception("WrapperCLSSGetCorrespondSize error");
            }
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), val );

        }

        return result;
    }

    /**
     * Get the default print settings information<br>
     * デフォルトプリント設定情報を取得する
     * <br>
     * <br>
     * @param oem
     *            passed to the native call<br>
     * @param xml
     *            Status Response XML<br>
     * @param redirect_url
     *            redirect URL<br>
     * @param setting
     *            print settings information to fill<br>
     *            デフォルトプリント設定情報<br> 
     * <br>
     * @return default print settings information デフォルトプリント設定情報
     * @throws CLSS_Exception
     */
    public static CLSSPrintSettingsInfo getAutoPrintSettings(int oem,
            String xml, String redirect_url, CLSSPrintSettingsInfo setting)
            throws CLSS_Exception
    {
        int val = -3;
        try {
            // The native call fills the caller's setting object in place, and that same instance
            // is returned. On failure it may be partly written.
            val = WrapperCLSSAutoMakePrintSettings( oem, xml, redirect_url,
                    setting );
            if (val < 0 ) {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            } 
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), val );

        }

        return setting;
    }

    /**
     * Get the default print settings information. <br>
     *<br>
     * <br>
     * @param oem
     *            passed to the native call<br>
     * @param xml
     *            Status Response XML<br>
     * @param redirect_url
     *            redirect URL<br>
     * @return The default print settings information<br>
     * @throws CLSS_Exception
     */
    public static CLSSPrintSettingsInfo getAutoPrintSettings(int oem,
            String xml, String redirect_url)
            throws CLSS_Exception
    {
        CLSSPrintSettingsInfo setting;
        int val = -3;

        try{
            setting = new CLSSPrintSettingsInfo();
            val = WrapperCLSSAutoMakePrintSettings( oem, xml, redirect_url,
                    setting );

            if (val < 0) {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            } 
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), val );

        }

        return setting;
    }
    
    /**
     * Get the default print settings information<br>
     *<br>
     * <br>
     * @param oem
     *            passed to the native call<br>
     * @param mediatype
     *            media type<br>
     * @param papersize
     *            paper size<br>
     * @param borderlessprint
     *            borderless print setting<br>
     * @param xml
     *            Status Response XML<br>
     * @return Default print settings information
     * @throws CLSS_Exception
     */
    public static CLSSPrintSettingsInfo getAutoPrintSettings(int oem, int mediatype, int papersize, int borderlessprint, String xml) throws CLSS_Exception
    {
        CLSSPrintSettingsInfo setting;
        int val = -3;
        try {
            setting = new CLSSPrintSettingsInfo();
            // These three values are preset as input for the native call. No redirect URL is
            // passed in this variant.
            setting.mediatype = mediatype;
            setting.papersize = papersize;
            setting.borderlessprint = borderlessprint;
            val = WrapperCLSSAutoMakePrintSettings(oem, xml, null, setting);
            if (val < 0) {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            }
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );
            
        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), val );
            
        }
        return setting;
    }

    /**
     * Returns the tray type for the given print settings<br>
     * <br>
     *      
     * @param setting
     *            print settings information<br>
     * @return tray type
     * @throws CLSS_Exception 
     */
    public static int getTray(
            CLSSPrintSettingsInfo setting)
            throws CLSS_Exception
    {
        int result = 0;

        try {
            result = WrapperCLSSGetTrayType( setting );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );
            
        } catch (Exception e) {
            // This wrapper uses the message-only constructor, unlike the -3 coded ones.
            throw new CLSS_Exception( e.toString() );
            
        }

        return result;
    }

    /**	
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * 
     * @return true if supported
     * @throws CLSS_Exception 
     */
    public static boolean isSupportEppE(String xml)
            throws CLSS_Exception
    {
        boolean result = false;
    
        try{
            result = WrapperCLSSIsSupportEppE( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );
            
        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );
            
        }
    
        return result;
    }

    /**
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * 
     * @return true if JPEG direct printing is supported
     * @throws CLSS_Exception
     */
    public static boolean isSupportJpegDirect(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportJpegDirect( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSIsSupportMinP
     * 
     * @param xml
     *            Status Response XML スターテスレスポンスXML
     * @return true if supported
     * 
     * @throws CLSS_Exception
     */
    public static boolean isSupportMinP(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try{
            result = WrapperCLSSIsSupportMinP( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Whether the printer supports Cableless setup
     * 
     * @param xml
     *            Status Response XML
     *  
     * @return true if supported
     *  
     * @throws CLSS_Exception
     */
    public static boolean isSupportCablelessSetup(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportCablelessSetup( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Direct Connection Cableless Setup対応プリンタ
     * 
     * @param xml
     *            Status Response XML
     *  
     * @return true if supported
     *  
     * @throws CLSS_Exception
     */
    public static boolean isSupportDirectCablelessSetup(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportDirectCablelessSetup( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Wrapper function of WrapperCLSSIsSupportDlp
     * 
     * @param xml
     *            Status Response XML
     *  
     * @return true if supported
     *  
     * @throws CLSS_Exception
     */
    public static boolean isSupportSupportDlp(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try{
            result = WrapperCLSSIsSupportDlp( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Whether Creative Park is supported
     * 
     * @param xml
     *            Status Response XML
     *  
     * @return true if supported
     *  
     * @throws CLSS_Exception
     */
    public static boolean isSupportCreativePark(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsSupportCreativePark( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Whether the printer supports Canon ID Navigation
     * 
     * @param xml
     *            Status Response XML
     * @return true if supported
     *  
     * @throws CLSS_Exception
     */
    public static boolean IsCanonIdNavigationSupportPrinter(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try {
            result = WrapperCLSSIsCanonIdNavigationSupportPrinter( xml );
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Whether the printer is an imagePROGRAF printer
     * 
     * @param xml
     *            Status Response XML
     * @return true if it is
     *  
     * @throws CLSS_Exception
     */
    public static boolean isImagePrografPrinter(String xml)
            throws CLSS_Exception
    {
        boolean result;

        try{
            result = WrapperCLSSIsImagePrografPrinter( xml );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Checks the cartridge error codes
     * 
     * @param xml
     *            Status Response XML
     * @param listNum
     *            Total error detail information 全エラー詳細情報数
     * @param errorCode
     *            error codes エラーコード
     * 
     * @return error code エラーコード
     *  
     * @throws CLSS_Exception
     */
    public static int CLSSCheckCartridgeErrCode(String xml, int listNum,
            String[] errorCode)
            throws CLSS_Exception
    {
        int result;
        
        try{
            result = WrapperCLSSCheckCartridgeErrCode( xml, listNum, errorCode );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Checks the cartridge error codes of a parsed print status
     * 
     * @param printStatusInfo
     *            Print status resolution structure プリントステータス解析結果構造体
     * 
     * @return error code エラーコード
     *  
     * @throws CLSS_Exception
     */
    public static int CLSSCheckCartridgeErrCode(CLSSStatusPrintInfo printStatusInfo)
            throws CLSS_Exception
    {
        int result;
        
        try{
            // support_codeID is passed where the other overload passes the Status Response XML.
            // listNum and errorCode come from the same parsed structure.
            result = WrapperCLSSCheckCartridgeErrCode( printStatusInfo.support_codeID,
                    printStatusInfo.listNum, printStatusInfo.errorCode );
        }catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( STR_ERROR );

        } catch (Exception e) {
            throw new CLSS_Exception( e.toString(), -3 );

        }

        return result;
    }

    /**
     * Get the bin width for the bin information<br>
     * <br>
     * <br>
     * 
     * @param binInfo 
     *            bin information 各ビンの情報<br> 
     * @param binInfoSize 
     *            The number of bin information entries to use 各ビンの情報の個数<br> 
     * @param printStatusInfo 
     *            Print status resolution structure<br>
     *            プリントステータス解析結果構造体<br> 
     * @param paperWidth 
     *            paper width 用紙幅
     * 
     * @return Bin width
     */
    public static long CLSSInputBinIdToBinWidth(final CLSSInputbinInfo[] binInfo, 
            final int binInfoSize, final CLSSStatusPrintInfo printStatusInfo, final int paperWidth) throws CLSS_Exception{
        long ret;
        int[] printerInputbin = new int[binInfoSize];
        int[] printerInputbin_id = new int[binInfoSize];
        // These arrays are sized by binInfoSize, not binInfo.length. binInfoSize must not exceed
        // binInfo.length and those elements must be non-null. This copy runs outside the try, so
        // such failures escape as raw runtime exceptions instead of CLSS_Exception.
        for (int i = 0; i < binInfoSize; i++){
            printerInputbin[i] = binInfo[i].inputbin;
            printerInputbin_id[i] = binInfo[i].inputbinid;
        }
        try
        {
            // bininfo_number.length is read inside the try, so a null bininfo_number becomes a
            // CLSS_Exception with code -3.
            ret = WrapperCLSSInputBinIdToBinWidth(printerInputbin, printerInputbin_id,
                binInfoSize, printStatusInfo.bininfo_number, printStatusInfo.bininfo_current_papersize_width,
                printStatusInfo.bininfo_number.length, paperWidth);
        }
        catch (UnsatisfiedLinkError ue)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
        catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }
    
    /**
     * Convert from inputbinid to inputbin.<br>
     * inputbinid をinputbinに変換する
     * 
     * @param binInfo 
     *            bin information 各ビンの情報
     * @param inputbindid
     *            inputbinid to look up
     * 
     * @return inputbin, or 65535 if not found
     */
    public static int CLSSConvertInputbinId2Inputbin(final CLSSInputbinInfo[] binInfo, final int inputbindid)
    {
        // 65535 is returned both for a null array and for no match. If several entries share the
        // id, the first match wins. A null element throws NullPointerException.
        if (binInfo == null)
            return 65535;
        for (int i = 0; i < binInfo.length; i++) {
            if (binInfo[i].inputbinid == inputbindid) {
                return binInfo[i].inputbin;
            }
        }
        return 65535;
    }

    /**
     * Convert from inputbin to inputbinid.<br>
     * inputbin をinputbinidに変換する
     * 
     * @param binInfo 
     *            bin information 各ビンの情報
     * @param inputbind
     *            inputbin to look up
     * 
     * @return inputbinid, or 65535 if not found
     */
    public static int CLSSConvertInputbin2InputbinId(final CLSSInputbinInfo[] binInfo, final int inputbind)
    {
        if (binInfo == null)
            return 65535;
        for (int i = 0; i < binInfo.length; i++) {
            if (binInfo[i].inputbin == inputbind) {
                return binInfo[i].inputbinid;
            }
        }
        return 65535;
    }

    /**
     * Searches the index of the input bin list entry with the specified inputbin<br>
     * 指定のinputbinを含むINPUT Binリストのインデックスを検索する
     * 
     * @param binInfo Array of bininfo<br>
     * @param inputbind Key Value
     * 
     * @return Array index of bininfo, or 65535 if not found
     */
    public static int CLSSSearchInputbinInfoIndexByInputbin(final CLSSInputbinInfo[] binInfo, final int inputbind)
    {
        // The not-found result 65535 is not a usable index, so callers must compare against it
        // before indexing binInfo.
        if (binInfo == null)
            return 65535;
        for (int i = 0; i < binInfo.length; i++) {
            if (binInfo[i].inputbin == inputbind) {
                return i;
            }
        }
        return 65535;
    }

    /**
     * Searches the index of the input bin list entry with the specified inputbinid<br>
     * 指定のinputbinidを含むINPUT Binリストのインデックスを検索する
     * 
     * @param binInfo Array of Bin information<br>
     * @param inputbindid Key Value
     * 
     * @return Array index of bininfo, or 65535 if not found
     */
    public static int CLSSSearchInputbinInfoIndexByInputbinId(final CLSSInputbinInfo[] binInfo, final int inputbindid)
    {
        if (binInfo == null)
            return 65535;
        for (int i = 0; i < binInfo.length; i++) {
            if (binInfo[i].inputbinid == inputbindid) {
                return i;
            }
        }
        return 65535;
    }

    /**
     * Return the EidBaseUrlData for caller.
     *
     * @param xml status response xml to be parsed.
     * @retval base url and url type holder.
     * @retval null, if error.
     * @ingroup Eid
     */
    public static EidBaseUrlDataHolder CLSSGetEidBaseUrl(final String xml)
    {
        // A null XML gives null before any parsing.
        if (xml == null)
            return null;
        CLSSStatusResponseDevice srDevice;

        // Any Exception while constructing the device response yields null instead of being
        // thrown.
        try {
            srDevice = new CLSSStatusResponseDevice( xml );
        } catch (Exception e) {
            return null;
        }
        CLSSEidInfo sourceArea = srDevice.getEidInfo();
        return CLSSGetEidBaseUrl( sourceArea );
    }

    /**
     * Return the EidBaseUrlData for the eidInfo area.
     *
     * @param sourceArea status response eidInfo area.
     * @retval base url and url type holder.
     * @retval null, if error.
     * @ingroup Eid
     */
    public static EidBaseUrlDataHolder CLSSGetEidBaseUrl(final CLSSEidInfo sourceArea)
    {
        // A null eidInfo area gives null without calling the native code.
        if (sourceArea == null)
            return null;
        EidBaseUrlDataHolder destArea = new EidBaseUrlDataHolder();
        String[] ret;
        try {
            // The native result must hold at least two entries: the base URL at index 0 and the
            // URL type as a decimal string at index 1. For example, {url, "3"} gives urlType 3. A
            // short or null array or a non-numeric type ends in the catch and returns null.
            ret = WrapperCLSSGetEidBaseUrl( sourceArea.url_id, sourceArea.url, sourceArea.redirect_url );
            destArea.setBaseUrl( ret[0] );
            destArea.setUrlType( Integer.valueOf( ret[1] ) );
        } catch (Exception e) {
            return null;
        }
        return destArea;
    }

    /**
     * Function to determine the printer corresponding to the same size Config
     *
     * @param strXML status response xml
     * @ingroup Other
     */
    public static boolean isSamesizeConfigSupportPrinter(final String strXML){
        // This and the following wrappers have no try/catch, so a missing native library surfaces
        // as a raw UnsatisfiedLinkError instead of CLSS_Exception.
        return WrapperCLSSIsSamesizeConfigSupportPrinter(strXML);
    }

    /**
     * Determine whether the printer is a supported EID large format printer
     * <br>
     */
    public static boolean CLSSIsSupportedEidLargeFormatPrinter(final String strXML){
        return WrapperCLSSIsSupportedEidLargeFormatPrinter(strXML);
    }

    /**
     * Remove the ink information from the redirect URL
     */
    public static String CLSSRemoveInkInfoFromRedirectUrl(final String strXML){
        return WrapperCLSSRemoveInkInfoFromRedirectUrl(strXML);
    }

    /**
     * Replace the redirect URL
     */
    public static String CLSSReplaceRedirectUrl(final String strXML){
        return WrapperCLSSReplaceRedirectUrl(strXML);
    }

    /**
     * Whether only scan sizes under A5 are supported for the book printer
     */
    public static boolean CLSSIsOnlySupportedScanSizeUnderA5ForBookPrinter(final String strXML){
        return WrapperCLSSIsOnlySupportedScanSizeUnderA5ForBookPrinter(strXML);
    }

    /**
     * 総ペーパ数取得
     */
    public static int CLSSGetTotalPaperNum(final String strXML){
        return WrapperCLSSGetTotalPaperNum(strXML);
    }
    
    public static class EidBaseUrlDataHolder {
        private String baseUrl = null;

        /**
         * 65535 stays the type until setUrlType is called.
         */
        private int urlType = 65535;

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public int getUrlType() {
            return urlType;
        }

        public void setUrlType(int urlType) {
            this.urlType = urlType;
        }

    }

    /**
     * WrapperCLSSIsSupportBJNPFrom14Autumn method<br>
     * <br>
     * @param xml
     *            Status Response XML <br>
     * @return true if supported
     */
    private static native boolean WrapperCLSSIsSupportBJNPFrom14Autumn(String xml);
    
    /**
     * WrapperCLSSGetProtocol method<br>
     * <br>
     * @param xml
     *            Status Response XML <br>
     * @return プロトコル番号 
     */
    private static native int WrapperCLSSGetProtocol(String xml);

    /**
     * WrapperCLSSHasIVEC method<br>
     * <br>
     * @param xml
     *            Status Response XML <br>
     */
	private static native int WrapperCLSSHasIVEC( String xml );
	
    /**
     * WrapperCLSSHasPLI method<br>
     * <br>
     * @param xml
     *            Status Response XML <br>
     */
	private static native int WrapperCLSSHasPLI( String xml );
	
    /** 
     * @param supportID 
     * @return true if supported
     */
    private static native boolean WrapperCLSSIsSupportReCableLessSetupPrinter(String supportID);
    
    /** 
     * 
     * @param paperType
     * @return paper outward width
     */
    private static native int WrapperCLSSGetPaperOutwardSizeWidth(int paperType);
    
    /**
     * 
     * @param paperType
     * @return paper outward height size
     */
    private static native int WrapperCLSSGetPaperOutwardSizeHeight(int paperType);

    /**
     * 実際のWrapper関数
     * @param: oem 
     * @param: paperType
     *            PaperTypeの番号<br> 
     * @param: type 
     * @param: ret_val 
     *            最適用紙サイズ情報
     * @return 
     */
	private static native int WrapperCLSSGetCorrespondSize(final int oem,
            final int paperType, final int type,
            final CLSSCorrespondPaperSize ret_val);

    /**
     * 実際のWrapper関数
     * @param: oem 
     * @param: xml
     *            Status Response XML<br> 
     * @param: redirect_url
     *             redirect URL<br>
     * @param: ret_val 
     *            印刷設定情報
     * @return 
     */
	private static native int WrapperCLSSAutoMakePrintSettings(final int oem,
            final String xml, final String redirect_url, final CLSSPrintSettingsInfo ret_val);

    /**
     * 実際のWrapper関数
     * @param: set
     *            印刷設定情報<br> 
     * @return 印刷設定情報からtrayのtypeを計算した結果
     */
	private static native int WrapperCLSSGetTrayType(
            final CLSSPrintSettingsInfo set);

    /**
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportEppE(String xml);
    
    /**
     *             JPEG直接印刷対応
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportJpegDirect(String xml);

    /**
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportMinP(String xml);

    /**
     *          Cableless settings button
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportCablelessSetup(
            String xml);

    /**
     *          Direct Connection Cableless Setup
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportDirectCablelessSetup(
            String xml);
    
    /**
     *          Supported Creative Park
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportCreativePark(String xml);
    
    /**
     *          Canon ID Navigation
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsCanonIdNavigationSupportPrinter(
            String xml);

    /** 
     *          imagePROGRAF
     * @return true 対応<br>
     *         false 未対応
     */
    private static native boolean WrapperCLSSIsImagePrografPrinter(String xml);
	
    /**
     *  
     * @return true 対応<br>
     *         false 未対応
     */
	private static native boolean WrapperCLSSIsSupportDlp(String xml);
    
    /**
     * プリントステータスレスポンスのエラーコードをチェックする
     * @param: errorCode
     *            エラーコード配列
     * @return error code
     */
	private static native int WrapperCLSSCheckCartridgeErrCode(String xml,
            int listNum, String[] errorCode);
	
    /**
     * @param: urlid urlid
     * @param: url url
     * @param: redirect_url
     * @return URLとタイプの２つを返す
     */
	private static native String[] WrapperCLSSGetEidBaseUrl(final String urlid,
			final String url, final String redirect_url);
	
    /**
     * @param: xml status response
     */
	private static native boolean WrapperCLSSIsSamesizeConfigSupportPrinter(
            final String xml);

    /**
     * @param: printerInputbin
     *            プリンタから受け取ったInputbin情報
     * @param: inputbin_id
     *            プリンタから受け取ったInputbin_id情報
     * @param: bininfo_num
     * 				binInfoの個数
     * 	@param: bininfo_current_papersize
     * 				プリンタから受け取ったbininfo_number情報
     * 	@param: bininfo_current_papersize_size
     * 				プリンタから受け取ったcurrent_papersize_width情報
     *  @param: bininfo_current_papersize_size_size
     * 				bininfo_numberの個数
     *  @param: sizeOfPStatusInfo_bininfo_current_papersizeMediaWidth
     * 				用紙幅
     */	
	private static native long WrapperCLSSInputBinIdToBinWidth(
        final int[] printerInputbin, 
        final int[] inputbin_id,
        final int bininfo_num,
        final int[] bininfo_current_papersize,
        final long[] bininfo_current_papersize_size, 
        final int bininfo_current_papersize_size_size,
        final int sizeOfPStatusInfo_bininfo_current_papersizeMediaWidth
	);

    /**
     * @param xml status response xml<br>
     */
	private static native boolean WrapperCLSSIsOnlySupportedScanSizeUnderA5ForBookPrinter(
			String xml);

    /**
     * @param xml redirect URL source<br>
     */
	private static native String WrapperCLSSRemoveInkInfoFromRedirectUrl(
			String xml);
	
    /**
     * @param xml redirect URL source<br>
     */
	private static native String WrapperCLSSReplaceRedirectUrl(String xml);

    /**
     * 総ペーパ数取得<br>
     * @param xml XML String used to get the amount of total paper.<br>
     */
	private static native int WrapperCLSSGetTotalPaperNum(String xml);

    /**
     * @param xml status response xml
     */
	private static native boolean WrapperCLSSIsSupportedEidLargeFormatPrinter(String xml);

}
