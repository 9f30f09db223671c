/*
 * Implements a socket over the BJNP protocol for a network printer or scanner, where the
 * constructor's type chooses the header byte and port. open() first gets a session number through
 * a UDP request and reply, then opens TCP to the same host and port and sends a set-timeout
 * request. write() and read() then exchange 16-byte-header packets that carry the packet id and
 * session number, and bjnp_read() collects each reply. close() drops the TCP socket and, unless
 * asked not to, ends the UDP session. Every request is built in the shared sendbuf_, and
 * get_packet_id() numbers them in sequence.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * One instance holds at most one open session. Every request method overwrites sendbuf_ from
 * offset 0 and advances the shared packet counter, so calls on one instance must not overlap.
 */
public class BjnpSocket implements IjSocket
{
	// タイムアウト時間定義
	private static final int TIMEOUT_BJNP_PRINT = 80;						// プリンターBJNP通信のタイムアウト(sec.)
	/**
	 * Both values are in seconds. setTimeout() sends them to the device as is, and bjnp_read()
	 * multiplies them by 1000 to set its own overall deadline.
	 */
	private static final int TIMEOUT_BJNP_SCAN = 30;							// スキャン BJNP通信のタイムアウト(sec.)
	/**
	 * Used as the TCP SO_TIMEOUT. When a read times out after this short limit, bjnp_read()
	 * catches it and retries until the longer BJNP deadline passes.
	 */
	private static final int TIMEOUT_NETWORK_TCP_FOR_PRINTER = 1000;		// プリンター通信タイムアウト(ms)
	private static final int TIMEOUT_NETWORK_TCP_FOR_MULTI = 40000;			// ＭＦＤ用通信タイムアウト(ms)
	/**
	 * Applies to each UDP receive attempt. session_start() and session_end() try up to ten times,
	 * with a sleep after each failure.
	 */
	private static final int TIMEOUT_NETWORK_UDP = 1000;					// UDP通信用通信タイムアウト(ms)
	private static final int TIMEOUT_CONNECT = 3000;						// ソケット接続時のタイムアウト（ms）

	// BJNPポート番号
	public  static final int              PORT_BJNP_BASE   = 8611;
	/**
	 * The same port number is used for the UDP session request and for the TCP connection in
	 * open().
	 */
	public  static final int BJNP_PORT_PRINTER      = PORT_BJNP_BASE;
	public  static final int BJNP_PORT_SCANNER      = PORT_BJNP_BASE + 1;

	// BjnpSocketType
	public  static final int TYPE_PRINT  = 1;
	public  static final int TYPE_SCAN   = 2;

	// 送信/受信バッファサイズ
	private static final int WORK_BUFFER	= 24768;
	/**
	 * This buffer is shared by every request builder. Its size leaves room for the largest write
	 * packet, a 16-byte header plus 4096 data bytes.
	 */
	private byte[] sendbuf_;
	/**
	 * Holds the last UDP reply. session_start() and session_end() read its status, id and session
	 * fields at fixed offsets after each receive.
	 */
	private byte[] udp_recvbuf_;
	

	// SESSION RELATION VALUES, LOCAL PACKET_ID
	private static final byte[] SESSION_COMPUTER	= { 0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F, 0x00, 0x69, 0x00, 0x64, 0x00, 0x20};
	/**
	 * session_start() copies these arrays into three 64-byte slots after the 24-byte header. The
	 * computer array goes first, the user array second, and the document or scanner array third.
	 */
	private static final byte[] SESSION_USER		= { 0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F, 0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x75, 0x00, 0x73, 0x00, 0x65, 0x00, 0x72};
	private static final byte[] SESSION_DOCUMENT	= { 0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F, 0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x64, 0x00, 0x6F, 0x00, 0x63, 0x00, 0x75, 0x00, 0x6D, 0x00, 0x65, 0x00, 0x6E, 0x00, 0x74};
	private static final byte[] SESSION_SCANNER		= { 0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F, 0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x73, 0x00, 0x63, 0x00, 0x61, 0x00, 0x6E, 0x00, 0x6E, 0x00, 0x65, 0x00, 0x72, 0x00, 0x00	};
	/**
	 * get_packet_id() increments this before returning it, so the first id sent is 2.
	 */
	private int private_packet_id_ = 1;

