/*
 * Finds printers on a network by broadcasting one BJNP NIC-info request over UDP to port 8611 at
 * the configured broadcast address, then reading answers on a background worker thread for up to
 * 3000 ms. Each answer yields an IP address and a MAC address. The printer at that IP is then
 * asked for its device ID, and each printer whose ID passes isValidDeviceId goes to
 * Callback.onSearchResult. startSearch and the worker share mWorking under this object's lock, and
 * cancel shares the volatile mHasCanceled flag. The read buffer mBuffer is used only by the
 * worker. onSearchComplete reports 1 if canceled, 0 on normal timeout and 2 on an IOException.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Process;

import welraria.SearchPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * The BJNP protocol search handler.<br>
 *  This class provides a search of the printer module by the BJNP protocol.
 */
public class BjnpSearch implements SearchPrinter {
    /** Timeout value of DatagramSocket in 
     * millisecond units */
    private static final int TIMEOUT_DATAGRAM_SOCKET = 200;

    /** Reading timeout in millisecond units.
     * */
    private static final int TIMEOUT_READING = 3000;

    /** The datagram packet - Get NIC info command.*/
    private static final byte[] PACKET_GET_NIC_INFO = new byte[] {
            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, printer connection
            0x01,

            // 5.
            (byte) 0x01,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,

            // 8-11. SESSION ID
            0x00, 0x00, 0x00, 0x00,

            // 12-15. PAYLOAD LENGTH
            0x00, 0x00, 0x00, 0x00,
    };

    /** The datagram packet - Get NIC info command(check) */
    private static final byte[] PACKET_GET_NIC_INFO_CHECK = new byte[] {

            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, printer
            //    connection, response
            (byte) 0x81,

            // 5.
            (byte) 0x01,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,
    };

    /** Read buffer */
    private byte[] mBuffer = new byte[0x1000];
    
    /**
     * Guarded by this object's lock. It is true from a successful startSearch until the worker
     * finishes, and while true a second startSearch returns -1.
     */
    private boolean mWorking;

    /**
     * Volatile because cancel runs on the caller's thread while the worker polls this flag in both
     * search and bjnp_read4udp. Only startSearch resets it.
     */
    private volatile boolean mHasCanceled = false;
    private final String mBroadcastAddress;


	/**
	 *  Constructor
	 * <p>
	 * Specifies the broadcast address of the network to be searched.
	 * 
	 * @param broadcastAddress Broadcast address of the network to be searched.
	 */
	public BjnpSearch(String broadcastAddress){
    	mBroadcastAddress = broadcastAddress;

	}

    /**
     * Terminates the search.<br>
     */
    public void cancel() {
        mHasCanceled = true;
    }

    /**
     * Reads a NIC info response from UDP into the read buffer.<br>
     *
     * @param udp UDP
     * @return the read data size
     */
    private int bjnp_read4udp(DatagramSocket udp) {
        // With the 200 ms socket timeout each silent receive throws and is swallowed, so a quiet
        // network makes this return -1 after about 800 ms plus sleeps.
        final int NUM_ATTEMPTS = 4;
        int length, count = 0;

        for (int i = 0; i < NUM_ATTEMPTS; i++) {
            if (mHasCanceled)
                return -1;

            if (count >= mBuffer.length) {
                Mes.w("read buffer is not enough.");
                return -1;
            }

            // Each receive writes after the bytes already held, so a response split over several
            // datagrams builds up in one buffer.
            DatagramPacket packet = new DatagramPacket(mBuffer, count, mBuffer.length - count);
            try {
                udp.receive(packet);

                length = packet.getLength();

                if (length < 1) {
                    return -1;
                }

                count += length;

                // if the buffer size is smaller than NIC request response size, jump to next loop.
                if (count < PACKET_GET_NIC_INFO_CHECK.length) {
                    Util.sleep();
                    continue;
                }

                byte[] received = mBuffer;
                // Null means the eight-byte response header was not found, so the read gives up.
                // Otherwise mBuffer becomes the extracted bytes, and every later offset, including
                // those used by search, counts from the header's start.
                byte[] extracted = Util.extract(PACKET_GET_NIC_INFO_CHECK, mBuffer,
                        PACKET_GET_NIC_INFO_CHECK.length);

                if (extracted == null) {
                    Mes.w("extracted buffer is not NIC info checking packet......");
                    return -1;
                }
                else {
                    mBuffer = extracted;
                }

                int deviceIdLength, allLength;

                // Big-endian payload length from header bytes 12-15.
                deviceIdLength = Util.b2u(mBuffer[12]) * 0x1000000
                        + Util.b2u(mBuffer[13]) * 0x10000 + Util.b2u(mBuffer[14]) * 0x100
                        + Util.b2u(mBuffer[15]);

                int skippingCount = received.length - extracted.length;
                // The skipped bytes are gone from mBuffer, so a later receive appends right after
                // the bytes kept.
                count -= skippingCount;
                // Adds the 16 header bytes. For example, a payload of 0x30 (48) needs count of at
                // least 64 before returning; with less, another receive is tried.
                allLength = deviceIdLength + (4 + 4 + 2 + 2 + 4);

                if (count >= allLength) {
                    return count;
                }
                else {
                    Util.sleep();
                    continue;
                }
            } catch (IOException ex) {
                // nothing to do here
            }
        }

        return -1;
    }

