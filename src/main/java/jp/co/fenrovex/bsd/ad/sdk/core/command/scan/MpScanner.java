/*
 * Builds request packets for the scanner command set and parses the device's replies, keeping the
 * parsed fields as instance state. A caller picks an OPCODE, sends makeData(opcode), passes the
 * reply to setInput(opcode, buf, size), then reads results through getters such as getDuplexType,
 * getCalibration, getGetScanLine, getRIDLen, getRIDFlag and getLastError. Each reply is first
 * checked against the 8-byte header by inherited inputRes, and payload fields start at offset
 * RES_HEADER_LEN. The SETPARAMS packet needs setScanParams first, and also a prior GETSTATUS reply
 * unless book mode is forced. The other packets are static templates, and three of them (S2H,
 * STOP, RID) get one field patched in place before they are returned.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

import jp.co.fenrovex.bsd.ad.sdk.core.model.entity.ScanParams;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class MpScanner extends MpCommand{
	
	public static enum TYPEOFSCAN{UNKNOWN, PULL, PUSH}

	public static enum USERCANCEL{NOSETTING, USERCANCEL}

	public static enum GETCALIB{MAKE_SHADING_DATA_JUDGEMENT, MAKE_SHADING_DATA, SCANNING, CARRIGE_RETURNNING, OTHER_STATE}

	public static enum OPCODE{
		GETSTATUS,
		S2H,
		SETPARAMS,
		STARTSCAN,
		GETCALIBRATION,
		GETSCANLINE,
		RID,
		STOP,
		GETERROR//追加
	}
	
	//----------------------------------------------------------------------------------------
	private static final int STATUS_PARAM_LEN 		= 16;
	/**
	 * Payload lengths that follow the 8-byte reply header: a GETSTATUS reply must reach 8+16=24
	 * bytes, and RID, scan-line and calibration replies 8+8=16.
	 */
	private static final int STATUS_RID_LEN 		= 8;
	private static final int STATUS_SCANLINE_LEN	= 8;
	private static final int STATUS_GETCALIB_LEN	= 8;
	private static final int STATUS_GETERROR_LEN	= 8;	//拡張
	
	//----------------------------------------------------------------------------------------
	//制御コマンド-------------
	private static final byte[] getstatus = 
		{(byte) 0xf3,(byte) 0x20,      0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00,
		(byte) 0x00,(byte) STATUS_PARAM_LEN};	//sendsize
	
	/**
	 * 特に指定なし
	 */
	private static final byte[] details2h = 
		{	(byte) 0xdb, (byte) 0x20,      0x00,
			0x01, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00,
			0x00, 0x00};//sendsize
	
	/**
	 * Supplies the variable fields of the SETPARAMS payload; initSetScanParams dereferences it, so
	 * it must be set first.
	 */
	private ScanParams	params;
	//---------------------------------------------------------
	
	public void setScanParams(ScanParams params){
		this.params = params;
	}
	
	//----------------------------------------------------------------------------------------
	public MpCommand.Res setInput(OPCODE opcode, byte[] buf, int size){
		// Routes a reply by the opcode of the request it answers; an unmatched opcode returns
		// ERROR and changes no state. The length checks before field reads use size, the received
		// byte count.
		if(opcode == OPCODE.GETSTATUS){
			return setInputStatus(buf, size);
		}
		else if(opcode == OPCODE.GETCALIBRATION){	//シェーディング開始
			return setInputGetCalibration(buf, size);
		}else if(opcode == OPCODE.GETSCANLINE){	//画像データ取得
			return setInputGetScanLine(buf, size);
		}else if(opcode == OPCODE.RID){
			return setInputRID(buf, size);
		}else if(opcode == OPCODE.S2H || opcode == OPCODE.SETPARAMS || opcode == OPCODE.STARTSCAN || opcode == OPCODE.STOP){
			return setInputCommon(buf, size);
		}else if(opcode == OPCODE.GETERROR){	//拡張
			return setInputGetError(buf, size);	//拡張
		}else{
			return Res.ERROR;
		}
	}
	
	/**
	 * Returns the internal packet arrays themselves, not copies, so a caller that edits a result
	 * changes what later calls return; an unmatched opcode gives null.
	 */
	public byte[] makeData(OPCODE opcode){
		if(opcode == OPCODE.GETSTATUS){
			return getstatus;
		}else if(opcode == OPCODE.S2H){
			return makeDataS2H();
		}else if(opcode == OPCODE.SETPARAMS){
			return makeDataSetParams();
		}else if(opcode == OPCODE.STARTSCAN){
			return makeDataStartScan();
		}else if(opcode == OPCODE.GETCALIBRATION){
			return getcalib;
		}else if(opcode == OPCODE.GETSCANLINE){
			return getscanline;
		}else if(opcode == OPCODE.RID){
			return makeDataRID();
		}else if(opcode == OPCODE.STOP){
			return makeStop();
		}else if(opcode == OPCODE.GETERROR){	//拡張
			return makeGetError();	//拡張
		}else{
			return null;
		}
	}
	
	/**
	 * STATUS_RID_LEN equals RES_HEADER_LEN (8), so this only demands a full header before
	 * inputRes.
	 */
	private MpCommand.Res setInputCommon(byte[] buf, int size){
		if(size < STATUS_RID_LEN){
			return Res.ERROR;
		}
		return inputRes(buf);
	}
	
	//----------------------------------------------------------------------------------------
	private byte scanner_connect;
	private byte adf_status;
	private byte busy_status_;
	/**
	 * Needs an OK header and 24 bytes in all: byte 8 feeds getDuplexType, byte 9 becomes
	 * adf_status for initSetScanParams, byte 18 is the busy code. On any failure the three fields
	 * keep their previous values.
	 */
	private MpCommand.Res setInputStatus(byte[] buf, int size){
		
		MpCommand.Res ret = setInputCommon(buf, size);
		if(MpCommand.Res.OK != ret){
			return ret;
		}
		
		if(size < RES_HEADER_LEN+STATUS_PARAM_LEN){
			return Res.ERROR;
		}
		
		scanner_connect = buf[RES_HEADER_LEN+0];
		adf_status = buf[RES_HEADER_LEN+1];
		busy_status_ = buf[RES_HEADER_LEN+10];	//BUSY状態を拡張
		
		return ret;
	}
	
	/**
	 * busy_status_取得
	 */
	public Busy getGetStatusOfBusy(){
		
		Busy busy = Busy.ERROR;
		// Same code table as the BUSY reply in inputRes, but applied to the busy byte of the last
		// good GETSTATUS payload; before any such reply the field is 0, which maps to IDLE.
		switch(busy_status_){
		case (byte)0xff:
			busy = Busy.POWER_ON_INIT;
			break;
		case (byte)0xee:
			busy = Busy.DEVICE_BUSY;
			break;
		case (byte)0x00:
			busy = Busy.IDLE;
			break;
		case (byte)0x21:
			busy = Busy.PC_SCANNING;
			break;
		case (byte)0x22:
		case (byte)0x23:
			busy = Busy.RETRY;
			break;
		default:
			busy = Busy.ERROR;	//その他のBUSY
			break;
		}
		return busy;
	}
	
	//GetStatusから取得
	public int getDuplexType(){
		
		//bit3=1*8  | bit1=ADF duplex(2) | bit0=Book duplex(1)
		if(0x08 == (scanner_connect & 0x08)){
			// Bits are tested from highest to lowest so one result wins when several are set: 0x0B
			// gives ADF_BOTHSIDE, 0x03 gives ADF, 0x01 gives BOOK_ONLY.
			return Mfp.DUPLEX_ADF_BOTHSIDE;
		}else if(0x02 == (scanner_connect & 0x02)){
			return Mfp.DUPLEX_ADF;
		}else if(0x01 == (scanner_connect & 0x01)){
			return Mfp.DUPLEX_BOOK_ONLY;
		}
		// Reached when bits 0, 1 and 3 are all clear, including the value 0 seen before any
		// GETSTATUS reply.
		Mes.e("");
		return Mfp.DUPLEX_NOT_FOUND;
	}
	
	//Details2hのスキャン種別-----------------
	private TYPEOFSCAN tos	= TYPEOFSCAN.PULL;
	public void setDataS2H(TYPEOFSCAN tos){
		this.tos = tos;
	}

	//----------------------------------------------------------------------------------------
	public byte[] makeDataS2H(){
		
		// Patches byte 3 of the static details2h template shared by all instances: 0, 1 or 2 for
		// UNKNOWN, PULL or PUSH; a null tos leaves the previous value.
		if(tos == TYPEOFSCAN.UNKNOWN){
			details2h[3] = 0x00;
		}else if(tos == TYPEOFSCAN.PULL){
			details2h[3] = 0x01;
		}else if(tos == TYPEOFSCAN.PUSH){
			details2h[3] = 0x02;
		}
		return details2h;
	}
	
	//----------------------------------------------------------------------------------------
	//SetParams命令格納用-----------------
	private static final int SETPARAMS_DATA_LEN		= 56;	//SCAN_INFO_T
	//----------------------------------------------------------------------------------------
	private static final byte[] SETPARAMS_BASE =
		{	(byte) 0xd8, (byte) 0x20,      0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, SETPARAMS_DATA_LEN,	//sendsize
			//SCAN_INFO_T------------------------------------------
			0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
			(byte) 0x80, 0x4b, (byte) 0x80, 0x4b,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x02, 0x6b, 0x00, 0x00, 0x03, 0x6c,
			0x08, 0x18, 0x00, 0x01, (byte) 0xff, (byte) 0x83, 0x00, 0x02,
			0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xe3};	//末尾はチェックサム
		//SCAN_INFO_T------------------------------------------
		private void setparamsSet(ScanParams params, Mfp.MODE type) throws MpScannerException {
			// Overwrites payload bytes 16 to 65 from params and fixed values; bytes 66 to 70 keep
			// the SETPARAMS_BASE values and byte 71 is left for the checksum. Multi-byte fields
			// are big-endian.
			setparams[16] = params.setScannerType(type);
			//変更してはいけない-------------------------
			setparams[17] = (byte) 0x00;	//use_mem_file
			//-----------------------------------------
			setparams[18] = params.setScanSide(type);
			//変更してはいけない？
			setparams[19] = (byte) 0x01;	//double_sheetより
			setparams[20] = (byte) 0x00;	//create_baseinfo
			//変更してはいけない-------------------------
			setparams[21] = (byte) 0x01;//make_thumb_nail
			//---------------------------------------
			setparams[22] = (byte) 0x00;	//unused
			//拡張
			setparams[23] = (byte) 0x00;	//sub_pixel_type
			int param = params.setScanningResolution();
			// The single resolution value is written as a 16-bit field twice, to 24-25 and 26-27;
			// for example 300 (0x012C) gives 01 2C in both, and any bits above 16 are dropped.
			setparams[24] = (byte) ((param & 0xff00)>>>8);
			setparams[25] = (byte) (param & 0xff);
			setparams[26] = (byte) ((param & 0xff00)>>>8);
			setparams[27] = (byte) (param & 0xff);
			
			long param2 = params.setInitialpositionofWindow(type, Mfp.POS.X);
			// Only the low 32 bits of the long survive; for example 0x1234 gives 00 00 12 34.
			setparams[28] = (byte) ((param2 & 0xff000000)>>>24);
			setparams[29] = (byte) ((param2 & 0x00ff0000)>>>16);
			setparams[30] = (byte) ((param2 & 0x0000ff00)>>>8);
			setparams[31] = (byte) (param2 & 0x000000ff);
			
			param2 = params.setInitialpositionofWindow(type, Mfp.POS.Y);
			setparams[32] = (byte) ((param2 & 0xff000000)>>>24);
			setparams[33] = (byte) ((param2 & 0x00ff0000)>>>16);
			setparams[34] = (byte) ((param2 & 0x0000ff00)>>>8);
			setparams[35] = (byte) (param2 & 0x000000ff);
				
			param2 = params.setWindow(type, Mfp.POS.X);
			setparams[36] = (byte) ((param2 & 0xff000000)>>>24);
			setparams[37] = (byte) ((param2 & 0x00ff0000)>>>16);
			setparams[38] = (byte) ((param2 & 0x0000ff00)>>>8);
			setparams[39] = (byte) (param2 & 0x000000ff);
				
			param2 = params.setWindow(type, Mfp.POS.Y);
			setparams[40] = (byte) ((param2 & 0xff000000)>>>24);
			setparams[41] = (byte) ((param2 & 0x00ff0000)>>>16);
			setparams[42] = (byte) ((param2 & 0x0000ff00)>>>8);
			setparams[43] = (byte) (param2 & 0x000000ff);
				
			setparams[44] = params.setImageMode();
				
			setparams[45] = params.setBitsPerPixel();
			//変更してはいけない------------------------------
			setparams[46] = (byte) 0x00;
			setparams[47] = (byte) 0x01;
			//---------------------------------------------
			//変更してはいけない------------------------------
			setparams[48] = (byte) 0xff;	//dither_pattern_no;
			//---------------------------------------------
				
			param = params.setDataFormat();
			// Data format is written as a 16-bit big-endian field, so bits above 16 are dropped.
			setparams[49] = (byte) ((param & 0xff00)>>>8);
			setparams[50] = (byte) (param & 0xff);
				
			//変更してはいけない---------------------------------------------
			setparams[51] = (byte) 0x02;
			//---------------------------------------------
				
			//変更してはいけないgamma_correction = 1
			setparams[52] = (byte) 0x01;
			//---------------------------------------------
			setparams[53] = (byte) 0x00;	//prev_setting_mode;
			//
			setparams[54] = (byte) 0x00;	//do_compression; 1
			setparams[55] = (byte) 0x00;	//compression_mode; 1
				
			setparams[56] = (byte) 0x00;
			setparams[57] = (byte) 0x00;
			setparams[58] = (byte) 0x00;
			setparams[59] = (byte) 0x00;
			
			setparams[60] = params.setBaseColorRemoval();	//BaseColorRemoval
			setparams[61] = (byte) 0x01;	//RedForMono
			setparams[62] = (byte) 0x00;	//GreenForMono
			setparams[63] = (byte) 0x00;	//BlueForMono
			setparams[64] = params.setDocumentType();
			setparams[65] = (byte) 0x00;	//CalibrationBlackMode
			
			
		}
	//--------------------------------------------------------
	private byte[] setparams 	= new byte[OP_HEADER_LEN+SETPARAMS_DATA_LEN];
	
	/**
	 * 初期化とディスパッチ
	 * @param book trueならBOOK固定
	 * @return 給紙タイプ
	 */
	public Mfp.MODE initSetScanParams(boolean book) throws MpScannerException{
		// setparams is a per-instance 72-byte buffer (16-byte header plus 56-byte payload) and
		// stays all zero until this call. Copying the whole template first resets bytes from an
		// earlier call, so fields that setparamsSet skips always carry template values.
		System.arraycopy(SETPARAMS_BASE, 0, setparams, 0, SETPARAMS_BASE.length);
		
		Mfp.MODE type;
		if(book){
			type = Mfp.MODE.BOOK;
		}else{
			// adf_status comes from the last good GETSTATUS reply and is 0 if none was parsed.
			type = params.getScanTypeParams(adf_status);
		}
	
		setparamsSet(params, type);
		//末尾のチェックサム自身は対象外
		setparams[71] = makeChecksum(setparams, OP_HEADER_LEN, SETPARAMS_DATA_LEN-1);
		
		return type;
	}
	
	//----------------------------------------------------------------------------------------
	public byte[] makeDataSetParams(){
		// Returns whatever initSetScanParams last built; before that first call it returns 72 zero
		// bytes.
		return setparams;
	}
		
	//----------------------------------------------------------------------------------------
	//STARTSCAN-----------------
	private static final byte[] startscan = 
		{	(byte) 0xd9,(byte) 0x20,      0x00,
			0x01, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00,
			0x00, 0x00};//sendsize

	public byte[] makeDataStartScan(){
		return startscan;
	}
	
	//----------------------------------------------------------------------------------------
	//GetCalibration-----------------
	private static final byte[] getcalib = 
		{	(byte) 0xda, (byte) 0x20,      0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00,
			0x00, STATUS_GETCALIB_LEN};//sendsize
		
	private byte shading_state = 0x00;
	
	private MpCommand.Res setInputGetCalibration(byte[] buf, int size){
		
		MpCommand.Res ret = setInputCommon(buf, size);
		if(MpCommand.Res.OK != ret){
			return ret;
		}
		
		if(size < RES_HEADER_LEN+STATUS_GETCALIB_LEN){
			return Res.ERROR;
		}
		
		// Only the first payload byte is kept, and getCalibration maps it later.
		shading_state = buf[RES_HEADER_LEN+0];
		return ret;
	}
	
	/**
	 * 読取判定（同時に画像データを取得させる）
	 * 1：シェーデ生成用の判定実施
	 * 2：シェーデ生成中
	 * 3：シェーデ生成完了
	 * 4：その他の状態
	 */
	public GETCALIB getCalibration(){
		
		GETCALIB getcalib = GETCALIB.MAKE_SHADING_DATA_JUDGEMENT;
		// Before any reply shading_state is 0 and falls to default; 1, 2 and 3 map to judgement,
		// shading-data generation and SCANNING, and every other value, including 4, maps to
		// OTHER_STATE.
		switch(shading_state){
		case 0x01:
			getcalib = GETCALIB.MAKE_SHADING_DATA_JUDGEMENT;
			break;
		case 0x02:
			getcalib = GETCALIB.MAKE_SHADING_DATA;
			break;
		case 0x03:
			getcalib = GETCALIB.SCANNING;
			break;
		case 0x04:
		default:
			getcalib = GETCALIB.OTHER_STATE;
			return getcalib;
		}
		return getcalib;
	}
	
	//----------------------------------------------------------------------------------------
	//GetScanLine-----------------
	private static final byte[] getscanline = 
		{	(byte) 0xdc, (byte) 0x20,      0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00,
			0x00, STATUS_SCANLINE_LEN};//sendsize

	private long scanlinetime = 0;
	
	private MpCommand.Res setInputGetScanLine(byte[] buf, int size){
		// This method checks the header length itself before calling inputRes directly, which has
		// the same effect as setInputCommon.
		if(size < RES_HEADER_LEN){
			return Res.ERROR;
		}
		
		MpCommand.Res ret = inputRes(buf);
		if(MpCommand.Res.OK != ret){
			return ret;
		}
		
		if(size < RES_HEADER_LEN+STATUS_SCANLINE_LEN){
			return Res.ERROR;
		}
		// Reset first, so the four bytes 8 to 11 are summed as an unsigned big-endian value with
		// weights 0x1000000, 0x10000, 0x100 and 1; for example 00 00 01 00 gives 256.
		scanlinetime = 0;
			
		scanlinetime += (Util.b2u(buf[RES_HEADER_LEN+0])*0x1000000L); 
		scanlinetime += (Util.b2u(buf[RES_HEADER_LEN+1])*0x10000L); 
		scanlinetime += (Util.b2u(buf[RES_HEADER_LEN+2])*0x100L); 
		scanlinetime += (Util.b2u(buf[RES_HEADER_LEN+3])); 
			
		return ret;
	}
	
	public int getGetScanLine(){
		// The int cast makes any value of 0x80000000 or more come back negative.
		return (int) scanlinetime;
	}
	
	//----------------------------------------------------------------------------------------
	//Stop-----------------
	private USERCANCEL usercancel = USERCANCEL.NOSETTING;
	public void setStop(USERCANCEL usercancel){
		this.usercancel = usercancel;
	}

	//----------------------------------------------------------------------------------------
	private static final byte[] mpcommand_stop	 = 
	{(byte) 0xef, (byte) 0x20,      0x00,
	0x00, 0x00, 0x00, 0x00,		//6バイト目にUserCancel
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00,
	0x00, 0x00};//sendsize

	//----------------------------------------
	
	public byte[] makeStop(){
		// Patches byte 6 of the shared static template: 0 for NOSETTING, 1 for USERCANCEL.
		if(usercancel == USERCANCEL.NOSETTING){
			mpcommand_stop[6] = 0x00;
		}else if(usercancel == USERCANCEL.USERCANCEL){
			mpcommand_stop[6] = 0x01;
		}
		
		return mpcommand_stop;
	}
	
	//----------------------------------------------------------------------------------------
	//RID-----------------
	private long request_data_size = Mfp.DEFAULT_RID_SIZE;	//byte換算
	public void setRIDSize(long request_data_size) {
		this.request_data_size = request_data_size;
	}
	private static final byte[] rid_def = 
		{	(byte) 0xd4, (byte) 0x20,      0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x08, 
			0x00, 0x00};	//12～15バイト目に要求サイズ
			
	public byte[] makeDataRID(){
		
		// Writes the low 32 bits of the requested size big-endian into bytes 12 to 15; the default
		// 0x100008 gives 00 10 00 08.
		rid_def[12] = (byte) ((request_data_size & 0xff000000)>>>24);
		rid_def[13] = (byte) ((request_data_size & 0x00ff0000)>>>16);
		rid_def[14] = (byte) ((request_data_size & 0x0000ff00)>>>8);
		rid_def[15] = (byte) (request_data_size & 0x000000ff);

		return rid_def;
	}
	
	private byte flag_rid_end	= 0x00;
	private long rid_len		= 0;
	
	private MpCommand.Res setInputRID(byte[] buf, int size){
		
		// Cleared up front, so a rejected or short reply leaves flag and length at 0 rather than
		// values from the previous block.
		flag_rid_end = 0;
		rid_len = 0;
		
		MpCommand.Res ret = setInputCommon(buf, size);
		if(MpCommand.Res.OK != ret){
			return ret;
		}
		
		if(size < RES_HEADER_LEN+STATUS_RID_LEN){
			return Res.ERROR;
		}
		
		// Byte 8 is the flag returned by getRIDFlag, and bytes 12 to 15 hold the big-endian
		// length, so 00 00 20 00 gives 8192; bytes 9 to 11 are not read.
		flag_rid_end = buf[RES_HEADER_LEN+0];
		
		rid_len = 0;
		rid_len += Util.b2u(buf[RES_HEADER_LEN+4])*0x1000000L; 
		rid_len += Util.b2u(buf[RES_HEADER_LEN+5])*0x10000L; 
		rid_len += Util.b2u(buf[RES_HEADER_LEN+6])*0x100L; 
		rid_len += Util.b2u(buf[RES_HEADER_LEN+7]); 
				
		return ret;
	}
	
	/**
	 * RESP受信時の必須処理
	 * @return 実際にはbyte
	 */
	public long getRIDLen(){
		return rid_len;	//byte単位
	}	
	
	/**
	 * RESP受信時の必須処理
	 * @return 終了フラグ
	 */
	public byte getRIDFlag(){
		return flag_rid_end;
	}
	
	//----------------------------------------------------------------------------------------
	//拡張-GetError-----------------
	
	private static final byte[] mpcommand_geterror	 = 
	{ (byte) 0xff, (byte) 0x20,      0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00,
	0x00, (byte) 0x10};//sendsize
	//----------------------------------------
	
	private int err_sensekey	= 0;
	private int err_asc 		= 0;
	
	private byte[] makeGetError(){
		return mpcommand_geterror;
	}
	
	private MpCommand.Res setInputGetError(byte[] buf, int size){
	
		// These are the same bytes as MpCommand's OK pattern; they are handed to Util.extract, and
		// a null result rejects the reply.
		byte[] ok = { (byte) 0x06, (byte) 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Cleared first, so a rejected reply leaves sense key 0 and ASC 0, which getLastError
		// reports as ERR_FATAL.
		err_sensekey 		= 0;
		err_asc 			= 0;
		
		//Ok----------------------------------------------------------------------------
		if(size < RES_HEADER_LEN){
			return Res.ERROR;
		}
		byte[] ret = Util.extract(ok, buf, RES_HEADER_LEN);
		if(ret ==null){
			return Res.ERROR;
		}
		
		if(size < 22){
			return Res.ERROR;
		}
		
		//0x70:Senseデータ
		if(0x70 != Util.b2u(ret[8])){
			return Res.ERROR;
		}
		
		if(0x06 != Util.b2u(ret[15])){
			return Res.ERROR;
		}
		
		err_sensekey = Util.b2u(ret[10])&0x0f;
		// The sense key keeps only the low nibble of byte 10; the ASC is bytes 20 and 21
		// big-endian, so 3A 00 gives 0x3a00.
		err_asc = (Util.b2u(ret[20])*0x100)+Util.b2u(ret[21]);
		
		return Res.OK;
	}
	
	public String getLastError(){
		
		// Sense key 0x0b with ASC 0 maps to printer cancel, and sense key 3 with one of the five
		// listed ASCs maps to ADF. Every other pair maps to fatal, including a listed ASC under
		// another key: key 3 with 0x3b05 gives ERR_ADF, while key 3 with 0x3b00 gives ERR_FATAL.
		if(err_sensekey == 0x0b && err_asc == 0x00){
			//プリンターキャンセル
			return MpScannerException.ERR_PRINTERCANCEL;
		}else if(err_sensekey == 0x03){
			
			//ADF関連のASC
			if(	err_asc == 0x3a00 ||
				err_asc == 0x3b05 ||
				
				err_asc == 0x3a80 || 
				err_asc == 0x3a81 || 
				err_asc == 0x3a82 
			){
				return MpScannerException.ERR_ADF;
			}
		}
		
		return MpScannerException.ERR_FATAL;
	}
}
