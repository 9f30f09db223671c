/*
 * Finds printers on one subnet over SNMP. startSearch claims mWorking under the object lock and
 * hands the work to a background thread; search builds the request with getRequest, tlv, oid and
 * concat, broadcasts it once and keeps receiving until the deadline or a cancel. Each datagram
 * passes through toPrinter, which uses parseResponse and readTlv to pull out the two values and
 * turns a valid answer into an IjPrinter. mHasCanceled is a volatile flag written by stopSearch
 * and polled by the worker.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Process;

import welraria.SearchPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * The SNMP search handler.<br>
 * Broadcasts one SNMPv1 GetRequest (community "public") to UDP port 161 asking for two values:
 * the IEEE 1284 device ID (PWG Port Monitor MIB ppmPrinterIEEE1284DeviceId.1,
 * 1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1) and the MAC address (IF-MIB ifPhysAddress.1,
 * 1.3.6.1.2.1.2.2.1.6.1). Every GetResponse without error whose device ID is an IVEC printer's,
 * received within 3 s, is reported as an IjPrinter at the address it came from.
 */
public class SnmpSearch implements SearchPrinter {

    private static final int PORT_SNMP = 161;
    /**
     * Each receive blocks at most 200 ms, so cancel and the 3000 ms deadline are checked at least
     * that often.
     */
    private static final int TIMEOUT_DATAGRAM_SOCKET = 200;
    private static final int TIMEOUT_READING = 3000;

    /**
     * Both OIDs go into a single request, and parseResponse takes the answers by position, so
     * index 0 is the device ID and index 1 the MAC address.
     */
    private static final String OID_DEVICE_ID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1";
    private static final String OID_MAC_ADDRESS = "1.3.6.1.2.1.2.2.1.6.1";

    /**
     * BER tag bytes; 0xA0 and 0xA2 are the context-specific tags SNMP uses for the GetRequest and
     * GetResponse PDUs.
     */
    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_OCTET_STRING = 0x04;
    private static final int TAG_NULL = 0x05;
    private static final int TAG_OID = 0x06;
    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_GET_REQUEST = 0xA0;
    private static final int TAG_GET_RESPONSE = 0xA2;

    /** Guarded by this object's lock, as in BjnpSearch. */
    private boolean mWorking;
    /**
     * Volatile rather than locked because stopSearch writes it from any thread while the worker
     * reads it on every loop pass.
     */
    private volatile boolean mHasCanceled = false;
    private final String mBroadcastAddress;

    /**
     * @param broadcastAddress Broadcast address of the network to be searched.
     */
    public SnmpSearch(String broadcastAddress) {
        mBroadcastAddress = broadcastAddress;
    }