    /**
     * Starts a printer search.<br>
     */
    @Override
	public int startSearch(Callback callback) {
        // Check and set under one lock so two concurrent callers cannot both start a worker.
        synchronized (this) {
            if (mWorking) {
                return -1;
            } else {
                mWorking = true;
                // Clears a cancel left over from a previous run, which would otherwise end this
                // search at once.
                mHasCanceled = false;
            }
        }

        (new WorkerThread(callback)).start();

        return 0;
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    private class WorkerThread extends Thread {
        private final Callback mCallback;

        WorkerThread(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            search(mCallback);
        }
    }

    /**
     * The main process
     */
    private void search(Callback callback) {
        DatagramSocket udp = null;

        try {
        	byte[] address = new byte[4];
            byte[] mac = new byte[6];
            int resultCode;

            try {
                udp = new DatagramSocket();
                udp.setSoTimeout(TIMEOUT_DATAGRAM_SOCKET);

				// A single broadcast request; every device that answers is read from this same
				// socket by the loop below.
				DatagramPacket packet = new DatagramPacket(
						PACKET_GET_NIC_INFO, PACKET_GET_NIC_INFO.length, InetAddress
								.getByName(mBroadcastAddress), 8611);

                udp.send(packet);

                // The 3000 ms limit covers the whole loop, including the time spent on each
                // device-ID query, and no new request is sent.
                final Timeout timeout = new Timeout(TIMEOUT_READING);
                while (true) {
                    if (timeout.over()) {
                        // A cancel that lands just as the time runs out still reports 1.
                        resultCode = mHasCanceled ? 1 : 0;
                        break;
                    }

                    if (mHasCanceled) {
                        resultCode = 1;
                        break;
                    }

                    Util.sleep(100);
                    int size = bjnp_read4udp(udp);

                    if (size <= 0) {
                        continue;
                    }

                    // Copies four IP bytes from offset 28 and six MAC bytes from offset 22,
                    // counted from the response header.
                    System.arraycopy(mBuffer, 28, address, 0, address.length);
                    System.arraycopy(mBuffer, 22, mac, 0, mac.length);

                    String ipAddress = Util.getIpAddress(address);
                    String nicAddress = Util.getMacAddress(mac);

                    if (ipAddress == null || nicAddress == null) {
                        Mes.e("");
                        continue;
                    }

                    final IjPrinter printer = new IjPrinter();
                    printer.setIpAddress(ipAddress);
                    printer.setMacAddress(nicAddress);

                    // A second, unicast request asks the responding address for its device ID. A
                    // null or rejected ID drops this responder without stopping the search.
                    BjnpUdp bjnpUdp = new BjnpUdp();
                    String deviceId = bjnpUdp.getDeviceID(printer.getIpAddress());

                    if (!isValidDeviceId(deviceId)) {
                        Mes.e("");
                        continue;
                    }

                    printer.setDeviceId(deviceId);
                    printer.setModelName(Util.parseDeviceId(deviceId, "MDL"));
                    printer.setNickname(printer.getModelName());
                    printer.setProtocolSearching(ProtocolType.getProtocolSearching(deviceId));
                    printer.setProtocolGettingStatus(ProtocolType.getProtocolGettingStatus(deviceId));

                    callback.onSearchResult(printer);
                }

                // Cleared before onSearchComplete so that isWorking already reads false inside the
                // callback; IjSearch.startSearch refuses to start while it is true.
                synchronized (this) {
                    mWorking = false;
                }
                
                callback.onSearchComplete(resultCode);
            } catch (IOException e) {
                synchronized (this) {
                    mWorking = false;
                }
                
                // A socket, address or send failure reports 2 unless a cancel was already
                // requested.
                callback.onSearchComplete(mHasCanceled ? 1 : 2);
            }
        } finally {
            // Close socket
            if (udp != null) {
                udp.close();
            }
        }
    }

    /**
     * Returns false for a null ID or when Util.parseDeviceId rejects either the expected MFG value
     * or the expected CMD value; only an ID passing both checks is accepted.
     */
    static boolean isValidDeviceId(String deviceId) {
        if (deviceId == null) {
            return false;
        }

        if (!Util.parseDeviceId(deviceId, "MFG", "Canon")) {
            return false;
        }

        if (!Util.parseDeviceId(deviceId, "CMD", "IVEC")) {
            return false;
        }

        return true;
    }

	@Override
	public int stopSearch() {
		// Only raises the cancel flag and returns 0 at once. The worker sees the flag on its next
		// poll and reports completion through the callback.
		cancel();
		return 0;
	}
}