	// SESSION_START Event Packet
	private static final byte[] PACKET_SESSION_START_BASE = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x10, 0x00, 0x00,
															  0x00, 0x00, 0x00, 0x00,
															  0x00, 0x00, 0x01, (byte) 0x88,
															  0x00, 0x00, 0x00, 0x00,
															  0x00, 0x00, 0x00, 0x00,
	};
	// SESSION_END Event Packet
	private static final byte[] PACKET_SESSION_END_BASE = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x11, 0x00, 0x00,
															0x00, 0x00, 0x00, 0x00,
															0x00, 0x00, 0x00, 0x00,
	};
	// WRITE Event Packet for PRINTER
	private static final byte[] PACKET_WRITE_BASE = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x21, 0x00, 0x00,
													  0x00, 0x00, 0x00, 0x00,
													  0x00, 0x00, 0x00, 0x00,
	};
	// WRITE ack Event Packet
	private static final byte[] PACKET_WRITE_PRINT_CHECK = { 0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x21, 0x00, 0x00, };
	/**
	 * Each ack check is the first 8 bytes of a reply header. The result of Util.extract with one
	 * of these patterns must be non-null, or the reply counts as a failure.
	 */
	private static final byte[] PACKET_WRITE_MULTI_CHECK = { 0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x21, 0x00, 0x00, };
	// READ Event Packet for PRINTER
	private static final byte[] PACKET_READ_BASE = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x20, 0x00, 0x00,
													 0x00, 0x00, 0x00, 0x00,
													 0x00, 0x00, 0x00, 0x00,
	};
	// BJNP Header
	private static final byte[] PACKET_BJNP_HEADER = { 0x42, 0x4A, 0x4E, 0x50 };
	// READ ack Event Packet
	private static final byte[] PACKET_READ_PRINT_CHECK = { 0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x20, 0x00, 0x00 };
	private static final byte[] PACKET_READ_MULTI_CHECK = { 0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x20, 0x00, 0x00 };
	// RESET for PRINTER
	private static final byte[] PACKET_RESET = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x31, 0x00, 0x00,
												 0x00, 0x00, 0x00, 0x00,
												 0x00, 0x00, 0x00, 0x00, // NULL
	};
	// RESET ack
	private static final byte[] PACKET_RESET_CHECK = {(byte) 0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x31, 0x00, 0x00 };
	// SET TIMEOUT for MULTI
	private static final byte[] PACKET_SET_TIMEOUT_MULTI = { 0x42, 0x4A, 0x4E, 0x50, 0x02, 0x14, 0x00, 0x00,							// BJNP Header
															 0x00, 0x00, 0x00, 0x00,	// Packet ID / Session ID
															 0x00, 0x00, 0x00, 0x04,	// Data Length
															 0x00, 0x00, 0x00, 0x1E 	// Param Data			0x00001E:30(sec)
	};
	// SET TIMEOUT for PRINT
	private static final byte[] PACKET_SET_TIMEOUT_PRINT = { 0x42, 0x4A, 0x4E, 0x50, 0x01, 0x14, 0x00, 0x00,
															 							// BJNP Header
															 0x00, 0x00, 0x00, 0x00,	// Packet ID / Session ID
															 0x00, 0x00, 0x00, 0x04,	// Data Length
															 0x00, 0x00, 0x00, 0x1E 	// Param Data			0x00001E:30(sec)
	};
	// ack for SET TIMEOUT for MULTI
	private static final byte[] PACKET_SET_TIMEOUT_CHECK_MULTI = {(byte) 0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x14, 0x00, 0x00 };
	// GET TIMEOUT for MULTI
	private static final byte[] PACKET_GET_TIMEOUT_MULTI = { 0x42, 0x4A, 0x4E, 0x50, 0x02, 0x13, 0x00, 0x00,
															 0x00, 0x00, 0x00, 0x00,
															 0x00, 0x00, 0x00, 0x00, // NULL
	};
	// ack for GET TIMEOUT
	private static final byte[] PACKET_GET_TIMEOUT_CHECK_MULTI = {(byte) 0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x13, 0x00, 0x00 };
	/**
	 * Fixed at construction. It selects the header byte (1 or 2), the ack patterns, the TCP
	 * timeout and the default port.
	 */
	private final int type;
	
	// クライアント側から停止させる場合に使用
	private volatile boolean m_stopFlg=false;
	
	
	// コンストラクタ
	public BjnpSocket()
	{
		type = TYPE_PRINT;
		// The no-argument form always builds a print socket on BJNP_PORT_PRINTER.
		init_bjnpsock();
	}

	/**
	 * コンストラクタ
	 * @param type_ ソケット種別(TYPE_PRINT / TYPE_SCAN)
	 */
	public BjnpSocket(int type_)
	{
		// init_bjnpsock() must run before the port is chosen, because it resets ip_port_ to the
		// printer port. A scan socket then overrides it below.
		init_bjnpsock();
		if ( TYPE_SCAN == type_ ) {
			type = TYPE_SCAN;
			ip_port_ = BJNP_PORT_SCANNER;
		} else {
			type =  TYPE_PRINT;
		}
	}
	
	/**
	 * メンバ変数の初期化
	 */
	void init_bjnpsock() {
		// New buffers are allocated on each call, and the connection and session fields are
		// cleared, so the object starts with no session.
		udp_recvbuf_ = new byte[WORK_BUFFER];
		sendbuf_ = new byte[WORK_BUFFER];
		socket_ = null;
		s_dis_ = null;
		s_dos_ = null;
		session_ = 0;
		ip_addr_ = null;
		ip_port_ = BJNP_PORT_PRINTER;
	}
	
	
	/**
	 * ＢＪＮＰへパケットをセットする為にパケットＩＤを抜き取る。
	 * @return Request ID
	 */
	private int get_packet_id() {
		// パケットＩＤを１カウントアップする
		private_packet_id_++;
		// The id stays within 1..0xffff so it fits the two bytes at offsets 8 and 9. For example,
		// 0xffff increments to 0x10000, which is out of range, so the next id used is 1.
		if ( (private_packet_id_ < 0x0001) || (private_packet_id_ > 0xffff) ) {
			private_packet_id_ = 0x0001;
		}
		return private_packet_id_;
	}
	
	/**
	 * Field initializers run before the constructor body, wherever they appear in the class, so
	 * init_bjnpsock() still has the last word on these values.
	 */
	private Socket socket_ = null;
	private DataInputStream s_dis_ = null;
	private DataOutputStream s_dos_ = null;
	
	/**
	 * BJNP セッション開始
	 * @return int 接続先セッション番号
	 */
	private int session_start(String ip_address, int ip_port) {

		DatagramSocket sock = null;
		int packet_id;
		boolean result;

		// The template is 24 bytes long. Bytes 16..23 stay zero unless an earlier attempt was
		// rejected.
		System.arraycopy(PACKET_SESSION_START_BASE, 0, sendbuf_, 0, PACKET_SESSION_START_BASE.length);
		// パケットＩＤをセット
		packet_id = get_packet_id();
		// The id is written big-endian. For example, 0x1234 sets byte 8 to 0x12 and byte 9 to
		// 0x34, and the reply's bytes 8..9 must match it.
		sendbuf_[8] = (byte)(0xff & (packet_id >>>  8));
		sendbuf_[9] = (byte)(0xff & (packet_id & 0xff));
		if(type==TYPE_SCAN){
			sendbuf_[4] = 2;  // スキャンタイプにする為
			sendbuf_[5] = 16; // セッション開始要求
			// Computer,User,Scanner名
			System.arraycopy(SESSION_COMPUTER,0,sendbuf_,PACKET_SESSION_START_BASE.length,SESSION_COMPUTER.length);
			// The names go at fixed offsets 24, 88 and 152, each in a 64-byte slot. Bytes not
			// written here keep whatever an earlier request left in sendbuf_.
			System.arraycopy(SESSION_USER,0,sendbuf_,PACKET_SESSION_START_BASE.length+64,SESSION_USER.length);
			System.arraycopy(SESSION_SCANNER,0,sendbuf_,PACKET_SESSION_START_BASE.length+128,SESSION_SCANNER.length);
		}
		else {
			sendbuf_[4] = 1;  // プリンタタイプにする為
			sendbuf_[5] = 16; // セッション開始要求
			// Computer,User,Document名
			System.arraycopy(SESSION_COMPUTER,0,sendbuf_,PACKET_SESSION_START_BASE.length,SESSION_COMPUTER.length);
			System.arraycopy(SESSION_USER,0,sendbuf_,PACKET_SESSION_START_BASE.length+64,SESSION_USER.length);
			System.arraycopy(SESSION_DOCUMENT,0,sendbuf_,PACKET_SESSION_START_BASE.length+128,SESSION_DOCUMENT.length);
		}
		// After a non-zero status, the next attempt echoes the counters in bytes 16..23. These are
		// the low 32 bits of retrycount and the timestamp that the device returned.
		if ( retrycount > 0 ) {
			sendbuf_[16] = (byte)(0x00 + (0xff & (retrycount   >>> 24) ));
			sendbuf_[17] = (byte)(0x00 +  (0xff & (retrycount  >>> 16) ));
			sendbuf_[18] = (byte)(0x00 +      (0xff & (retrycount >>>  8) ));
			sendbuf_[19] = (byte)(0x00 +      (retrycount & 0xff) );
			sendbuf_[20] = (byte)(0x00 + (0xff & (timestamp   >>> 24) ));
			sendbuf_[21] = (byte)(0x00 +  (0xff & (timestamp  >>> 16) ));
			sendbuf_[22] = (byte)(0x00 +      (0xff & (timestamp >>>  8) ));
			sendbuf_[23] = (byte)(0x00 +      (timestamp & 0xff) );
		}
		
		// UDP送信
		try {
			sock = new DatagramSocket();
			sock.setSoTimeout(TIMEOUT_NETWORK_UDP);
			// The datagram is always 24 + 3×64 = 408 bytes, whatever the lengths of the name
			// arrays.
			DatagramPacket ps = new DatagramPacket(sendbuf_,PACKET_SESSION_START_BASE.length+384, InetAddress.getByName(ip_address),ip_port);
			sock.send(ps);
		} catch(IOException e) {
			Mes.e(e.toString());
			if(sock!=null) sock.close();
			return 0;
		}
		// Pauses between sending and the first receive.
		Util.sleep();
		
		DatagramPacket ps = new DatagramPacket(udp_recvbuf_,udp_recvbuf_.length);
		result = false;
		// 結果１０回受信試行する
		for (int i = 0; i < 10; i++)	{
			try {
				sock.receive(ps);
				result = true;
				break;
			} catch(IOException e) {
				Mes.e(e.toString());
				// スリープしてリトライしてみる...
				Util.sleep();
			}
		}
		sock.close();
		
		if(result==false) {
			Mes.e("");
			return 0;
		}
		// チェック
		int status = Util.b2u(udp_recvbuf_[6])*256 + Util.b2u(udp_recvbuf_[7]);
		int     id = Util.b2u(udp_recvbuf_[8])*256 + Util.b2u(udp_recvbuf_[9]);
		if (id != packet_id) {
			Mes.e("");
			return 0;
		}
		// On rejection, the device's bytes 16..19 are kept as the timestamp and the retry counter
		// grows, so the next session_start() call sends both back.
		if (status != 0) {
			retrycount++;
			timestamp = Util.b2u(udp_recvbuf_[16])*16777216L 
					+ Util.b2u(udp_recvbuf_[17])*65536L
					+ Util.b2u(udp_recvbuf_[18])*256L
					+ Util.b2u(udp_recvbuf_[19]);
			// 0x8502 and 0x8501 are logged on separate branches, and any other status is logged
			// with its value. All of them return 0.
			if ( 0x8502 == status ) {
				Mes.e("");
			} else if ( 0x8501 == status ) {
				Mes.e("");
			} else {
				Mes.e("" + status);
			}
			return 0;
		}
		// セッション番号を返す		
		int session = Util.b2u(udp_recvbuf_[10])*256 + Util.b2u(udp_recvbuf_[11]);
		retrycount = 0;
		timestamp = 0;
		return session;
	}
	
	
	/**
	 * スレッドの停止設定
	 * @param flg
	 */
	public void setStopFlg(boolean flg){
		// This is volatile, so another thread can set it. While it stays true, every bjnp_read()
		// returns null, and so do the write, read, reset and timeout calls that depend on it.
		// Nothing in this class sets it back to false.
		m_stopFlg = flg;
	}
	/**
	 * BJNP固有の読み込み
	 * @param dis DataInputStream
	 * @return 受信したBJNPパケット 失敗時はnull
	 */
	private byte[] bjnp_read(DataInputStream dis) {
		// Reads arrive in chunks of up to 2048 bytes and are appended to srcbuf until a full
		// header is there.
		byte[] read_buf = new byte[2048];
		byte[] srcbuf = null;
		// Gives up after the session timeout that open() tells the device.
		Timeout timeout = new Timeout((type == TYPE_PRINT ? TIMEOUT_BJNP_PRINT : TIMEOUT_BJNP_SCAN) * 1000);
		int total=0;

		// The deadline counts from method entry and covers both loops. Short socket timeouts only
		// cause a 500 ms sleep and another read until timeout.over() reports true.
		while (!m_stopFlg) {
			int itmp;
			try {
				itmp = dis.read(read_buf);
			} catch (SocketTimeoutException e) {
				Mes.w("socket timeout : " + e);
				if (timeout.over()) return null;
				Util.sleep(500);
				continue;
			} catch (IOException e) {
				Mes.e("read error. : " + e);
				return null;
			}
			total += itmp;
			Mes.i("itmp=" + itmp + " total=" + total);
			if(itmp<0) return null;
			
			// A null from Util.bufcat is treated as failure.
			srcbuf = Util.bufcat(srcbuf, read_buf, itmp);
			if(srcbuf==null){
				return null;
			}

			byte[] cmp_header;
			byte[] payload = null;
			int length;
			// Fewer than 16 bytes cannot hold the length field, so the method keeps reading.
			if (srcbuf.length <  16) {
				Mes.i("short read data, continue... total : " + total);
				Util.sleep(500);
				continue;
			}

			cmp_header = PACKET_BJNP_HEADER;
			// The rest of the method works on what Util.extract returns for the 4-byte header, not
			// on srcbuf. A null or sub-16-byte result ends the read with null.
			payload = Util.extract(cmp_header, srcbuf, cmp_header.length);
			if (payload == null) {
				Mes.e("invalid BJNP header, total : " + total);
				return null;
			}
			if (payload.length < 16) {
				Mes.e("invalid BJNP header, total : " + total);
				return null;
			}
			// The data length is big-endian in header bytes 12..15. For example, bytes 00 00 01 00
			// give 256, so the loop below waits until payload holds 272 bytes.
			length = Util.b2u(payload[12])*16777216 + Util.b2u(payload[13])*65536 + Util.b2u(payload[14])*256 + Util.b2u(payload[15]);
			// A top byte of 0x80 or more wraps the int product negative, and that value is
			// rejected here. The upper bound keeps length + 16 from overflowing below.
			if (length < 0 || length > Integer.MAX_VALUE - 16) {
				Mes.e("invalid BJNP data length, total : " + total);
				return null;
			}

			// ペイロード長以上に受信するまでループ
			while (payload.length < length + 16) {
				if(m_stopFlg) return null;
				try {
					itmp = dis.read(read_buf);
				} catch (SocketTimeoutException e) {
					Mes.w("socket timeout : " + e);
					if (timeout.over()) return null;
					Util.sleep(500);
					continue;
				} catch (IOException e) {
					Mes.e("read error. : " + e);
					return null;
				}
				payload = Util.bufcat(payload, read_buf, itmp);
				if(payload==null){
					return null;
				}
			}
			// Returns from the first pass that finds a header, so the outer loop only repeats for
			// short or timed-out reads.
			return payload;
		}
		return null;
	}

	
	/**
	 * プリンター通信ＩＦ
	 */
	@Override
	public int open(String ip_addr) {
		// The port follows the socket type: BJNP_PORT_SCANNER for a scan socket, BJNP_PORT_PRINTER
		// otherwise.
		return open(ip_addr, type == TYPE_SCAN ? BJNP_PORT_SCANNER : BJNP_PORT_PRINTER);
	}

	/**
	 * 接続時に呼ばれる初期化関数
	 * @param ip_addr IPAddress
	 * @param port ポート番号
	 * @return 0:成功 -1:セッション開始失敗 -2:パラメータ不正 -3:接続失敗
	 */
	public int open(String ip_addr, int port) {
		int ret = OPEN_OK; 

		// 各種パラメータ初期化
		if(ip_addr==null ||  socket_!=null ||  s_dis_!=null ||  s_dos_!=null ) {
			Mes.e("");
			return OPEN_ERROR_INVALID_PARAMETER;
		}
		ip_addr_ = ip_addr;
		ip_port_ = port;
		// A zero session number means session_start() failed. The address and port are then
		// cleared so a later close() will not try to end a session.
		session_ = session_start(ip_addr_, ip_port_);
		if (session_ == 0) {
			ip_addr_ = null;
			ip_port_ = 0;
			return OPEN_ERROR_SESSION_BUSY;
		}
		Util.sleep();

		// ipAddrにTCP/IP接続
		boolean result = false;
		try {
			socket_ = new Socket();
			InetSocketAddress address = new InetSocketAddress(ip_addr_, ip_port_);
			// The TCP connect is attempted only after the UDP session is granted, and must finish
			// within 3 s.
			socket_.connect(address, TIMEOUT_CONNECT);

			// Print sockets read with a 1 s socket timeout and scan sockets with 40 s. Either way,
			// bjnp_read() applies its own longer deadline on top.
			if(type==TYPE_PRINT) {
				socket_.setSoTimeout(TIMEOUT_NETWORK_TCP_FOR_PRINTER);
			}
			else{
				socket_.setSoTimeout(TIMEOUT_NETWORK_TCP_FOR_MULTI);
			}
			socket_.setTcpNoDelay(true);
			s_dis_ = new DataInputStream(socket_.getInputStream());
			s_dos_ = new DataOutputStream(socket_.getOutputStream());

			result = true ;	// 各種ステイタスを「正常終了」に設定
		} catch(IOException e) {
			Mes.e(e.toString());
		}
		
		// タイムアウト時間設定(設定結果は接続可否に影響しない)
		if (result) {
			// This runs only after a successful connect. The device's answer to setTimeout() is
			// ignored, so a refused timeout still leaves open() returning OPEN_OK.
			Util.sleep();
			if (type == TYPE_PRINT) {
				setTimeout(TIMEOUT_BJNP_PRINT);
			} else {
				setTimeout(TIMEOUT_BJNP_SCAN);
			}
		}

		// 各種ステイタスが正常終了でない場合は、ソケット開放をしておく。
		if (result == false) {
			// Because session_ and the address are already set, this close() also sends the UDP
			// session-end request before the fields are cleared.
			close();
			ret = OPEN_ERROR_SOCKET;					// 接続失敗
		}

		return ret;
	}
		
	/**
	 * These fields carry state from one session_start() call to the next: the number of rejected
	 * attempts and the device timestamp echoed back.
	 */
	private long retrycount = 0;
	private long timestamp = 0;

	/**
	 * ソケットクローズ
	 */
	@Override
	public void close() {
		close(false);
	}
	
	/**
	 * With true, the method waits 40 s before closing the TCP socket and sends no session-end
	 * request. Either way, every connection field is cleared afterward, so open() can run again.
	 */
	public void close(boolean IsSafyByPrint) {
		try {
			if(socket_!=null) {
				if(IsSafyByPrint) {
					// closeErrorを無視するために40sec待つ
					Util.sleep(40*1000);
				}
				// The TCP socket is closed before the session-end datagram is sent. An IOException
				// from close() is ignored, and cleanup continues.
				socket_.close();
			}
		} catch (IOException e) {
		}
		// The session-end request is sent only when open() got as far as a session number, and not
		// in the 40-second path.
		if ( session_ != 0 && ip_addr_ != null && ip_port_ != 0 && !IsSafyByPrint) {
			if ( !session_end(ip_addr_, ip_port_, session_) ) {
				Mes.e("");
			}
		}
		socket_ = null;
		s_dis_ = null;
		s_dos_ = null;
		session_ = 0;
		ip_addr_ = null;
		ip_port_ = 0;
	}

	/**
	 * ＢＪＮＰ セッション終了
	 * @param ipAddr	IPAddress
	 * @param ip_port	ポート番号
	 * @param session	セッションＩＤ
	 * @return true 成功	false 失敗
	 */
	private boolean session_end(String ipAddr, int ip_port, int session) {
		
		DatagramSocket sock = null;
		boolean ret = true;
		int packet_id;

		// The template is 16 bytes with no data, and the session number goes into bytes 10..11.
		System.arraycopy(PACKET_SESSION_END_BASE, 0, sendbuf_, 0, PACKET_SESSION_END_BASE.length);
		// パケットＩＤをセット
		packet_id = get_packet_id();
		sendbuf_[8] = (byte)((packet_id & 0xff00) >>> 8);
		sendbuf_[9] = (byte)(packet_id & 0xff);

		// セッションＩＤを格納する。
		sendbuf_[10] = (byte)((session & 0xff00) >>> 8);
		// Only the low 16 bits of the session number are sent.
		sendbuf_[11] = (byte)(session & 0xff);

		if ( type == TYPE_SCAN ) {
			sendbuf_[4] = 2;  // スキャンタイプにする為
			sendbuf_[5] = 17; // セッション終了要求
		} else {
			sendbuf_[4] = 1;  // プリンタタイプにする為
			sendbuf_[5] = 17; // セッション終了要求
		}
		// UDP送信
		try {
			sock = new DatagramSocket();
			sock.setSoTimeout(TIMEOUT_NETWORK_UDP);	
			DatagramPacket ps = new DatagramPacket(sendbuf_,PACKET_SESSION_END_BASE.length,InetAddress.getByName(ipAddr),ip_port);
			sock.send(ps);
		} catch (IOException e) {
			if(sock!=null) sock.close();
			return false;
		}
		Util.sleep();
		
		DatagramPacket ps = new DatagramPacket(udp_recvbuf_,udp_recvbuf_.length);
		ret = false;
		// Uses the same ten-attempt receive loop as session_start(). Only a send failure or ten
		// failed receives return false.
		for (int i = 0; i < 10; i++)	{
			try {
				sock.receive(ps);
				ret = true;
				break;
			} catch(IOException e) {
				Mes.e(e.toString());
				// ちょっとスリープして、リトライしてみる...
				Util.sleep();
			}
		}
		sock.close();
		
		if (ret==false) {
			Mes.e("");
			return false;
		}
		int status = Util.b2u(udp_recvbuf_[6])*256 + Util.b2u(udp_recvbuf_[7]);
		int     id = Util.b2u(udp_recvbuf_[8])*256 + Util.b2u(udp_recvbuf_[9]);
		// A matching reply with a non-zero status is only logged. The method still reports success
		// once any reply has been received.
		if (id == packet_id) {
			if (status == 0) {
				@SuppressWarnings("unused")
				int session_num = Util.b2u(udp_recvbuf_[10])*256 + Util.b2u(udp_recvbuf_[11]);
			} else {
				if ( 34050 == status ) {
					Mes.e( "");
				} else if ( 34049 == status ) {
					Mes.e( "");
				} else {
					Mes.e( "" + status);
				}
			}
		}
		return true;
	}

	private int session_ = 0;
	private String ip_addr_ = null;
	private int ip_port_ = 0;

	/**
	 * デバイスデータを書き込む
	 * @param data 書き込むデータ
	 * @param ofs  書き込むデータのオフセット
	 * @param size 書き込むデータのサイズ[byte]
	 * @return 送信できたサイズ 失敗時は-1
	 */
	@Override
	public int write(byte[] data, int ofs, int size) {
		
		int total = 0, sendsize = 0;
		Timeout timeout;
		
		// Returns -1 when there is no open session or no data. size must be at least 1.
		if (socket_ == null || s_dis_ ==null || s_dos_ ==null || session_ == 0) return -1;

		if(data==null ||  size<1) return -1;

		
		
		// 扱うバイト数を規定する(書き込みサイズと4096バイトを比較して小さい方)
		if(size<=4096) total=size;
		else		   total=4096;
				
		// タイムアウトオブジェクト生成
		timeout = new Timeout();
		// ここでのタイムアウトは、何もない状態
		try {
			// Each pass sends the part of the 4096-byte window the device has not yet
			// acknowledged. The loop ends when all of it is acknowledged, or when the Timeout
			// reports over, which returns the count sent so far.
			while (!timeout.over()) {
				// 共通ヘッダの作成
				System.arraycopy(PACKET_WRITE_BASE, 0, sendbuf_, 0, PACKET_WRITE_BASE.length);
				if(type==TYPE_SCAN){
					sendbuf_[4] = 2;  // スキャンタイプにする為
					sendbuf_[5] = 33; // 書き込み要求
				}
				else{
					sendbuf_[4] = 1;  // プリンタタイプにする為
					sendbuf_[5] = 33; // 書き込み要求
				}
				// パケットＩＤを取得
				int packet_id = get_packet_id();
				// パケットＩＤをセット
				sendbuf_[8] = (byte)((packet_id & 0xff00) >>> 8);
				sendbuf_[9] = (byte)(packet_id & 0xff);
				
				// セッションＩＤを格納する。
				sendbuf_[10] = (byte)((session_ & 0xff00) >>> 8);
				sendbuf_[11] = (byte)(session_ & 0xff);

				// 書き込む送信サイズを計算する
				int send_write_size = total-sendsize;
				// 書き込みサイズをセットする
				sendbuf_[12] = (byte)(0x00 + (0xff & (send_write_size   >>> 24) ));
				// Bytes 12..15 carry the data length big-endian. For example, 4096 is written as
				// 00 00 10 00.
				sendbuf_[13] = (byte)(0x00 +  (0xff & (send_write_size  >>> 16) ));
				sendbuf_[14] = (byte)(0x00 +      (0xff & (send_write_size >>>  8) ));
				sendbuf_[15] = (byte)(0x00 +      (send_write_size & 0xff) );
				
				// The data starts at ofs + sendsize. For example, if the device acknowledged 3000
				// of 4096 bytes, the next packet carries the remaining 1096 bytes from ofs + 3000.
				System.arraycopy(data, sendsize+ofs, sendbuf_, 16, send_write_size);
				
				// Each timed-out send raises the counter. After four timeouts the loop exits and
				// the method goes on to wait for the ack.
				int shorttimeout_retry = 0;
				// ライトをリトライ風に行う
				while (shorttimeout_retry < 4) {
					try {
						// データ送信
						s_dos_.write(sendbuf_, 0, 16 + send_write_size);
						s_dos_.flush();
					} catch (SocketTimeoutException e) {
						// タイムアウトを１秒に設定しているので、
						// 読み込み時に１秒のノイズがあった場合、ここでタイムアウトを起こす可能性がある
						// 従ってリトライを設ける
						if (shorttimeout_retry < 4) {
							shorttimeout_retry++;
							continue;
						}
						// ライトタイムアウトが発生しているのでエクセプション処理
						throw e;
					}
					break;
				}
				
				// データ受信
				byte[] payload = bjnp_read(s_dis_);
				// A missing reply or an unexpected ack header becomes an IOException, so the whole
				// call returns -1 and no partial count is reported.
				if(payload==null) throw new IOException();
	        	byte[] payload2;
				// ペイロードが存在した場合の処理
	            if(type==TYPE_SCAN){
	            	payload2 = Util.extract(PACKET_WRITE_MULTI_CHECK, payload, PACKET_WRITE_MULTI_CHECK.length);
	            	if (payload2 == null ){
	            		throw new IOException();
	            	}
	            } else {
	            	payload2 = Util.extract(PACKET_WRITE_PRINT_CHECK, payload, PACKET_WRITE_PRINT_CHECK.length);
	            	if (payload2 == null) {
	            		throw new IOException();
	            	} 
	            }
				// The ack must hold at least 20 bytes, because the accepted byte count is read
				// from bytes 16..19.
				if (payload2.length < 20) {
					throw new IOException();
				}
				int dataLength = Util.b2u(payload2[16])*16777216 + Util.b2u(payload2[17])*65536 + Util.b2u(payload2[18])*256 + Util.b2u(payload2[19]);

				// 送信できたサイズを足す
				sendsize += dataLength;
            	// The accepted count is added as reported. Once it reaches total the write is
            	// done; otherwise the method waits 200 ms and sends the rest.
            	if(sendsize>=total) break;
				Util.sleep(200);
			}
		} catch (SocketTimeoutException e1) {
			// タイムアウト時はそれまでに送信できたサイズを返す
		} catch (IOException e2) {
			// Any I/O failure other than a socket timeout discards the progress and reports -1.
			return -1;
		}
		
		return sendsize;
	}

	/**
	 * デバイスデータを読み込む
	 * @return 読み込んだデータ
	 */
	@Override
	public byte[] read() {
		byte[] recvbuf=null;
		byte[] payload = null;
		
		// Returns null without an open session, and also on any timeout or failed check below.
		if (socket_ == null || s_dis_ ==null || s_dos_ ==null || session_ ==0) return recvbuf;
		
		try {
			// 共通ヘッダの作成、格納
			System.arraycopy(PACKET_READ_BASE,0,sendbuf_,0,PACKET_READ_BASE.length);
			// パケットＩＤを取得
			int packet_id = get_packet_id();
			// パケットＩＤをセット
			sendbuf_[8] = (byte)((packet_id & 0xff00) >>> 8);
			sendbuf_[9] = (byte)(packet_id & 0xff);
			
			// セッションＩＤを格納する。
			sendbuf_[10] = (byte)((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte)(session_ & 0xff);
			
			if(type==TYPE_SCAN){
				sendbuf_[4] = 2;  // スキャンタイプにする為
				sendbuf_[5] = 32; // 読み込み要求
			}
			else{
				sendbuf_[4] = 1;  // プリンタタイプにする為
				sendbuf_[5] = 32; // 読み込み要求
			}

			// The read request is only the 16-byte header with length 0. Timed-out sends are
			// retried as in write().
			int shorttimeout_retry = 0;
			// ライトをリトライ風に行う
			while (shorttimeout_retry < 4) {
				try {
					// データ送信
					s_dos_.write(sendbuf_, 0, PACKET_READ_BASE.length);
					s_dos_.flush();
				} catch (SocketTimeoutException e) {
					// タイムアウトを１秒に設定しているので、
					// 読み込み時に１秒のノイズがあった場合、ここでタイムアウトを起こす可能性がある
					// 従ってリトライを設ける
					if (shorttimeout_retry < 4) {
						Mes.e("write short timeout occered..." + e);
						shorttimeout_retry++;
						continue;
					}
					// ライトタイムアウトが発生しているのでエクセプション処理
					throw e;
				}
				break;
			}
			
			// The reply is collected by bjnp_read() after this short pause.
			Util.sleep(10);
			
			// データ受信
			payload = bjnp_read(s_dis_);
			if(payload==null){
				Mes.e("");
				throw new IOException();
			}
			if(payload.length<16){
				Mes.e("");
				throw new IOException();
			}

			byte[] payload2 = null;
			// ペイロードが存在した場合の処理
			if(type==TYPE_SCAN){
				payload2 = Util.extract(PACKET_READ_MULTI_CHECK, payload, PACKET_READ_MULTI_CHECK.length);
            	if (payload2 == null ){
            		Mes.e("");
            		throw new IOException();
            	}
			}
			else{
				payload2 = Util.extract(PACKET_READ_PRINT_CHECK, payload, PACKET_READ_PRINT_CHECK.length);
            	if (payload2 == null) {
            		Mes.e("");
            		throw new IOException();
            	} 
			}
			if(payload2.length<16){
				Mes.e("");
				throw new IOException();
			}
			// The reply's length field in bytes 12..15 must be positive and no larger than the
			// bytes that follow the 16-byte header. Otherwise the reply is rejected.
			int dataLength = Util.b2u(payload2[12])*16777216 + Util.b2u(payload2[13])*65536 + Util.b2u(payload2[14])*256 + Util.b2u(payload2[15]);
			if(dataLength<=0 || dataLength > payload2.length - 16) {
				Mes.e("");
				throw new IOException();
			} 
			else {
				recvbuf = new byte[dataLength];
			}
			// Only the data after the header is returned. Any bytes past dataLength are dropped.
			System.arraycopy(payload2, 16, recvbuf, 0, dataLength);
		} catch (SocketTimeoutException e1) {
			Mes.w("read(), timeout socket..." + e1);
		} catch (IOException e2) {
			Mes.e("read(), IOException" + e2);
		}
		
		return recvbuf;
	} 

	/**
	 * UDPを使用した「RESET」命令。
	 * @param ip_addr
	 * @return true:成功  false:失敗(リトライ要因)
	 */
	public boolean resetByUdp(String ip_addr) {
		// The 64-byte buffer is larger than needed, but only the 16 template bytes are sent, so
		// packet id and session stay zero.
		byte[] resetrequest_buffer = new byte[64];

		System.arraycopy(PACKET_RESET, 0, resetrequest_buffer, 0, PACKET_RESET.length);
		
		DatagramSocket s=null;
		try {
			s = new DatagramSocket();
			s.setSoTimeout(500);
			// The request always goes to the printer port, whatever the socket type.
			s.send(new DatagramPacket(resetrequest_buffer, PACKET_RESET.length, InetAddress.getByName(ip_addr), BJNP_PORT_PRINTER));
		} 
		catch (IOException e1) {
			if(s!=null) s.close();
			return false;
		}
		s.close();

		// true only means the datagram was sent. No reply is awaited, and the socket is closed
		// right away.
		return true;
	}

	/**
	 * BJNP RESET命令。
	 * @return true:成功  false:失敗(リトライ要因)
	 */
	public boolean reset() {
		
		// This variant needs an open session and goes over the TCP connection. It succeeds only if
		// the reply starts with the reset ack header.
		if (socket_ == null || s_dis_ ==null || s_dos_ ==null || session_ == 0) return false;
		
		// パケットＩＤを取得
		int packet_id = get_packet_id();
		try {
			System.arraycopy(PACKET_RESET, 0, sendbuf_, 0, PACKET_RESET.length);

			// パケットＩＤをセット
			packet_id = get_packet_id();
			sendbuf_[8] = (byte)((packet_id & 0xff00) >>> 8);
			sendbuf_[9] = (byte)(packet_id & 0xff);
			
			// セッションＩＤを格納する。。
			sendbuf_[10] = (byte)((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte)(session_ & 0xff);

			// データ送信
			s_dos_.write(sendbuf_, 0, PACKET_RESET.length);
			s_dos_.flush();

			Util.sleep(10);
			
			// データ受信
			byte[] payload = bjnp_read(s_dis_);
			if (payload == null) {
				throw new IOException();
			}

			// Only the header match is checked. No status or length in the reply is examined.
			byte[] payload2 = Util.extract(PACKET_RESET_CHECK, payload, PACKET_RESET_CHECK.length);
			if (payload2 == null) {
				throw new IOException();
			}
			// Resetに成功したみたい。
			return true;
		} catch (IOException e) {
		}
		return false;
	}

		
	/*
	 * 通信タイムアウト設定
	 * @param timeout タイムアウト時間(sec.)
	 * @return true 成功  false 失敗
	 */
	private boolean setTimeout(int timeout) {
		// Builds the type's template and overwrites its default parameter in bytes 16..19 with the
		// given seconds.
		if (socket_ == null || s_dis_ ==null || s_dos_ ==null || session_ ==0) return false;
		try {
			if (type == TYPE_SCAN) {
				System.arraycopy(PACKET_SET_TIMEOUT_MULTI, 0, sendbuf_, 0, PACKET_SET_TIMEOUT_MULTI.length);
			} else {
				System.arraycopy(PACKET_SET_TIMEOUT_PRINT, 0, sendbuf_, 0, PACKET_SET_TIMEOUT_PRINT.length);
			}

			int packet_id = get_packet_id();
			// パケットＩＤをセット
			sendbuf_[8] = (byte) ((packet_id & 0xff00) >>> 8);
			sendbuf_[9] = (byte) (packet_id & 0xff);
			
			// セッションＩＤを格納する
			sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte) (session_ & 0xff);

			// Big-endian seconds. For example, 80 becomes 00 00 00 50.
			sendbuf_[16] = (byte) (0xff & (timeout >>> 24));
			sendbuf_[17] = (byte) (0xff & (timeout >>> 16));
			sendbuf_[18] = (byte) (0xff & (timeout >>> 8));
			sendbuf_[19] = (byte) (0xff & (timeout & 0xff));

			// Both templates are 20 bytes long, so this sends the whole request for either type.
			s_dos_.write(sendbuf_, 0, PACKET_SET_TIMEOUT_MULTI.length);
			s_dos_.flush();
			Util.sleep(10);
			byte[] payload = bjnp_read(s_dis_);
			if (payload == null) throw new IOException();
			byte[] payload2 = Util.extract(PACKET_SET_TIMEOUT_CHECK_MULTI, payload, PACKET_SET_TIMEOUT_CHECK_MULTI.length);
			if (payload2 == null) throw new IOException();
			// 正常に設定でき、読み込めた
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	// タイムアウト時間を取得
	@SuppressWarnings("unused")
	private int getTimeout() {
		
		if (socket_ == null || s_dis_ ==null || s_dos_ ==null || session_ ==0) return -1;
		// Only scan sockets can query the timeout. Print sockets and every failure return -1.
		if (type != TYPE_SCAN) return -1; 

		try {
			System.arraycopy(PACKET_GET_TIMEOUT_MULTI, 0, sendbuf_, 0, PACKET_GET_TIMEOUT_MULTI.length);

			int packet_id = get_packet_id();
			// パケットＩＤをセット
			sendbuf_[8] = (byte)((packet_id & 0xff00) >>> 8);
			sendbuf_[9] = (byte)(packet_id & 0xff);
			
			// セッションＩＤを格納する。
			sendbuf_[10] = (byte)((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte)(session_ & 0xff);

			s_dos_.write(sendbuf_, 0, PACKET_GET_TIMEOUT_MULTI.length);
			s_dos_.flush();
			Util.sleep(10);
			byte[] payload = bjnp_read(s_dis_);
			if (payload == null) throw new IOException();
			byte[] payload2 = Util.extract(PACKET_GET_TIMEOUT_CHECK_MULTI, payload, PACKET_GET_TIMEOUT_CHECK_MULTI.length);
			if (payload2 == null) throw new IOException();
			// 正常に読み込めた
			int t = Util.b2u(payload2[16])*16777216 + Util.b2u(payload2[17])*65536 + Util.b2u(payload2[18])*256 + Util.b2u(payload2[19]);
			return t;
		} catch (IOException e) {
		}
		return -1;
	}
}