    @Override
    public int startSearch(final Callback callback) {
        synchronized (this) {
            if (mWorking) {
                return -1;
            }
            mWorking = true;
            // Cleared inside the lock so that a stopSearch that came before this start does not
            // end the new search at once.
            mHasCanceled = false;
        }

        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                search(callback);
            }
        }.start();

        return 0;
    }

    @Override
    public int stopSearch() {
        // Only raises the flag; the worker notices within one 200 ms receive timeout and reports
        // 1. With no search running this has no effect, since the next startSearch clears the
        // flag.
        mHasCanceled = true;
        return 0;
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    /**
     * Result codes as in BjnpSearch: 0 normal end, 1 canceled, 2 I/O failure.
     */
    private void search(Callback callback) {
        int resultCode;
        DatagramSocket udp = null;
        try {
            udp = new DatagramSocket();
            // Without a socket timeout, receive would block until a datagram came, and neither
            // cancel nor the deadline could be checked.
            udp.setSoTimeout(TIMEOUT_DATAGRAM_SOCKET);
            udp.setBroadcast(true);
            byte[] request = getRequest();
            udp.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(mBroadcastAddress), PORT_SNMP));

            byte[] buffer = new byte[0x1000];
            Timeout timeout = new Timeout(TIMEOUT_READING);
            while (!timeout.over() && !mHasCanceled) {
                // A fresh packet each pass resets its length to the full buffer; the buffer itself
                // is reused, and parseResponse copies out the values it keeps.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                } catch (IOException e) {
                    // nothing this round
                    continue;
                }
                IjPrinter printer = toPrinter(packet);
                if (printer != null) {
                    callback.onSearchResult(printer);
                }
            }
            // A cancel ends the loop early with code 1; reaching the deadline is the normal end,
            // code 0, even when no printer answered.
            resultCode = mHasCanceled ? 1 : 0;
        } catch (IOException e) {
            Mes.e(e.toString());
            resultCode = mHasCanceled ? 1 : 2;
        } finally {
            if (udp != null) {
                udp.close();
            }
        }

        // Cleared before the callback so the callback itself may start a new search.
        synchronized (this) {
            mWorking = false;
        }
        callback.onSearchComplete(resultCode);
    }

    /**
     * The printer a GetResponse describes, or null when the packet is not one or is not from an
     * IVEC printer.
     */
    private static IjPrinter toPrinter(DatagramPacket packet) {
        byte[][] values = parseResponse(packet.getData(), packet.getOffset(), packet.getLength());
        if (values == null) {
            return null;
        }
        String deviceId = new String(values[0], StandardCharsets.US_ASCII);
        String macAddress = Util.getMacAddress(values[1]);
        // A device ID that BjnpSearch does not accept, or a MAC address that Util.getMacAddress
        // turns into null, drops the packet.
        if (macAddress == null || !BjnpSearch.isValidDeviceId(deviceId)) {
            Mes.e("");
            return null;
        }

        IjPrinter printer = new IjPrinter();
        printer.setIpAddress(packet.getAddress().getHostAddress());
        printer.setMacAddress(macAddress);
        printer.setDeviceId(deviceId);
        // The model name comes from the MDL field of the IEEE 1284 device ID and also serves as
        // the nickname.
        printer.setModelName(Util.parseDeviceId(deviceId, "MDL"));
        printer.setNickname(printer.getModelName());
        printer.setProtocolSearching(ProtocolType.getProtocolSearching(deviceId));
        printer.setProtocolGettingStatus(ProtocolType.getProtocolGettingStatus(deviceId));
        return printer;
    }

    private static byte[] getRequest() {
        // Builds Message{version 0 (SNMPv1), community, GetRequest{request-id 1, error-status 0,
        // error-index 0, bindings}}; each binding pairs an OID with NULL, since a GetRequest asks
        // for values without giving any.
        byte[] nullValue = tlv(TAG_NULL, new byte[0]);
        byte[] bindings = tlv(TAG_SEQUENCE, concat(
                tlv(TAG_SEQUENCE, concat(oid(OID_DEVICE_ID), nullValue)),
                tlv(TAG_SEQUENCE, concat(oid(OID_MAC_ADDRESS), nullValue))));
        byte[] zero = tlv(TAG_INTEGER, new byte[] {0});
        byte[] pdu = tlv(TAG_GET_REQUEST, concat(tlv(TAG_INTEGER, new byte[] {1}), zero, zero, bindings));
        return tlv(TAG_SEQUENCE, concat(zero,
                tlv(TAG_OCTET_STRING, "public".getBytes(StandardCharsets.US_ASCII)), pdu));
    }

    /**
     * The two OCTET STRING values of a GetResponse with error-status 0, in request order, or null
     * for anything else.
     */
    private static byte[][] parseResponse(byte[] data, int offset, int length) {
        try {
            int[] message = readTlv(data, offset, TAG_SEQUENCE);
            int[] version = readTlv(data, message[0], TAG_INTEGER);
            int[] community = readTlv(data, version[1], TAG_OCTET_STRING);
            int[] pdu = readTlv(data, community[1], TAG_GET_RESPONSE);
            int[] requestId = readTlv(data, pdu[0], TAG_INTEGER);
            int[] errorStatus = readTlv(data, requestId[1], TAG_INTEGER);
            // error-status must be a one-byte INTEGER equal to 0; an error answer, or a message
            // whose stated length runs past the received bytes, is dropped.
            if (message[1] > offset + length || errorStatus[1] - errorStatus[0] != 1
                    || data[errorStatus[0]] != 0) {
                return null;
            }
            int[] errorIndex = readTlv(data, errorStatus[1], TAG_INTEGER);
            int[] bindings = readTlv(data, errorIndex[1], TAG_SEQUENCE);
            byte[][] values = new byte[2][];
            int position = bindings[0];
            for (int i = 0; i < values.length; i++) {
                // The OID in each binding is checked only for its tag, not compared with the
                // request, so the order of bindings in the reply decides which value is which.
                int[] binding = readTlv(data, position, TAG_SEQUENCE);
                int[] name = readTlv(data, binding[0], TAG_OID);
                int[] value = readTlv(data, name[1], TAG_OCTET_STRING);
                values[i] = Arrays.copyOfRange(data, value[0], value[1]);
                position = binding[1];
            }
            return values;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Reads the BER header at position, which must carry tag.
     *
     * @return {start of the value, end of the value}
     */
    private static int[] readTlv(byte[] data, int position, int tag) {
        if ((data[position] & 0xFF) != tag) {
            throw new IllegalArgumentException("unexpected tag");
        }
        int length = data[position + 1] & 0xFF;
        int start = position + 2;
        // Long form: the low seven bits give how many length bytes follow, read big-endian; for
        // 0x82 0x01 0x2C the length is 300 and start moves past both bytes.
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[start++] & 0xFF);
            }
        }
        return new int[] {start, start + length};
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form below 128; otherwise 0x82 and two length bytes, so 300 becomes 0x82 0x01
        // 0x2C.
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte: 1.3 becomes 1*40+3 = 43 (0x2B).
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            int arc = Integer.parseInt(arcs[i]);
            // base 128, high bit set on all but the last byte
            for (int shift = 28; shift > 0; shift -= 7) {
                // A group is written only when arc reaches 2^shift, so leading zero groups are
                // skipped; 2699 gives 0x80|21 = 0x95 at shift 7, then 2699 & 0x7F = 11 (0x0B).
                if (arc >= (1 << shift)) {
                    out.write(0x80 | ((arc >> shift) & 0x7F));
                }
            }
            out.write(arc & 0x7F);
        }
        return tlv(TAG_OID, out.toByteArray());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
