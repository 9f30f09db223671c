/*
 * Interprets the 8-byte reply header shared by all scanner commands and computes the one-byte
 * checksum used in request payloads. inputRes classifies a reply as OK, NG, BUSY or ERROR and
 * stores the result in fields that getResponse and getBusy read back. For BUSY replies it also
 * stores a busy sub-code. MpScanner extends this class and runs inputRes on each reply before it
 * parses payload fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class MpCommand {
	
	public static enum Res{
		OK,
		NG,
		BUSY,
		ERROR
	}
	
	/**
	 * Busy通知
	 *
	 */
	public static enum Busy{
		IDLE,
		PC_SCANNING,
		RETRY,
		DEVICE_BUSY,
		POWER_ON_INIT,
		ERROR
	}
	
	protected static final int OP_HEADER_LEN = 16;
	protected static final int RES_HEADER_LEN = 8;
		
	//------------------------------------------------
	private static final byte[] RES_OK = {0x06, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] RES_NG = {0x15, 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] RES_BUSY = {0x14, 0x14, 0x00};
	//------------------------------------------------
	
	private Res res_curr = Res.ERROR;
	
	/**
	 * Only BUSY replies write this, so after an OK or NG reply it still holds the last BUSY
	 * sub-code, or ERROR if no BUSY reply has arrived.
	 */
	private Busy res_busy = Busy.ERROR;
	
	/**
	 * 受信データを受け取る
	 * 
	 * @param res 受信データ
	 */
	public Res inputRes(byte[] res){
		
		// Resetting first means a short or unmatched reply never leaves an earlier OK visible; a
		// reply under 8 bytes returns ERROR at once.
		res_curr = Res.ERROR;
		if(res.length < RES_HEADER_LEN){
			return res_curr;
		}
		// Patterns are tried in the order OK, NG, BUSY through Util.exist; the BUSY pattern is
		// only 3 bytes long, and the sub-code comes from byte 3.
		if(Util.exist(RES_OK, res, RES_OK.length)){
			res_curr = Res.OK;
		}else if(Util.exist(RES_NG, res, RES_NG.length)){
			res_curr = Res.NG;
		}else if(Util.exist(RES_BUSY, res, RES_BUSY.length)){
			res_curr = Res.BUSY;
			// An unlisted sub-code maps to Busy.ERROR while the overall result stays BUSY.
			switch(res[3]){
			case (byte)0xff:
				res_busy = Busy.POWER_ON_INIT;
				break;
			case (byte)0xee:
				res_busy = Busy.DEVICE_BUSY;
				break;
			case (byte)0x00:
				res_busy = Busy.IDLE;
				break;
			case (byte)0x21:
				res_busy = Busy.PC_SCANNING;
				break;
			case (byte)0x22:
			case (byte)0x23:
				res_busy = Busy.RETRY;
				break;
			default:
				res_busy = Busy.ERROR;	//その他のBUSY
				break;
			}
		}else{
			res_curr = Res.ERROR;
		}
		return res_curr;
	}
	
	
	/**
	 * BUSY応答の詳細を取得
	 */
	public Busy getBusy(){
		return res_busy;
	}
	
	/**
	 * Device受信による情報を取得
	 */
	public Res getResponse(){
		return res_curr;
	}
	
	/**
	 * チェックサムを生成
	 * 
	 * @param buf 判定用のデータ
	 * @param offset 対象開始位置
	 * @param size チェックするサイズ
	 * @throws MpScannerException
	 */
	public byte makeChecksum(byte[] buf, int offset, int size) throws MpScannerException{
		
		// Throws ERR_FATAL when the range runs past the array. Bytes are summed with byte
		// wraparound and the two's complement is returned, so the range plus the checksum sums to
		// 0 modulo 256: 01 02 sums to 03, giving FD, and 03 + FD = 0x100.
		int length = buf.length;
		if(length < offset+size){
			throw new MpScannerException(MpScannerException.ERR_FATAL);
		}
		int end = offset+size;
		byte val = 0;
		for(; offset<end; offset++){
			val += buf[offset];
		}
		//2の補数返す
		return (byte) (~val+(byte)0x01);
	}
}
