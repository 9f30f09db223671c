/*
 * Groups the constants and enums shared by the scan command code: duplex codes returned by
 * MpScanner.getDuplexType, result detail codes, connection timeout and buffer sizes, and the feed
 * MODE and POS axis that MpScanner passes to ScanParams when it fills its SETPARAMS packet.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

public interface Mfp {

	/**
	 * Initial request size of MpScanner's RID packet, sent big-endian as the four bytes 00 10 00
	 * 08 until setRIDSize changes it.
	 */
	public static final int DEFAULT_RID_SIZE = 0x100008;
	
	public static final int WORKBUF_SIZE = 8256;
	
	/**
	 * 60秒
	 */
	public static final int TIMEOUT_OPEN_CONNECT = 60*1000;
	
	public static final String TYPE_SEARCH = "type_search";
	
	/**
	 * getDuplexType ranks these: ADF two-sided wins over ADF, which wins over book; NOT_FOUND
	 * means none of the tested bits was set.
	 */
	public static final int DUPLEX_NOT_FOUND = 0;	//unknwon
	public static final int DUPLEX_BOOK_ONLY = 1;
	public static final int DUPLEX_ADF		 = 2;	//片面
	public static final int DUPLEX_ADF_BOTHSIDE 	 = 3;
	//----------------------------------------

	//通信結果------------------------------------
	public static final int STAT_DETAIL_OK 		   = 0;	//通信正常に正常に終了
	public static final int STAT_DETAIL_UNKNOWN     = 1;
	public static final int STAT_DETAIL_CANCEL     = 2;	//cancel
	public static final int STAT_DETAIL_OVERCOUNT  = 3;
	public static final int STAT_DETAIL_NETWORK_ERROR    = 4;
	public static final int STAT_DETAIL_FATAL      = 5;
	public static final int STAT_DETAIL_STORAGE_ERROR    = 6;
	public static final int STAT_DETAIL_ADF_ERROR    = 7;
	public static final int STAT_DETAIL_BUSY_ERROR    = 8;
	public static final int STAT_DETAIL_JPEGADFBOTHONPAPER_ERROR    = 9;
	public static final int STAT_DETAIL_CHECK_PRINTER_ERROR = 10;
	//----------------------------------------

	public enum TYPE{
		PRINT,
		SCAN,
		SEARCH,
		UNKNOWN	,
		DEVICE	 ,
		SELPHY   ; 

	}
	
	/**
	 * 内部状態
	 *
	 */
	public static enum STAT{
		
		IDLE, 		//connect可能状態
		SCANNING, 	//読み取りjob発行後
		FINISH, 	//スキャン完了
		FATAL,
		CANCEL,
		PRINTERCANCEL
	}
	
	/**
	 * initSetScanParams picks BOOK when the caller forces it, otherwise ScanParams derives the
	 * mode from the ADF status byte of the last GETSTATUS reply.
	 */
	public enum MODE{		//給紙タイプ
		BOOK, 
		ADF, 
		BOTH_ADF}
	public enum POS{X,Y}
	
}
