package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDetailList;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDetailListInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusPrintInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Parses a print status response.<br>
 * プリントステータス取得結果を解析するクラス
 * <br>
 */
public class CLSSStatusResponsePrint extends CLSSStatusPrintInfo
{
    /**
     * Status Response XML as passed in.<br>
     * 解析対象のスターテスレスポンスXML
     * <br>
     *  
     */
    public String xml;

    /**
     * Status Response analysis result.<br>
     * スターテスレスポンス解析結果
     *  
     * <br>
     */
    public int result;

    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Constructor<br>
     * コンストラクタ
     * <br>
     *  
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @param method
     *            passed to the native parser<br>
     *  
     * @throws CLSS_Exception
     */
    public CLSSStatusResponsePrint(String xml, int method)
            throws CLSS_Exception
    {
        statusResponseInfo( xml, null, method );
    }

    /**
     * Constructor<br>
     * コンストラクタ
     * <br>
     *  
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @param redirect_url
     *            redirect URL passed to the native parser<br>
     * @param method
     *            passed to the native parser<br>
     *  
     * @throws CLSS_Exception
     */
    public CLSSStatusResponsePrint(String xml, String redirect_url, int method)
            throws CLSS_Exception
    {
        statusResponseInfo( xml, redirect_url, method );
    }

    /**
     * Constructor initialization process<br>
     * コンストラクタ 初期化処理
     * <br>
     *  
     * @param xml
     *            Status Response XML スターテスレスポンスXML<br>
     * @param redirect_url
     *            redirect URL passed to the native parser<br>
     * @param method
     *            passed to the native parser<br>
     *  
     * @throws CLSS_Exception
     */
    private void statusResponseInfo(String xml, String redirect_url, int method)
            throws CLSS_Exception
    {
        this.xml = xml;

        try {
            // Runs before the native call, which then fills the inherited CLSSStatusPrintInfo
            // fields.
            super.init();

            result = WrapperCLSSParseStatusResponsePrint( xml, redirect_url,
                    method );

            // A negative parse result is only logged and the constructor still completes, so
            // callers must check result before trusting the inherited status fields.
            if (result < 0) {
                Mes.e( "" );

            }
        } catch (UnsatisfiedLinkError ue) {
            throw new CLSS_Exception( str_error );
            
        } catch (Exception e) {
            // init() runs again only when the parse throws an Exception. A missing native library
            // rethrows at once without this second init().
            super.init();
            throw new CLSS_Exception( e.toString() );

        }
    }
    /**
     * Return the status detail list parsed from the Print Status XML <br>
     * Print Status XMLからステータス詳細リストに変換して返す <br>
     * 
     * <br>
     */
    public CLSSStatusDetailList CLSSStatusDetailListFactry()
    {
        CLSSStatusDetailList dest = new CLSSStatusDetailList();
        dest.listNum = this.listNum;
        // With listNum 0, statusDatailListInfo is never assigned here. Otherwise itemId, severity,
        // summary and errorCode must each hold at least listNum entries, or the copy throws
        // ArrayIndexOutOfBoundsException.
        if (this.listNum != 0) {
            dest.statusDatailListInfo = new CLSSStatusDetailListInfo[this.listNum];
            for (int i = 0; i < this.listNum; i++) {
                dest.statusDatailListInfo[i] = new CLSSStatusDetailListInfo();
                dest.statusDatailListInfo[i].itemId = this.itemId[i];
                dest.statusDatailListInfo[i].severity = this.severity[i];
                dest.statusDatailListInfo[i].summary = this.summary[i];
                dest.statusDatailListInfo[i].errorCode = this.errorCode[i];
            }

        }
        return dest;
    }
    
    /**
     * Return the ink information array parsed from the Print Status XML <br>
     * Print Status XMLからインク情報の配列に変換して返す <br>
     * 
     * <br>
     */
    public CLSSInkInfo[] CLSSInkInfoFactry() {
        if (inkinfo_model == null){
            return null;
        }
        
        // The array length comes from inkinfo_model alone, so the color, status, level and order
        // arrays must be at least as long.
        CLSSInkInfo[] dest = new CLSSInkInfo[inkinfo_model.length];
        
        for (int i = 0; i < dest.length; i++){
            dest[i] = new CLSSInkInfo();
            dest[i].model = inkinfo_model[i];
            dest[i].color = inkinfo_color[i];
            dest[i].inkstatus = inkinfo_inkstatus[i];
            dest[i].level =  inkinfo_level[i];
            dest[i].order = inkinfo_order[i];
        }
        return dest;
    }
    
    
    /**
     * Return the battery information parsed from the Status Response XML,
     * or null if there is none<br>
     * バッテリ情報構造体に変換して返す <br>
     * 
     * <br>
     */    
    public CLSSBatteryInfo CLSSBatteryInfoFactory() {
        // Returns null when there is no status array or when the level is -1, even if the other
        // field is present.
        if (batteryInfo_status == null || batteryInfo_level == -1){
            return null;
        }
        
        CLSSBatteryInfo dest = new CLSSBatteryInfo();
        dest.level = batteryInfo_level;
        
        if (batteryInfo_status != null){
            dest.status = new int[batteryInfo_status.length];
            
            // 0xffff marks the end of the valid entries
            for (int i = 0; i < batteryInfo_status.length; i++){
                // Copying stops at the first 0xffff, but dest.status keeps the full source length
                // and the slots after it stay 0. For example, {1, 2, 0xffff, 5} becomes {1, 2, 0,
                // 0}.
                if (batteryInfo_status[i] == 0xffff){
                    break;
                }
                dest.status[i] = batteryInfo_status[i];
            }
        }
        
        return dest;
    }
    
    
    /**
     * 
     * @param respXML スターテスレスポンスXML
     * @param redirect_url redirect URL
     * @param method search method
     * @return スターテスレスポンス解析結果
     */
    public native int WrapperCLSSParseStatusResponsePrint(String respXML,
            String redirect_url, int method);
}
