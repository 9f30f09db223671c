package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * The UDP BJNP part<br>
 *  This class is implemented with the low-level process of the BJNP protocol.
 */
public class BjnpUdp {
    /**
     * Result code: Success
     */
    public static final int RESULT_SUCCEEDED = 0;

    /**
     * Result code: Other cause
     */
    public static final int RESULT_FAILED_OTHER = -2;

    /** Device ID retrieval timeout in units of milliseconds */
    private final static int TIMEOUT_DEVICEID = 1000;

    /** Port configuration retrieval timeout in units of milliseconds */
    private final static int TIMEOUT_GETPORTCONFIG = 1000;

    /** The datagram packet - device ID retrieval command */
    private static final byte[] PACKET_DEVICEID = { 
            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4.Device to host, printer connection command
            0x01,

            // 5.
            0x30,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,

            // 8-11. SESSION ID
            0x00, 0x00, 0x00, 0x00,

            // 12-15. PAYLOAD LENGTH
            0x00, 0x00, 0x00, 0x04,

            // 16-17. COMMAND ID
            // second command will be ignored, ioctl id
            0x00, 0x00,

            // 18-19. COMMAND ID length
            // second command will be ignored, 0x0400
            0x00, 0x00,
    };

    /** The datagram packet - device ID check command*/
    private static final byte[] PACKET_DEVICEID_CHECK = new byte[] {

            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, printer connection
            // response
            (byte) 0x81,

            // 5.
            0x30,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,
    };

    /** The datagram packet - device ID retrieval command (multi) */
    private static final byte[] PACKET_DEVICEID_MULTI = new byte[] {
            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, printer connection command
            0x02,

            // 5.
            0x30,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,

            // 8-11. SESSION ID
            0x00, 0x00, 0x00, 0x00,

            // 12-15. PAYLOAD LENGTH
            0x00, 0x00, 0x00, 0x04,

            // 16-17. COMMAND ID
             // second command will be ignored, ioctl id
            0x00, 0x00,

            // 18-19. COMMAND ID length
            // second command will be ignored, 0x0400
            0x00, 0x00,
    };

    /** The datagram packet - device ID check command (multi)*/
    private static final byte[] PACKET_DEVICEID_CHECK_MULTI = new byte[] {
            // 0-3. BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, printer connection
            // response
            (byte) 0x82,

            // 5.
            0x30,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,
    };

    /** The command of port configuration acquisition **/
    private static final byte[] PACKET_GETPORTCONFIG = new byte[] {
            // BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host, Get parameter from device
            0x00,

            // 5. Do not Answer if Error
            (byte) 0x00,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,

            // 8-11. SESSION ID
            0x00, 0x00, 0x00, 0x00,

            // 12-15. PAYLOAD LENGTH
            0x00, 0x00, 0x00, 0x00,
    };

    /** The check of port configuration acquisition */
    private static final byte[] PACKET_GETPORTCONFIG_CHECK = new byte[] {
            // BJNP
            0x42, 0x4A, 0x4E, 0x50,

            // 4. Device to host
            (byte) 0x80,

            // 5. Don't Answer if Error
            (byte) 0x00,

            // 6-7. SEQUENCE NUMBER
            0x00, 0x00,
    };

    /**
     * Gets a device ID by UDP (for portable devices).<br>
     *
     * @param address IP address in dot notation
     * @return Device ID
     */
    public String getDeviceID(String address) {
        // Port 8611 selects the plain BJNP packets rather than the multi ones.
        return getDeviceID(address, 8611);
    }

    /**
     * Gets a device ID by UDP (for portable devices).<br>
     * Accepts specification of the destination UDP port number.<br>
     * port = 8611 processes as BJNP, The others process as multicast.
     *
     * @param address IP address in dot notation
     * @param port Destination port no.
     * @return Device ID
     */
    public String getDeviceID(String address, int port) {
        if (address == null)
            return null;

        byte[] buffer = new byte[0x1000];
        DatagramSocket udp = null;
        DatagramPacket packet;
        String ret = null;

        try {
            udp = new DatagramSocket();
            udp.setSoTimeout(TIMEOUT_DEVICEID);

            // The request and the expected reply header both depend on the port, so the same test
            // is repeated after receive.
            if (port == 8611) {
                packet = new DatagramPacket(PACKET_DEVICEID, PACKET_DEVICEID.length,
                        InetAddress.getByName(address), port);
            } else {
                packet = new DatagramPacket(PACKET_DEVICEID_MULTI, PACKET_DEVICEID_MULTI.length,
                        InetAddress.getByName(address), port);
            }

            DatagramPacket p = new DatagramPacket(buffer, buffer.length);

            udp.send(packet);

            // Short pause before the first receive, so the printer has time to answer.
            Thread.sleep(100);

            // Up to five receives of 1 s each. Only an IOException (including a timeout) retries;
            // any packet received ends the loop, valid or not.
            final int NUM_ATTEMPTS = 5;
            for (int i = 0; i < NUM_ATTEMPTS; i++) {
                try {
                    udp.receive(p);
                    // getData returns the whole 4 KiB buffer, not just the received length, so the
                    // checks below see the full buffer.
                    byte[] data = p.getData();
                    byte[] extracted = null;

                    if (port == 8611) {
                        extracted = Util.extract(PACKET_DEVICEID_CHECK, data,
                                PACKET_DEVICEID_CHECK.length);
                        if (extracted == null) {
                            break;
                        }
                    } else {
                        extracted = Util.extract(PACKET_DEVICEID_CHECK_MULTI, data,
                                PACKET_DEVICEID_CHECK_MULTI.length);
                        if (extracted == null) {
                            break;
                        }
                    }

                    // The 16-byte header must be present before bytes 12-15 are read as the
                    // length.
                    if (extracted.length < 16) {
                        break;
                    }

                    int deviceIdLength = (Util.b2u(extracted[12]) * 0x1000000)
                            + (Util.b2u(extracted[13]) * 0x10000) + (Util.b2u(extracted[14]) * 0x100)
                            + Util.b2u(extracted[15]);

                    // The accepted length is 2 to 0x400 and must fit after the 16-byte header;
                    // otherwise the result stays null.
                    if (deviceIdLength < 2 || deviceIdLength > extracted.length - 16
                            || deviceIdLength > 0x400) {
                        break;
                    }

                    // The first two payload bytes are skipped, so the ID text starts at offset 18.
                    // For example, a length of 100 gives 98 characters from bytes 18-115.
                    deviceIdLength -= 2;
                    byte[] idBuf = new byte[deviceIdLength];
                    System.arraycopy(extracted, 18, idBuf, 0, idBuf.length);

                    ret = new String(idBuf, 0, idBuf.length, "US-ASCII");
                    break;
                } catch (IOException ex) {
                    Util.sleep();
                }
            }
        } catch (IOException ex) {
            Mes.e("");
        } catch (InterruptedException ex) {
            Mes.e("");
        } finally {
            // Close socket
            if (udp != null) {
                udp.close();
            }
        }

        // null for a null address, no reply, a foreign header or a bad length.
        return ret;
    }

    /**
     * Gets the port configuration.<br>
     * For Video scanners, fills a list with the number of ports that can be used.<br>
     *
     * @param address IP address in dot notation
     * @param ports port number
     * @return result code (RESULT_SUCCEEDED: successful /RESULT_FAILED_OTHER: other cause)
     */
    public int getPortConfig(String address, List<Integer> ports) {
        if (address == null)
            return RESULT_FAILED_OTHER;

        byte[] buffer = new byte[0x1000];
        DatagramSocket udp = null;

        try {
            udp = new DatagramSocket();
            udp.setSoTimeout(TIMEOUT_GETPORTCONFIG);

            DatagramPacket packet = new DatagramPacket(PACKET_GETPORTCONFIG,
                    PACKET_GETPORTCONFIG.length, InetAddress.getByName(address),
                    8611);
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);

            udp.send(packet);

            // Short pause before the first receive, as in getDeviceID.
            Thread.sleep(100);


            // Up to five 1 s receives; only an IOException retries.
            final int NUM_ATTEMPTS = 5;
            for (int i = 0; i < NUM_ATTEMPTS; i++) {
                try {
                    udp.receive(p);
                    byte[] data = p.getData();
                    byte[] extracted = null;

                    extracted = Util.extract(PACKET_GETPORTCONFIG_CHECK, data, PACKET_GETPORTCONFIG_CHECK.length);
                    if (extracted == null) {
                        Mes.w("Expected data was not contained.");
                        break;
                    }

                    int dataLength = Util.b2u(extracted[12]) * 0x1000000
                            + Util.b2u(extracted[13]) * 0x10000
                            + Util.b2u(extracted[14]) * 0x100
                            + Util.b2u(extracted[15]);
                    // 8 to 32 bytes means one to four 8-byte port entries.
                    if (dataLength < 8 || dataLength > 32) {
                        Mes.w("Invalid length.");
                        break;
                    }

                    Mes.v("Port configuration buffer:\n" + Util.hexdump(extracted, 60));

                    // 4ポートまで
                    for (int j = 0; j < 4; j++) {
                        // Stops when entry j would run past the payload. For example, dataLength
                        // 20 yields two entries (8 and 16 fit, 24 does not).
                        if ((j + 1) * 8 > dataLength) {
                            break;
                        }
                        int index = j * 8;
                        // Port = first byte's b2u10 value x 100 + second's. For example, 86 and 11
                        // give 8611.
                        int port = Util.b2u10(extracted[16 + index]) * 100 + Util.b2u10(extracted[17 + index]);

                        // Entry bytes 2-7 (offsets 18-23) are tested; a value of 2 in any of them
                        // adds the port.
                        if (Util.b2u(extracted[18 + index]) == 2
                         || Util.b2u(extracted[19 + index]) == 2
                         || Util.b2u(extracted[20 + index]) == 2
                         || Util.b2u(extracted[21 + index]) == 2
                         || Util.b2u(extracted[22 + index]) == 2) {
                            Mes.v("scanner was found!");
                            ports.add(port);
                        }
                        else if (Util.b2u(extracted[23 + index]) == 2) {
                            Mes.v("scanner was found!");
                            ports.add(port);
                        }
                    }

                    // Success even if no port was added. Found ports are appended to the caller's
                    // list, which is not cleared here.
                    return RESULT_SUCCEEDED;
                } catch (IOException ex) {
                    Util.sleep();
                }
            }
        } catch (IOException ex) {
            Mes.e(ex.toString());
        } catch (InterruptedException ex) {
            Mes.e(ex.toString());
        } finally {
            // Close socket
            if (udp != null) {
                udp.close();
            }
        }

        // Reached on a null address, a send failure, a foreign header, a bad length or five failed
        // receives.
        return RESULT_FAILED_OTHER;
    }
}
